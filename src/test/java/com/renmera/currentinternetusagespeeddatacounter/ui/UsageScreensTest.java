/*
 * Seeds the preference files that EndOfDay and MyService write, opens the Wi-Fi or Mobile tab in a
 * new MainActivity and reads the totals, today's figures, the block spinner and the line chart
 * from the screen. Both tabs read block labels and day dates from "mobile" and "mobile1", while
 * their byte figures come from "wpref"/"wpref1" or "mobile"/"mobile1". The main looper is idled or
 * advanced by hand, so the tests also cover the screens' repeating refresh and its pass at
 * midnight.
 */
package com.renmera.currentinternetusagespeeddatacounter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renmera.currentinternetusagespeeddatacounter.EndOfDayTest;
import com.renmera.currentinternetusagespeeddatacounter.MainActivity;
import com.renmera.currentinternetusagespeeddatacounter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.LineChartView;

/** The Wi-Fi and Mobile tabs, reached through MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {
    private Context app;
    /**
     * Replaced on every open, so a test that opens twice keeps older views only through its own
     * references.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One night filed: block 1 holds days 1 and 2, as EndOfDay leaves it.
        app.getSharedPreferences("mobile", 0).edit().putInt("started", 1).putInt("now", 1)
                .putString("date", "[\"Dec 14 - Dec 15\"]").commit();
        app.getSharedPreferences("mobile1", 0).edit().putInt("j", 2).putString("1month", "Dec").putString("1day", "14")
                .putString("2month", "Dec").putString("2day", "15").commit();
    }

    private void open(int tab) {
        // Each open starts a fresh activity on the home tab and then switches to the wanted one.
        activity = Robolectric.setupActivity(MainActivity.class);
        select(tab);
    }

    private void select(int tab) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        // Runs the posted fragment transaction so the tab's views exist before lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills one connection's counters and its block 1 with the same numbers, under "w" or "m" key
     * prefixes.
     */
    private void fill(String prefs, String suffix) {
        SharedPreferences.Editor running = app.getSharedPreferences(prefs, 0).edit();
        // Today is counter minus old: 3,000,000 - 1,000,000 = 2,000,000 down and 500,000 - 200,000
        // = 300,000 up.
        running.putLong("mDownloadData", 3_000_000).putLong("mUploadData", 500_000)
                .putLong("olddownload", 1_000_000).putLong("oldupload", 200_000).commit();
        SharedPreferences.Editor block = app.getSharedPreferences(prefs + "1", 0).edit();
        // Day 1 totals 2,000,000 bytes and day 2 totals 4,000,000; the block totals are 5,500,000
        // down and 500,000 up.
        block.putLong("1" + suffix + "d", 1_500_000).putLong("1" + suffix + "u", 500_000)
                .putLong("2" + suffix + "d", 4_000_000).putLong("2" + suffix + "u", 0)
                .putLong(suffix + "totaldownload", 5_500_000).putLong(suffix + "totalupload", 500_000).commit();
    }

    /** Totals, today's use, the block's chart and a tapped day. */
    private void assertUsageScreen(int chartId) {
        // Totals since counting began come from mDownloadData and mUploadData, with 500,000 bytes
        // shown in KB.
        assertEquals("Total download:        3.0  MB", text(R.id.textView6));
        assertEquals("Total upload:        500.0  KB", text(R.id.textView7));
        assertEquals("Today:", text(R.id.textView8));
        assertEquals("Download: 2.0  MB      Upload: 300.0  KB", text(R.id.textView9));
        // The spinner has one entry per label in the "date" list.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner)).getCount());
        assertEquals("Total download:  5.5  MB", text(R.id.textView2));
        assertEquals("Total upload:  500.0  KB", text(R.id.textView3));

        LineChartView chart = activity.findViewById(chartId);
        // The chart has one point per filed day, so two points while "j" is 2.
        assertEquals(2, chart.getLineChartData().getLines().get(0).getValues().size());
        // Day totals of 2 and 4 MB, with 1 MB of headroom.
        assertEquals(5f, chart.getMaximumViewport().top, 0f);

        chart.selectValue(new SelectedValue(0, 1, SelectedValue.SelectedValueType.NONE));
        assertEquals("Dec 15:", text(R.id.textView8));
        assertEquals("Download: 4.0  MB      Upload: 0.0  KB", text(R.id.textView9));
        // Two seconds of refresh ticks leave the selected day on screen instead of reverting to
        // today.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("Download: 4.0  MB      Upload: 0.0  KB", text(R.id.textView9));

        // Calls the listener directly, as a touch away from the points would.
        chart.getOnValueTouchListener().onValueDeselected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Today:", text(R.id.textView8));
        assertEquals("Download: 2.0  MB      Upload: 300.0  KB", text(R.id.textView9));
    }

    @Test
    public void wifiTabShowsWifiUsage() {
        fill("wpref", "w");
        open(R.id.navigation_dashboard);
        assertUsageScreen(R.id.wifichart);
    }

    @Test
    public void mobileTabShowsMobileUsage() {
        fill("mobile", "m");
        open(R.id.navigation_notifications);
        assertUsageScreen(R.id.mobilechart);
    }

    @Test
    public void midnightRefreshBeforeTheFirstEndOfDayLeavesTheSpinnerEmpty() {
        // Without "started" or "date" no block exists yet.
        app.getSharedPreferences("mobile", 0).edit().clear().commit();
        open(R.id.navigation_dashboard);
        Spinner wifi = activity.findViewById(R.id.spinner);
        open(R.id.navigation_notifications);
        Spinner mobile = activity.findViewById(R.id.spinner);
        // Past the refresh three minutes after midnight.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(EndOfDayTest.nextMidnight() + 240_000 - System.currentTimeMillis()));
        // Neither spinner gains an entry, although the Wi-Fi tab's views belong to an activity
        // that is no longer in front.
        assertEquals(0, wifi.getCount());
        assertEquals(0, mobile.getCount());
    }

    @Test
    public void leftScreensStopRefreshing() {
        open(R.id.navigation_dashboard);
        TextView wifiTotal = activity.findViewById(R.id.textView6);
        select(R.id.navigation_notifications);
        // Both references outlive their fragments once the home tab replaces them.
        TextView mobileTotal = activity.findViewById(R.id.textView6);
        select(R.id.navigation_home);
        // The counters change only after both tabs have been left.
        fill("wpref", "w");
        fill("mobile", "m");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The detached views keep the zero they showed when opened, so neither fragment's refresh
        // is still running.
        assertEquals("Total download:        0.0  KB", wifiTotal.getText().toString());
        assertEquals("Total download:        0.0  KB", mobileTotal.getText().toString());
    }

    @Test
    public void spinnerPositionPicksTheBlockByTheRotation() {
        // "i" at 2: block 1 is being refilled, so the list reads 1, 3, 2.
        app.getSharedPreferences("mobile1", 0).edit().putInt("i", 2).commit();
        app.getSharedPreferences("mobile", 0).edit().putString("date", "[\"Dec 14 - Dec 15\",\"Nov 1 - Nov 30\",\"Oct 1 - Oct 30\"]").commit();
        // Blocks 3 and 2 are full with different totals, so the chosen block can be recognised by
        // its figure.
        app.getSharedPreferences("mobile3", 0).edit().putInt("j", 30).putLong("mtotaldownload", 7_000_000).commit();
        app.getSharedPreferences("mobile2", 0).edit().putInt("j", 30).putLong("mtotaldownload", 9_000_000).commit();
        open(R.id.navigation_notifications);

        Spinner spinner = activity.findViewById(R.id.spinner);
        // Position 1 maps to block 3: 7,000,000 bytes and 30 chart points.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total download:  7.0  MB", text(R.id.textView2));
        LineChartView chart = activity.findViewById(R.id.mobilechart);
        assertEquals(30, chart.getLineChartData().getLines().get(0).getValues().size());

        // Position 2 maps to block 2.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Total download:  9.0  MB", text(R.id.textView2));
    }
}
