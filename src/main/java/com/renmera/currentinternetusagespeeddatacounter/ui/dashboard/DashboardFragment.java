/*
 * Shows stored network usage: a running total of download and upload read every second, today's
 * usage measured against stored baselines, and a line chart of daily totals in MB for one of three
 * stored series picked in a spinner. Picking a spinner entry maps the position to a series, after
 * which number1, number2 or number3 fills the shared data list, generateData builds a line of
 * zero-height points, and reanimate fixes the viewport and animates the points up to their values.
 * The field number remembers which series is drawn, so chart touches read per-day figures from the
 * same series. Four handlers drive repeating loops that onDestroyView cancels.
 */
package com.renmera.currentinternetusagespeeddatacounter.ui.dashboard;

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

public class DashboardFragment extends Fragment {
    /**
     * Preference files read throughout: spref ("Settings") holds nightmode and screen, mpref
     * ("mobile") holds date, started and now, and wpref holds the cumulative totals and today's
     * baselines. The numbered pairs hold one series each, with wprefN keeping per-day byte counts
     * and totals, and mprefN keeping day labels and the count "j".
     */
    SharedPreferences mpref, wpref, wpref1, mpref1, mpref2, mpref3, spref, wpref2, wpref3;
    SharedPreferences.Editor weditor;
    /**
     * Fill, line and point color of the usage chart.
     */
    private static final int COLOR_BLUE = Color.parseColor("#0d78fd");
    private LineChartView WifiChart;
    private LineChartData WifiData;
    /**
     * mDownloadData and mUploadData are cumulative byte totals refreshed each second by wRunnable;
     * tRunnable subtracts baselines from these fields rather than reading preferences, so today's
     * figure is only as fresh as the last wRunnable run.
     */
    private long mDownloadData, mUploadData, todaydownload, todayupload, tupload, tdownload;
    /**
     * Series shown on the chart (1, 2 or 3), set after each spinner selection. It starts at 0,
     * which ValueTouchListener treats like 3.
     */
    private int number;
    private float downloaddata, uploaddata;
    private TextView text2, text3, text5, text6, text7, text8, text9;
    private View root;
    private Handler wHandler, tHandler, MainHandler, againHandler;
    private Runnable wRunnable, MainRunnable, tRunnable;
    /**
     * Index 0 is always a 0 placeholder and indices 1..n hold whole-MB day totals; generateData
     * plots n points and prepareDataAnimation reads from index 1.
     */
    private ArrayList<Long> data;
    private Spinner spinner;
    private Context context;
    private String downloadunit, uploadunit;

    /**
     * Keeps the host context, which onCreateView later uses for preferences and the spinner
     * adapter; Fragment attaches before it creates its view.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Decimal megabytes truncated to one decimal: 12,345,678 bytes gives 12.345678, then 123, then
     * 12.3. The callers cast the result to long, which drops the decimal again.
     */
    private float MB(long bytes) {
        float mb = (float) bytes / 1000000;
        mb = (int) (mb * 10);
        mb = mb / 10;
        return mb;
    }

    /**
     * Fills data from wpref1 day keys such as "1wd" and "1wu". If mpref1 "j" is nonzero it reads
     * days 1..j. Otherwise it reads 30 days only when mpref1 "i" is 1, and in any other case data
     * stays empty. Each entry is download plus upload in MB, cast to long, so 2.7 MB becomes 2.
     */
    private void number1() {
        data.clear();
        if (mpref1.getInt("j", 0) != 0) {
            data.add(0, 0L);
            for (int i = 1; i <= mpref1.getInt("j", 0); i++) {
                data.add(i, (long) this.MB(this.wpref1.getLong(i + "wd", 0) + this.wpref1.getLong(i + "wu", 0)));
            }
        } else if (mpref1.getInt("i", 0) == 1) {
            data.add(0, 0L);
            for (int i = 1; i <= 30; i++) {
                data.add(i, (long) this.MB(this.wpref1.getLong(i + "wd", 0) + this.wpref1.getLong(i + "wu", 0)));
            }
        }
    }

    /**
     * Same as number1 but for wpref2 and mpref2's "j". The 30-day fallback is gated by mpref1's
     * "i" being 3.
     */
    private void number2() {
        data.clear();
        if (mpref2.getInt("j", 0) != 0) {
            data.add(0, 0L);
            for (int i = 1; i <= mpref2.getInt("j", 0); i++) {
                data.add(i, (long) this.MB(this.wpref2.getLong(i + "wd", 0) + this.wpref2.getLong(i + "wu", 0)));
            }
        } else if (mpref1.getInt("i", 0) == 3) {
            data.add(0, 0L);
            for (int i = 1; i <= 30; i++) {
                data.add(i, (long) this.MB(this.wpref2.getLong(i + "wd", 0) + this.wpref2.getLong(i + "wu", 0)));
            }
        }
    }

    /**
     * Same as number1 but for wpref3 and mpref3's "j". The 30-day fallback is gated by mpref1's
     * "i" being 5.
     */
    private void number3() {
        data.clear();
        if (mpref3.getInt("j", 0) != 0) {
            data.add(0, 0L);
            for (int i = 1; i <= mpref3.getInt("j", 0); i++) {
                data.add(i, (long) this.MB(this.wpref3.getLong(i + "wd", 0) + this.wpref3.getLong(i + "wu", 0)));
            }
        } else if (mpref1.getInt("i", 0) == 5) {
            data.add(0, 0L);
            for (int i = 1; i <= 30; i++) {
                data.add(i, (long) this.MB(this.wpref3.getLong(i + "wd", 0) + this.wpref3.getLong(i + "wu", 0)));
            }
        }
    }

    /**
     * Replaces the chart data with one line whose points all sit at y=0, so the later animation
     * grows them from the floor. It must run after a numberN call, because the point count comes
     * from data, and before reanimate, which retargets exactly these points.
     */
    private void generateData() {

        List<Line> lines = new ArrayList<Line>();

        List<PointValue> values1 = new ArrayList<PointValue>();
        // One point per day and none for the placeholder: a size of 31 gives 30 points at x=1..30.
        for (int i = 0; i < data.size() - 1; ++i) {
            values1.add(new PointValue(i + 1, 0));
        }
        Line line = new Line(values1);
        line.setColor(COLOR_BLUE);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasLabels(true);
        // A value label appears only for the point the user selects, not for all points at once.
        line.setHasLabelsOnlyForSelected(true);
        line.setHasLines(true);
        line.setHasPoints(true);

        lines.add(line);

        WifiData = new LineChartData(lines);

        Axis axisx = new Axis();
        Axis axisy = new Axis().setHasLines(true);
        axisx.setName("Day order");
        axisy.setName("Total used data (MB)");

        WifiData.setAxisXBottom(axisx);
        WifiData.setAxisYLeft(axisy);

        // The filled area is drawn down to y=0.
        WifiData.setBaseValue(0f);
        WifiChart.setLineChartData(WifiData);
    }

    /**
     * Sets point k (0-based) to move to data[k+1] while keeping its x. The counter starts at 1 to
     * skip the placeholder, so the sizes match those of generateData.
     */
    private void prepareDataAnimation() {
        for (Line line : WifiData.getLines()) {
            int a = 1;
            for (PointValue value : line.getValues()) {
                value.setTarget(value.getX(), data.get(a));
                a++;
            }
        }

    }

    /**
     * Because automatic viewport calculation is off, this sets the visible range by hand. Top is
     * the largest value plus 1, so the highest point stays off the edge, and the 0 placeholder
     * keeps the top at least 1. Right is the last x, so data of size 31 gives 1..30. A single day
     * (size 2) would give left and right both 1, so right is set to 2 to keep a nonzero width.
     */
    private void reanimate() {

        final Viewport v = new Viewport(WifiChart.getMaximumViewport());
        v.bottom = 0;
        v.top = Collections.max(data) + 1;
        v.left = 1;
        if (data.size() == 2) {
            v.right = 2;
        } else {
            v.right = data.size() - 1;
        }
        WifiChart.setMaximumViewport(v);
        WifiChart.setCurrentViewport(v);

        prepareDataAnimation();
        // Moves each point from 0 to the target that prepareDataAnimation set.
        WifiChart.startDataAnimation();
    }

    /**
     * Compact text for the "screen" 0 layout chosen in onCreateView.
     */
    private void smalltextsize() {
        text2.setTextSize(14);
        text3.setTextSize(14);
        text5.setTextSize(14);
        text6.setTextSize(14);
        text7.setTextSize(14);
        text8.setTextSize(14);
        text9.setTextSize(14);
    }

    /**
     * Reads Settings first, because nightmode picks which layout to inflate. It then wires the
     * views, starts the two one-second loops, and schedules the spinner rebuild now and at
     * midnight.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        spref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (spref.getInt("nightmode", 0) == 1) {
            root = inflater.inflate(R.layout.fragment_dashboard_night, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        }
        // Forces left-to-right order whatever the device language.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        WifiChart = root.findViewById(R.id.wifichart);

        TextView text1 = root.findViewById(R.id.textView1);
        ImageView img = root.findViewById(R.id.imageView);
        text2 = root.findViewById(R.id.textView2);
        text3 = root.findViewById(R.id.textView3);
        text5 = root.findViewById(R.id.textView5);
        text6 = root.findViewById(R.id.textView6);
        text7 = root.findViewById(R.id.textView7);
        text8 = root.findViewById(R.id.textView8);
        text9 = root.findViewById(R.id.textView9);

        spinner = root.findViewById(R.id.spinner);

        // Sets the JVM default locale to English and applies it to application-wide resources, so
        // the change reaches the whole process, not just this fragment.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());


        // With "screen" at 0, the header text and image are hidden and collapsed to zero height,
        // and all other texts shrink to 14.
        if (spref.getInt("screen", 0) == 0) {
            text1.setMaxHeight(0);
            text1.setVisibility(View.INVISIBLE);
            img.setMaxHeight(0);
            img.setVisibility(View.INVISIBLE);
            smalltextsize();
        }


        wpref = context.getSharedPreferences("wpref", Context.MODE_PRIVATE);
        weditor = wpref.edit();
        wHandler = new Handler();

        // Re-reads the cumulative totals every second, shows them with matching number and unit,
        // and posts itself again.
        wRunnable = new Runnable() {
            @Override
            public void run() {
                mDownloadData = wpref.getLong("mDownloadData", 0);
                mUploadData = wpref.getLong("mUploadData", 0);
                downloaddata = getdata(mDownloadData);
                uploaddata = getdata(mUploadData);
                downloadunit = getunits(mDownloadData);
                uploadunit = getunits(mUploadData);
                text6.setText("Total download:        " + downloaddata + " " + downloadunit);
                text7.setText("Total upload:        " + uploaddata + " " + uploadunit);
                wHandler.postDelayed(this, 1000);
            }
        };
        // A delay of 0 still queues the first run behind onCreateView on the main thread. The loop
        // was posted before tRunnable's, so tRunnable's first run sees totals already loaded.
        wHandler.postDelayed(wRunnable, 0);

        mpref = context.getSharedPreferences("mobile", Context.MODE_PRIVATE);
        wpref1 = context.getSharedPreferences("wpref1", Context.MODE_PRIVATE);
        mpref1 = context.getSharedPreferences("mobile1", Context.MODE_PRIVATE);
        mpref2 = context.getSharedPreferences("mobile2", Context.MODE_PRIVATE);
        mpref3 = context.getSharedPreferences("mobile3", Context.MODE_PRIVATE);
        wpref2 = context.getSharedPreferences("wpref2", Context.MODE_PRIVATE);
        wpref3 = context.getSharedPreferences("wpref3", Context.MODE_PRIVATE);
        // Created before MainRunnable can run, because the spinner listener fills it.
        data = new ArrayList<Long>();
        // Keeps the viewport that reanimate sets instead of letting the chart recompute it from
        // the points.
        WifiChart.setViewportCalculationEnabled(false);
        WifiChart.setInteractive(true);
        WifiChart.setZoomEnabled(true);
        WifiChart.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
        WifiChart.setValueSelectionEnabled(true);
        // Lets the chart's gestures work inside a horizontally scrolling parent.
        WifiChart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

        // Tomorrow at 00:00:00.000 local time. At 22:30 that is 90 minutes ahead.
        Calendar nextMidnight = Calendar.getInstance();
        nextMidnight.add(Calendar.DATE, 1);
        nextMidnight.set(Calendar.HOUR_OF_DAY, 0);
        nextMidnight.set(Calendar.MINUTE, 0);
        nextMidnight.set(Calendar.SECOND, 0);
        nextMidnight.set(Calendar.MILLISECOND, 0);

        againHandler = new Handler();
        MainHandler = new Handler();
        // Rebuilds the spinner from the "date" list and reattaches the listeners, then reschedules
        // itself for the next midnight. "date" holds a JSON array of strings; until EndOfDay first
        // stores it, the list is empty.
        MainRunnable = new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                // A missing "date" gives an empty array, so the spinner has no entries and nothing
                // is selected.
                String json = mpref.getString("date", "[]");
                String[] l = gson.fromJson(json, String[].class);
                List<String> dates = Arrays.asList(l);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, dates);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // Computed on each run for the following midnight. The first run, at 00:03,
                // therefore waits about 23 h 57 min, and later runs at midnight wait about 24 h.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Reattached on each rebuild along with the spinner listener.
                WifiChart.setOnValueTouchListener(new ValueTouchListener());
                // Maps the spinner position to a series. mpref1 "i" is checked first, then mpref
                // "now". Each branch calls numberN before generateData and reanimate, records
                // number, and shows that series' stored totals from wprefN.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // In night mode the selected entry's text, the spinner's child 0, is made
                        // white.
                        if (spref.getInt("nightmode", 0) == 1) {
                            ((TextView) spinner.getChildAt(0)).setTextColor(Color.WHITE);
                        }
                        // With "i" at 2: position 0 shows series 1, position 1 shows series 3, and
                        // any later position shows series 2.
                        if (mpref1.getInt("i", 0) == 2) {
                            if (i == 0) {
                                number1();
                                generateData();
                                reanimate();
                                number = 1;
                                text2.setText("Total download:  " + getdata(wpref1.getLong("wtotaldownload", 0)) + " " + getunits(wpref1.getLong("wtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(wpref1.getLong("wtotalupload", 0)) + " " + getunits(wpref1.getLong("wtotalupload", 0)));
                            } else if (i == 1) {
                                number3();
                                generateData();
                                reanimate();
                                number = 3;
                                text2.setText("Total download:  " + getdata(wpref3.getLong("wtotaldownload", 0)) + " " + getunits(wpref3.getLong("wtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(wpref3.getLong("wtotalupload", 0)) + " " + getunits(wpref3.getLong("wtotalupload", 0)));

                            } else {
                                number2();
                                generateData();
                                reanimate();
                                number = 2;
                                text2.setText("Total download:  " + getdata(wpref2.getLong("wtotaldownload", 0)) + " " + getunits(wpref2.getLong("wtotaldownload", 0)));
                                text3.setText("Total upload:  " + getdata(wpref2.getLong("wtotalupload", 0)) + " " + getunits(wpref2.getLong("wtotalupload", 0)));
                            }
                        } else {
                            // With "i" at 4: position 0 shows series 2, position 1 shows series 1,
                            // and any later position shows series 3.
                            if (mpref1.getInt("i", 0) == 4) {
                                if (i == 0) {
                                    number2();
                                    generateData();
                                    reanimate();
                                    number = 2;
                                    text2.setText("Total download:  " + getdata(wpref2.getLong("wtotaldownload", 0)) + " " + getunits(wpref2.getLong("wtotaldownload", 0)));
                                    text3.setText("Total upload:  " + getdata(wpref2.getLong("wtotalupload", 0)) + " " + getunits(wpref2.getLong("wtotalupload", 0)));
                                } else if (i == 1) {
                                    number1();
                                    generateData();
                                    reanimate();
                                    number = 1;
                                    text2.setText("Total download:  " + getdata(wpref1.getLong("wtotaldownload", 0)) + " " + getunits(wpref1.getLong("wtotaldownload", 0)));
                                    text3.setText("Total upload:  " + getdata(wpref1.getLong("wtotalupload", 0)) + " " + getunits(wpref1.getLong("wtotalupload", 0)));
                                } else {
                                    number3();
                                    generateData();
                                    reanimate();
                                    number = 3;
                                    text2.setText("Total download:  " + getdata(wpref3.getLong("wtotaldownload", 0)) + " " + getunits(wpref3.getLong("wtotaldownload", 0)));
                                    text3.setText("Total upload:  " + getdata(wpref3.getLong("wtotalupload", 0)) + " " + getunits(wpref3.getLong("wtotalupload", 0)));
                                }
                            } else {
                                // With "i" at 6: position 0 shows series 3, position 1 shows
                                // series 2, and any later position shows series 1.
                                if (mpref1.getInt("i", 0) == 6) {
                                    if (i == 0) {
                                        number3();
                                        generateData();
                                        reanimate();
                                        number = 3;
                                        text2.setText("Total download:  " + getdata(wpref3.getLong("wtotaldownload", 0)) + " " + getunits(wpref3.getLong("wtotaldownload", 0)));
                                        text3.setText("Total upload:  " + getdata(wpref3.getLong("wtotalupload", 0)) + " " + getunits(wpref3.getLong("wtotalupload", 0)));
                                    } else if (i == 1) {
                                        number2();
                                        generateData();
                                        reanimate();
                                        number = 2;
                                        text2.setText("Total download:  " + getdata(wpref2.getLong("wtotaldownload", 0)) + " " + getunits(wpref2.getLong("wtotaldownload", 0)));
                                        text3.setText("Total upload:  " + getdata(wpref2.getLong("wtotalupload", 0)) + " " + getunits(wpref2.getLong("wtotalupload", 0)));
                                    } else {
                                        number1();
                                        generateData();
                                        reanimate();
                                        number = 1;
                                        text2.setText("Total download:  " + getdata(wpref1.getLong("wtotaldownload", 0)) + " " + getunits(wpref1.getLong("wtotaldownload", 0)));
                                        text3.setText("Total upload:  " + getdata(wpref1.getLong("wtotalupload", 0)) + " " + getunits(wpref1.getLong("wtotalupload", 0)));
                                    }
                                } else {
                                    // Otherwise "now" decides. With 1, every position shows series
                                    // 1. With 2, position 0 shows series 2 and the rest show 1.
                                    // With 3, positions 0, 1 and 2 show series 3, 2 and 1. With
                                    // any other value, a selection changes nothing.
                                    if (mpref.getInt("now", 0) == 1) {
                                        number1();
                                        generateData();
                                        reanimate();
                                        number = 1;
                                        text2.setText("Total download:  " + getdata(wpref1.getLong("wtotaldownload", 0)) + " " + getunits(wpref1.getLong("wtotaldownload", 0)));
                                        text3.setText("Total upload:  " + getdata(wpref1.getLong("wtotalupload", 0)) + " " + getunits(wpref1.getLong("wtotalupload", 0)));
                                    } else if (mpref.getInt("now", 0) == 2) {
                                        if (i == 0) {
                                            number2();
                                            generateData();
                                            reanimate();
                                            number = 2;
                                            text2.setText("Total download:  " + getdata(wpref2.getLong("wtotaldownload", 0)) + " " + getunits(wpref2.getLong("wtotaldownload", 0)));
                                            text3.setText("Total upload:  " + getdata(wpref2.getLong("wtotalupload", 0)) + " " + getunits(wpref2.getLong("wtotalupload", 0)));
                                        } else {
                                            number1();
                                            generateData();
                                            reanimate();
                                            number = 1;
                                            text2.setText("Total download:  " + getdata(wpref1.getLong("wtotaldownload", 0)) + " " + getunits(wpref1.getLong("wtotaldownload", 0)));
                                            text3.setText("Total upload:  " + getdata(wpref1.getLong("wtotalupload", 0)) + " " + getunits(wpref1.getLong("wtotalupload", 0)));
                                        }
                                    } else if (mpref.getInt("now", 0) == 3) {
                                        if (i == 0) {
                                            number3();
                                            generateData();
                                            reanimate();
                                            number = 3;
                                            text2.setText("Total download:  " + getdata(wpref3.getLong("wtotaldownload", 0)) + " " + getunits(wpref3.getLong("wtotaldownload", 0)));
                                            text3.setText("Total upload:  " + getdata(wpref3.getLong("wtotalupload", 0)) + " " + getunits(wpref3.getLong("wtotalupload", 0)));
                                        } else if (i == 1) {
                                            number2();
                                            generateData();
                                            reanimate();
                                            number = 2;
                                            text2.setText("Total download:  " + getdata(wpref2.getLong("wtotaldownload", 0)) + " " + getunits(wpref2.getLong("wtotaldownload", 0)));
                                            text3.setText("Total upload:  " + getdata(wpref2.getLong("wtotalupload", 0)) + " " + getunits(wpref2.getLong("wtotalupload", 0)));
                                        } else if (i == 2) {
                                            number1();
                                            generateData();
                                            reanimate();
                                            number = 1;
                                            text2.setText("Total download:  " + getdata(wpref1.getLong("wtotaldownload", 0)) + " " + getunits(wpref1.getLong("wtotaldownload", 0)));
                                            text3.setText("Total upload:  " + getdata(wpref1.getLong("wtotalupload", 0)) + " " + getunits(wpref1.getLong("wtotalupload", 0)));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });


                // Reschedules this runnable for the next midnight on againHandler, so the rebuild
                // repeats once a day while the view exists.
                againHandler.postDelayed(this, calendar.getTimeInMillis() - System.currentTimeMillis());
            }
        };
        // Only when "started" is 1 is the spinner built right away. Otherwise it stays empty until
        // the scheduled midnight run.
        if (mpref.getInt("started", 0) == 1) {
            MainHandler.post(MainRunnable);
        }
        // first refresh three minutes after the next midnight
        againHandler.postDelayed(MainRunnable, nextMidnight.getTimeInMillis() + 180000 - System.currentTimeMillis());


        // Today's usage is the cumulative total minus the stored baseline: 1,500,000,000 minus
        // 1,200,000,000 bytes gives 300,000,000, shown as 300.0 MB. It repeats every second unless
        // a chart point is selected.
        tHandler = new Handler();
        tRunnable = new Runnable() {
            @Override
            public void run() {
                todaydownload = mDownloadData - wpref.getLong("olddownload", 0);
                todayupload = mUploadData - wpref.getLong("oldupload", 0);
                text9.setText("Download: " + getdata(todaydownload) + " " + getunits(todaydownload) + "      Upload: " + getdata(todayupload) + " " + getunits(todayupload));
                tHandler.postDelayed(this, 1000);
            }
        };
        tHandler.postDelayed(tRunnable, 0);

        return root;
    }

    /**
     * Passing null removes every pending post on each handler, so none of the four loops runs
     * against the released views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loops post themselves again; onCreateView starts them anew with the next view.
        wHandler.removeCallbacksAndMessages(null);
        tHandler.removeCallbacksAndMessages(null);
        MainHandler.removeCallbacksAndMessages(null);
        againHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Formats bytes with decimal thresholds, truncating rather than rounding. 1,234,567,890 gives
     * 1.23 (GB), 5,678,000 gives 5.6 (MB), and 999,999 gives 999.0 (KB). Values below 1,000,000,
     * negatives included, take the KB branch. getunits uses the same thresholds, so the number and
     * unit always agree.
     */
    private float getdata(long mdata) {
        float data;
        if (mdata >= 1000000000) {
            data = (float) mdata / 1000000000;
            data = (int) (data * 100);
            data = data / 100;
            return data;
        } else if (mdata >= 1000000) {
            data = (float) mdata / 1000000;
            data = (int) (data * 10);
            data = data / 10;
            return data;
        } else {
            data = (float) mdata / 1000;
            data = (int) (data);
            return data;
        }
    }

    /**
     * Unit suffix for getdata's value, chosen by the same cut-offs; the returned string begins
     * with a space.
     */
    private String getunits(long mdata) {
        String units = " KB";
        if (mdata >= 1000000000) {
            units = " GB";
        } else if (mdata >= 1000000) {
            units = " MB";
        }
        return units;
    }

    /**
     * Shows the day behind a touched chart point and pauses today's loop while a point is
     * selected. pointIndex is 0-based and day keys start at 1: pointIndex 4 reads "5wd" and "5wu",
     * plus the "5month" and "5day" labels.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            // Stops tRunnable so that text9 keeps the selected day instead of being overwritten
            // with today's figures a second later.
            tHandler.removeCallbacks(tRunnable);
            // number picks the series; any value other than 1 or 2, including the initial 0, reads
            // series 3.
            if (number == 1) {
                tdownload = wpref1.getLong(pointIndex + 1 + "wd", 0);
                tupload = wpref1.getLong(pointIndex + 1 + "wu", 0);
                text8.setText(mpref1.getString(pointIndex + 1 + "month", "") + " " + mpref1.getString(pointIndex + 1 + "day", "") + ":");
                text9.setText("Download: " + getdata(tdownload) + " " + getunits(tdownload) + "      Upload: " + getdata(tupload) + " " + getunits(tupload));
            } else if (number == 2) {
                tdownload = wpref2.getLong(pointIndex + 1 + "wd", 0);
                tupload = wpref2.getLong(pointIndex + 1 + "wu", 0);
                text8.setText(mpref2.getString(pointIndex + 1 + "month", "") + " " + mpref2.getString(pointIndex + 1 + "day", "") + ":");
                text9.setText("Download: " + getdata(tdownload) + " " + getunits(tdownload) + "      Upload: " + getdata(tupload) + " " + getunits(tupload));
            } else {
                tdownload = wpref3.getLong(pointIndex + 1 + "wd", 0);
                tupload = wpref3.getLong(pointIndex + 1 + "wu", 0);
                text8.setText(mpref3.getString(pointIndex + 1 + "month", "") + " " + mpref3.getString(pointIndex + 1 + "day", "") + ":");
                text9.setText("Download: " + getdata(tdownload) + " " + getunits(tdownload) + "      Upload: " + getdata(tupload) + " " + getunits(tupload));
            }
        }

        @Override
        public void onValueDeselected() {
            // Restores the "Today:" label and restarts today's loop at once.
            text8.setText("Today:");
            tHandler.postDelayed(tRunnable, 0);
        }
    }
}
