/*
 * Starts MyService or MyServiced with Robolectric's service controller, feeds a network through
 * the shadow ConnectivityManager callback and changes simulated traffic counters between
 * one-second ticks of the main looper. The results are then read from the foreground notification,
 * the stored totals and the floating widget's views. Nothing is measured until tick advances the
 * looper's clock. Settings written to "Settings" before start decide text colour, lock-screen
 * visibility, widget and size, and static fields on HomeFragment pass a picked colour to a running
 * widget.
 */
package com.renmera.currentinternetusagespeeddatacounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.renmera.currentinternetusagespeeddatacounter.ui.home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

/** The speed notification and widget, with the services started as HomeFragment starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyServiceTest {
    private Context app;
    private SharedPreferences spref;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        spref = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // With "run" at 1 the service registers its network callback; with 0 it registers none.
        spref.edit().putInt("run", 1).commit();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Baseline totals read by the first tick; the transfer raises them by 2,500,000 and
        // 150,000 bytes.
        ShadowTrafficStats.setTotalRxBytes(10_000_000);
        ShadowTrafficStats.setTotalTxBytes(1_000_000);
    }

    private <T extends Service> T start(Class<T> service) {
        // Creates the service and delivers one start command, returning the instance so tests can
        // read its fields and notification.
        return Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1).get();
    }

    private ConnectivityManager.NetworkCallback connect(int transport) {
        // Builds a network with one transport and registers its capabilities so the service sees
        // Wi-Fi or cellular, then calls onAvailable on the first registered callback by hand; the
        // service must already have registered.
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(network);
        return callback;
    }

    private void tick() {
        // Advances the main looper's clock by a second, running every delayed message that falls
        // due, including the service's next measurement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** One second at 2.5 MB/s down and 150 KB/s up: the loop takes its baseline, then measures. */
    private void transferOneSecond() {
        // The first tick reads 10,000,000 and 1,000,000; after the jump the second reads
        // 12,500,000 and 1,150,000, a difference shown as 2.5 MB/s and 150 KB/s.
        tick();
        ShadowTrafficStats.setTotalRxBytes(12_500_000);
        ShadowTrafficStats.setTotalTxBytes(1_150_000);
        tick();
    }

    private Notification notification(Service service) {
        // The notification most recently passed to startForeground, so it reflects the latest
        // tick.
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void wifiSpeedAndTotalsInNotification() {
        spref.edit().putString("color", "#ffffff").commit();
        MyService service = start(MyService.class);
        // Before any network becomes available the title reports no connection.
        assertEquals("No internet connection...", notification(service).extras.getString(Notification.EXTRA_TITLE));
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        transferOneSecond();

        Notification shown = notification(service);
        assertEquals("Down: 2.5 MB/s        Up: 150 KB/s", shown.extras.getString(Notification.EXTRA_TITLE));
        // Session totals carry one decimal place in the text, while speeds in KB are shown without
        // one.
        assertEquals("Down: 2.5 MB        Up: 150.0 KB", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility);
        SharedPreferences wpref = app.getSharedPreferences("wpref", Context.MODE_PRIVATE);
        // Wi-Fi traffic accumulates only in "wpref"; "mobile" never receives the key.
        assertEquals(2_500_000, wpref.getLong("mDownloadData", 0));
        assertEquals(150_000, wpref.getLong("mUploadData", 0));
        assertFalse(app.getSharedPreferences("mobile", Context.MODE_PRIVATE).contains("mDownloadData"));
        // The icon shows the total of both directions, in the chosen text colour.
        assertEquals(" MB", service.mUnits);
        // 2,500,000 + 150,000 = 2,650,000 bytes per second, shown to one decimal in MB.
        assertEquals("2.7", service.totalspeed);
        Bitmap icon = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(app)).getBitmap();
        // Colour is checked by exact ARGB value: at least one pure white pixel, and no opaque
        // black one.
        assertTrue(hasPixel(icon, 0xffffffff));
        assertFalse(hasPixel(icon, 0xff000000));
    }

    /**
     * Scans column by column and returns on the first exact ARGB match with alpha included, so
     * anti-aliased edges never count.
     */
    private static boolean hasPixel(Bitmap bitmap, int colour) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void cellularTotalsGoToMobileAndStaySecret() {
        // Setting "checkbox" to 0 switches the lock-screen option off, which shows up as
        // VISIBILITY_SECRET.
        spref.edit().putInt("checkbox", 0).commit();
        SharedPreferences mpref = app.getSharedPreferences("mobile", Context.MODE_PRIVATE);
        // A previous mobile total of 1,000,000 bytes down; the transfer adds 2,500,000 to give
        // 3,500,000, while upload starts from nothing and reaches 150,000.
        mpref.edit().putLong("mDownloadData", 1_000_000).commit();
        MyService service = start(MyService.class);
        connect(NetworkCapabilities.TRANSPORT_CELLULAR);
        transferOneSecond();

        assertEquals(3_500_000, mpref.getLong("mDownloadData", 0));
        assertEquals(150_000, mpref.getLong("mUploadData", 0));
        assertFalse(app.getSharedPreferences("wpref", Context.MODE_PRIVATE).contains("mDownloadData"));
        Notification shown = notification(service);
        assertEquals("Down: 3.5 MB        Up: 150.0 KB", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.VISIBILITY_SECRET, shown.visibility);
    }

    @Test
    public void downloadModeShowsDownloadSpeedAndRestartsItself() {
        MyServiced service = start(MyServiced.class);
        ConnectivityManager.NetworkCallback callback = connect(NetworkCapabilities.TRANSPORT_WIFI);
        transferOneSecond();

        // The title still shows both directions; only totalspeed and mUnits switch to the download
        // figure.
        assertEquals("Down: 2.5 MB/s        Up: 150 KB/s", notification(service).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2.5", service.totalspeed);
        assertEquals(" MB", service.mUnits);

        // Losing the network makes the service unregister its callback and start its own class
        // again.
        callback.onLost(ShadowNetwork.newInstance(1));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertEquals(MyServiced.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stoppedMonitoringCountsNothing() {
        spref.edit().putInt("run", 0).commit();
        start(MyService.class);
        // The service starts but never listens for networks, so no traffic can be counted.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    private View startWidget() {
        // With this flag the service adds exactly one view to the window manager on start, before
        // any network is known.
        spref.edit().putBoolean("widgetButt0n", true).commit();
        MyService service = start(MyService.class);
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        assertEquals(1, views.size());
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        // Runs a measurement so the widget's texts are filled before the view is returned.
        transferOneSecond();
        return views.get(0);
    }

    private static void tap(View view) {
        // Down and up at the same point 50 ms apart, a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void floatingWidgetShowsSpeedAndTogglesDetails() {
        View widget = startWidget();
        // The widget shows the same title and text as the notification.
        assertEquals("Down: 2.5 MB/s        Up: 150 KB/s", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertEquals("Down: 2.5 MB        Up: 150.0 KB", ((TextView) widget.findViewById(R.id.content)).getText().toString());
        View details = widget.findViewById(R.id.detailsView);
        assertEquals(View.GONE, details.getVisibility());

        // Each tap on the root toggles the details between GONE and VISIBLE.
        tap(widget.findViewById(R.id.rootView));
        assertEquals(View.VISIBLE, details.getVisibility());
        tap(widget.findViewById(R.id.rootView));
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void widgetResizesOnTheNextTick() {
        ImageView icon = startWidget().findViewById(R.id.largeIcon);
        // Stored 20 with density 1: ceil(0.95 * 100) px.
        assertEquals(95, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // Writes what the seek bar writes; the flag tells the running loop to rebuild the icon.
        spref.edit().putInt("smallfactor", 50).putBoolean("sizeChanged", true).commit();
        tick();
        // Raising the factor from 20 to 50 widens the icon from 95 to 125 px, and the loop clears
        // the flag once the change is applied.
        assertEquals(125, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertFalse(spref.getBoolean("sizeChanged", true));
    }

    @Test
    public void stoppedServiceLeavesTheSizeChangeToTheNextWidget() {
        spref.edit().putBoolean("widgetButt0n", true).commit();
        ServiceController<MyService> stopped = Robolectric.buildService(MyService.class, new Intent(app, MyService.class)).create().startCommand(0, 1);
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        transferOneSecond();
        // After destroy no loop runs, so the next tick leaves the flag set for whichever widget
        // starts next.
        stopped.destroy();
        spref.edit().putBoolean("sizeChanged", true).commit();
        tick();
        assertTrue(spref.getBoolean("sizeChanged", false));
    }

    @Test
    public void widgetRepaintsInThePickedColour() {
        ImageView icon = startWidget().findViewById(R.id.largeIcon);
        // The static fields carry a colour from the picker to a running service; setting both
        // stands for a pick.
        HomeFragment.widgetColor = 0xff336699;
        HomeFragment.widgetColorChanged = true;
        tick();
        Bitmap background = ((RoundedBitmapDrawable) icon.getBackground()).getBitmap();
        // The next tick repaints the background in the new colour and lowers the flag.
        assertEquals(0xff336699, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
        assertFalse(HomeFragment.widgetColorChanged);
    }
}
