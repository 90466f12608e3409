/*
 * Drives EndOfDay's receiver directly, the way the midnight alarm would, and checks what it files
 * from the running counters into numbered day blocks. Each run takes the day's use as the counters
 * minus the "old" values of the previous run. It stores that under day j of the current block in
 * "wpref1"/"mobile1" and their successors, labels blocks in the "date" list, advances the old
 * values and arms the next alarm. Tests seed preferences first, then call endDay one or more times
 * in a row, so every filing lands on the same real day.
 */
package com.renmera.currentinternetusagespeeddatacounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The midnight alarm's receiver, fed the intent that HomeFragment's alarm sends. */
@RunWith(RobolectricTestRunner.class)
public class EndOfDayTest {
    /**
     * The only action the receiver acts on; with any other action every preference stays
     * untouched.
     */
    private static final String START_ALARM = "com.renmera.currentinternetusagespeeddatacounter.START_ALARM";
    private Context app;
    private SharedPreferences wpref;
    private SharedPreferences mpref;
    private SharedPreferences mpref1;
    /**
     * Yesterday as month abbreviation and day number, such as "Dec 14", the label a filing gives
     * the day it closes.
     */
    private String yesterday;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The receiver files nothing when "run" is 0, so every test starts with monitoring
        // switched on.
        app.getSharedPreferences("Settings", 0).edit().putInt("run", 1).commit();
        wpref = app.getSharedPreferences("wpref", 0);
        mpref = app.getSharedPreferences("mobile", 0);
        mpref1 = app.getSharedPreferences("mobile1", 0);
        // Rolling back a calendar day handles month boundaries: on Mar 1 this gives "Feb 28" or
        // "Feb 29".
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        yesterday = new SimpleDateFormat("MMM").format(day.getTime()) + " " + day.get(Calendar.DAY_OF_MONTH);
    }

    /** Local midnight starting tomorrow, when the app's alarm fires. */
    public static long nextMidnight() {
        // Shared with HomeFragmentTest and UsageScreensTest, which compare alarms and clock jumps
        // against the same instant.
        Calendar midnight = Calendar.getInstance();
        // The day is added before the time fields are zeroed, so a call at 23:59 on the 3rd yields
        // 00:00:00.000 on the 4th, and a call just after midnight yields the following midnight,
        // not the one just past.
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    private void endDay(String action) {
        // Calls onReceive synchronously on a fresh receiver rather than broadcasting, so the
        // filing is finished when endDay returns; the explicit component mirrors the alarm's
        // intent.
        Intent intent = new Intent(app, EndOfDay.class);
        intent.setAction(action);
        new EndOfDay().onReceive(app, intent);
    }

    /** Counters as MyService leaves them: running totals since counting began. */
    private void counters(long wifiDown, long wifiUp, long mobileDown, long mobileUp) {
        // Wi-Fi totals go to "wpref" and mobile totals to "mobile", both under the same key names.
        wpref.edit().putLong("mDownloadData", wifiDown).putLong("mUploadData", wifiUp).commit();
        mpref.edit().putLong("mDownloadData", mobileDown).putLong("mUploadData", mobileUp).commit();
    }

    @Test
    public void filesTheDayAndArmsTheNextAlarm() {
        // Wi-Fi day: 5,200,000 - 4,000,000 = 1,200,000 down and 700,000 - 200,000 = 500,000 up;
        // mobile day: 2,000,000 down and 300,000 up.
        counters(5_200_000, 700_000, 3_000_000, 400_000);
        wpref.edit().putLong("olddownload", 4_000_000).putLong("oldupload", 200_000).commit();
        mpref.edit().putLong("olddownload", 1_000_000).putLong("oldupload", 100_000).commit();
        endDay(START_ALARM);

        // The receiver re-arms itself with one RTC_WAKEUP alarm at the next local midnight that
        // carries the same action.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(nextMidnight(), alarm.getTriggerAtMs());
        assertEquals(START_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());

        SharedPreferences wpref1 = app.getSharedPreferences("wpref1", 0);
        // The first filing opens block 1: day index "j" is 1, the day's use sits under keys
        // prefixed 1, and the block totals equal that single day.
        assertEquals(1, mpref1.getInt("j", 0));
        assertEquals(1_200_000, wpref1.getLong("1wd", 0));
        assertEquals(500_000, wpref1.getLong("1wu", 0));
        assertEquals(2_000_000, mpref1.getLong("1md", 0));
        assertEquals(300_000, mpref1.getLong("1mu", 0));
        assertEquals(1_200_000, wpref1.getLong("wtotaldownload", 0));
        assertEquals(300_000, mpref1.getLong("mtotalupload", 0));
        // The filed day is stored as separate month and day strings, which together read as
        // yesterday.
        assertEquals(yesterday, mpref1.getString("1month", "") + " " + mpref1.getString("1day", ""));
        assertEquals(1, mpref1.getInt("start", 0));
        assertEquals(1, mpref.getInt("now", 0));
        assertEquals("[\"" + yesterday + "\"]", mpref.getString("date", ""));
        // The old values advance to the current counters, so tomorrow's filing measures only
        // tomorrow's traffic.
        assertEquals(5_200_000, wpref.getLong("olddownload", 0));
        assertEquals(700_000, wpref.getLong("oldupload", 0));
        assertEquals(3_000_000, mpref.getLong("olddownload", 0));
        assertEquals(400_000, mpref.getLong("oldupload", 0));
        assertEquals(1, mpref.getInt("started", 0));
    }

    @Test
    public void changesNothingWhenStoppedOrForAnotherAction() {
        counters(5_000_000, 0, 0, 0);
        // An unrelated action is ignored even while "run" is 1; the next call then shows that
        // START_ALARM is ignored once "run" is 0.
        endDay("com.renmera.currentinternetusagespeeddatacounter.OTHER");
        app.getSharedPreferences("Settings", 0).edit().putInt("run", 0).commit();
        endDay(START_ALARM);

        assertFalse(mpref1.contains("j"));
        assertFalse(mpref.contains("date"));
        assertFalse(wpref.contains("olddownload"));
        // No alarm is armed either, so the nightly chain of alarms ends once monitoring is
        // stopped.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void nightsInARowFillTheFirstBlock() {
        SharedPreferences wpref1 = app.getSharedPreferences("wpref1", 0);
        // The counters rise to 1, 3 and then 6 million with no stored old value at first, so the
        // filed days are 1,000,000 - 0, 3,000,000 - 1,000,000 and 6,000,000 - 3,000,000.
        long[] totals = {1_000_000, 3_000_000, 6_000_000};
        for (long total : totals) {
            counters(total, 0, 0, 0);
            endDay(START_ALARM);
        }
        assertEquals(3, mpref1.getInt("j", 0));
        assertEquals(1_000_000, wpref1.getLong("1wd", 0));
        assertEquals(2_000_000, wpref1.getLong("2wd", 0));
        assertEquals(3_000_000, wpref1.getLong("3wd", 0));
        assertEquals(6_000_000, wpref1.getLong("wtotaldownload", 0));
        // "end" stays 0 while the block holds fewer than 30 days.
        assertEquals(0, mpref1.getInt("end", 0));
        // The unfinished block keeps a single-date label, because all three filings fall on the
        // same real day.
        assertEquals("[\"" + yesterday + "\"]", mpref.getString("date", ""));
    }

    @Test
    public void thirtiethDayClosesTheBlockAndTheNextDayOpensBlockTwo() {
        // Block 1 is seeded one day short of full, with its opening date Nov 15.
        mpref1.edit().putInt("j", 29).putInt("start", 1).putString("smonth_name", "Nov").putString("sday_number", "15").commit();
        endDay(START_ALARM);
        assertEquals(30, mpref1.getInt("j", 0));
        // Day 30 closes the block: "end" is set and the label becomes the range from the stored
        // start to the day just filed.
        assertEquals(1, mpref1.getInt("end", 0));
        assertEquals("[\"Nov 15 - " + yesterday + "\"]", mpref.getString("date", ""));

        // The next filing leaves the full block alone and opens "mobile2" at day 1, with "now"
        // pointing at block 2.
        endDay(START_ALARM);
        SharedPreferences mpref2 = app.getSharedPreferences("mobile2", 0);
        assertEquals(1, mpref2.getInt("j", 0));
        assertEquals(30, mpref1.getInt("j", 0));
        assertEquals(2, mpref.getInt("now", 0));
        // Newest block first.
        assertEquals("[\"" + yesterday + "\",\"Nov 15 - " + yesterday + "\"]", mpref.getString("date", ""));
    }

    @Test
    public void fullThirdBlockReopensTheFirstCleared() {
        SharedPreferences wpref1 = app.getSharedPreferences("wpref1", 0);
        // A leftover day 7 in block 1, which must vanish when the block is reused.
        wpref1.edit().putLong("7wd", 123).commit();
        // Blocks 1 and 2 are full and block 3 is one day short.
        mpref1.edit().putInt("j", 30).putInt("start", 1).putInt("end", 1).putString("smonth_name", "Sep")
                .putString("sday_number", "1").putString("emonth_name", "Sep").putString("eday_number", "30").commit();
        app.getSharedPreferences("mobile2", 0).edit().putInt("j", 30).putInt("start", 1).putInt("end", 1)
                .putString("smonth_name", "Oct").putString("sday_number", "1").putString("emonth_name", "Oct")
                .putString("eday_number", "30").commit();
        SharedPreferences mpref3 = app.getSharedPreferences("mobile3", 0);
        mpref3.edit().putInt("j", 29).putInt("start", 1).putString("smonth_name", "Nov").putString("sday_number", "1").commit();

        // Closing block 3 also resets block 1's "j" to 0 and sets its "i" to 1, preparing the
        // rotation.
        endDay(START_ALARM);
        assertEquals(30, mpref3.getInt("j", 0));
        assertEquals(0, mpref1.getInt("j", -1));
        assertEquals(1, mpref1.getInt("i", 0));

        // The following night clears block 1's old keys and refills it from day 1; "i" moves to 2
        // and "now" back to 1.
        endDay(START_ALARM);
        assertEquals(1, mpref1.getInt("j", 0));
        assertEquals(2, mpref1.getInt("i", 0));
        assertFalse(wpref1.contains("7wd"));
        assertTrue(wpref1.contains("1wd"));
        assertEquals(1, mpref.getInt("now", 0));
        // With "i" at 2 the block being filled comes first, then 3, then 2.
        assertEquals("[\"" + yesterday + "\",\"Nov 1 - " + yesterday + "\",\"Oct 1 - Oct 30\"]", mpref.getString("date", ""));
    }
}
