/*
 * Connects a lab to a single left sensor that replays generated IMU9 data, a still spell then
 * walking, and checks the Sensors tab of TabsActivity against it. The mds.imu9 property is set
 * before the lab is built and connected, and the activity is built only once the lab reports a
 * connection. The test then checks the charts' data sets, the step counter and the chart toggles
 * in one sequence. tearDown undoes the shared state: the connection, the property and the static
 * running flags of TabSensors.
 */
package pl.fenlenor.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.fenlenor.sdk.LabTestSupport.await;
import static pl.fenlenor.sdk.LabTestSupport.imu9;

import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import pl.fenlenor.sdk.FenlenorLab;
import pl.fenlenor.sdk.LabTestSupport;

/** The Sensors tab's live charts and step counters, fed by a walking sensor on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabSensorsTest {
    /**
     * Expected data-set labels in index order: two groups of eight, then the step marker set at
     * index 16, which the awaits below watch.
     */
    private static final String[] SETS = {"r0", "p0", "aX0", "aY0", "aZ0", "vX0", "vY0", "vZ0",
            "r1", "p1", "aX1", "aY1", "aZ1", "vX1", "vY1", "vZ1", "Step"};
    private FenlenorLab lab;
    private ActivityController<TabsActivity> controller;

    /**
     * chartLeftRunning and chartRightRunning are static, so they outlive the activity; both are
     * set back to true so a toggle made here does not leave the next test with a stopped chart.
     */
    @After
    public void tearDown() {
        lab.sensorsDisconnect();
        controller.close();
        System.clearProperty("mds.imu9");
        TabSensors.chartLeftRunning = true;
        TabSensors.chartRightRunning = true;
    }

    /**
     * X of the newest entry in one data set; while it stays the same, the chart is taking no
     * samples.
     */
    private static float lastX(LineChart chart, int set) {
        ILineDataSet s = chart.getData().getDataSetByIndex(set);
        return s.getEntryForIndex(s.getEntryCount() - 1).getX();
    }

    @Test
    public void chartsGrowInOrderStayUnderTheLimitMarkStepsAndToggle() throws Exception {
        System.setProperty("mds.imu9", imu9().still(500).walk(6000, 1000).write());
        lab = LabTestSupport.newLab(RuntimeEnvironment.getApplication());
        lab.setSensorMacLeft("00:11:22:33:44:01");
        lab.sensorsConnect();
        await(lab::isConnected, 3000);
        controller = Robolectric.buildActivity(TabsActivity.class).setup();
        TabsActivity activity = controller.get();
        LineChart left = activity.findViewById(R.id.chartLeft);
        LineChart right = activity.findViewById(R.id.chartRight);
        // the charts are drawn on the main thread alone: while it is busy they do not change
        int drawn = left.getData().getDataSetByIndex(0).getEntryCount();
        // Thread.sleep keeps the main thread busy, so no chart work runs; await, used from here
        // on, is what lets the charts advance.
        Thread.sleep(1500);
        assertEquals(drawn, left.getData().getDataSetByIndex(0).getEntryCount());

        // Waits for at least two step marker entries and for set 0 to reach one below
        // MAX_CHART_ENTRIES; 12 s covers the 500 ms still spell and the start of the walk.
        await(() -> left.getData().getDataSetByIndex(16).getEntryCount() > 1
                && left.getData().getDataSetByIndex(0).getEntryCount() == TabSensors.MAX_CHART_ENTRIES - 1, 12000);
        LineData data = left.getData();
        assertEquals(SETS.length, data.getDataSetCount());
        for (int i = 0; i < SETS.length; i++) {
            assertEquals(SETS[i], data.getDataSetByIndex(i).getLabel());
            assertTrue(data.getDataSetByIndex(i).getEntryCount() <= TabSensors.MAX_CHART_ENTRIES);
        }
        // with the left sensor alone, the right chart shows its samples unfiltered: F1 sets at -100
        assertEquals(-100f, right.getData().getDataSetByIndex(8).getEntryForIndex(5).getY(), 0f);
        // a step marker sits at 100 - score, above the score threshold
        assertTrue(data.getDataSetByIndex(16).getEntryForIndex(1).getY() < 100 - 60);

        // the counter shows the steps, and clearing sets it back
        activity.findViewById(R.id.bSensorsStepCountersClear).performClick();
        // Checked straight after the click with no wait, so the clear must update the text itself.
        assertEquals("0", ((TextView) activity.findViewById(R.id.tvTabSensorsStepCountLeft)).getText().toString());
        int steps = lab.getStepsCountLeft();
        // Waits for a step counted after the clear; refresh is then called directly to write the
        // new count into the view.
        await(() -> lab.getStepsCountLeft() > steps, 3000);
        activity.refresh();
        assertEquals(String.valueOf(lab.getStepsCountLeft()),
                ((TextView) activity.findViewById(R.id.tvTabSensorsStepCountLeft)).getText().toString());

        // Stops only the left chart; the newest x in set 0 must then stay put across the sleep.
        activity.findViewById(R.id.bChartToggleLeft).performClick();
        Thread.sleep(300);
        float stopped = lastX(left, 0);
        Thread.sleep(500);
        assertEquals(stopped, lastX(left, 0), 0f);
        // The shared toggle turns the left chart back on, so x in set 0 must move past the stopped
        // value.
        activity.findViewById(R.id.bChartToggle).performClick();
        assertTrue(TabSensors.chartLeftRunning);
        await(() -> lastX(left, 0) > stopped, 2000);

        // paused, the tab takes no samples, so it beeps at no step; resumed, it draws them again
        controller.pause();
        // Clears tones recorded before the pause so only those played while paused count.
        ShadowToneGenerator.reset();
        Thread.sleep(2000);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        controller.resume();
        // After resume, set 0 must grow past 20 entries within 3 s.
        await(() -> left.getData().getDataSetByIndex(0).getEntryCount() > 20, 3000);
    }
}
