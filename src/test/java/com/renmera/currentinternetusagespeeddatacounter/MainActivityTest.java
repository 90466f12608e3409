/*
 * Launches MainActivity through its full start-up and switches tabs with the bottom navigation,
 * identifying each tab's fragment by a view only it contains. It also checks that screen width
 * decides whether an action bar is shown.
 */
package com.renmera.currentinternetusagespeeddatacounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bottomNavigationReachesEachScreen() {
        // setupActivity takes the activity through create, start and resume and makes its window
        // visible, so the views are laid out before lookup.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A phone-sized screen gets no action bar.
        assertNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.switch1));

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_dashboard);
        // Fragment swaps are posted to the main looper; idling runs them before the views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.wifichart));

        nav.setSelectedItemId(R.id.navigation_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.mobilechart));
        // The Wi-Fi fragment has been replaced, not stacked under the Mobile one.
        assertNull(activity.findViewById(R.id.wifichart));

        nav.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.switch1));
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void largeScreenGetsActionBar() {
        // At 600 dp wide the activity gets an action bar titled after the Settings destination.
        AppCompatActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // The activity records the wide screen by storing 1 in "screen".
        assertEquals(1, activity.getSharedPreferences("Settings", 0).getInt("screen", 0));
    }
}
