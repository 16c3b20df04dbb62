package pl.fenlenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pl.fenlenor.sdk.LabTestSupport.await;
import static pl.fenlenor.sdk.LabTestSupport.imu9;

import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sensor jobs through FenlenorLab, as the app drives them, on the sensor library's stand-in
 * replaying synthetic IMU9 data in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class FenlenorLabSensorsTest {

    private FenlenorLab lab;

    private void connect(String imu9File) {
        System.setProperty("mds.imu9", imu9File);
        lab = LabTestSupport.newLab(RuntimeEnvironment.getApplication());
        lab.setSensorMacLeft("00:11:22:33:44:01");
        lab.setSensorMacRight("00:11:22:33:44:02");
        lab.sensorsConnect();
        await(lab::isConnected, 3000);
    }

    @After
    public void tearDown() {
        if (lab != null) {
            lab.sensorsDisconnect();
        }
        System.clearProperty("mds.imu9");
    }

    @Test
    public void connectShowsStatusAndSerialStreamsBothSensorsAndDisconnectEndsIt() throws Exception {
        AtomicInteger left = new AtomicInteger();
        AtomicInteger right = new AtomicInteger();
        connect(imu9().still(1000).write());
        lab.setSampleCallbackLeft(counter(left));
        lab.setSampleCallbackRight(counter(right));
        assertTrue(lab.isConnectedLeft() && lab.isConnectedRight());
        assertFalse(lab.getSensorSerialLeft().isEmpty());
        assertNotEquals(lab.getSensorSerialLeft(), lab.getSensorSerialRight());
        await(() -> left.get() > 10 && right.get() > 10, 3000);
        // a new frequency while connected subscribes again at it, and the samples go on
        lab.setFrequency(52);
        assertEquals(52, (int) lab.getFrequency());
        int before = left.get();
        await(() -> left.get() > before + 10, 3000);

        lab.sensorsDisconnect();
        assertFalse(lab.isConnectedLeft() || lab.isConnectedRight());
        await(() -> lab.getSensorSerialLeft().isEmpty() && lab.getSensorSerialRight().isEmpty(), 2000);
        int samples = left.get() + right.get();
        Thread.sleep(300);
        assertEquals(samples, left.get() + right.get());
    }

    private static FenlenorSampleCallback counter(AtomicInteger count) {
        return new FenlenorSampleCallback() {
            @Override
            public void run() {
                count.incrementAndGet();
            }
        };
    }

    @Test
    public void ledToggleSwitchesOnlyThatSensorsLed() throws Exception {
        connect(imu9().still(1000).write());
        lab.sensorLedToggleLeft();
        await(() -> ledOn(lab.getSensorSerialLeft()), 2000);
        assertFalse(ledOn(lab.getSensorSerialRight()));
        lab.sensorLedToggleRight();
        lab.sensorLedToggleLeft();
        await(() -> ledOn(lab.getSensorSerialRight()) && !ledOn(lab.getSensorSerialLeft()), 2000);
    }

    /** Asks the device, as the sensor does, whether its LED is on. */
    private static boolean ledOn(String serial) {
        BlockingQueue<Boolean> answer = new ArrayBlockingQueue<>(1);
        Mds.builder().build(RuntimeEnvironment.getApplication()).get(FenlenorSensor.SCHEME_PREFIX + serial + "/Component/Leds/0", "", new MdsResponseListener() {
            @Override
            public void onSuccess(String data, MdsHeader header) {
                try {
                    answer.add(new JSONObject(data).getJSONObject("Content").getBoolean("IsOn"));
                } catch (JSONException e) {
                    answer.add(false);
                }
            }

            @Override
            public void onError(MdsException e) {
                answer.add(false);
            }
        });
        try {
            return Boolean.TRUE.equals(answer.poll(2, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void markerScoreTakesTheFullPenaltiesWithoutANearbyMinimum() {
        List<FenlenorSample> samples = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            samples.add(new FenlenorSample().setTimestamp(i < 5 ? i : 20000 + i).setAccF1(0, 100, 0));
        }
        FenlenorMarkerScoreCalculator calculator = new FenlenorMarkerScoreCalculator().setSamples(samples).setIndex(5);
        // the only minima lie 20 s from the marker, so none is near enough
        calculator.accYCamelsF0.add(samples.get(0));
        calculator.accZCamelsF0.add(samples.get(0));
        // 100 less 20 and 20 for the times, 10 for the levels and 15 for the middle
        assertEquals(35, calculator.calculateScore());
    }

    /**
     * Gravity at rest, direction on the toes, then recording while walking. The sample callback's
     * output lags the stream by the step marker's window, so a raw toes sample there means the
     * stream has been on the toes for a while.
     */
    @Test
    public void calibratesAtRestAndOnToesThenCountsAndRecordsStepsWhileWalking() throws Exception {
        AtomicReference<FenlenorSample> last = new AtomicReference<>();
        connect(imu9().still(1000).toes(1500, 20, 15).walk(8000, 1000).write());
        lab.calibrationStart();
        await(lab::isCalibratedGravity, 2000);
        assertEquals(9.81, lab.getCalibrationAccZLeft(), 0.05);
        assertEquals(0.3, lab.getCalibrationAvXRight(), 0.05);
        assertFalse(lab.canRecording());

        lab.setSampleCallbackLeft(new FenlenorSampleCallback() {
            @Override
            public void run() {
                last.set(sample);
            }
        });
        await(() -> last.get() != null && last.get().getRawAccY() > 2, 3000);
        lab.sensorsCalibrateDirection();
        await(lab::isCalibratedDirection, 2000);
        assertEquals(15, lab.getCalibrationDirectionZAlphaLeft(), 3);
        assertEquals(-15, lab.getCalibrationDirectionZAlphaRight(), 3);

        lab.recordingStart(null);
        assertTrue(lab.isRecording());
        await(() -> lab.getRecordedStepsCountLeft() >= 2 && lab.getRecordedStepsCountRight() >= 2, 10000);
        assertTrue(lab.getStepsCountLeft() >= lab.getRecordedStepsCountLeft());
        lab.recordingStop();
        await(() -> !lab.isRecording(), 2000);
        assertTrue(lab.getRecordedSamplesCountLeft() > 100 && lab.getRecordedSamplesCountRight() > 100);
        assertEquals(0, lab.getSubscribeErrorsLeft() + lab.getSubscribeErrorsRight());
    }

    /** The largest departure of one sample's time from the last one's plus the sample period. */
    private static double largestJump(List<Double> times) {
        double jump = 0;
        synchronized (times) {
            for (int i = 1; i < times.size(); i++) {
                double step = times.get(i) - times.get(i - 1) - 1000.0 / FenlenorSensor.FREQUENCY;
                if (Math.abs(step) > Math.abs(jump)) jump = step;
            }
        }
        return jump;
    }

    @Test
    public void synchronizesTheClocksByAJump() throws Exception {
        connect(imu9().still(1000).jump().still(1000).write());
        List<Double> times = Collections.synchronizedList(new ArrayList<>());
        lab.setSampleCallbackLeft(new FenlenorSampleCallback() {
            @Override
            public void run() {
                times.add(sample.getTimestamp());
            }
        });
        assertFalse(lab.isSynchronized());
        lab.sensorsSynchronize();
        await(lab::isSynchronized, 10000);
        // from then on the samples carry real time: their time steps back by the difference once
        double diff = lab.getSynchronizationTimeDiffMsLeft();
        await(() -> Math.abs(largestJump(times) + diff) < 5, 3000);
        // The jump was seen within the last poll, a second before the time given to both sensors,
        // so each device clock, set in µs at connect, differs from it by well under two seconds.
        assertTrue(Math.abs(lab.getSynchronizationTimeDiffMsLeft()) < 2000);
        assertTrue(Math.abs(lab.getSynchronizationTimeDiffMsRight()) < 2000);
    }
}
