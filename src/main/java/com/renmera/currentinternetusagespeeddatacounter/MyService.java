/*
 * Runs as a foreground service that samples device-wide byte counters from TrafficStats once a
 * second. It shows the current rate and running totals in an ongoing notification, and, when the
 * "widgetButt0n" setting is on, in a draggable overlay window. onStartCommand builds the
 * notification, the paints and the overlay, then registers a network callback if the "run" setting
 * is 1. onAvailable starts either the Wi-Fi loop (wMain) or the mobile loop (mMain); each keeps
 * its totals in its own preference file and writes shared fields that widgetRunnable reads to
 * redraw the overlay. onLost unregisters the callback and starts the service again, and the stop
 * flag halts further rescheduling.
 */
package com.renmera.currentinternetusagespeeddatacounter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.renmera.currentinternetusagespeeddatacounter.ui.home.HomeFragment;

import java.util.Locale;

public class MyService extends Service {


    private Context context;


    private Paint unitsPaint;
    private Paint wunitsPaint;


    private WindowManager windowManager;
    private View FloatingWidget;
    private ImageView largeIcon;
    private TextView title;
    private TextView content;
    private GestureDetector gestureDetector;



    private LinearLayout rootView;
    private LinearLayout detailsView;



    private int largeiconsize;
    private String color;
    private float density;
    private float smallfactor;
    private int widgetWidth;

    private Bitmap src;
    private RoundedBitmapDrawable drawable;
    private Paint wpaint;




    /**
     * Gate for mMain and wMain: they schedule their first cycle only while this is 1. It is set to
     * 1 on start and on loss, and to 0 once onAvailable has started a loop, so a later onAvailable
     * does not schedule a second counting cycle.
     */
    private int run;
    /**
     * Set to true at the start of onAvailable and back to false only when a loop is about to
     * start; onLost and onDestroy set it to true so the running loop stops posting itself.
     */
    private boolean stop;
    /**
     * Keeps its previous value when a network has neither Wi-Fi nor cellular transport; it starts
     * as false, which selects the mobile loop.
     */
    private boolean isWifi;


    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback MainCallbacks;


    /**
     * Bytes received and sent between the last baseline and the last measurement, which is about
     * one second, computed in getUDownloadSpeed.
     */
    private long mDownloadSpeed;
    private long mUploadSpeed;

    /**
     * Unit suffixes (" KB", " MB", " GB") for download, upload and combined rate; they are
     * protected with the matching formatted numbers so the widget and the notification use the
     * same text.
     */
    protected String mdUnits = "";
    private String muUnits = "";
    protected String mUnits = "";

    protected String mDownloadSpeedOutput = "";
    private String mUploadSpeedOutput = "";


    /**
     * Running totals for the current network type, reloaded from the Wi-Fi or mobile preference
     * file at the start of every cycle.
     */
    private long mDownloadData = 0;
    private long mUploadData = 0;
    protected String totalspeed = "";


    /**
     * All three handlers are created with no looper argument inside onStartCommand, so they post
     * to the service's main thread and their runnables never run at the same time.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private Handler measureHandler;
    private Runnable measureRunnable;

    private Handler widgetHandler;
    private Runnable widgetRunnable;


    private Paint ipaint;
    private Paint iunitsPaint;
    private Paint paint;

    /**
     * "Settings" holds user options and flags; wpref and mpref hold the Wi-Fi and mobile totals
     * under the same key names.
     */
    SharedPreferences spref;
    SharedPreferences wpref;
    SharedPreferences mpref;

    SharedPreferences.Editor seditor;
    SharedPreferences.Editor weditor;
    SharedPreferences.Editor meditor;


    /**
     * Reused for every update; each refresh calls startForeground again with id 1, which replaces
     * the shown notification.
     */
    private Notification.Builder NotificationBuilder;


    /**
     * Only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = this;
        stop = false;


        spref = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        seditor = spref.edit();

        run = 1;


        // The channel and builder must exist before startForeground, which needs a built
        // notification.
        createNotificationChannel();
        createNotification();
        startForeground(1, NotificationBuilder.build());


        if (spref.getBoolean("widgetButt0n", false)) {

            // Size setting in percent mapped to a scale factor; for example a setting of 25 gives
            // 0.25 + 0.75 = 1.0, and with density 2 the widget is ceil(2 * 1.0 * 100) = 200 pixels
            // square.
            smallfactor = spref.getInt("smallfactor", 20) / 100f + 0.75f;
            density = spref.getFloat("density", 1);
            widgetWidth = (int) Math.ceil(density * smallfactor * 100);


            // The rounded square is not applied here; floatingWidget marks the colour as changed,
            // so the first widget redraw calls changeColor, which sets it as the icon background.
            src = Bitmap.createBitmap(widgetWidth, widgetWidth, Bitmap.Config.ARGB_8888); // Create an empty SRC
            src.eraseColor(HomeFragment.widgetColor); //draw with color

            drawable = RoundedBitmapDrawableFactory.create(getResources(), src); // create roundedBitmap drawable with src
            drawable.setCornerRadius(density * 21); //apply rounded



            createWPaint(); //create wpaint
            floatingWidget(); //create widget view
        }






        // Platform large-icon height in pixels; the number and unit text sizes are 52% and 37% of
        // it.
        largeiconsize = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
        color = spref.getString("color", "#526c76");

        // Assign paint objects
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize((int) (largeiconsize * 0.52));
        paint.setColor(Color.parseColor(color));
        paint.setTextAlign(Paint.Align.CENTER);

        unitsPaint = new Paint();
        unitsPaint.setAntiAlias(true);
        unitsPaint.setTextSize((int) (largeiconsize * 0.37));
        unitsPaint.setColor(Color.parseColor(color));
        unitsPaint.setTextAlign(Paint.Align.CENTER);

        // Fixed pixel sizes for the status bar icon bitmap, which createiBitmapFromString makes 90
        // pixels high.
        ipaint = new Paint();
        ipaint.setAntiAlias(true);
        ipaint.setTextSize(55);
        ipaint.setTextAlign(Paint.Align.CENTER);

        iunitsPaint = new Paint();
        iunitsPaint.setAntiAlias(true);
        iunitsPaint.setTextSize(40);
        iunitsPaint.setTextAlign(Paint.Align.CENTER);





        wpref = getSharedPreferences("wpref",MODE_PRIVATE);
        mpref = getSharedPreferences("mobile", MODE_PRIVATE);

        weditor = wpref.edit();
        meditor = mpref.edit();

        mHandler = new Handler();
        measureHandler = new Handler();
        widgetHandler = new Handler();


        // Redraws the overlay from the fields last written by measureRunnable; it reposts itself
        // each second without checking stop and is removed only in onDestroy.
        widgetRunnable = new Runnable() {
            @Override
            public void run() {
                largeIcon.setImageBitmap(createwBitmapFromString(totalspeed, mUnits));
                title.setText("Down: " + mDownloadSpeedOutput + mdUnits + "/s        Up: " + mUploadSpeedOutput + muUnits + "/s");
                content.setText("Down: " + getdata(mDownloadData) + getunits(mDownloadData) + "        Up: " + getdata(mUploadData) + getunits(mUploadData));
                widgetHandler.postDelayed(this, 1000);
            }
        };
















        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        MainCallbacks = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);


                stop = true;

                // Transport decides which loop and which preference file count this network's
                // traffic.
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);


                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    isWifi = true;

                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    isWifi = false;
                }







                // Counting starts only when the "run" setting is 1; otherwise stop stays true and
                // nothing is scheduled.
                if (spref.getInt("run", 0) == 1) {

                    // The notification starts as VISIBILITY_SECRET; this setting makes it visible
                    // on the lock screen once a network is available.
                    if (spref.getInt("checkbox", 1) == 1) {
                        NotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    }
                    if (isWifi)
                    {
                        stop = false;
                        wMain();
                        if(spref.getBoolean("widgetButt0n",false))
                        {
                            widgetHandler.postDelayed(widgetRunnable, 1000);
                        }
                    }

                    else
                    {
                        stop = false;
                        mMain();
                        if(spref.getBoolean("widgetButt0n",false))
                        {
                            widgetHandler.postDelayed(widgetRunnable, 1000);
                        }

                    }

                    // Blocks later onAvailable calls from scheduling another counting cycle until
                    // onLost sets run back to 1.
                    run = 0;

                }
            }


            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Stops the current loop and this callback, then asks for a new start of the
                // service so onStartCommand sets everything up again and registers a fresh
                // callback; the later unregister in onDestroy is wrapped in a try block because of
                // this.
                if (spref.getInt("run", 0) == 1) {
                    run = 1;
                    stop = true;
                    connectivityManager.unregisterNetworkCallback(MainCallbacks);
                    stopSelf();
                    Intent serviceIntent = new Intent(MyService.this, MyService.this.getClass());

                    // ContextCompat.startForegroundService calls startService below API 26, where
                    // foreground starts need no special call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        ContextCompat.startForegroundService(context, serviceIntent);

                    }

                }


            }
        };


        // The "registered" flag persists across instances so onDestroy knows whether there is a
        // callback to unregister.
        if (spref.getInt("run", 0) == 1) {
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), MainCallbacks);
            seditor.putInt("registered", 1);
            seditor.commit();
        }


        // The system may recreate the service after killing it and call this again with a null
        // intent, which this method does not read.
        return START_STICKY;
    }
























    @Override
    public void onDestroy() {
        super.onDestroy();


        // Runnables already queued still run once, but none of the loops posts again after this.
        stop = true;
        widgetHandler.removeCallbacks(widgetRunnable);
        SharedPreferences spref = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor seditor = spref.edit();

        if (spref.getInt("registered", 0) == 1) {
            try {
                connectivityManager.unregisterNetworkCallback(MainCallbacks);
            } catch (Exception e) {
                e.printStackTrace();
            }

            seditor.putInt("registered", 0);
            seditor.commit();
        }

        // FloatingWidget stays null when the widget setting was off, so no window was added.
        if (FloatingWidget != null)
            windowManager.removeView(FloatingWidget);

    }










    /**
     * Rates use decimal units: up to 999,999 bytes is KB, then MB, then GB from 1,000,000,000. KB
     * and values of 100 or more are shown as whole numbers, others with one decimal; for example
     * 1,234,567 bytes gives "1.2" with " MB" and 999,999 bytes gives "999" with " KB".
     */
    protected void getUDownloadSpeed() {
        mDownloadSpeed = TrafficStats.getTotalRxBytes() - mRxBytesPrevious;
        mUploadSpeed = TrafficStats.getTotalTxBytes() - mTxBytesPrevious;


        float sp, usp;
        if (mDownloadSpeed >= 1000000000) {
            sp = (float) mDownloadSpeed / 1000000000;
            mdUnits = " GB";
        } else if (mDownloadSpeed >= 1000000) {
            sp = (float) mDownloadSpeed / 1000000;
            mdUnits = " MB";
        } else {
            sp = (float) mDownloadSpeed / 1000;
            mdUnits = " KB";
        }


        if (mdUnits.equals(" KB") || sp >= 100) {
            mDownloadSpeedOutput = Integer.toString((int) sp);
        } else {
            mDownloadSpeedOutput = String.format(Locale.US, "%.1f", sp);
        }


        if (mUploadSpeed >= 1000000000) {
            usp = (float) mUploadSpeed / 1000000000;
            muUnits = " GB";
        } else if (mUploadSpeed >= 1000000) {
            usp = (float) mUploadSpeed / 1000000;
            muUnits = " MB";
        } else {
            usp = (float) mUploadSpeed / 1000;
            muUnits = " KB";
        }


        if (muUnits.equals(" KB") || usp >= 100) {
            mUploadSpeedOutput = Integer.toString((int) usp);
        } else {
            mUploadSpeedOutput = String.format(Locale.US, "%.1f", usp);
        }


        // The combined rate follows the same rule on the sum; for example 800,000 down plus
        // 300,000 up is 1,100,000 bytes, shown as "1.1" with " MB".
        if (mDownloadSpeed + mUploadSpeed >= 1000000000) {
            float totalspeed_ = (float) (mDownloadSpeed + mUploadSpeed) / 1000000000;
            mUnits = " GB";

            if (mUnits.equals(" KB") || totalspeed_ >= 100) {
                totalspeed = Integer.toString((int) totalspeed_);
            } else {
                totalspeed = String.format(Locale.US, "%.1f", totalspeed_);
            }
        } else if (mDownloadSpeed + mUploadSpeed >= 1000000) {
            float totalspeed_ = (float) (mDownloadSpeed + mUploadSpeed) / 1000000;
            mUnits = " MB";

            if (mUnits.equals(" KB") || totalspeed_ >= 100) {
                totalspeed = Integer.toString((int) totalspeed_);
            } else {
                totalspeed = String.format(Locale.US, "%.1f", totalspeed_);
            }
        } else {
            float totalspeed_ = (float) (mDownloadSpeed + mUploadSpeed) / 1000;
            mUnits = " KB";

            if (mUnits.equals(" KB") || totalspeed_ >= 100) {
                totalspeed = Integer.toString((int) totalspeed_);
            } else {
                totalspeed = String.format(Locale.US, "%.1f", totalspeed_);
            }
        }

    }



    /**
     * Totals are truncated, not rounded: GB to two decimals, MB to one, KB to a whole number that
     * still prints with ".0". For example 2,345,678,901 gives "2.34", 1,555,000 gives "1.5" and
     * 999,999 gives "999.0"; the thresholds match getunits.
     */
    private String getdata(long d) {
        float result_;
        if (d >= 1000000000) {
            result_ = (float) d / 1000000000;
            result_ = (int) (result_ * 100) / 100f;
        } else if (d < 1000000) {
            result_ = (int) ((float) d / 1000);
        } else {
            result_ = (float) d / 1000000;
            result_ = (int) (result_ * 10) / 10f;
        }
        return String.valueOf(result_);



    }

    /**
     * Uses the same 1,000,000 and 1,000,000,000 bounds as getdata so the number and suffix agree.
     */
    private String getunits(long d) {
        String res;
        if (d >= 1000000000) {
            res = " GB";
        } else if (d >= 1000000) {
            res = " MB";
        } else {
            res = " KB";
        }
        return res;
    }




    /**
     * Baselines for the next one-second delta; they are reset by mRunnable just before
     * measureRunnable is posted.
     */
    private long mRxBytesPrevious;
    private long mTxBytesPrevious;



    /**
     * Mobile counting loop. Each second it reloads the stored totals and takes new byte baselines,
     * then measureRunnable runs one second later, measures the delta and saves the new totals.
     */
    private void mMain() {

        mRunnable = new Runnable() {


            @Override
            public void run() {



                // The totals are read back each cycle, so the value committed by the previous
                // measureRunnable is the one added to.
                mDownloadData = 0;
                mUploadData = 0;
                mDownloadSpeed = 0;
                mUploadSpeed = 0;

                mDownloadData = mpref.getLong("mDownloadData", 0);
                mUploadData = mpref.getLong("mUploadData", 0);

                // Both handlers use the main looper, so measureRunnable always runs after these
                // baselines are written.
                mTxBytesPrevious = TrafficStats.getTotalTxBytes();
                mRxBytesPrevious = TrafficStats.getTotalRxBytes();



                // A new measureRunnable is created per cycle and closes over nothing local; it
                // works only on the shared fields.
                measureRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // Computes the deltas against the baselines taken about one second earlier
                        // and refreshes every formatted string used below and by widgetRunnable.
                        getUDownloadSpeed();

                        // Icon.createWithBitmap needs API 23; below that the notification keeps
                        // its drawable small icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            NotificationBuilder.setSmallIcon(Icon.createWithBitmap(createiBitmapFromString(totalspeed, mUnits)));
                        }

                        mDownloadData += mDownloadSpeed;
                        mUploadData += mUploadSpeed;


                        // commit writes synchronously, so the totals are stored before the next
                        // cycle reloads them.
                        meditor.putLong("mDownloadData", mDownloadData);
                        meditor.putLong("mUploadData", mUploadData);
                        meditor.commit();


                        NotificationBuilder.setContentTitle("Down: " + mDownloadSpeedOutput + mdUnits + "/s        Up: " + mUploadSpeedOutput + muUnits + "/s").setLargeIcon(createlBitmapFromString(totalspeed, mUnits)).setContentText("Down: " + getdata(mDownloadData) + getunits(mDownloadData) + "        Up: " + getdata(mUploadData) + getunits(mUploadData));
                        // Calling startForeground again with the same id updates the existing
                        // notification.
                        startForeground(1, NotificationBuilder.build());




                    }
                };



                // measureRunnable is posted before the next cycle with the same delay on the same
                // looper, so it runs first and measures against these baselines before they are
                // replaced.
                if (!stop) {
                    measureHandler.postDelayed(measureRunnable, 1000);
                    mHandler.postDelayed(this, 1000);
                }

            }

        };



        // The first cycle starts one second after the network becomes available.
        if (!stop) {
            if (run == 1) {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    }





    /**
     * Same loop as mMain, but the totals are read from and written to wpref, so Wi-Fi and mobile
     * traffic are counted separately.
     */
    private void wMain() {
        mRunnable = new Runnable() {


            @Override
            public void run() {



                mDownloadData = 0;
                mUploadData = 0;
                mDownloadSpeed = 0;
                mUploadSpeed = 0;

                // Reads the Wi-Fi totals saved by the previous cycle.
                mDownloadData = wpref.getLong("mDownloadData", 0);
                mUploadData = wpref.getLong("mUploadData", 0);

                mTxBytesPrevious = TrafficStats.getTotalTxBytes();
                mRxBytesPrevious = TrafficStats.getTotalRxBytes();



                measureRunnable = new Runnable() {
                    @Override
                    public void run() {

                        getUDownloadSpeed();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            NotificationBuilder.setSmallIcon(Icon.createWithBitmap(createiBitmapFromString(totalspeed, mUnits)));
                        }


                        mDownloadData += mDownloadSpeed;
                        mUploadData += mUploadSpeed;


                        // Saved under the same key names as the mobile totals, but in the Wi-Fi
                        // file.
                        weditor.putLong("mDownloadData", mDownloadData);
                        weditor.putLong("mUploadData", mUploadData);
                        weditor.commit();


                        NotificationBuilder.setContentTitle("Down: " + mDownloadSpeedOutput + mdUnits + "/s        Up: " + mUploadSpeedOutput + muUnits + "/s").setLargeIcon(createlBitmapFromString(totalspeed, mUnits)).setContentText("Down: " + getdata(mDownloadData) + getunits(mDownloadData) + "        Up: " + getdata(mUploadData) + getunits(mUploadData));
                        startForeground(1, NotificationBuilder.build());




                    }
                };



                // As in mMain, the measurement is queued before the next cycle so it runs first.
                if (!stop) {
                    measureHandler.postDelayed(measureRunnable, 1000);
                    mHandler.postDelayed(this, 1000);
                }

            }


        };


        // Starts the first Wi-Fi cycle one second later, only while not stopped and run is 1.
        if (!stop) {
            if (run == 1) {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    }







    /**
     * Channel id "1" must match the id passed to the builder; channels exist only from API 26, and
     * low importance keeps updates silent.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Current Internet Usage Speed";
            String description = "This notification shows to you current internet Usage speed in the status bar";

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }








    private void createNotification() {

        Intent resultIntent = new Intent(context, MainActivity.class);

        // Tapping the notification opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationBuilder = new Notification.Builder(context, "1");
        } else {
            NotificationBuilder = new Notification.Builder(context);
        }


        // The placeholder title stays until the first measurement replaces it; setPriority only
        // matters below API 26, where channels do not set importance.
        NotificationBuilder.setPriority(Notification.PRIORITY_LOW).setContentTitle("No internet connection...").setSmallIcon(R.drawable.smallicon).setOngoing(true).setStyle(new Notification.BigTextStyle()).setShowWhen(false).setContentIntent(resultPendingIntent).setVisibility(Notification.VISIBILITY_SECRET);
    }


    /**
     * Needs density and smallfactor set first; with a scale of 2.0 the number is 90 pixels and the
     * units 66 pixels, drawn in white.
     */
    private void createWPaint() {

        wpaint = new Paint();
        wpaint.setAntiAlias(true);
        wpaint.setTextSize(45 * density * smallfactor);
        wpaint.setColor(Color.parseColor("#ffffff"));
        wpaint.setTextAlign(Paint.Align.CENTER);

        wunitsPaint = new Paint();
        wunitsPaint.setAntiAlias(true);
        wunitsPaint.setTextSize(33 * density * smallfactor);
        wunitsPaint.setColor(Color.parseColor("#ffffff"));
        wunitsPaint.setTextAlign(Paint.Align.CENTER);
    }







    /**
     * Draws into a square of largeiconsize pixels. Both lines are centred at half the width of the
     * wider string, the number with its baseline at its own height so it touches the top, and the
     * units 5 pixels below it.
     */
    private Bitmap createlBitmapFromString(String txt, String unit) {

        Rect textBounds = new Rect();
        paint.getTextBounds(txt, 0, txt.length(), textBounds);
        int textHeight = textBounds.height();

        Rect unitBounds = new Rect();
        unitsPaint.getTextBounds(unit, 0, unit.length(), unitBounds);
        int unitHeight = unitBounds.height();


        int textWidth = textBounds.width();
        int unitWidth = unitBounds.width();

        int bitmapwidth = Math.max(textWidth, unitWidth);

        Bitmap bitmap = Bitmap.createBitmap(largeiconsize, largeiconsize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(txt, bitmapwidth / 2, textHeight, paint);
        canvas.drawText(unit, bitmapwidth / 2, textHeight + unitHeight + 5, unitsPaint);

        return bitmap;
    }




    /**
     * The bitmap is the wider string plus 10 pixels wide and 90 pixels high. For example a
     * 60-pixel number gives a 70-pixel bitmap with the number centred at x 35 and baseline 50, and
     * the units on the bottom edge.
     */
    private Bitmap createiBitmapFromString(String txt, String unit) {



        Rect textBounds = new Rect();
        ipaint.getTextBounds(txt, 0, txt.length(), textBounds);

        Rect unitBounds = new Rect();
        iunitsPaint.getTextBounds(unit, 0, unit.length(), unitBounds);


        int textWidth = textBounds.width();
        int unitWidth = unitBounds.width();

        int bitmapwidth = Math.max(textWidth, unitWidth);


        Bitmap bitmap = Bitmap.createBitmap(bitmapwidth + 10, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        canvas.drawText(txt, bitmapwidth / 2 + 5, 50, ipaint);
        canvas.drawText(unit, bitmapwidth / 2, 90, iunitsPaint);

        return bitmap;
    }





    /**
     * Applies pending size and colour changes before drawing so this frame already uses the new
     * widgetWidth and paints; the size flag is cleared with commit and the colour flag is a static
     * field on HomeFragment.
     */
    private Bitmap createwBitmapFromString(String txt, String unit) {

        if (spref.getBoolean("sizeChanged", false)) {
            seditor.putBoolean("sizeChanged", false);
            seditor.commit();
            changeSize();
        }

        if (HomeFragment.widgetColorChanged) {
            HomeFragment.widgetColorChanged = false;
            changeColor();
        }


        Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Positions scale with density times smallfactor; at a scale of 2.0 the number baseline is
        // at (100, 96) and the units at (96, 164) in a 200-pixel bitmap.
        canvas.drawText(txt, 50 * density * smallfactor, 48 * density * smallfactor, wpaint);
        canvas.drawText(unit, 48 * density * smallfactor, 82 * density * smallfactor, wunitsPaint);

        return bitmap;
    }






    /**
     * Collapses the details first so the widget shows only the icon at its new size; density is
     * not reread, only the size setting.
     */
    public void changeSize() {


        rootView.setBackgroundColor(Color.parseColor("#00000000"));
        detailsView.setVisibility(View.GONE);


        smallfactor = spref.getInt("smallfactor", 20) / 100f + 0.75f;

        widgetWidth = (int) Math.ceil(density * smallfactor * 100);

        // At a size setting of 10 or more the details panel fills the row height, below that it
        // wraps its content.
        if(spref.getInt("smallfactor", 20) >= 10)
        {
            detailsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        else
        {
            detailsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The rounded background and the white paints are rebuilt because their sizes depend on
        // widgetWidth and smallfactor.
        src = Bitmap.createBitmap(widgetWidth, widgetWidth, Bitmap.Config.ARGB_8888);
        src.eraseColor(HomeFragment.widgetColor);

        drawable = RoundedBitmapDrawableFactory.create(getResources(), src);
        drawable.setCornerRadius(density * 21);
        largeIcon.setBackground(drawable);


        createWPaint();

    }




    /**
     * Collapses the details and rebuilds the rounded background in the current
     * HomeFragment.widgetColor at the current size.
     */
    public void changeColor() {

        rootView.setBackgroundColor(Color.parseColor("#00000000"));
        detailsView.setVisibility(View.GONE);

        src = Bitmap.createBitmap(widgetWidth, widgetWidth, Bitmap.Config.ARGB_8888);
        src.eraseColor(HomeFragment.widgetColor);

        drawable = RoundedBitmapDrawableFactory.create(getResources(), src);
        drawable.setCornerRadius(density * 21);
        largeIcon.setBackground(drawable);

    }







    /**
     * Adds the overlay window and wires its touch handling. A tap toggles the details view and a
     * drag moves the window.
     */
    private void floatingWidget() {

        gestureDetector = new GestureDetector(context, new SingleTapConfirm());


        final WindowManager.LayoutParams params;
        final LayoutInflater inflater = LayoutInflater.from(this);


        FloatingWidget = inflater.inflate(R.layout.floating_widget, null);

        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older releases use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE lets key input go to the app underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }

        // Anchored to the top-right corner, so x is the distance from the right edge and y starts
        // 100 pixels down.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = 0;
        params.y = 100;


        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        windowManager.addView(FloatingWidget, params);


        detailsView = FloatingWidget.findViewById(R.id.detailsView);
        rootView = FloatingWidget.findViewById(R.id.rootView);
        largeIcon = FloatingWidget.findViewById(R.id.largeIcon);
        title = FloatingWidget.findViewById(R.id.title);
        content = FloatingWidget.findViewById(R.id.content);


        // Forces changeColor on the first widget redraw, which applies the rounded background to
        // the icon.
        HomeFragment.widgetColorChanged = true;


        FloatingWidget.findViewById(R.id.rootView).setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A confirmed tap toggles the view: expanding moves the widget colour from the
                // icon to the whole row and shows details, and collapsing restores the rounded
                // icon background.
                if (gestureDetector.onTouchEvent(event)) {

                    if (detailsView.getVisibility() == View.GONE) {

                        largeIcon.setBackgroundColor(Color.parseColor("#00000000"));
                        rootView.setBackgroundColor(HomeFragment.widgetColor);

                        detailsView.setVisibility(View.VISIBLE);

                    } else {
                        detailsView.setVisibility(View.GONE);
                        rootView.setBackgroundColor(Color.parseColor("#00000000"));
                        largeIcon.setBackground(drawable);
                    }


                    return true;
                }

                switch (event.getAction()) {
                    // Returning true on ACTION_DOWN keeps the move events of this gesture coming
                    // to this listener.
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The window is anchored to the right edge, so x grows towards the left
                        params.x = initialX - (int) (event.getRawX() - initialTouchX);
                        // For example a drag from raw (500, 300) to (450, 350) with the window at
                        // (0, 100) gives x 0 - (-50) = 50 and y 150.
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        windowManager.updateViewLayout(FloatingWidget, params);
                        return true;
                }
                return false;
            }
        });
    }







    /**
     * Reports every single tap as handled, so gestureDetector.onTouchEvent returns true when a tap
     * ends and onTouch treats it as a toggle rather than a drag.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }


}
