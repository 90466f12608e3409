/*
 * Starts MainActivity on a simulated 411 by 800 dp xhdpi phone with native graphics, so drawing
 * produces real pixels, then passes the first-open panel and saves a PNG of the whole window.
 */
package com.renmera.currentinternetusagespeeddatacounter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches MainActivity as the launcher does, on a phone that reports
 * traffic statistics, taps OK on the first-open panel and writes the Settings screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class LaunchApp {

    @Test
    public void showsSettingsScreen() throws Exception {
        // Nonzero traffic totals keep the Settings screen from switching to its error frame, which
        // appears when traffic statistics are unavailable.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        // First open shows the auto-start panel; its OK button leads on to the settings.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Permission).getVisibility());
        activity.findViewById(R.id.Pbutton).performClick();
        // Runs the work that the click posted to the main thread before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        // The bitmap matches the decor view, so the capture covers the whole window rather than
        // the fragment alone.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory the tests run from; the stream fails to
        // open if target does not already exist.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
