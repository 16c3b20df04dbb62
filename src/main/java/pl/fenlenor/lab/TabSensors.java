/*
 * Plots live samples from a left and a right motion sensor on two line charts, and beeps for each
 * sample whose step score passes the threshold. onResume calls chartStart, which registers one
 * sample callback per side and builds both charts. Each callback gives its sample the next x value
 * and adds it to that side's buffer. A timer task then posts the buffered samples to the main
 * thread, where refreshChart appends them. onPause and onDestroyView cancel the task and
 * unregister the callbacks, and onDestroy shuts down the executor and releases the tone generator.
 * Every button forwards its clicks to the hosting TabsActivity.
 */
package pl.fenlenor.lab;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pl.fenlenor.sdk.FenlenorLab;
import pl.fenlenor.sdk.FenlenorSampleCallback;
import pl.fenlenor.sdk.FenlenorSamples;
import pl.fenlenor.sdk.FenlenorSensor;

public class TabSensors extends Fragment {

    //chart
    public static Boolean chartLeftRunning = true;
    /**
     * This flag and the one above gate the periodic refresh per chart. While a flag is false, that
     * side's buffer keeps growing and is neither drawn nor cleared. The right chart's
     * single-sensor refresh runs inside the left branch, so it also depends on the left flag.
     */
    public static Boolean chartRightRunning = true;
    /**
     * After each refresh every data set is trimmed to below this count, so a set keeps at most 199
     * points.
     */
    final static int MAX_CHART_ENTRIES = 200;
    /**
     * These are single-element arrays so the anonymous callbacks can increment them; each holds
     * the next x value for its side. Being static, they are not reset when chartStart runs again,
     * so x keeps rising across pause and resume while each rebuilt chart starts from a seed point
     * at x = 0.
     */
    final static Integer[] chartLeftX = {0};
    final static Integer[] chartRightX = {0};
    private View view;
    private LineChart chartLeft;
    private LineChart chartRight;
    /**
     * Runs the refresh timer on a single thread. After onDestroy shuts it down, nothing more can
     * be scheduled on it.
     */
    private final ScheduledExecutorService chartScheduler =
            Executors.newScheduledThreadPool(1);
    /**
     * chartStart assigns this and chartStop cancels it. The posted runnable checks it, so a
     * refresh that was already queued is dropped after cancelling.
     */
    private ScheduledFuture<?> chartSchedulerHandle;
    // One beep player for the step markers, released in onDestroy.
    private final ToneGenerator stepBeep =
            new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    /**
     * Starts empty and is drawn as a plain line with no circles and no value labels, plotted on
     * the left axis unless the caller switches it.
     */
    private LineDataSet createSet(String label, int color) {
        LineDataSet set = new LineDataSet(null, label);
        set.setLineWidth(1f);
        set.setColor(color);
        set.setDrawCircleHole(false);
        set.setDrawCircles(false);
        set.setMode(LineDataSet.Mode.LINEAR);
        set.setHighLightColor(Color.rgb(190, 190, 190));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setValueTextSize(0f);

        return set;
    }

    private void initChart(LineChart chart, String description) {
        chart.getDescription().setText(description);
        chart.setTouchEnabled(false);
        chart.setAutoScaleMinMaxEnabled(false);
        // Autoscale is off, so these ranges stay fixed: -10..10 on the left for the acceleration
        // sets, and -100..100 on the right for every other set.
        chart.getAxisLeft().setAxisMaximum(10);
        chart.getAxisLeft().setAxisMinimum(-10);
        chart.getAxisRight().setAxisMaximum(100);
        chart.getAxisRight().setAxisMinimum(-100);
        chart.setDrawMarkers(false);
        chart.getLegend().setTextSize(5f);
        chart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);
        chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        chart.invalidate();

        LineDataSet
                aX0 = createSet("aX0", ContextCompat.getColor(getContext(), R.color.accx));
        LineDataSet
                aY0 = createSet("aY0", ContextCompat.getColor(getContext(), R.color.accy));
        LineDataSet
                aZ0 = createSet("aZ0", ContextCompat.getColor(getContext(), R.color.accz));
        LineDataSet
                vX0 = createSet("vX0", ContextCompat.getColor(getContext(), R.color.avx));
        // Only the aX, aY and aZ sets stay on the left axis; angular rates, roll, pitch and step
        // markers go to the right axis.
        vX0.setAxisDependency(YAxis.AxisDependency.RIGHT);
        LineDataSet
                vY0 = createSet("vY0", ContextCompat.getColor(getContext(), R.color.avy));
        vY0.setAxisDependency(YAxis.AxisDependency.RIGHT);
        LineDataSet
                vZ0 = createSet("vZ0", ContextCompat.getColor(getContext(), R.color.avz));
        vZ0.setAxisDependency(YAxis.AxisDependency.RIGHT);
        LineDataSet
                r0 = createSet("r0", ContextCompat.getColor(getContext(), R.color.roll));
        r0.setAxisDependency(YAxis.AxisDependency.RIGHT);
        r0.setLineWidth(2f);
        LineDataSet
                p0 = createSet("p0", ContextCompat.getColor(getContext(), R.color.pitch));
        p0.setAxisDependency(YAxis.AxisDependency.RIGHT);
        p0.setLineWidth(2f);

        LineDataSet
                aX1 = createSet("aX1", ContextCompat.getColor(getContext(), R.color.accx));
        LineDataSet
                aY1 = createSet("aY1", ContextCompat.getColor(getContext(), R.color.accy));
        LineDataSet
                aZ1 = createSet("aZ1", ContextCompat.getColor(getContext(), R.color.accz));
        LineDataSet
                vX1 = createSet("vX1", ContextCompat.getColor(getContext(), R.color.avx));
        vX1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        LineDataSet
                vY1 = createSet("vY1", ContextCompat.getColor(getContext(), R.color.avy));
        vY1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        LineDataSet
                vZ1 = createSet("vZ1", ContextCompat.getColor(getContext(), R.color.avz));
        vZ1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        LineDataSet
                r1 = createSet("r1", ContextCompat.getColor(getContext(), R.color.roll));
        r1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        r1.setLineWidth(2f);
        LineDataSet
                p1 = createSet("p1", ContextCompat.getColor(getContext(), R.color.pitch));
        p1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        p1.setLineWidth(2f);

        LineDataSet
                stepMarkers =
                createSet("Step", ContextCompat.getColor(getContext(), R.color.stepMarker));
        stepMarkers.setCircleColor(Color.RED);
        stepMarkers.setCircleHoleColor(Color.BLUE);
        // Step markers show as separate dots, since the line width is zero and only circles are
        // drawn.
        stepMarkers.setLineWidth(0f);
        stepMarkers.setCircleRadius(5f);
        stepMarkers.setDrawCircleHole(true);
        stepMarkers.setCircleHoleRadius(3f);
        stepMarkers.setDrawCircles(true);
        stepMarkers.setDrawValues(false);
        stepMarkers.setAxisDependency(YAxis.AxisDependency.RIGHT);

        // Every set is seeded with one point at (0, 0) before any samples arrive.
        r0.addEntry(new Entry(0, 0));
        p0.addEntry(new Entry(0, 0));
        aX0.addEntry(new Entry(0, 0));
        aY0.addEntry(new Entry(0, 0));
        aZ0.addEntry(new Entry(0, 0));
        vX0.addEntry(new Entry(0, 0));
        vY0.addEntry(new Entry(0, 0));
        vZ0.addEntry(new Entry(0, 0));

        r1.addEntry(new Entry(0, 0));
        p1.addEntry(new Entry(0, 0));
        aX1.addEntry(new Entry(0, 0));
        aY1.addEntry(new Entry(0, 0));
        aZ1.addEntry(new Entry(0, 0));
        vX1.addEntry(new Entry(0, 0));
        vY1.addEntry(new Entry(0, 0));
        vZ1.addEntry(new Entry(0, 0));

        stepMarkers.addEntry(new Entry(0, 0));

        r0.setVisible(true);
        p0.setVisible(true);
        aX0.setVisible(true);
        aY0.setVisible(true);
        aZ0.setVisible(true);
        vX0.setVisible(true);
        vY0.setVisible(true);
        vZ0.setVisible(true);

        r1.setVisible(true);
        p1.setVisible(true);
        aX1.setVisible(true);
        aY1.setVisible(true);
        aZ1.setVisible(true);
        vX1.setVisible(true);
        vY1.setVisible(true);
        vZ1.setVisible(true);

        stepMarkers.setVisible(true);

        // The order of these calls fixes the indexes that refreshChart writes to. Indexes 0 to 7
        // are r0, p0, aX0, aY0, aZ0, vX0, vY0, vZ0; 8 to 15 are the same sets for 1; 16 is the
        // step markers. Reordering these calls would send values to the wrong lines.
        LineData data = new LineData();
        data.addDataSet(r0);
        data.addDataSet(p0);
        data.addDataSet(aX0);
        data.addDataSet(aY0);
        data.addDataSet(aZ0);
        data.addDataSet(vX0);
        data.addDataSet(vY0);
        data.addDataSet(vZ0);

        data.addDataSet(r1);
        data.addDataSet(p1);
        data.addDataSet(aX1);
        data.addDataSet(aY1);
        data.addDataSet(aZ1);
        data.addDataSet(vX1);
        data.addDataSet(vY1);
        data.addDataSet(vZ1);

        data.addDataSet(stepMarkers);

        // add empty data
        chart.setData(data);
    }

    private void chartStart() {

        FenlenorSamples chartEntriesBufferLeft = new FenlenorSamples(1000);
        FenlenorSamples chartEntriesBufferRight = new FenlenorSamples(1000);

        // Index 0 is for the left chart and index 1 for the right. refreshChart receives each flag
        // and uses it to choose between the F0/F1 values and the raw values with -100 filler.
        boolean[] chartShowFilter = new boolean[] {true, true};

        FenlenorLab.getInstance().setSampleCallbackLeft(new FenlenorSampleCallback() {
            @Override
            public void run() {
                // The x value comes from the running counter rather than the sensor, so points are
                // spaced one unit apart in arrival order.
                sample.setTimestamp(chartLeftX[0]++);
                chartEntriesBufferLeft.addSample(sample);

                // The threshold is the same one refreshChart uses, so each beep lines up with a
                // plotted step marker.
                if (sample.getStepMarkerScore() > FenlenorSensor.STEP_MIN_SCORE) {
                    stepBeep.startTone(ToneGenerator.TONE_PROP_BEEP2,
                            50);
                }

                chartShowFilter[0] = true;

                // with only the left sensor connected its samples also feed the right chart
                if (! FenlenorLab.getInstance().isConnectedRight()) {
                    // The left sample is also added to the right buffer, stamped with the right
                    // counter.
                    sample.setTimestamp(chartRightX[0]++);
                    chartEntriesBufferRight.addSample(sample);

                    // With this false, the right chart plots the raw values and fills sets 8 to 15
                    // with -100.
                    chartShowFilter[1] = false;
                }
            }
        });

        FenlenorLab.getInstance().setSampleCallbackRight(new FenlenorSampleCallback() {
            @Override
            public void run() {
                // When the right sensor is connected, its samples take over the right buffer, and
                // the flag switches back to filtered values.
                sample.setTimestamp(chartRightX[0]++);
                chartEntriesBufferRight.addSample(sample);
                chartShowFilter[1] = true;
            }
        });

        // Both charts are rebuilt on every start, so points plotted before a pause are discarded.
        chartLeft = view.findViewById(R.id.chartLeft);
        chartRight = view.findViewById(R.id.chartRight);

        initChart(chartLeft, "LEFT");
        initChart(chartRight, "RIGHT");

        // The first run comes after 1000 ms, then each run follows 100 ms after the previous one
        // ends. The initial delay also ensures chartSchedulerHandle is assigned before the task
        // reads it. Each run posts the drawing to the main thread, which owns the chart views.
        chartSchedulerHandle = chartScheduler.scheduleWithFixedDelay(() -> view.post(new Runnable() {
            @Override
            public void run() {
                // A run that was posted before chartStop cancelled the handle ends here without
                // drawing.
                if (chartSchedulerHandle.isCancelled())
                    return;

                // Drawing waits until more than 10 samples are buffered. For example, with 10
                // samples waiting nothing happens, and at 11 all of them are drawn and the buffer
                // is cleared.
                if (FenlenorLab.getInstance().isConnectedLeft() && chartLeftRunning)
                    if (chartEntriesBufferLeft.size() > 10) {
                        refreshChart(chartLeft, chartEntriesBufferLeft, chartShowFilter[0]);
                        chartEntriesBufferLeft.clear();
                        // With only the left sensor connected, the right buffer is filled by the
                        // left callback, so it is drawn here.
                        if (! FenlenorLab.getInstance().isConnectedRight()) {
                            refreshChart(chartRight, chartEntriesBufferRight,
                                    chartShowFilter[1]);
                            chartEntriesBufferRight.clear();
                        }
                    }
                // This branch needs the right sensor to be connected, so it never draws the copies
                // made in single-sensor mode.
                if (FenlenorLab.getInstance().isConnectedRight() && chartRightRunning)
                    if (chartEntriesBufferRight.size() > 10) {
                        refreshChart(chartRight, chartEntriesBufferRight, chartShowFilter[1]);
                        chartEntriesBufferRight.clear();
                    }

            }
        }), 1000, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Requires chartStart to have run, since chartSchedulerHandle is only assigned there.
     */
    private void chartStop() {
        // Passing true interrupts a run that is already posting a refresh. This is called from both
        // onPause and onDestroyView; cancelling an already cancelled future has no effect. The
        // callbacks are unregistered too, and chartStart registers new ones.
        chartSchedulerHandle.cancel(true);
        FenlenorLab.getInstance().setSampleCallbackLeft(null);
        FenlenorLab.getInstance().setSampleCallbackRight(null);
        Log.d("CHART", "stop");
    }

    /**
     * For each buffered sample, appends one entry to each of the 16 value sets, and one entry to
     * the step set when the score passes the threshold. It then trims the sets and scrolls to the
     * newest x. It synchronizes on the fragment.
     */
    private synchronized void refreshChart(LineChart chart, FenlenorSamples entries,
                                           boolean showFilteredData) {
        LineData data = chart.getData();
        // This is an array so the lambda can write to it. It ends up holding the last sample's
        // timestamp and stays 0 when the buffer is empty.
        final double[] lastX = {0.0d};
        entries.getCollection().forEach((e) -> {
            lastX[0] = e.getTimestamp();

            data.addEntry(new Entry((float) lastX[0],
                            (float) (showFilteredData ? e.getRollF0() : e.getRoll())),
                    0);
            data.addEntry(new Entry((float) lastX[0],
                            (float) (showFilteredData ? e.getPitchF0() : e.getPitch())),
                    1);
            // Values are scaled to fit the axis ranges: aX is left as is, aY and aZ are divided by
            // 3, and angular rates by 5. For example, an avX of 250 is plotted at 50.
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getAccXF0() : e.getAccX())), 2);
            data.addEntry(new Entry((float) lastX[0],
                            (float) (showFilteredData ? e.getAccYF0() : e.getAccY()) / 3),
                    3);
            data.addEntry(new Entry((float) lastX[0],
                            (float) (showFilteredData ? e.getAccZF0() : e.getAccZ()) / 3),
                    4);
            data.addEntry(new Entry((float) lastX[0],
                            (float) (showFilteredData ? e.getAvXF0() : e.getAvX()) / 5),
                    5);
            data.addEntry(new Entry((float) lastX[0],
                            (float) (showFilteredData ? e.getAvYF0() : e.getAvY()) / 5),
                    6);
            data.addEntry(new Entry((float) lastX[0],
                            (float) (showFilteredData ? e.getAvZF0() : e.getAvZ()) / 5),
                    7);

            // When showFilteredData is false, sets 8, 9 and 13 to 15 sit on the right axis floor
            // at -100. Sets 10 to 12 use the left axis, so -100 falls below its -10 minimum and
            // out of view.
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getRollF1() : -100d)), 8);
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getPitchF1() : -100d)), 9);
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getAccXF1() : -100d)), 10);
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getAccYF1() / 3d : -100d)), 11);
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getAccZF1() / 3d : -100d)), 12);
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getAvXF1() / 5d : -100d)), 13);
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getAvYF1() / 5d : -100d)), 14);
            data.addEntry(new Entry((float) lastX[0],
                    (float) (showFilteredData ? e.getAvZF1() / 5d : -100d)), 15);

            // The y value is 100 minus the score, so a score of 30 is plotted at 70 on the right
            // axis.
            if (e.getStepMarkerScore() > FenlenorSensor.STEP_MIN_SCORE) {
                data.addEntry(new Entry((float) lastX[0],
                        100 - e.getStepMarkerScore()), 16);
                Log.d("SCORE", "****** " + e.getStepMarkerScore());
            }
        });

        // limit the number of visible entries
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            // The check uses >=, so a set is cut to 199 points. For example, a set that grew from
            // 199 to 210 loses its 11 oldest points.
            while (set.getEntryCount() >= MAX_CHART_ENTRIES)
                set.removeFirst();
        }

        data.notifyDataChanged();
        chart.setVisibleXRange(0f, MAX_CHART_ENTRIES);

        // let the chart know it's data has changed
        chart.moveViewToX((Math.toIntExact(Math.round(lastX[0]))));
        chart.notifyDataSetChanged();
    }

    // Fragment methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_tab_sensors, container, false);

        // Every listener in this method is the hosting activity cast to TabsActivity. Hosting the
        // fragment in any other activity throws ClassCastException here.
        Button bTabSensorsLeft = view.findViewById(R.id.bTabSensorsDeviceLeft);
        bTabSensorsLeft.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsRight = view.findViewById(R.id.bTabSensorsDeviceRight);
        bTabSensorsRight.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsConnect = view.findViewById(R.id.bTabSensorsConnect);
        bTabSensorsConnect.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsDisconnect = view.findViewById(R.id.bTabSensorsDisconnect);
        bTabSensorsDisconnect.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsSynchronize = view.findViewById(R.id.bTabSensorsSynchronize);
        bTabSensorsSynchronize.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsLedLeft = view.findViewById(R.id.bTabSensorsLedLeft);
        bTabSensorsLedLeft.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsLedRight = view.findViewById(R.id.bTabSensorsLedRight);
        bTabSensorsLedRight.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsCalibrate = view.findViewById(R.id.bTabSensorsCalibrate);
        bTabSensorsCalibrate.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsCalibrateDirection = view.findViewById(R.id.bTabSensorsCalibrateDirection);
        bTabSensorsCalibrateDirection.setOnClickListener((TabsActivity) getActivity());

        Button bTabSensorsSetBeta = view.findViewById(R.id.bTabSensorsSetBeta);
        bTabSensorsSetBeta.setOnClickListener((TabsActivity) getActivity());

        Button bSensorsStepCountersClear = view.findViewById(R.id.bSensorsStepCountersClear);
        bSensorsStepCountersClear.setOnClickListener((TabsActivity) getActivity());

        EditText etBeta = view.findViewById(R.id.etBeta);
        // The field is filled with the beta value currently held by the lab instance.
        etBeta.setText(String.valueOf(FenlenorLab.getInstance().getMadgwickBeta()));

        Button bSensorsChartToggleLeft = view.findViewById((R.id.bChartToggleLeft));
        bSensorsChartToggleLeft.setOnClickListener((TabsActivity) getActivity());

        Button bSensorsChartToggleRight = view.findViewById((R.id.bChartToggleRight));
        bSensorsChartToggleRight.setOnClickListener((TabsActivity) getActivity());

        Button bSensorsChartToggle = view.findViewById((R.id.bChartToggle));
        bSensorsChartToggle.setOnClickListener((TabsActivity) getActivity());

        Button bFrequency26Hz = view.findViewById((R.id.bFrequency26Hz));
        bFrequency26Hz.setOnClickListener((TabsActivity) getActivity());
        Button bFrequency52Hz = view.findViewById((R.id.bFrequency52Hz));
        bFrequency52Hz.setOnClickListener((TabsActivity) getActivity());
        Button bFrequency104Hz = view.findViewById((R.id.bFrequency104Hz));
        bFrequency104Hz.setOnClickListener((TabsActivity) getActivity());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((TabsActivity) getActivity()).refresh();
    }

    @Override
    public void onPause() {
        // The chart is stopped before super.onPause(), so no refresh is left running while the
        // fragment is paused.
        chartStop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on view having been set in onCreateView, because chartStart looks up the charts
        // in it.
        chartStart();
    }

    @Override
    public void onDestroyView() {
        chartStop();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After shutdown the executor accepts no new tasks, and the tone generator is released, so
        // the chart cannot be started again.
        chartScheduler.shutdown();
        stepBeep.release();
        super.onDestroy();
    }

}
