package com.renmera.currentinternetusagespeeddatacounter;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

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

   /**
    * Picks theme and layout from the physical screen size and the "nightmode" setting, forces
    * English and left-to-right, and wires the bottom navigation.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // 0 is LAYOUT_DIRECTION_LTR. It is set before super.onCreate so views keep left-to-right
      // order in right-to-left locales.
      View decorView = this.getWindow().getDecorView();
      decorView.setLayoutDirection(0);
      super.onCreate(savedInstanceState);
      DisplayMetrics metrics = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
      int widthPixels = metrics.widthPixels;
      int heightPixels = metrics.heightPixels;
      float xdpi = metrics.xdpi;
      float ydpi = metrics.ydpi;
      // Physical size from real pixels and dpi, e.g. 1080x2340 at 400 dpi gives 2.7 x 5.85 in and
      // a diagonal of about 6.44 in.
      float widthInches = (float)widthPixels / xdpi;
      float heightInches = (float)heightPixels / ydpi;
      // Screen diagonal in inches
      double diagonal = Math.sqrt((double)(widthInches * widthInches + heightInches * heightInches));
      decorView = this.getWindow().getDecorView();
      this.spref = this.getSharedPreferences("Settings", 0);
      SharedPreferences.Editor editor = this.spref.edit();
      this.seditor = editor;
      boolean largeScreen;
      // Large means a diagonal of at least 6.4 in, or at least 6.2 in when height/width is 1.9 or
      // more.
      if (!(diagonal >= 6.4D)) {
         largeScreen = false;
         if (!((float)heightPixels / (float)widthPixels >= 1.9F)) {
            largeScreen = false;
         } else {
            tallScreen: {
               if (!(diagonal >= 6.2D)) {
                  break tallScreen;
               }

               largeScreen = true;
            }
         }
      } else {
         largeScreen = true;
      }

      if (largeScreen) {
         this.seditor.putInt("screen", 1);
         this.setTheme(R.style.AppTheme);
      } else {
         // MIN_VALUE is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and 67108864 is FLAG_TRANSLUCENT_STATUS.
         // setStatusBarColor takes effect only with the first set and the second cleared.
         this.getWindow().addFlags(Integer.MIN_VALUE);
         this.getWindow().clearFlags(67108864);
         this.seditor.putInt("screen", 0);
         if (Build.VERSION.SDK_INT < 23) {
            this.setTheme(R.style.small);
            // -16777216 is opaque black, 0xFF000000.
            this.getWindow().setStatusBarColor(-16777216);
         } else if (this.spref.getInt("nightmode", 0) == 1) {
            this.setTheme(R.style.small);
            this.getWindow().setStatusBarColor(-16777216);
         } else {
            this.setTheme(R.style.small_night);
            this.getWindow().setStatusBarColor(Color.parseColor("#e9ebf2"));
            // 8192 is SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, for dark icons on the light bar. It needs
            // API 23, hence the version check above.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
         }
      }

      // Committed here because "screen" is read back below to decide the action bar.
      this.seditor.commit();
      if (this.spref.getInt("nightmode", 0) == 1) {
         this.setContentView(R.layout.activity_main_night);
      } else {
         this.setContentView(R.layout.activity_main);
      }

      // Makes English the default locale for formatting and for the app context's resources from
      // here on.
      Locale locale = new Locale("en");
      Locale.setDefault(locale);
      Configuration configuration = new Configuration();
      configuration.locale = locale;
      this.getApplicationContext().getResources().updateConfiguration(configuration, this.getApplicationContext().getResources().getDisplayMetrics());
      BottomNavigationView navView = (BottomNavigationView)this.findViewById(R.id.nav_view);
      NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
      NavigationUI.setupWithNavController(navView, navController);
      // Only large screens get an action bar. The listed destinations are top level, so they show
      // no Up arrow.
      if (this.spref.getInt("screen", 0) == 1 && this.spref.getInt("nightmode", 0) == 1) {
         NavigationUI.setupActionBarWithNavController(this, navController, (new AppBarConfiguration.Builder(new int[]{R.id.navigation_home_night, R.id.navigation_dashboard_night, R.id.navigation_notifications_night})).build());
      } else if (this.spref.getInt("screen", 0) == 1) {
         NavigationUI.setupActionBarWithNavController(this, navController, (new AppBarConfiguration.Builder(new int[]{R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications})).build());
      }

   }
}
