/*
 * Sets up the main screen. It measures the physical display, then chooses a theme, status bar look
 * and layout from the screen size and the "nightmode" setting, and records the size class as
 * "screen" in Settings. It then forces an English locale and wires the bottom navigation to the
 * navigation host. The action bar is tied to navigation only on large screens, using either the
 * night or the day set of top-level destinations.
 */
package com.renmera.currentinternetusagespeeddatacounter;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {
   SharedPreferences.Editor seditor;
   SharedPreferences spref;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Set before super.onCreate so views keep left-to-right order in right-to-left locales.
      View decorView = this.getWindow().getDecorView();
      decorView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      super.onCreate(savedInstanceState);
      DisplayMetrics metrics = new DisplayMetrics();
      // getRealMetrics covers the full display, system bars included, and xdpi and ydpi are
      // physical pixels per inch, so the diagonal below is a real size in inches.
      this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
      int widthPixels = metrics.widthPixels;
      int heightPixels = metrics.heightPixels;
      float widthInches = widthPixels / metrics.xdpi;
      float heightInches = heightPixels / metrics.ydpi;
      // Screen diagonal in inches
      double diagonal = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
      this.spref = this.getSharedPreferences("Settings", MODE_PRIVATE);
      this.seditor = this.spref.edit();
      // Large means a diagonal of at least 6.4 inches, or at least 6.2 on a tall screen whose
      // height is at least 1.9 times its width. E.g. 1080x2340 at 400 dpi gives 2.7 by 5.85
      // inches, a diagonal of about 6.44, so it counts as large.
      boolean largeScreen = diagonal >= 6.4D || ((float)heightPixels / widthPixels >= 1.9F && diagonal >= 6.2D);

      // Themes are set after super.onCreate but before setContentView, which they must be to
      // affect the inflated layout.
      if (largeScreen) {
         this.seditor.putInt("screen", 1);
         this.setTheme(R.style.AppTheme);
      } else {
         // setStatusBarColor takes effect only with the first set and the second cleared.
         this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         this.seditor.putInt("screen", 0);
         // Below API 23, and whenever nightmode is 1, the small theme with a black bar is used;
         // only the remaining case gets small_night with the light bar.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.setTheme(R.style.small);
            this.getWindow().setStatusBarColor(Color.BLACK);
         } else if (this.spref.getInt("nightmode", 0) == 1) {
            this.setTheme(R.style.small);
            this.getWindow().setStatusBarColor(Color.BLACK);
         } else {
            this.setTheme(R.style.small_night);
            this.getWindow().setStatusBarColor(Color.parseColor("#e9ebf2"));
            // Dark icons on the light bar. The flag needs API 23, hence the version check above.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
         }
      }

      // "screen" is committed here and read back below to pick the action bar setup.
      this.seditor.commit();
      if (this.spref.getInt("nightmode", 0) == 1) {
         this.setContentView(R.layout.activity_main_night);
      } else {
         this.setContentView(R.layout.activity_main);
      }

      // Locale.setDefault is process-wide, so later default-locale formatting in this process,
      // such as a SimpleDateFormat made without a locale, uses English.
      Locale locale = new Locale("en");
      Locale.setDefault(locale);
      Configuration configuration = new Configuration();
      configuration.locale = locale;
      this.getApplicationContext().getResources().updateConfiguration(configuration, this.getApplicationContext().getResources().getDisplayMetrics());
      BottomNavigationView navView = this.findViewById(R.id.nav_view);
      NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
      NavigationUI.setupWithNavController(navView, navController);
      // The listed ids become top-level destinations, which show no Up arrow; on small screens no
      // action bar is linked to navigation.
      if (this.spref.getInt("screen", 0) == 1 && this.spref.getInt("nightmode", 0) == 1) {
         NavigationUI.setupActionBarWithNavController(this, navController, new AppBarConfiguration.Builder(R.id.navigation_home_night, R.id.navigation_dashboard_night, R.id.navigation_notifications_night).build());
      } else if (this.spref.getInt("screen", 0) == 1) {
         NavigationUI.setupActionBarWithNavController(this, navController, new AppBarConfiguration.Builder(R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications).build());
      }

   }
}
