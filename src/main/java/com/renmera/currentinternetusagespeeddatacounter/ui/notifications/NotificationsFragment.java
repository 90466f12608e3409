/*
 * Shows mobile data usage from shared preferences: running download and upload totals, today's
 * usage, and a line chart of daily totals for one of three stored day-by-day sets picked through a
 * spinner of dates. onCreateView starts three main-thread loops: mRunnable refreshes the totals
 * each second, tRunnable derives today's usage from them, and MainRunnable rebuilds the spinner
 * once a day. A spinner choice fills data through number1, number2 or number3, generateData builds
 * a flat line, and reanimate sets the viewport and animates the points to their values. The chosen
 * set is kept in number so ValueTouchListener can show the touched day, and onDestroyView cancels
 * every pending loop.
 */
package com.renmera.currentinternetusagespeeddatacounter.ui.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.renmera.currentinternetusagespeeddatacounter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Views are bound in onCreateView, and every handler is kept in a field so onDestroyView can
 * cancel what it posted.
 */
public class NotificationsFragment extends Fragment {
    /**
     * mpref is the "mobile" file, holding running totals, today's baselines, the spinner dates and
     * state flags. mpref1 to mpref3 are three sets sharing one key layout: "j" for the day count,
     * "<n>md" and "<n>mu" for bytes, "<n>month" and "<n>day" for labels, plus the set totals.
     */
    SharedPreferences mpref;
    SharedPreferences mpref1;
    SharedPreferences mpref2;
    SharedPreferences mpref3;
    private LineChartView MobileChart;
    private LineChartData MobileData;
    private TextView text2;
    private TextView text3;
    private TextView text5;
    private TextView text6;
    private TextView text7;
    private TextView text8;
    private TextView text9;
    SharedPreferences.Editor meditor;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Written by mRunnable every second and read by tRunnable, so today's usage is computed from
     * the latest totals without reading the preference again.
     */
    private long mDownloadData;
    private long mUploadData;
    private long tdownload;
    private long tupload;
    private long todaydownload;
    private long todayupload;
    private float downloaddata;
    private float uploaddata;
    private Context context;
    /**
     * Index 0 always holds a 0 placeholder, so entry k is day k's total in whole MB and plots at x
     * = k.
     */
    private ArrayList<Long> data;
    private static final int COLOR_BLUE = Color.parseColor("#0d78fd");
    private String downloadunit;
    private String uploadunit;
    private Handler MainHandler;
    private Runnable MainRunnable;
    private Spinner spinner;
    private Handler againHandler;
    /**
     * Which set (1, 2 or 3) is on the chart. It is set on each spinner selection and read by
     * ValueTouchListener, which sends any value other than 1 or 2 to mpref3.
     */
    private int number;
    SharedPreferences spref;
    private Handler tHandler;
    private Runnable tRunnable;
    private View root;

    @Override
    public void onAttach(Context context)
    {
        // onAttach runs before onCreateView in the fragment lifecycle, so the context is ready
        // there for preferences and the spinner adapter.
        super.onAttach(context);
        this.context = context;
    }


    private void number1()
    {
        // Cleared first so a new selection never mixes in days from another set. When "j" is zero
        // but mpref1's "i" is 1, a full 30 days is read instead, and otherwise data stays empty.
        data.clear();
        if (mpref1.getInt("j", 0) != 0)
        {
            // The placeholder keeps day numbers equal to list indices. For example, j = 3 gives
            // [0, d1, d2, d3].
            data.add(0, 0L);
            // Download and upload bytes for each day are summed, and MB rounds the sum down to one
            // decimal. The long cast then drops that decimal: 1,234,567 bytes becomes 1.2 and then
            // 1.
            for (int i = 1; i <= mpref1.getInt("j", 0); i++)
                data.add(i, (long)MB(mpref1.getLong(i + "md", 0) + mpref1.getLong(i + "mu", 0)));
        }
        else if (mpref1.getInt("i", 0) == 1)
        {
            data.add(0, 0L);
            for (int i = 1; i <= 30; i++)
                data.add(i, (long)MB(mpref1.getLong(i + "md", 0) + mpref1.getLong(i + "mu", 0)));
        }
    }

    private void number2()
    {
        // Does the same as number1 on the "mobile2" set, with the 30-day fallback taken when
        // mpref1's "i" is 3.
        data.clear();
        if (mpref2.getInt("j", 0) != 0)
        {
            data.add(0, 0L);
            for (int i = 1; i <= mpref2.getInt("j", 0); i++)
                data.add(i, (long)MB(mpref2.getLong(i + "md", 0) + mpref2.getLong(i + "mu", 0)));
        }
        else if (mpref1.getInt("i", 0) == 3)
        {
            data.add(0, 0L);
            for (int i = 1; i <= 30; i++)
                data.add(i, (long)MB(mpref2.getLong(i + "md", 0) + mpref2.getLong(i + "mu", 0)));
        }
    }

    private void number3()
    {
        // Does the same as number1 on the "mobile3" set, with the 30-day fallback taken when
        // mpref1's "i" is 5.
        data.clear();
        if (mpref3.getInt("j", 0) != 0)
        {
            data.add(0, 0L);
            for (int i = 1; i <= mpref3.getInt("j", 0); i++)
                data.add(i, (long)MB(mpref3.getLong(i + "md", 0) + mpref3.getLong(i + "mu", 0)));
        }
        else if (mpref1.getInt("i", 0) == 5)
        {
            data.add(0, 0L);
            for (int i = 1; i <= 30; i++)
                data.add(i, (long)MB(mpref3.getLong(i + "md", 0) + mpref3.getLong(i + "mu", 0)));
        }
    }

    private void generateData()
    {
        // Every point starts at y = 0 so reanimate can animate it up to its real value. Points get
        // x = 1 to size-1, one per day after the placeholder, and empty data makes the bound -1,
        // so no points are added.
        float y = 0;
        List<PointValue> values1 = new ArrayList <> ();

        for (int i = 0; i < data.size()-1; i++)
        {
            values1.add(new PointValue(i + 1,y));
        }


        Line line1 = new Line(values1);
        line1.setColor(COLOR_BLUE);
        line1.setShape(ValueShape.CIRCLE);
        line1.setCubic(false);
        line1.setFilled(true);
        line1.setHasLabels(true);
        // Labels appear only on the touched point, which works with the value selection enabled in
        // onCreateView.
        line1.setHasLabelsOnlyForSelected(true);
        line1.setHasLines(true);
        line1.setHasPoints(true);

        List<Line> lines = new ArrayList <> ();
        lines.add(line1);

        MobileData = new LineChartData(lines);

        Axis axisX = new Axis();
        Axis axisY = new Axis().setHasLines(true);
        axisX.setName("Day order");
        axisY.setName("Total used data (MB)");
        MobileData.setAxisXBottom(axisX);
        MobileData.setAxisYLeft(axisY);
        // The filled area is drawn down to y = 0.
        MobileData.setBaseValue(0);

        // This replaces the previous chart data, so each selection starts from a fresh line.
        MobileChart.setLineChartData(MobileData);

    }


    private void prepareDataAnimation()
    {
        for (Line line : MobileData.getLines())
        {
            // The counter starts at 1 to skip the placeholder, so the point at x = k moves toward
            // data[k]. generateData made size-1 points, so data.get(i) stays in range.
            int i = 1;
            for (PointValue value : line.getValues())
            {
                value.setTarget(value.getX(),data.get(i));
                i++;
            }
        }
    }


    private void reanimate()
    {
        // Viewport calculation is off, so the bounds are set by hand here. data must be non-empty,
        // since Collections.max throws on an empty list. For example, [0, 5, 12, 3] gives top 13,
        // left 1 and right 3.
        final Viewport v = new Viewport(MobileChart.getMaximumViewport());
        v.bottom = 0;
        v.top = Collections.max(data) + 1;
        v.left = 1;
        // With a single day, left and right would both be 1 and the viewport would have no width,
        // so right is widened to 2.
        if (data.size() == 2)
        {
            v.right = 2;
        }
        else
            v.right = data.size()-1;
        MobileChart.setMaximumViewport(v);
        // Setting both the maximum and the current viewport drops any zoom or scroll left over
        // from the previous set.
        MobileChart.setCurrentViewport(v);

        // Targets must be set before the animation starts, since it moves each point from its
        // current y to its target.
        prepareDataAnimation();
        MobileChart.startDataAnimation();
    }

    private void smalltextsize()
    {
        // Used when the "screen" setting is 0, together with hiding the header views.
        text2.setTextSize(14);
        text3.setTextSize(14);
        text5.setTextSize(14);
        text6.setTextSize(14);
        text7.setTextSize(14);
        text8.setTextSize(14);
        text9.setTextSize(14);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Settings is read before inflating because "nightmode" chooses the layout.
        spref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        if (spref.getInt("nightmode", 0) == 1)
            root = inflater.inflate(R.layout.fragment_notifications_night, container, false);
        else
            root = inflater.inflate(R.layout.fragment_notifications, container, false);

        // The layout is kept left-to-right whatever the device language.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);


        MobileChart = root.findViewById(R.id.mobilechart);

        TextView text1 = root.findViewById(R.id.textView1);

        ImageView imageView = root.findViewById(R.id.imageView);

        text2 = root.findViewById(R.id.textView2);

        text3 = root.findViewById(R.id.textView3);


        text5 = root.findViewById(R.id.textView5);

        text6 = root.findViewById(R.id.textView6);

        text7 = root.findViewById(R.id.textView7);

        text8 = root.findViewById(R.id.textView8);

        text9 = root.findViewById(R.id.textView9);

        spinner = root.findViewById(R.id.spinner);

        // Locale.setDefault changes the default for the whole process, and the application
        // resources are updated too, so the effect reaches beyond this screen.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());


        // INVISIBLE views still take up layout space, so the max height of 0 is what collapses the
        // header text and image.
        if (spref.getInt("screen", 0) == 0)
        {
            text1.setMaxHeight(0);
            text1.setVisibility(View.INVISIBLE);
            imageView.setMaxHeight(0);
            imageView.setVisibility(View.INVISIBLE);
            smalltextsize();
        }



        mpref = context.getSharedPreferences("mobile", Context.MODE_PRIVATE);
        meditor = mpref.edit();

        // Handler() binds to the current thread's looper, here the main thread. The runnable posts
        // itself again every 1000 ms, so it runs until its callbacks are removed.
        mHandler = new Handler();
        mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                mDownloadData = mpref.getLong("mDownloadData", 0);
                mUploadData = mpref.getLong("mUploadData", 0);
                downloaddata = getdata(mDownloadData);
                uploaddata = getdata(mUploadData);
                downloadunit = getunits(mDownloadData);
                uploadunit = getunits(mUploadData);
                text6.setText("Total download:        "
                        + downloaddata + " " + downloadunit);
                text7.setText("Total upload:        "
                        + uploaddata + " " + uploadunit);
                mHandler.postDelayed(this, 1000);
            }
        };
        // It is queued before tRunnable with the same zero delay, so on the first pass the totals
        // are loaded before tRunnable subtracts its baselines.
        mHandler.postDelayed(mRunnable, 0);


        mpref1 = context.getSharedPreferences("mobile1", Context.MODE_PRIVATE);
        mpref2 = context.getSharedPreferences("mobile2", Context.MODE_PRIVATE);
        mpref3 = context.getSharedPreferences("mobile3", Context.MODE_PRIVATE);

        data = new ArrayList<>();

        // Automatic viewport calculation is turned off so the bounds set in reanimate stay as set.
        MobileChart.setViewportCalculationEnabled(false);
        MobileChart.setInteractive(true);
        MobileChart.setZoomEnabled(true);
        MobileChart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
        MobileChart.setValueSelectionEnabled(true);
        MobileChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

        // Next local midnight. At 21:40 it becomes 00:00:00.000 of the following day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);


        againHandler = new Handler();
        MainHandler = new Handler();
        MainRunnable = new Runnable()
        {
            @Override
            public void run()
            {

                Gson gsonspinner = new Gson();
                // "date" holds a JSON array of strings; until EndOfDay first stores it, the list is
                // empty.
                List<String> list = Arrays.asList(gsonspinner.fromJson(mpref.getString("date", "[]"), String [].class));
                // Spinner positions are what onItemSelected maps to sets. An empty list has
                // nothing to select, so no set is loaded.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The adapter is rebuilt on every run so newly stored dates appear. The initial
                // selection is delivered later on the main thread, so the listener attached below
                // still receives position 0.
                spinner.setAdapter(adapter);


                // Recomputed on every run so the repost at the end lands on the next midnight
                // after this run.
                Calendar calendar1 = Calendar.getInstance();
                calendar1.add(Calendar.DATE, 1);
                calendar1.set(Calendar.HOUR_OF_DAY, 0);
                calendar1.set(Calendar.MINUTE, 0);
                calendar1.set(Calendar.SECOND, 0);
                calendar1.set(Calendar.MILLISECOND, 0);

                MobileChart.setOnValueTouchListener(new ValueTouchListener());

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (spref.getInt("nightmode", 0) == 1)
                        {
                            // getChildAt(0) is the view showing the current selection, and its
                            // text is whitened to suit the night layout.
                            TextView textv = (TextView) spinner.getChildAt(0);
                            textv.setTextColor(Color.WHITE);
                        }

                        // mpref1's "i" of 2, 4 or 6 is checked first, and only otherwise does
                        // mpref's "now" decide. Each case starts from one set and steps back
                        // around the ring: 2 gives sets 1, 3, 2, 4 gives 2, 1, 3, and 6 gives 3,
                        // 2, 1 for positions 0, 1 and others.
                        if (mpref1.getInt("i", 0) == 2)
                        {
                            if (position == 0)
                            {
                                // The order matters: generateData sizes the line from data, and
                                // reanimate needs that line. number is recorded for the touch
                                // listener, and the set's stored totals are shown.
                                number1();
                                generateData();
                                reanimate();
                                number = 1;
                                text2.setText("Total download:  " + getdata(mpref1.getLong("mtotaldownload", 0)) + " " + getunits(mpref1.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref1.getLong("mtotalupload", 0)) + " " + getunits(mpref1.getLong("mtotalupload", 0)));
                            }
                            else if (position == 1)
                            {
                                number3();
                                generateData();
                                reanimate();
                                number = 3;
                                text2.setText("Total download:  " + getdata(mpref3.getLong("mtotaldownload", 0)) + " " + getunits(mpref3.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref3.getLong("mtotalupload", 0)) + " " + getunits(mpref3.getLong("mtotalupload", 0)));
                            }
                            else
                            {
                                number2();
                                generateData();
                                reanimate();
                                number = 2;
                                text2.setText("Total download:  " + getdata(mpref2.getLong("mtotaldownload", 0)) + " " + getunits(mpref2.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref2.getLong("mtotalupload", 0)) + " " + getunits(mpref2.getLong("mtotalupload", 0)));
                            }

                        }
                        else if (mpref1.getInt("i", 0) == 4)
                        {
                            if (position == 0)
                            {
                                number2();
                                generateData();
                                reanimate();
                                number = 2;
                                text2.setText("Total download:  " + getdata(mpref2.getLong("mtotaldownload", 0)) + " " + getunits(mpref2.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref2.getLong("mtotalupload", 0)) + " " + getunits(mpref2.getLong("mtotalupload", 0)));
                            }
                            else if (position == 1)
                            {
                                number1();
                                generateData();
                                reanimate();
                                number = 1;
                                text2.setText("Total download:  " + getdata(mpref1.getLong("mtotaldownload", 0)) + " " + getunits(mpref1.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref1.getLong("mtotalupload", 0)) + " " + getunits(mpref1.getLong("mtotalupload", 0)));
                            }
                            else
                            {
                                number3();
                                generateData();
                                reanimate();
                                number = 3;
                                text2.setText("Total download:  " + getdata(mpref3.getLong("mtotaldownload", 0)) + " " + getunits(mpref3.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref3.getLong("mtotalupload", 0)) + " " + getunits(mpref3.getLong("mtotalupload", 0)));
                            }

                        }
                        else if (mpref1.getInt("i", 0) == 6)
                        {
                            if (position == 0)
                            {
                                number3();
                                generateData();
                                reanimate();
                                number = 3;
                                text2.setText("Total download:  " + getdata(mpref3.getLong("mtotaldownload", 0)) + " " + getunits(mpref3.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref3.getLong("mtotalupload", 0)) + " " + getunits(mpref3.getLong("mtotalupload", 0)));
                            }
                            else if (position == 1)
                            {
                                number2();
                                generateData();
                                reanimate();
                                number = 2;
                                text2.setText("Total download:  " + getdata(mpref2.getLong("mtotaldownload", 0)) + " " + getunits(mpref2.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref2.getLong("mtotalupload", 0)) + " " + getunits(mpref2.getLong("mtotalupload", 0)));
                            }
                            else
                            {
                                number1();
                                generateData();
                                reanimate();
                                number = 1;
                                text2.setText("Total download:  " + getdata(mpref1.getLong("mtotaldownload", 0)) + " " + getunits(mpref1.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref1.getLong("mtotalupload", 0)) + " " + getunits(mpref1.getLong("mtotalupload", 0)));
                            }

                        }
                        else if (mpref.getInt("now", 0) == 1)
                        {
                            number1();
                            generateData();
                            reanimate();
                            number = 1;
                            text2.setText("Total download:  " + getdata(mpref1.getLong("mtotaldownload", 0)) + " " + getunits(mpref1.getLong("mtotaldownload", 0)));
                            text3.setText("Total upload:  " + getdata(mpref1.getLong("mtotalupload", 0)) + " " + getunits(mpref1.getLong("mtotalupload", 0)));
                        }
                        else if (mpref.getInt("now", 0) == 2)
                        {
                            if (position == 0)
                            {
                                number2();
                                generateData();
                                reanimate();
                                number = 2;
                                text2.setText("Total download:  " + getdata(mpref2.getLong("mtotaldownload", 0)) + " " + getunits(mpref2.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref2.getLong("mtotalupload", 0)) + " " + getunits(mpref2.getLong("mtotalupload", 0)));

                            }
                            else
                            {
                                number1();
                                generateData();
                                reanimate();
                                number = 1;
                                text2.setText("Total download:  " + getdata(mpref1.getLong("mtotaldownload", 0)) + " " + getunits(mpref1.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref1.getLong("mtotalupload", 0)) + " " + getunits(mpref1.getLong("mtotalupload", 0)));
                            }
                        }
                        else if (mpref.getInt("now", 0) == 3)
                        {
                            // Positions 0, 1 and 2 show sets 3, 2 and 1, and any other position
                            // leaves the chart unchanged.
                            if (position == 0)
                            {
                                number3();
                                generateData();
                                reanimate();
                                number = 3;
                                text2.setText("Total download:  " + getdata(mpref3.getLong("mtotaldownload", 0)) + " " + getunits(mpref3.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref3.getLong("mtotalupload", 0)) + " " + getunits(mpref3.getLong("mtotalupload", 0)));
                            }
                            else if (position == 1)
                            {
                                number2();
                                generateData();
                                reanimate();
                                number = 2;
                                text2.setText("Total download:  " + getdata(mpref2.getLong("mtotaldownload", 0)) + " " + getunits(mpref2.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref2.getLong("mtotalupload", 0)) + " " + getunits(mpref2.getLong("mtotalupload", 0)));
                            }
                            else if (position == 2)
                            {
                                number1();
                                generateData();
                                reanimate();
                                number = 1;
                                text2.setText("Total download:  " + getdata(mpref1.getLong("mtotaldownload", 0)) + " " + getunits(mpref1.getLong("mtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(mpref1.getLong("mtotalupload", 0)) + " " + getunits(mpref1.getLong("mtotalupload", 0)));
                            }
                        }

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Reposts for the next midnight. A run at 00:03 waits about 23 h 57 min, so later
                // runs fall on midnight itself.
                againHandler.postDelayed(this,calendar1.getTimeInMillis() - System.currentTimeMillis());

            }
        };
        // When "started" is 1 the spinner is filled at once. That run also schedules itself for
        // the coming midnight, apart from the post below.
        if (mpref.getInt("started", 0) == 1)
            MainHandler.post(MainRunnable);
        // 180000 ms is three minutes, so this first scheduled run comes at 00:03 after the next
        // midnight.
        againHandler.postDelayed(MainRunnable, calendar.getTimeInMillis() + 180000 - System.currentTimeMillis());


        tHandler = new Handler();
        tRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Today's usage is the current total minus the "olddownload" and "oldupload"
                // baselines. A negative difference falls into getdata's KB branch, for example
                // -5000 shows as -5.
                todaydownload = mDownloadData - mpref.getLong("olddownload", 0);
                todayupload = mUploadData - mpref.getLong("oldupload", 0);
                text9.setText("Download: " + getdata(todaydownload)
                        + " " + getunits(todaydownload) + "      Upload: " + getdata(todayupload) + " " + getunits(todayupload));
                // Keeps ticking each second until onValueSelected removes it.
                tHandler.postDelayed(this, 1000);

            }
        };
        tHandler.postDelayed(tRunnable, 0);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loops post themselves again; onCreateView starts them anew with the next view.
        mHandler.removeCallbacksAndMessages(null);
        tHandler.removeCallbacksAndMessages(null);
        MainHandler.removeCallbacksAndMessages(null);
        // MainRunnable can be pending on both MainHandler and againHandler, so both are cleared.
        againHandler.removeCallbacksAndMessages(null);
    }

    private float MB(long b)
    {
        // Uses decimal megabytes rounded down to one decimal: 2,560,000 gives 25.6 / 10, which is
        // 2.5.
        return (int) ((float) b / 1000000 * 10) / 10f;
    }


    private float getdata(long data)
    {
        // Uses decimal units and truncates rather than rounds. 2,345,678,901 becomes 2.34 (GB),
        // 15,670,000 becomes 15.6 (MB), and 999 becomes 0 (KB).
        float x;
        if (data >= 1000000000)
            x = (int) ((float) data / 1000000000 * 100) / 100f;
        else if (data >= 1000000)
            x = (int) ((float) data / 1000000 * 10) / 10f;
        else
            x = (int) ((float) data / 1000);
        return x;
    }

    private String getunits(long data)
    {
        // The thresholds must stay in step with getdata, or a number would be shown with the wrong
        // unit. Each unit starts with a space.
        String x;
        if (data >= 1000000000)
            x = " GB";
        else if (data >= 1000000)
            x = " MB";
        else
            x = " KB";
        return x;
    }

    /**
     * Touching a point shows that stored day in place of the live "today" line, and deselecting
     * brings the live line back.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {

            // The today loop is stopped first, or its next tick would overwrite text9 within a
            // second.
            tHandler.removeCallbacks(tRunnable);
            if (number == 1)
            {
                // pointIndex 0 is the point at x = 1, which is day 1, so the keys use pointIndex +
                // 1, as in "1md".
                tdownload = mpref1.getLong(pointIndex + 1 + "md", 0);
                tupload = mpref1.getLong(pointIndex + 1 + "mu", 0);
                // Missing labels fall back to empty strings, so only the separators and the colon
                // remain.
                text8.setText(mpref1.getString(pointIndex + 1 + "month", "") + " " +
                        mpref1.getString(pointIndex + 1 + "day", "") + ":");

                text9.setText("Download: " + getdata(tdownload)
                        + " " + getunits(tdownload) + "      Upload: " + getdata(tupload) + " " + getunits(tupload));


            }
            else if (number == 2)
            {
                tdownload = mpref2.getLong(pointIndex + 1 + "md", 0);
                tupload = mpref2.getLong(pointIndex + 1 + "mu", 0);
                text8.setText(mpref2.getString(pointIndex + 1 + "month", "") + " " +
                        mpref2.getString(pointIndex + 1 + "day", "") + ":");
                text9.setText("Download: " + getdata(tdownload)
                        + " " + getunits(tdownload) + "      Upload: " + getdata(tupload) + " " + getunits(tupload));

            }
            else
            {
                // Covers number 3 and any other value.
                tdownload = mpref3.getLong(pointIndex + 1 + "md", 0);
                tupload = mpref3.getLong(pointIndex + 1 + "mu", 0);
                text8.setText(mpref3.getString(pointIndex + 1 + "month", "") + " " +
                        mpref3.getString(pointIndex + 1 + "day", "") + ":");
                text9.setText("Download: " + getdata(tdownload)
                        + " " + getunits(tdownload) + "      Upload: " + getdata(tupload) + " " + getunits(tupload));
            }


        }

        @Override
        public void onValueDeselected() {

            // Restores the label and restarts the today loop at once, which rewrites text9 on its
            // next pass.
            text8.setText("Today:");
            tHandler.postDelayed(tRunnable, 0);
        }
    }


}
