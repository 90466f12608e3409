/*
 * Settings screen that loads the "Settings" preferences, inflates a day or night layout, sets each
 * control from stored keys and saves each change with commit(). Changes that affect the running
 * service call restartService(), which stops and restarts the service class chosen by the
 * notification-mode radio buttons through StartIntent and StopIntent. The run switch also sets or
 * cancels an exact wake-up broadcast to EndOfDay at the next midnight. The overlay toggle needs
 * draw-over-apps permission, asked for with request code 3 and settled in onActivityResult. The
 * color picker saves the widget color to preferences and to public static fields.
 */
package com.renmera.currentinternetusagespeeddatacounter.ui.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerView;
import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.renmera.currentinternetusagespeeddatacounter.EndOfDay;
import com.renmera.currentinternetusagespeeddatacounter.MainActivity;
import com.renmera.currentinternetusagespeeddatacounter.MyService;
import com.renmera.currentinternetusagespeeddatacounter.MyServiced;
import com.renmera.currentinternetusagespeeddatacounter.R;

import java.util.Calendar;
import java.util.Locale;

public class HomeFragment extends Fragment implements ColorPickerView.OnColorChangedListener{

    private View root;
    /**
     * Set in onAttach, which runs before onCreateView, so every preference, service and alarm call
     * below can use it.
     */
    private Context context;
    /**
     * Holds every stored key: nightmode, screen, showagain, checkbox, color, run, notification
     * mode, widgetButt0n, smallfactor, sizeChanged and widgetColor.
     */
    SharedPreferences spref;
    private CheckBox checkbox,colorbox,nightcheckbox;
    private TextView textview,more_text,npreferences_text,size_text;
    private Switch runSwitch,widgetButton;
    private Button btn_ChanBackColor, btn_ColorDone;
    private SeekBar sizeSeekBar;
    private RadioButton radioButton1,radioButton2;
    /**
     * Created once in onCreateView and reused by the run switch, so its set and cancel calls
     * target the same broadcast.
     */
    AlarmManager am;
    PendingIntent alarmpintent;
    Intent alarmintent;
    /**
     * One editor shared by every listener; each put is followed by commit(), so values are on disk
     * before any restart or relaunch that comes next.
     */
    SharedPreferences.Editor seditor;
    private FrameLayout lay_widgetColorPicker;
    private ColorPickerView widgetColorPickerView;
    private ColorPanelView widgetNewColor, widgetOldColor;
    private ConstraintLayout permission;
    /**
     * Reset to false in each onCreateView and set true by onColorChanged; public static, so other
     * classes can read the pick without a reference to this fragment.
     */
    public static boolean widgetColorChanged;
    public static int widgetColor;
    /**
     * Both point at MyService when notification mode is 1 and at MyServiced otherwise; StopIntent
     * stops the current class before both are replaced.
     */
    private Intent StartIntent;
    private Intent StopIntent;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context=context;
    }


    /**
     * Stops the service and starts it again as a foreground service. On O and later
     * startForegroundService is called directly; below that ContextCompat.startForegroundService
     * falls back to a plain startService.
     */
    private void restartService(){
        context.stopService(StopIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(StartIntent);
        } else {
            ContextCompat.startForegroundService(context, StartIntent);
        }
    }
    /**
     * commit() writes before returning, so the value is stored before any following
     * restartService() call.
     */
    private void editcheckbox(int num){
        seditor.putInt("checkbox",num);
        seditor.commit();
    }
    /**
     * Stores "#ffffff" when the box is checked and "#000000" when not; setup checks the box only
     * when the stored value equals "#ffffff".
     */
    private void editcolor(String color){
        seditor.putString("color",color);
        seditor.commit();
    }
    /**
     * Used when "screen" is 0, its default, so text is small unless 1 was stored; the values are
     * in sp, the unit setTextSize(float) uses.
     */
    private void smalltextsize(){
        checkbox.setTextSize(14);
        nightcheckbox.setTextSize(14);
        colorbox.setTextSize(14);
        textview.setTextSize(13);
        more_text.setTextSize(13);
        npreferences_text.setTextSize(13);
        size_text.setTextSize(13);
        runSwitch.setTextSize(14);
        radioButton1.setTextSize(14);
        radioButton2.setTextSize(14);
        widgetButton.setTextSize(14);
    }

    /**
     * Opens the system overlay settings for this package only on M and later, and only while
     * permission is missing; the answer comes back in onActivityResult with code 3.
     */
    private void askForSystemOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            startActivityForResult(intent, 3);
        }
    }
    /**
     * Called with false while the color picker overlay is open and with true by the Done button,
     * so settings can't change under the picker.
     */
    private void clickAble(boolean b){
        btn_ChanBackColor.setClickable(b);
        sizeSeekBar.setClickable(b);
        radioButton1.setClickable(b);
        radioButton2.setClickable(b);
        runSwitch.setClickable(b);
        widgetButton.setClickable(b);
        nightcheckbox.setClickable(b);
        colorbox.setClickable(b);
        checkbox.setClickable(b);
    }

    /**
     * Preferences are read before inflating because nightmode picks the layout; every listener is
     * added after the controls are set from storage, so restoring state fires no writes or
     * restarts.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
        spref =context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (spref.getInt("nightmode",0)==1) {
            root = inflater.inflate(R.layout.fragment_home_night, container, false);
        }else{
            root = inflater.inflate(R.layout.fragment_home, container, false);
        }
        // Forces left-to-right layout whatever the device language.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        final CheckBox box = root.findViewById(R.id.checkBox3);
        permission = root.findViewById(R.id.Permission);
        Button button = root.findViewById(R.id.Pbutton);
        colorbox = root.findViewById(R.id.white);
        checkbox = root.findViewById(R.id.checkBox);
        FrameLayout layout=root.findViewById(R.id.erorframe);
        final ConstraintLayout mainconstraint=root.findViewById(R.id.mainconstraint);
        runSwitch=root.findViewById(R.id.switch1);
        nightcheckbox=root.findViewById(R.id.checkBox2);
        textview=root.findViewById(R.id.textView);
        radioButton1=root.findViewById(R.id.radioButton1);
        radioButton2=root.findViewById(R.id.radioButton2);
        widgetButton=root.findViewById(R.id.widgetButton);
        more_text=root.findViewById(R.id.textView10);
        npreferences_text=root.findViewById(R.id.textView11);
        size_text=root.findViewById(R.id.textView12);
        sizeSeekBar = root.findViewById(R.id.seekBar);
        btn_ChanBackColor = root.findViewById(R.id.btn_ChanBackColor);
        lay_widgetColorPicker = root.findViewById(R.id.lay_widgetColorPicker);
        btn_ColorDone = root.findViewById(R.id.btn_ColorDone);
        am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same action with request code 0 gives the PendingIntent the run switch uses, so
        // am.cancel finds the alarm set there.
        alarmintent= new Intent(context, EndOfDay.class);
        alarmintent.setAction("com.renmera.currentinternetusagespeeddatacounter.START_ALARM");
        alarmpintent=PendingIntent.getBroadcast(context, 0, alarmintent, 0);
        if (spref.getInt("screen",0)==0){
            smalltextsize();
        }
        seditor = spref.edit();

        // Makes English the default locale and applies it to the application resources.
        Locale myLocale = new Locale("en");
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        context.getApplicationContext().getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());

        // Stores densityDpi divided by 294: a 294 dpi screen stores 1.0, a 440 dpi screen about
        // 1.497.
        int i=getActivity().getResources().getDisplayMetrics().densityDpi;
        seditor.putFloat("density",(float)(i/294.0));
        seditor.commit();

        long rxBytes = TrafficStats.getTotalRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        // Without traffic statistics the settings are hidden and the error frame is shown
        if (rxBytes!=TrafficStats.UNSUPPORTED && txBytes!=TrafficStats.UNSUPPORTED){
            // "showagain" defaults to 1, so the permission panel replaces the settings until its
            // checkbox stores 0.
            if (spref.getInt("showagain",1)==1){
                mainconstraint.setVisibility(View.GONE);
                permission.setVisibility(View.VISIBLE);
            }
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        seditor.putInt("showagain",0);
                    }else{
                        seditor.putInt("showagain",1);
                    }
                    seditor.commit();
                }
            });
            // Goes to the auto-start helper when the shown condition holds, then always reveals
            // the settings and hides the panel.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (! AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(context)) {
                        AutoStartPermissionHelper.getInstance().getAutoStartPermission(context);
                    }
                    mainconstraint.setVisibility(View.VISIBLE);
                    permission.setVisibility(View.GONE);
                }
            });
            // "checkbox" defaults to 1, so the box starts checked on first run.
            if(spref.getInt("checkbox",1)==1){
                checkbox.setChecked(true);
            }else {
                checkbox.setChecked(false);
            }
            if(spref.getInt("nightmode",0)==1){
                nightcheckbox.setChecked(true);
            }else {
                nightcheckbox.setChecked(false);
            }
            // The default "no" never equals "#ffffff", so the box stays unchecked until a color is
            // stored.
            if(spref.getString("color","no").equals("#ffffff")){
                colorbox.setChecked(true);
            }else{
                colorbox.setChecked(false);
            }
            // Writes "run" back as 0 or 1; the commit at the end of this block saves it along with
            // the mode.
            if (spref.getInt("run",0)==0){
                runSwitch.setChecked(false);
                seditor.putInt("run",0);
                runSwitch.setText("Stopped");
            }else {
                runSwitch.setChecked(true);
                seditor.putInt("run",1);
                runSwitch.setText("Running");
            }
            // Mode 1, the default, picks MyService and any other value picks MyServiced; the
            // intents are set here before any listener can call restartService().
            if (spref.getInt("notification mode",1)==1){
                radioButton2.setChecked(false);
                radioButton1.setChecked(true);
                StartIntent = new Intent(context, MyService.class);
                StopIntent = new Intent(context, MyService.class);
            }else{
                radioButton1.setChecked(false);
                radioButton2.setChecked(true);
                StartIntent = new Intent(context, MyServiced.class);
                StopIntent= new Intent(context, MyServiced.class);
            }
            seditor.commit();
            // Clears the stored widget flag if overlay permission was revoked since it was saved,
            // so switch and storage agree.
            if (spref.getBoolean("widgetButt0n",false)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    widgetButton.setChecked(false);
                    seditor.putBoolean("widgetButt0n", false);
                    seditor.commit();
                } else {
                    widgetButton.setChecked(true);
                }
            }else{
                widgetButton.setChecked(false);
            }
            // "smallfactor" defaults to 20.
            sizeSeekBar.setProgress(spref.getInt("smallfactor", 20));
        }else{mainconstraint.setVisibility(View.GONE);layout.setVisibility(View.VISIBLE);}

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    editcheckbox(1);
                }else{
                    editcheckbox(0);
                }
                // The service restarts only if "run" is 1; when stopped, only the preference
                // changes.
                if (spref.getInt("run",0)==1){
                    restartService();
                }
            }
        });
        colorbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    editcolor("#ffffff");
                }else{
                    editcolor("#000000");
                }
                if (spref.getInt("run",0)==1){
                    restartService();
                }
            }
        });
        // Stores the mode and launches MainActivity, so a new onCreateView inflates the matching
        // day or night layout.
        nightcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    seditor.putInt("nightmode",1);
                }else{
                    seditor.putInt("nightmode",0);
                }
                Intent back = new Intent(context, MainActivity.class);
                startActivity(back);
                seditor.commit();
            }
        });

        // Turning on schedules the reset for midnight after today: switched on at 15:30 on 31
        // January, add(DATE, 1) and the zeroed fields give 1 February 00:00:00.000.
        runSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    runSwitch.setText("Running");
                    seditor.putInt("run",1);
                    Calendar alarmStartTime = Calendar.getInstance();
                    alarmStartTime.add(Calendar.DATE,1);
                    alarmStartTime.set(Calendar.HOUR_OF_DAY, 0);
                    alarmStartTime.set(Calendar.MINUTE, 0);
                    alarmStartTime.set(Calendar.SECOND, 0);
                    alarmStartTime.set(Calendar.MILLISECOND, 0);
                    // On M and later the AllowWhileIdle variant lets the exact alarm fire during
                    // Doze.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), alarmpintent);
                    }else{
                        am.setExact(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), alarmpintent);
                    }
                    restartService();
                }else{
                    // Cancelling with the same PendingIntent removes the pending midnight alarm
                    // before the service is stopped.
                    am.cancel(alarmpintent);
                    runSwitch.setText("Stopped");
                    seditor.putInt("run",0);
                    context.stopService(StopIntent);
                }
                seditor.commit();
            }
        });
        // Only radioButton1 has a listener; choosing radioButton2 unchecks it, so false here means
        // mode 2. The old service is stopped before the intents change, so the earlier class is
        // not left running.
        radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    seditor.putInt("notification mode",1);
                    seditor.commit();
                    context.stopService(StopIntent);
                    StartIntent = new Intent(context, MyService.class);
                    StopIntent= new Intent(context, MyService.class);
                }else{
                    seditor.putInt("notification mode",2);
                    seditor.commit();
                    context.stopService(StopIntent);
                    StartIntent = new Intent(context, MyServiced.class);
                    StopIntent= new Intent(context, MyServiced.class);
                }
                if (spref.getInt("run",0)==1){
                    restartService();
                }
            }
        });
        // The flag is saved as true before the permission check; if permission is then denied,
        // onActivityResult sets it back to false.
        widgetButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    seditor.putBoolean("widgetButt0n", true);
                    seditor.commit();
                    // Without permission no restart happens here; it happens in onActivityResult
                    // once permission is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                        askForSystemOverlayPermission();
                    }else{
                        if (spref.getInt("run",0)==1){
                            restartService();
                        }
                    }
                } else {
                    seditor.putBoolean("widgetButt0n", false);
                    seditor.commit();
                    if (spref.getInt("run",0)==1){
                        restartService();
                    }
                }
            }
        });
        // Each progress step stores the value and sets "sizeChanged"; onStopTrackingTouch saves
        // the final position again.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seditor.putInt("smallfactor", progress);
                seditor.putBoolean("sizeChanged", true);
                seditor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Toast.makeText(context, "Please wait 1 second to apply changes", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seditor.putInt("smallfactor", sizeSeekBar.getProgress());
                seditor.putBoolean("sizeChanged", true);
                seditor.commit();
            }
        });

        // Loads the picker and both panels with the stored color, or "#99000000" if none is
        // stored, then shows the overlay and locks the other controls.
        btn_ChanBackColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Please wait 1 second to apply changes", Toast.LENGTH_SHORT).show();
                widgetColorPickerView.setColor(spref.getInt("widgetColor", Color.parseColor("#99000000")));
                widgetOldColor.setColor(spref.getInt("widgetColor", Color.parseColor("#99000000")));
                widgetNewColor.setColor(spref.getInt("widgetColor", Color.parseColor("#99000000")));
                lay_widgetColorPicker.setVisibility(View.VISIBLE);
                clickAble(false);
            }
        });
        // Only hides the overlay and unlocks controls; the color was already saved by
        // onColorChanged.
        btn_ColorDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lay_widgetColorPicker.setVisibility(View.GONE);
                clickAble(true);
            }
        });

        // The picker views are found here, after the button listeners, but before any click can
        // reach them, as clicks come only after this method returns.
        widgetColorChanged = false;
        widgetColor = spref.getInt("widgetColor", Color.parseColor("#99000000"));
        widgetColorPickerView = root.findViewById(R.id.cpv_color_picker_view);
        widgetNewColor = root.findViewById(R.id.cpv_color_panel_new);
        widgetOldColor = root.findViewById(R.id.cpv_color_panel_old);
        // The alpha slider lets the chosen color carry transparency, kept in the stored int.
        widgetColorPickerView.setAlphaSliderVisible(true);
        widgetColorPickerView.setOnColorChangedListener(this);

        return root;
    }

    /**
     * Runs for each change the picker reports, so every step is committed right away rather than
     * on Done.
     */
    @Override
    public void onColorChanged(int color) {
        widgetColorChanged = true;
        widgetColor = color;
        widgetNewColor.setColor(color);
        seditor.putInt("widgetColor",color);
        seditor.commit();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3: result of the overlay permission screen
        if(requestCode == 3)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Unchecking here fires the switch listener, which stores false again and restarts
                // a running service. When permission was granted, the switch is normally already
                // checked, so setChecked(true) fires nothing and restartService() is called
                // directly.
                if(!Settings.canDrawOverlays(context))
                {
                    widgetButton.setChecked(false);
                    seditor.putBoolean("widgetButt0n",false);
                    seditor.commit();
                }else{
                    widgetButton.setChecked(true);
                    if (spref.getInt("run",0)==1){
                        restartService();
                    }
                }
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }
}
