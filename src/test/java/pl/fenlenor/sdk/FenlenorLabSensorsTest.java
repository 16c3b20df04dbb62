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
        lab.setSampleCallabackLeft(counter(left));
        lab.setSampleCallabackRight(counter(right));
        assertTrue(lab.isConnectedLeft() && lab.isConnectedRight());
        assertFalse(lab.getSensorSerialLeft().isEmpty());
        assertNotEquals(lab.getSensorSerialLeft(), lab.getSensorSerialRight());
        await(() -> left.get() > 10 && right.get() > 10, 3000);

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

        lab.setSampleCallabackLeft(new FenlenorSampleCallback() {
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

    @Test
    public void synchronizesTheClocksByAJump() throws Exception {
        connect(imu9().still(1000).jump().still(1000).write());
        assertFalse(lab.isSynchronized());
        lab.sensorsSynchronize();
        await(lab::isSynchronized, 6000);
        // The jump was seen within the last poll, a second before the time given to both sensors,
        // so each device clock, set in µs at connect, differs from it by well under two seconds.
        assertTrue(Math.abs(lab.getSynchronizationTimeDiffMsLeft()) < 2000);
        assertTrue(Math.abs(lab.getSynchronizationTimeDiffMsRight()) < 2000);
    }
}
