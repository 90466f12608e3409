/*
 * Launches MainActivity on the Settings tab, drives each control by clicking it and checks what
 * the fragment stored in "Settings", which service intents were stopped and started, and which
 * alarm or activity it asked for. Service starts and stops are read from ShadowApplication's
 * queues, one entry per getNext call, so the order of those calls within a test matters. Most
 * tests set "showagain" to 0 to skip the auto-start panel, and some set "run" to 1 so the fragment
 * has a running service to restart.
 */
package com.renmera.currentinternetusagespeeddatacounter.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.navigation.Navigation;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaredrummler.android.colorpicker.ColorPickerView;
import com.renmera.currentinternetusagespeeddatacounter.EndOfDay;
import com.renmera.currentinternetusagespeeddatacounter.EndOfDayTest;
import com.renmera.currentinternetusagespeeddatacounter.MainActivity;
import com.renmera.currentinternetusagespeeddatacounter.MyService;
import com.renmera.currentinternetusagespeeddatacounter.MyServiced;
import com.renmera.currentinternetusagespeeddatacounter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;


/** The Settings screen's controls, through HomeFragment as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Application app;
    private SharedPreferences spref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        spref = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Nonzero traffic totals; with the defaults the screen shows its error frame instead of
        // the settings.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
    }

    private MainActivity launch() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Settings past the auto-start panel, as after its box was ticked. */
    private MainActivity launchSettings() {
        spref.edit().putInt("showagain", 0).commit();
        return launch();
    }

    private ShadowApplication services() {
        // The shadow records service intents, and each getNext call removes the entry it returns.
        return shadowOf(app);
    }

    private void assertRestarted(Class<?> service) {
        // Stops and starts are kept in separate queues, so this proves both happened but not their
        // order.
        assertEquals(service.getName(), services().getNextStoppedService().getComponent().getClassName());
        assertEquals(service.getName(), services().getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void autoStartPanelShowsUntilDismissed() {
        MainActivity activity = launch();
        View permission = activity.findViewById(R.id.Permission);
        View settings = activity.findViewById(R.id.mainconstraint);
        assertEquals(View.VISIBLE, permission.getVisibility());
        assertEquals(View.GONE, settings.getVisibility());

        CompoundButton box = activity.findViewById(R.id.checkBox3);
        // Three clicks toggle "showagain" to 0, to 1 and back to 0, leaving the box ticked.
        box.performClick();
        assertEquals(0, spref.getInt("showagain", 1));
        box.performClick();
        assertEquals(1, spref.getInt("showagain", 0));
        box.performClick();

        // OK swaps the panel for the settings layout in place.
        activity.findViewById(R.id.Pbutton).performClick();
        assertEquals(View.GONE, permission.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());

        // A second launch reads "showagain" as 0 and opens on the settings directly.
        MainActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.Permission).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.mainconstraint).getVisibility());
    }

    @Test
    public void withoutTrafficStatisticsShowsErrorFrame() {
        // Restoring the defaults removes the reported totals, which makes the fragment hide the
        // settings.
        ShadowTrafficStats.restoreDefaults();
        MainActivity activity = launchSettings();
        assertEquals(View.GONE, activity.findViewById(R.id.mainconstraint).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.erorframe).getVisibility());
    }

    @Test
    public void runSwitchArmsMidnightAlarmAndStartsService() {
        MainActivity activity = launchSettings();
        CompoundButton runSwitch = activity.findViewById(R.id.switch1);
        // With "run" absent the switch starts off.
        assertEquals("Stopped", runSwitch.getText().toString());
        runSwitch.performClick();

        assertEquals(1, spref.getInt("run", 0));
        assertEquals("Running", runSwitch.getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The switch arms the same midnight alarm that EndOfDay re-arms each night, aimed
        // explicitly at EndOfDay.
        assertEquals(EndOfDayTest.nextMidnight(), alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EndOfDay.class.getName(), fired.getComponent().getClassName());
        assertEquals("com.renmera.currentinternetusagespeeddatacounter.START_ALARM", fired.getAction());
        // In the default notification mode MyService is stopped and then started.
        assertRestarted(MyService.class);

        runSwitch.performClick();
        assertEquals(0, spref.getInt("run", 1));
        assertEquals("Stopped", runSwitch.getText().toString());
        // Switching off cancels the alarm and stops the service without starting anything.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(MyService.class.getName(), services().getNextStoppedService().getComponent().getClassName());
        assertNull(services().getNextStartedService());
    }

    @Test
    public void notificationModeSwapsTheRunningService() {
        spref.edit().putInt("run", 1).commit();
        MainActivity activity = launchSettings();
        // Mode 2 stops MyService and then MyServiced before starting MyServiced, so whichever one
        // was running goes.
        activity.findViewById(R.id.radioButton2).performClick();

        assertEquals(2, spref.getInt("notification mode", 1));
        assertEquals(MyService.class.getName(), services().getNextStoppedService().getComponent().getClassName());
        assertRestarted(MyServiced.class);

        // Going back to mode 1 stops the two in the reverse order and starts MyService.
        activity.findViewById(R.id.radioButton1).performClick();
        assertEquals(1, spref.getInt("notification mode", 2));
        assertEquals(MyServiced.class.getName(), services().getNextStoppedService().getComponent().getClassName());
        assertRestarted(MyService.class);
    }

    @Test
    public void notificationModeWhileStoppedStartsNothing() {
        MainActivity activity = launchSettings();
        activity.findViewById(R.id.radioButton2).performClick();
        assertEquals(2, spref.getInt("notification mode", 1));
        // Without "run" at 1 the choice is only stored.
        assertNull(services().getNextStartedService());
    }

    @Test
    public void lockScreenAndIconColourBoxesStoreAndRestart() {
        spref.edit().putInt("run", 1).commit();
        MainActivity activity = launchSettings();
        CompoundButton lockScreen = activity.findViewById(R.id.checkBox);
        // The box is ticked by default, matching "checkbox" 1.
        assertTrue(lockScreen.isChecked());
        lockScreen.performClick();
        // Each change is stored and the service restarted, so the next notification uses it.
        assertEquals(0, spref.getInt("checkbox", 1));
        assertRestarted(MyService.class);
        lockScreen.performClick();
        assertEquals(1, spref.getInt("checkbox", 0));
        assertRestarted(MyService.class);

        CompoundButton white = activity.findViewById(R.id.white);
        white.performClick();
        // Ticking white stores "#ffffff"; unticking stores "#000000" rather than removing the key.
        assertEquals("#ffffff", spref.getString("color", ""));
        assertRestarted(MyService.class);
        white.performClick();
        assertEquals("#000000", spref.getString("color", ""));
        assertRestarted(MyService.class);
    }

    @Test
    public void nightModeRelaunchesWithNightLayouts() {
        MainActivity activity = launchSettings();
        // Night mode stores 1 and restarts MainActivity rather than recreating it in place.
        activity.findViewById(R.id.checkBox2).performClick();
        assertEquals(1, spref.getInt("nightmode", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new launch stands for the restart; it picks up the night navigation graph and menu.
        MainActivity night = launch();
        BottomNavigationView nav = night.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.navigation_home_night));
        // The start destination is the night home, and the box is shown ticked.
        assertEquals(R.id.navigation_home_night, Navigation.findNavController(night, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertTrue(((CompoundButton) night.findViewById(R.id.checkBox2)).isChecked());

        nav.setSelectedItemId(R.id.navigation_dashboard_night);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(night.findViewById(R.id.wifichart));
    }

    @Test
    public void widgetSwitchAsksForOverlayPermission() {
        spref.edit().putInt("run", 1).commit();
        MainActivity activity = launchSettings();
        CompoundButton widget = activity.findViewById(R.id.widgetButton);
        widget.performClick();
        assertTrue(spref.getBoolean("widgetButt0n", false));
        // The fragment asks for the overlay permission and waits for the answer before touching
        // the service.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        // Fragment requests carry the fragment's index in the upper 16 bits, so only the low 16
        // bits hold the fragment's own code 3.
        assertEquals(3, ask.requestCode & 0xffff);
        // Opened in this task: a new task would answer RESULT_CANCELED before the user chooses.
        assertEquals(0, ask.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(services().getNextStartedService());

        // Refused: the switch goes off again.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertFalse(widget.isChecked());
        assertFalse(spref.getBoolean("widgetButt0n", true));

        // Granted: the running service is restarted to add the widget.
        services().clearStartedServices();
        widget.performClick();
        ask = shadowOf(activity).getNextStartedActivityForResult();
        // Overlay permission is granted before the result arrives, as the system would have done
        // when the user allowed it.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(widget.isChecked());
        assertTrue(spref.getBoolean("widgetButt0n", false));
        // The running service is started again so it adds the widget.
        assertEquals(MyService.class.getName(), services().getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void widgetSizeIsStoredForTheNextTick() {
        MainActivity activity = launchSettings();
        SeekBar size = activity.findViewById(R.id.seekBar);
        // The seek bar opens at 20.
        assertEquals(20, size.getProgress());
        size.setProgress(60);
        assertEquals(60, spref.getInt("smallfactor", 0));
        // The fragment only stores both keys; the running service picks the change up on its next
        // tick.
        assertTrue(spref.getBoolean("sizeChanged", false));
    }

    @Test
    public void colourPickerStoresTheWidgetColour() {
        // A colour with less than full alpha must come back in the picker unchanged.
        spref.edit().putInt("widgetColor", 0x8800ff00).commit();
        MainActivity activity = launchSettings();
        View picker = activity.findViewById(R.id.lay_widgetColorPicker);
        assertEquals(View.GONE, picker.getVisibility());

        activity.findViewById(R.id.btn_ChanBackColor).performClick();
        assertEquals(View.VISIBLE, picker.getVisibility());
        ColorPickerView colours = activity.findViewById(R.id.cpv_color_picker_view);
        assertEquals(0x8800ff00, colours.getColor());
        // The run switch is disabled while the picker is open.
        assertFalse(activity.findViewById(R.id.switch1).isClickable());

        // The true argument fires the colour listener, as a user's drag would.
        colours.setColor(0xff336699, true);
        assertEquals(0xff336699, spref.getInt("widgetColor", 0));
        assertEquals(0xff336699, HomeFragment.widgetColor);
        // These static fields are what a running widget reads on its next tick.
        assertTrue(HomeFragment.widgetColorChanged);

        activity.findViewById(R.id.btn_ColorDone).performClick();
        assertEquals(View.GONE, picker.getVisibility());
        // Done hides the picker and makes the run switch clickable again.
        assertTrue(activity.findViewById(R.id.switch1).isClickable());
    }
}
