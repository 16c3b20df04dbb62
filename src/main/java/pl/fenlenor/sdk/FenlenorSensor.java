/*
 * Drives one IMU sensor through the Mds client: it connects by Bluetooth MAC, sets the device
 * clock and measurement ranges, and subscribes to a combined accelerometer, gyroscope and
 * magnetometer stream. Each notification is split into samples. Each sample is mirrored if asked,
 * rotated by the gravity and Z-direction calibrations, and stripped of gravity. It then runs
 * through a Madgwick filter and three Butterworth banks and goes to the step marker, the callbacks
 * and the recording buffer. Calibration and clock synchronization are armed by start methods and
 * completed inside the notification handler, so they need a running subscription. Calls go setMac,
 * connect, subscriptionStart, then gravity calibration before direction calibration.
 */
package pl.fenlenor.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsConnectionListener;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.MdsSubscription;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.MathArithmeticException;
import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.geometry.euclidean.threed.RotationConvention;
import org.apache.commons.math3.geometry.euclidean.threed.RotationOrder;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;
import org.apache.commons.math3.util.FastMath;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.me.berndporr.iirj.Butterworth;

/**
 * One instance per physical sensor holds that sensor's connection, calibration, filter and
 * recording state. The Mds client and the Context are static and shared by every instance, so the
 * Context from the most recently constructed sensor is the one used by resetMds and
 * subscriptionStart.
 */
public class FenlenorSensor {

    /**
     * Prefix for every device URI built by mdsUri and for the event-listener path that
     * subscriptionStart subscribes to.
     */
    public static final String SCHEME_PREFIX = "suunto://";

    private static Context context;
    /**
     * Shared by all instances; the first constructor builds it and only resetMds replaces it.
     */
    private static Mds mds = null;
    /**
     * Stream rate put into the subscription path (Meas/IMU9/104 by default) and the basis for
     * sample spacing, filter design and the Madgwick period. Being public and mutable, a change
     * only takes effect at the next filtersInit, madgwickClear or subscriptionStart.
     */
    public static Integer FREQUENCY = 104;
    /**
     * Gain given to the Madgwick filter at construction and again by every madgwickClear.
     */
    public static Double MADGWICK_BETA = 5.0;

    /**
     * A step counts only when the marker score is strictly above this, so a score of exactly 60 is
     * not counted.
     */
    public static int STEP_MIN_SCORE = 60;
    /**
     * Evaluated once when the class loads: 104 * 12 = 1248 samples. Later changes to FREQUENCY do
     * not change it.
     */
    private static final Integer MAX_SAMPLES_RECORDING = FREQUENCY * 12; // 12 sec

    private static final boolean FILTER_ENABLED = true;

    /**
     * Minimum magnitude of the packet's mean roll; below it, a direction calibration attempt
     * stores no rotation.
     */
    private static final int CALIBRATION_DIRECTION_MIN_DEG = 10;

    /**
     * Live stream handle. It is null when no subscription is active, which subscriptionStop relies
     * on.
     */
    private MdsSubscription mdsSubscription;
    /**
     * When true, the handler negates acc X, gyro Y and Z, magnetometer Y and Z, and the yaw stored
     * in samples.
     */
    private boolean mirroring = false;
    private FenlenorStepCallback stepCallback;
    private FenlenorSampleCallback sampleCallback;
    /**
     * Receives every processed sample and may hand back a scored sample. Connect clears it and
     * sets its frequency.
     */
    private FenlenorStreamStepMarker stepMarker = new FenlenorStreamStepMarker();

    /**
     * Besides display, the name decides the foot side (exactly "LEFT" means left) and prefixes
     * every log() line.
     */
    private String name = "";
    /**
     * Set true only in onConnectionComplete for this MAC; cleared by disconnect, onError and this
     * device's onDisconnect.
     */
    private Boolean isConnected = false;
    /**
     * Empty until a connection completes and cleared again on this device's disconnect; every
     * device URI embeds it.
     */
    private String serial = "";
    private String mac = "";
    /**
     * Samples kept while recording, sized MAX_SAMPLES_RECORDING; both subscriptionStart and
     * recordingStart clear it.
     */
    private final FenlenorSamples recordedSamples = new FenlenorSamples(MAX_SAMPLES_RECORDING);

    /**
     * Counts failed notifications: packets with mismatched array lengths, JSON parse errors and
     * stream errors.
     */
    private Integer subscribeErrors = 0;

    /**
     * Copies of every sample since the last counted step. When a step is counted they are handed
     * to FenlenorStep and then cleared.
     */
    private FenlenorSamples currentStepSamplesBuffer = new FenlenorSamples(1000);

    /**
     * Device restart instant in UTC milliseconds, derived in initSensorTimer. Adding a device
     * timestamp to it gives that sample's device UTC time.
     */
    private Long deviceRestartUtcTimeMs = 0L;
    /**
     * Device clock minus real clock at the jump, in ms. A value of 0 means not synchronized, which
     * is how isSynchronized reads it.
     */
    private Long synchronizationTimeDiffMs = 0L;

    /**
     * Device UTC time of the detected jump; 0 means no jump has been detected yet.
     */
    private Long synchronizationJumpDeviceUtcTimeMs = 0L;

    /**
     * Armed by synchronizationStart. It is cleared by the first packet whose acc passes the jump
     * threshold.
     */
    private boolean waitingForSynchronizationJump = false;

    /**
     * Mean raw acceleration of the gravity-calibration packet. Its vector also becomes
     * calibrationGravityVector; getters and toJson report these values.
     */
    private Double calibrationAccX = 0D;
    private Double calibrationAccY = 0D;
    private Double calibrationAccZ = 0D;
    /**
     * Gyro offsets from gravity calibration, subtracted from every later gyro reading before
     * mirroring.
     */
    private Double calibrationAvX = 0D;
    private Double calibrationAvY = 0D;
    private Double calibrationAvZ = 0D;

    /**
     * Armed by calibrationGravityStart. The next complete notification averages its samples into
     * offsets and a gravity rotation, then clears it.
     */
    private boolean waitingForCalibrationGravity = false;
    /**
     * Three banks per channel, indexed 0..2 by filterId. Each Butterworth keeps state between
     * calls, and the handler advances every bank once per sample in sample order.
     */
    private final Butterworth[] filterAccX = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAccY = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAccZ = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAvX = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAvY = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAvZ = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterMagnX = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterMagnY = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterMagnZ = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAccNoGravityX = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAccNoGravityY = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterAccNoGravityZ = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterRPYRoll = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterRPYPitch = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};
    private final Butterworth[] filterRPYYaw = new Butterworth[]{new Butterworth(), new Butterworth(), new Butterworth()};

    /**
     * Mean acc at gravity calibration. It stays ZERO until then, which makes truncateGravity
     * subtract nothing.
     */
    private Vector3D calibrationGravityVector = Vector3D.ZERO;
    private double calibrationGravityG = 0D;

    private double calibrationDirectionZAlphaDeg = 0D; // -180 ... 180; deg
    /**
     * Turns the resting acc direction onto +Z; null means no gravity rotation is applied.
     */
    private Rotation calibrationGravityRotation = null;
    /**
     * Rotation about Z by calibrationDirectionZAlphaDeg; null means no direction correction is
     * applied.
     */
    private Rotation calibrationDirectionRotation = null;

    /**
     * stepCount counts every scored step since the last clearStepCounters. recordedStepCount
     * counts only scored samples kept in the recording.
     */
    private int stepCount = 0;
    private int recordedStepCount = 0;

    /**
     * recordingTimestampStart and recordingTimestampStop use the same UTC ms scale as sample
     * timestamps; a stop of 0 means no end time.
     */
    private boolean recording = false;
    private long recordingTimestampStart = 0;
    private long recordingTimestampStop = 0;
    /**
     * Run by _recordingStop from inside the notification handler, or directly by recordingStop
     * when not recording.
     */
    private Runnable recordingStopCallback = null;

    /**
     * Armed by calibrationDirectionStart only when gravity is calibrated, and consumed by the next
     * complete notification.
     */
    private boolean waitingForCalibrationDirection = false;

    /**
     * Sample period in seconds: 1/104 ≈ 0.00962.
     */
    private final FenlenorMadgwickFilter madgwick = new FenlenorMadgwickFilter(1.0 / FREQUENCY,
            MADGWICK_BETA); // initial parameters, they have to reset manually in real time

    /**
     * Optional sink for log(). When it is null, log() messages are dropped, while the Log calls
     * still run.
     */
    private FenlenorLab lab = null;

    /**
     * Stores the Context statically and builds the shared Mds client only if none exists. It then
     * sets the Madgwick period and beta and designs every filter bank.
     */
    FenlenorSensor(Context c, final String name, FenlenorLab lab) {
        FenlenorSensor.context = c;
        if (mds == null) {
            mds = Mds.builder().build(context);
        }
        this.lab = lab;
        this.name = name;
        madgwickClear();
        filtersInit();
    }

    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    public boolean isMirroring() {
        return mirroring;
    }

    /**
     * Builds a device URI from the current serial. For example, serial "ABC" and path "/Time" give
     * SCHEME_PREFIX followed by "ABC/Time". Before a connection completes, or after onDisconnect,
     * serial is empty and the URI names no device.
     */
    private String mdsUri(String path) {
        return SCHEME_PREFIX + serial + path;
    }

    /**
     * Device timestamp in ms plus the restart instant gives device UTC. For example, restart
     * 600000 and timestamp 2500 give 602500.
     */
    private synchronized Long sensorUtcTimestamp(Long timestamp) {
        return deviceRestartUtcTimeMs + timestamp;
    }

    /**
     * Same as sensorUtcTimestamp less the clock difference (device minus real) found by jump
     * synchronization, so that the result is real time.
     */
    private synchronized double synchronizedUtcTimestamp(double timestamp) {
        // Example: restart 600000, sample time 2500.0 and a diff of 300 give 602200.0. With no
        // synchronization the diff is 0, and this equals sensorUtcTimestamp.
        return deviceRestartUtcTimeMs + timestamp - synchronizationTimeDiffMs;
    }

    /**
     * Replaces the shared client for all instances, using the Context of the most recently
     * constructed sensor.
     */
    public void resetMds () {
        mds = Mds.builder().build(context);
    }

    /**
     * Designs each bank with lowPass(order, sample rate FREQUENCY in Hz, cutoff in Hz). Bank 0 is
     * 2nd order with 3 to 8 Hz cutoffs, bank 1 is 4th order with 2 to 3 Hz, and bank 2 is 4th
     * order with 1.3 to 2.5 Hz, so higher banks smooth more and lag more. It runs from the
     * constructor and on every connect.
     */
    private void filtersInit() {
        // filter set 0
        filterAccNoGravityX[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterAccNoGravityY[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterAccNoGravityZ[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterAccX[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterAccY[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterAccZ[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterAvX[0].lowPass(2, FenlenorSensor.FREQUENCY, 4.0);
        filterAvY[0].lowPass(2, FenlenorSensor.FREQUENCY, 4.0);
        filterAvZ[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterMagnX[0].lowPass(2, FenlenorSensor.FREQUENCY, 4.0);
        filterMagnY[0].lowPass(2, FenlenorSensor.FREQUENCY, 4.0);
        filterMagnZ[0].lowPass(2, FenlenorSensor.FREQUENCY, 4.0);
        filterRPYRoll[0].lowPass(2, FenlenorSensor.FREQUENCY, 8.0);
        filterRPYPitch[0].lowPass(2, FenlenorSensor.FREQUENCY, 3.0);
        filterRPYYaw[0].lowPass(2, FenlenorSensor.FREQUENCY, 4.0);

        // filter set 1
        filterAccNoGravityX[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.5);
        filterAccNoGravityY[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);
        filterAccNoGravityZ[1].lowPass(4, FenlenorSensor.FREQUENCY, 3.0);
        filterAccX[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.5);
        filterAccY[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);
        filterAccZ[1].lowPass(4, FenlenorSensor.FREQUENCY, 3.0);
        filterAvX[1].lowPass(4, FenlenorSensor.FREQUENCY, 3.0);
        filterAvY[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);
        filterAvZ[1].lowPass(4, FenlenorSensor.FREQUENCY, 3.0);
        filterMagnX[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);
        filterMagnY[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);
        filterMagnZ[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);
        filterRPYRoll[1].lowPass(4, FenlenorSensor.FREQUENCY, 3.0);
        filterRPYPitch[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);
        filterRPYYaw[1].lowPass(4, FenlenorSensor.FREQUENCY, 2.0);

        // filter set 2
        filterAccNoGravityX[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterAccNoGravityY[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterAccNoGravityZ[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterAccX[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterAccY[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterAccZ[2].lowPass(4, FenlenorSensor.FREQUENCY, 2.5);
        filterAvX[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterAvY[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterAvZ[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.3);
        filterMagnX[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterMagnY[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterMagnZ[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterRPYRoll[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterRPYPitch[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
        filterRPYYaw[2].lowPass(4, FenlenorSensor.FREQUENCY, 1.5);
    }

    /**
     * The array form reads only indices 0..2. Each call advances acc bank filterId by one sample
     * on X, Y and Z.
     */
    private double[] filterAcc(int filterId, double[] acc) {
        return filterAcc(filterId, acc[0], acc[1], acc[2]);
    }

    private double[] filterAcc(int filterId, double x, double y, double z) {
        return new double[]{
                filterAccX[filterId].filter(x),
                filterAccY[filterId].filter(y),
                filterAccZ[filterId].filter(z),
        };
    }

    /**
     * Same per-axis pattern as filterAcc but on separate gravity-free banks, so the two kinds of
     * input never share filter state.
     */
    private double[] filterAccNoGravity(int filterId, double[] acc) {
        return filterAccNoGravity(filterId, acc[0], acc[1], acc[2]);
    }

    private double[] filterAccNoGravity(int filterId, double x, double y, double z) {
        return new double[]{
                filterAccNoGravityX[filterId].filter(x),
                filterAccNoGravityY[filterId].filter(y),
                filterAccNoGravityZ[filterId].filter(z),
        };
    }

    /**
     * Gyro banks, advanced by one sample per call like the others.
     */
    private double[] filterAv(int filterId, double[] av) {
        return filterAv(filterId, av[0], av[1], av[2]);
    }

    private double[] filterAv(int filterId, double x, double y, double z) {
        return new double[]{
                filterAvX[filterId].filter(x),
                filterAvY[filterId].filter(y),
                filterAvZ[filterId].filter(z),
        };
    }

    /**
     * Magnetometer banks. The handler advances all three banks per sample, while only bank 0's
     * output is stored in the sample.
     */
    private double[] filterMagn(int filterId, double[] magn) {
        return filterMagn(filterId, magn[0], magn[1], magn[2]);
    }

    private double[] filterMagn(int filterId, double x, double y, double z) {
        return new double[]{
                filterMagnX[filterId].filter(x),
                filterMagnY[filterId].filter(y),
                filterMagnZ[filterId].filter(z),
        };
    }

    /**
     * Filters roll, pitch and yaw in that order. The handler passes yaw after mirroring.
     */
    private double[] filterRPY(int filterId, double[] rpy) {
        return filterRPY(filterId, rpy[0], rpy[1], rpy[2]);
    }

    private double[] filterRPY(int filterId, double roll, double pitch, double yaw) {
        return new double[]{
                filterRPYRoll[filterId].filter(roll),
                filterRPYPitch[filterId].filter(pitch),
                filterRPYYaw[filterId].filter(yaw),
        };
    }

    public Boolean isConnected() {
        return isConnected;
    }

    public FenlenorSensor setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sensor's descriptive name
     *
     * @return sensor name set by user
     */
    public String getName() {
        return name;
    }

    /**
     * Changing the MAC first runs clear(), which disconnects the old device and blanks the serial.
     */
    public FenlenorSensor setMac(String mac) {
        clear();
        this.mac = mac;
        return this;
    }

    public String getSerial() {
        return this.serial;
    }

    /**
     * Sensor Bluetooth MAC
     *
     * @return mac
     */
    public String getMac() {
        return mac;
    }

    /**
     * Flag if sensor was configured
     *
     * @return boolean flag
     */
    public Boolean isSet() {
        // Configured means a non-empty MAC; connect refuses to start otherwise.
        return !mac.isEmpty();
    }

    /**
     * Disconnects using the current MAC before blanking it, so disconnect can still name the
     * device.
     */
    public synchronized FenlenorSensor clear() {
        disconnect();
        serial = "";
        mac = "";
        return this;
    }

    /**
     * Returns at once; connection progress arrives on the listener. onConnectionComplete runs only
     * after the clock and IMU-range steps both succeed. It is not run when the sensor is already
     * connected or the MAC is empty.
     */
    public synchronized FenlenorSensor connect(final Runnable onConnectionComplete) {

        // try to connect only if mac is filled
        if (isSet()) {

            // if this sensor is already connected, do not do anything
            if (isConnected) {
                // Already connected: returns without resetting any state and without running the
                // callback.
                return this;
            }

            // Resets step detection, calibration, clock synchronization and filter state before
            // each new connection, so nothing carries over from a previous session.
            stepMarker.clear().setFrequency(FREQUENCY);
            calibrationGravityClear();
            synchronizationClear();
            filtersInit();

            // Every listener method compares the reported MAC with this sensor's MAC because the
            // client is shared, so events may concern other devices.
            mds.connect(mac, new MdsConnectionListener() {

                @Override
                public void onConnect(String s) {
                    Log.d("FENLENOR", "Sensor " + name + " connect: onConnect: " + s);
                    // Only logs here; the state changes wait for onConnectionComplete.
                    if (s.equals(mac)) {
                        log("rozpoczynam łączenie czujnika");
                    }
                }

                @Override
                public void onConnectionComplete(String macConnected, String serialConnected) {
                    Log.d("FENLENOR", "Sensor " + name + "  connect: onConnectionComplete: mac:" + macConnected + ", serial:" + serialConnected);
                    if (macConnected.equals(mac)) {
                        log("połączono czujnik, numer seryjny: " + serialConnected);
                        // The serial is stored first because initSensorTimer and setImuRangeConfig
                        // build their URIs from it. The steps then chain: clock, then IMU ranges,
                        // then onConnectionComplete. A failure in either step ends the chain with
                        // only log entries.
                        serial = serialConnected;
                        isConnected = true;

                        // setting sensor timer and then Suunto IMU accuracy config
                        initSensorTimer(new Runnable() {
                            @Override
                            public void run() {
                                setImuRangeConfig(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null callback is allowed; the device is still
                                        // configured.
                                        if (onConnectionComplete != null) {
                                            onConnectionComplete.run();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onError(MdsException e) {
                    Log.e("FENLENOR", "Sensor " + name + " connect: onError: " + e);
                    log("ERROR: problem z połączeniem czujnika");
                    // Errors are not matched against the MAC; any error here clears this sensor's
                    // connected flag while the serial stays as it was.
                    isConnected = false;
                }

                @Override
                public void onDisconnect(String s) {
                    Log.d("FENLENOR", "Sensor " + name + " connect: onDisconnect: " + s);
                    // Only this sensor's disconnect clears its serial and its gravity and
                    // direction calibration; subscription and recording fields are left untouched.
                    if (s.equals(mac)) {
                        Log.d("FENLENOR", mac + "==" + s);
                        log("odłączono czujnik");
                        isConnected = false;
                        serial = "";
                        calibrationGravityClear();
                    } else {
                        Log.d("FENLENOR", mac + "!=" + s);
                    }
                }
            });
        } else {
            Log.e("FENLENOR", "Sensor " + name + " connect: mac is empty");
            log("ERROR: nie wskazano adresu MAC sensora");
        }

        return this;
    }

    /**
     * Marks the sensor disconnected and drops calibration immediately, without waiting for
     * onDisconnect. With an empty MAC only local state changes.
     */
    public synchronized FenlenorSensor disconnect() {
        if (!mac.isEmpty()) {
            mds.disconnect(mac);
        }
        isConnected = false;
        calibrationGravityClear();
        return this;
    }

    /**
     * Read-then-write toggle: fetches the LED state, then sends the opposite value. It does
     * nothing when disconnected.
     */
    public synchronized FenlenorSensor ledToggle() {
        if (!isConnected()) {
            return this;
        }

        mds.get(mdsUri("/Component/Leds/0"), "", new MdsResponseListener() {
            @Override
            public void onSuccess(String data, MdsHeader header) {
                Log.d("FENLENOR", "Sensor " + name + " LED STATUS: onSuccess: " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONObject content = jsonObject.getJSONObject("Content");
                    // Expects a response shaped like {"Content":{"IsOn":...}}. A missing key
                    // throws JSONException, and the toggle is skipped with only a Log line.
                    boolean ledOn = content.getBoolean("IsOn");

                    boolean shouldBeOn = !ledOn;

                    // For example, IsOn true in the reply leads to the body {"isOn":false}.
                    mds.put(mdsUri("/Component/Led"), "{\"isOn\":" + shouldBeOn + "}", new MdsResponseListener() {
                        @Override
                        public void onSuccess(String data, MdsHeader header) {
                            Log.d("FENLENOR", "Sensor LED " + name + " LED: onSuccess: " + data);
                            log("zaświecono/zgaszono diodę");
                        }

                        @Override
                        public void onError(MdsException e) {
                            Log.e("FENLENOR", "Sensor LED " + name + " LED: onError()", e);
                            log("ERROR: problem z zaświeceniem diody");
                        }
                    });
                } catch (JSONException e) {
                    Log.d("FENLENOR", "Sensor " + name + " LED STATUS: onSuccess: JSON parse error");
                }
            }

            @Override
            public void onError(MdsException e) {
                Log.e("FENLENOR", "Sensor " + name + " LED STATUS: onError()", e);
            }
        });

        return this;
    }

    /**
     * Writes the accelerometer range first and the gyro range from inside its success handler.
     * onSuccess runs only when both PUTs succeed; either error just logs.
     */
    public synchronized FenlenorSensor setImuRangeConfig(final Runnable onSuccess) {
        mds.put(mdsUri("/Meas/Acc/Config"), "{\"config\":{ \"GRange\":8 }}", new MdsResponseListener() {
            @Override
            public void onSuccess(String data, MdsHeader header) {
                Log.d("FENLENOR", "Sensor " + name + " AccConfig: " + data + header.toString());
                log("odczytanie konfiguracji czujnika");

                mds.put(mdsUri("/Meas/Gyro/Config"), "{\"config\":{ \"DPSRange\":500 }}", new MdsResponseListener() {
                    @Override
                    public void onSuccess(String data, MdsHeader header) {
                        Log.d("FENLENOR", "Sensor " + name + " GyroConfig: " + data + header.toString());
                        log("żyroskop został ustawiony");

                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }

                    @Override
                    public void onError(MdsException e) {
                        Log.e("FENLENOR", "Sensor " + name + " GyroConfig: onError()", e);
                        log("ERROR: problem z ustawianiem zegara");
                    }
                });
            }

            @Override
            public void onError(MdsException e) {
                Log.e("FENLENOR", "Sensor " + name + " AccConfig: onError()", e);
                log("ERROR: problem z odczytaniem konfiguracji czujnika");
            }
        });

        return this;
    }

    public synchronized FenlenorSensor initSensorTimer(final Runnable onSuccess) {
        // Milliseconds times 1000, the same unit the /Time/Detailed parse below divides back by
        // 1000.
        long time = System.currentTimeMillis() * 1000L;
        final String timeContract = "{\"value\": " + Long.toString(time) + "}";
        Log.d("=====TIME", timeContract);

        mds.put(mdsUri("/Time"), timeContract, new MdsResponseListener() {
            @Override
            public void onSuccess(String data, MdsHeader header) {

                Log.d("FENLENOR", "Sensor " + name + " Time: " + data + header.toString());

                // Built by hand from SCHEME_PREFIX and serial, giving the same URI as
                // mdsUri("/Time/Detailed"). The time contract is also sent as the request body.
                mds.get(SCHEME_PREFIX + serial + "/Time/Detailed", timeContract, new MdsResponseListener() {
                    @Override
                    public void onSuccess(String data, MdsHeader newHeader) {
                        Log.d("FENLENOR", "Sensor " + name + " TimeDetailed: " + data + newHeader.toString());
                        log("ustawianie zagara czujnika");
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            JSONObject content = jsonObject.getJSONObject("Content");
                            long utcTime = content.getLong("utcTime");
                            long relativeTime = content.getLong("relativeTime");

                            // utcTime is treated as microseconds and relativeTime as ms. For
                            // example, utcTime 1000000000 and relativeTime 400000 give 1000000 -
                            // 400000 = 600000 ms as the restart instant.
                            deviceRestartUtcTimeMs = utcTime / 1000L - relativeTime;
                        } catch (JSONException e) {
                            Log.d("FENLENOR", "Sensor " + name + " TimeDetailed: JSON parse error");
                            log("ERROR: problem z parsowaniem odpowiedzi zegara czujnika");
                        }
                        // Runs even after a parse error, in which case deviceRestartUtcTimeMs
                        // keeps its previous value.
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }

                    @Override
                    public void onError(MdsException e) {
                        Log.e("FENLENOR", "Sensor " + name + " TimeDetailed: onError()", e);
                        log("ERROR: problem z ustawieniem zegara czujnika");
                    }
                });
            }

            @Override
            public void onError(MdsException e) {
                Log.e("FENLENOR", "Sensor " + name + " Time: onError()", e);
                log("ERROR: problem z ustawieniem zegara czujnika");
            }
        });

        return this;
    }

    /**
     * For example, serial "ABC" and path "Meas/IMU9/104" give {"Uri": "ABC/Meas/IMU9/104"}.
     * Neither argument is escaped.
     */
    private static String formatContractToJson(String serial, String path) {
        return "{\"Uri\": \"" + serial + "/" + path + "\"}";
    }

    /**
     * Both callbacks are invoked from inside the notification handler, under the madgwick lock.
     * setSample or setStep is called on the same object just before each run.
     */
    public FenlenorSensor setSampleCallback(FenlenorSampleCallback sampleCallback) {
        this.sampleCallback = sampleCallback;
        return this;
    }

    public FenlenorSensor setStepCallback(FenlenorStepCallback stepCallback) {
        this.stepCallback = stepCallback;
        return this;
    }

    /**
     * Does nothing when disconnected. Otherwise it replaces any existing subscription, resets the
     * error count, clears recorded samples, and subscribes to the IMU9 stream at FREQUENCY. All
     * per-sample work happens in onNotification.
     */
    public synchronized FenlenorSensor subscriptionStart() {
        if (!isConnected()) {
            return this;
        }

        // Stopping first keeps two live subscriptions from feeding the same filters and buffers.
        subscriptionStop();

        subscribeErrors = 0;

        // Spacing between samples inside one packet: 1000 / 104 ≈ 9.615 ms.
        final double deltaTimeMs = 1000.0 / FREQUENCY;

        // A new subscription starts with an empty recording buffer even while a recording is
        // active.
        recordedSamples.clear();

        log("włączono subskrypcję");

        // The subscription uses a freshly built client from the shared Context; the returned
        // handle is what subscriptionStop unsubscribes.
        mdsSubscription = Mds.builder().build(context).subscribe(SCHEME_PREFIX + "MDS/EventListener",
                formatContractToJson(serial, "Meas/IMU9/" + FREQUENCY),
                new MdsNotificationListener() {
                    @Override
                    public void onNotification(String data) {
                        // Locks madgwick, the monitor madgwickClear also uses, so filter updates
                        // and resets never interleave. Synchronized helpers called from here then
                        // take the sensor's own lock, madgwick first.
                        synchronized (madgwick) { // synchronized notifications, for sure
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONObject body = jsonObject.getJSONObject("Body");
                                long timestamp = body.getLong("Timestamp");
                                JSONArray arrayAcc = body.getJSONArray("ArrayAcc");
                                JSONArray arrayGyro = body.getJSONArray("ArrayGyro");
                                JSONArray arrayMagn = body.getJSONArray("ArrayMagn");

                                // The sums are local to one notification, so each calibration is
                                // the mean of a single packet's samples.
                                double accXsum = 0D;
                                double accYsum = 0D;
                                double accZsum = 0D;

                                double avXsum = 0D;
                                double avYsum = 0D;
                                double avZsum = 0D;

                                double magnXsum = 0D;
                                double magnYsum = 0D;
                                double magnZsum = 0D;

                                double eulerRollSum = 0D;
                                double eulerPitchSum = 0D;
                                double eulerYawSum = 0D;

                                double quaternionWsum = 0D;
                                double quaternionXsum = 0D;
                                double quaternionYsum = 0D;
                                double quaternionZsum = 0D;

                                // A packet whose three arrays differ in length is dropped whole
                                // and counted as an error.
                                if (arrayAcc.length() == arrayGyro.length() && arrayGyro.length() == arrayMagn.length()) {

                                    for (int i = 0; i < arrayAcc.length(); i++) {

                                        // The packet timestamp belongs to the first sample. For
                                        // example, 2000 ms with i = 2 gives 2000 + 2 × 9.615 =
                                        // 2019.23 ms.
                                        double sampleTimestampMs = timestamp + (deltaTimeMs * i);

                                        // =========================== ACC ==============================

                                        JSONObject accSingle = arrayAcc.getJSONObject(i);

                                        double accX = accSingle.getDouble("x");
                                        // Mirroring flips acc X only; the gyro and magnetometer
                                        // flip Y and Z instead.
                                        if (isMirroring()) {
                                            accX *= -1.0;
                                        }

                                        double accY = accSingle.getDouble("y");
                                        double accZ = accSingle.getDouble("z");

                                        // world frame (calibrated)
                                        double[] accCalibrated = applyCalibration(accX, accY, accZ);
                                        // applyCalibration keeps gravity, and that vector feeds
                                        // Madgwick. removeGravity rotates the same raw values and
                                        // then shortens the vector by the calibrated gravity
                                        // magnitude.
                                        double[] accCalibratedNoGravity = removeGravity(accX, accY, accZ);

                                        // filtered 0,1,2
                                        double[] accCalibratedNoGravityFiltered0 = filterAccNoGravity(0, accCalibratedNoGravity);
                                        double[] accCalibratedNoGravityFiltered1 = filterAccNoGravity(1, accCalibratedNoGravity);
                                        double[] accCalibratedNoGravityFiltered2 = filterAccNoGravity(2, accCalibratedNoGravity);

                                        // =========================== AV ===============================

                                        JSONObject avSingle = arrayGyro.getJSONObject(i);

                                        double avX = avSingle.getDouble("x");
                                        // Offsets are 0 until gravity calibration, so uncalibrated
                                        // gyro values pass unchanged. Subtraction happens before
                                        // mirroring.
                                        avX -= calibrationAvX; // 0 calibrated
                                        double avY = avSingle.getDouble("y");
                                        avY -= calibrationAvY; // 0 calibrated
                                        if (isMirroring()) {
                                            avY *= -1.0;
                                        }
                                        double avZ = avSingle.getDouble("z");
                                        avZ -= calibrationAvZ; // 0 calibrated
                                        if (isMirroring()) {
                                            avZ *= -1.0;
                                        }

                                        // world frame (calibrated)
                                        double[] avCalibrated = applyCalibration(avX, avY, avZ);

                                        // filtered 0,1,2
                                        double[] avCalibratedFiltered0 = filterAv(0, avCalibrated);
                                        double[] avCalibratedFiltered1 = filterAv(1, avCalibrated);
                                        double[] avCalibratedFiltered2 = filterAv(2, avCalibrated);

                                        // =========================== MAGN =============================

                                        JSONObject magnSingle = arrayMagn.getJSONObject(i);


                                        double magnX = magnSingle.getDouble("x");
                                        double magnY = magnSingle.getDouble("y");
                                        if (isMirroring()){
                                            magnY *= -1.0;
                                        }
                                        double magnZ = magnSingle.getDouble("z");
                                        if (isMirroring()){
                                            magnZ *= -1.0;
                                        }

                                        // world frame (calibrated)
                                        double[] magnCalibrated = applyCalibration(magnX, magnY, magnZ);

                                        // filtered 0,1,2
                                        double[] magnCalibratedFiltered0 = filterMagn(0, magnCalibrated);
                                        double[] magnCalibratedFiltered1 = filterMagn(1, magnCalibrated);
                                        double[] magnCalibratedFiltered2 = filterMagn(2, magnCalibrated);

                                        // =========================== Euler ============================

                                        // Madgwick - Quaternion / Euler

                                        madgwick.update(
                                                avCalibrated[0], avCalibrated[1], avCalibrated[2],
                                                accCalibrated[0], accCalibrated[1], accCalibrated[2],
                                                magnCalibrated[0], magnCalibrated[1], magnCalibrated[2]
                                        );

                                        // unfiltered (final)
                                        double[] quaternion = madgwick.getQuaternion();

                                        // Detection uses the packet timestamp, not
                                        // sampleTimestampMs, so its time resolution is one packet.
                                        if (waitingForSynchronizationJump) {
                                            synchronizationJumpDetection(accX, accY, accZ, timestamp);
                                        }

                                        // unfiltered (final)
                                        double yaw = madgwick.getYaw();
                                        // Only the yaw stored in samples is mirrored; the
                                        // calibration sums below read madgwick.getYaw()
                                        // unmirrored.
                                        if (isMirroring()) {
                                            yaw *= -1.0;
                                        }
                                        double[] rpy = {
                                                madgwick.getRoll(),
                                                madgwick.getPitch(),
                                                yaw
                                        };

                                        // filtered 0,1,2
                                        double[] rpyFiltered0 = filterRPY(0, rpy);
                                        double[] rpyFiltered1 = filterRPY(1, rpy);
                                        double[] rpyFiltered2 = filterRPY(2, rpy);

                                        // Real UTC ms once synchronized, otherwise device UTC ms.
                                        FenlenorSample sample = new FenlenorSample();
                                        sample.setTimestamp(synchronizedUtcTimestamp(sampleTimestampMs));
                                        // The stored acc is gravity-free, and av is calibrated but
                                        // unfiltered. The magnetometer field gets the bank-0
                                        // filtered value rather than the unfiltered one.
                                        sample.setAcc(accCalibratedNoGravity[0], accCalibratedNoGravity[1], accCalibratedNoGravity[2]);
                                        sample.setAv(avCalibrated[0], avCalibrated[1], avCalibrated[2]);
                                        sample.setRPY(rpy[0], rpy[1], rpy[2]);

                                        sample.setAccF0(accCalibratedNoGravityFiltered0[0], accCalibratedNoGravityFiltered0[1], accCalibratedNoGravityFiltered0[2]);
                                        sample.setAvF0(avCalibratedFiltered0[0], avCalibratedFiltered0[1], avCalibratedFiltered0[2]);
                                        sample.setRPYF0(rpyFiltered0[0], rpyFiltered0[1], rpyFiltered0[2]);

                                        sample.setAccF1(accCalibratedNoGravityFiltered1[0], accCalibratedNoGravityFiltered1[1], accCalibratedNoGravityFiltered1[2]);
                                        sample.setAvF1(avCalibratedFiltered1[0], avCalibratedFiltered1[1], avCalibratedFiltered1[2]);
                                        sample.setRPYF1(rpyFiltered1[0], rpyFiltered1[1], rpyFiltered1[2]);

                                        sample.setAccF2(accCalibratedNoGravityFiltered2[0], accCalibratedNoGravityFiltered2[1], accCalibratedNoGravityFiltered2[2]);
                                        sample.setAvF2(avCalibratedFiltered2[0], avCalibratedFiltered2[1], avCalibratedFiltered2[2]);
                                        sample.setRPYF2(rpyFiltered2[0], rpyFiltered2[1], rpyFiltered2[2]);

                                        sample.setQ(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
                                        sample.setMagn(magnCalibratedFiltered0[0], magnCalibratedFiltered0[1], magnCalibratedFiltered0[2]);

                                        // These raw values come after mirroring, and raw gyro also
                                        // comes after offset subtraction.
                                        sample.setRawAcc(accX, accY, accZ);
                                        sample.setRawAv(avX, avY, avZ);
                                        sample.setRawMagn(magnX, magnY, magnZ);

                                        // =========================== push to step marker ============================

                                        FenlenorSample stepMarkedSample = stepMarker.addSample(sample);

                                        // ============= samples for current step - used in step callback =============

                                        currentStepSamplesBuffer.addSample(sample.copy());

                                        // The marker returns null or a scored sample. Step
                                        // counting, callbacks and recording act only when it
                                        // returns one.
                                        if (stepMarkedSample != null) {
                                            // ===== step callback, for ex. process a current step in real time ======
                                            if (stepMarkedSample.getStepMarkerScore() > STEP_MIN_SCORE) {
                                                // Counted whenever the score is above
                                                // STEP_MIN_SCORE, whether recording or not.
                                                stepCount++;

                                                // The step is built before the buffer is cleared.
                                                // The buffer already holds a copy of the current
                                                // sample, added just above.
                                                FenlenorStep step = new FenlenorStep(currentStepSamplesBuffer);
                                                // Foot side comes only from the name: exactly "LEFT"
                                                // sets true, and anything else sets false.
                                                step.setIsLeftFoot("LEFT".equals(FenlenorSensor.this.getName()));
                                                currentStepSamplesBuffer.clear();

                                                if (stepCallback != null) {
                                                    stepCallback.setStep(step).run();
                                                }
                                            }
                                            // =============================================

                                            if (sampleCallback != null) {
                                                sampleCallback.setSample(stepMarkedSample).run();
                                            }

                                            // Recording needs the flag and a positive start time.
                                            // Only marker-returned samples timestamped strictly
                                            // after the start are kept.
                                            if (recording && recordingTimestampStart > 0D) {
                                                if (stepMarkedSample.getTimestamp() > recordingTimestampStart) {

                                                    // Counted only for samples that pass the start
                                                    // check, unlike stepCount.
                                                    if (stepMarkedSample.getStepMarkerScore() > STEP_MIN_SCORE) {
                                                        recordedStepCount++;
                                                    }

                                                    // The stored object is the result of copy(), not the
                                                    // marker's own instance.
                                                    FenlenorSample resultSample = stepMarkedSample.copy();
                                                    Log.d("RECORDING", String.valueOf(resultSample.getTimestamp()));
                                                    recordedSamples.addSample(resultSample);
                                                    // check if it's the end of recording
                                                    if (recordedSamples.size() >= MAX_SAMPLES_RECORDING) {
                                                        log("przekroczono maksymalny rozmiar pomiarów w serii");
                                                        _recordingStop();
                                                    }
                                                    // Recording ends at the first kept sample past the
                                                    // stop time set by recordingStop, or when the buffer
                                                    // reaches 1248 samples.
                                                    if (recordingTimestampStop > 0 && stepMarkedSample.getTimestamp() > recordingTimestampStop) {
                                                        _recordingStop();
                                                    }
                                                }
                                            }
                                        }

                                        // ===================== Calibrations ===========================

                                        if (waitingForCalibrationGravity || waitingForCalibrationDirection) {
                                            // simple averaging for calibration purposes
                                            accXsum += accX;
                                            accYsum += accY;
                                            accZsum += accZ;
                                            avXsum += avX;
                                            avYsum += avY;
                                            avZsum += avZ;
                                            magnXsum += magnX;
                                            magnYsum += magnY;
                                            magnZsum += magnZ;
                                            quaternionWsum += madgwick.getQuaternionW();
                                            quaternionXsum += madgwick.getQuaternionX();
                                            quaternionYsum += madgwick.getQuaternionY();
                                            quaternionZsum += madgwick.getQuaternionZ();
                                            eulerRollSum += madgwick.getRoll();
                                            eulerPitchSum += madgwick.getPitch();
                                            eulerYawSum += madgwick.getYaw();
                                        }
                                    }

                                    // The packet's mean raw acc becomes the gravity vector and its
                                    // length the gravity magnitude, and the mean gyro becomes the
                                    // offsets. The rotation turns that mean onto (0, 0, g). For
                                    // example, a resting mean of (0, 9.8, 0) gives g = 9.8 and a
                                    // rotation mapping it to (0, 0, 9.8). With an empty packet
                                    // each mean is 0.0/0 = NaN.
                                    if (waitingForCalibrationGravity) {
                                        waitingForCalibrationGravity = false;

                                        calibrationAccX = accXsum / arrayAcc.length();
                                        calibrationAccY = accYsum / arrayAcc.length();
                                        calibrationAccZ = accZsum / arrayAcc.length();

                                        calibrationAvX = avXsum / arrayAcc.length();
                                        calibrationAvY = avYsum / arrayAcc.length();
                                        calibrationAvZ = avZsum / arrayAcc.length();

                                        final Vector3D currentStaticPosition = new Vector3D(calibrationAccX, calibrationAccY, calibrationAccZ);

                                        calibrationGravityVector = currentStaticPosition;

                                        // The distance to ZERO is the Euclidean length, e.g. (0,
                                        // 6, 8) gives 10.
                                        calibrationGravityG = calibrationGravityVector.distance(Vector3D.ZERO);

                                        final Vector3D g = new Vector3D(0D, 0D, calibrationGravityG);

                                        calibrationGravityRotation = new Rotation(currentStaticPosition, g); // rotation aligning measured gravity with the Z axis

                                        Log.d("GRAVITY", calibrationGravityVector.toString());

                                        madgwickClear();
                                    }

                                    // The packet's mean acc is rotated by the gravity calibration
                                    // and projected onto the XY plane. A Z rotation is stored only
                                    // when the mean roll's magnitude exceeds 10; otherwise the
                                    // flag is still cleared and no rotation is kept.
                                    if (waitingForCalibrationDirection) {
                                        waitingForCalibrationDirection = false;

                                        double accXmean = accXsum / arrayAcc.length();
                                        double accYmean = accYsum / arrayAcc.length();
                                        double accZmean = accZsum / arrayAcc.length();

                                        Vector3D currentStaticPosition = applyCalibrationGravity(accXmean, accYmean, accZmean);

                                        // Maps the stored gravity vector through its own rotation,
                                        // giving (0, 0, g) up to rounding. It is used only for
                                        // logging.
                                        Vector3D zeroGravityPosition = applyCalibrationGravity(calibrationGravityVector); // apply calibration on calibration

                                        // Mean of madgwick.getRoll() over the packet, unmirrored.
                                        double currentEulerRoll = eulerRollSum / arrayAcc.length();
                                        Vector3D currentStaticPosition2dZzero = new Vector3D(currentStaticPosition.getX(), currentStaticPosition.getY(), 0);

                                        Log.d("DIRECTION", String.valueOf(currentStaticPosition2dZzero));
                                        Log.d("DIRECTION", String.valueOf(currentEulerRoll));

                                        if (FastMath.abs(currentEulerRoll) > CALIBRATION_DIRECTION_MIN_DEG) {

                                            // Vector3D.angle is unsigned, from 0 to pi; for
                                            // example, a projection of (1, 1, 0) gives 45 degrees.
                                            // It throws MathArithmeticException if the projection
                                            // has zero length.
                                            double zAlphaRadians = Vector3D.angle(currentStaticPosition2dZzero, Vector3D.PLUS_J); // alpha angle to the Y axis

                                            calibrationDirectionZAlphaDeg = Math.toDegrees(zAlphaRadians);

                                            // The sign comes from X: (-1, 1, 0) becomes -45
                                            // degrees, so the stored angle spans -180 to 180.
                                            if (currentStaticPosition2dZzero.getX() < 0) { // lewa strona na osi x
                                                zAlphaRadians *= -1; // obrót w lewo
                                                calibrationDirectionZAlphaDeg *= -1;
                                            }

                                            // With XYZ angles (0, 0, alpha) this is a pure
                                            // rotation by alpha about Z.
                                            Rotation calibrationDirectionRotationZ = new Rotation(RotationOrder.XYZ, RotationConvention.VECTOR_OPERATOR,
                                                    0, 0, zAlphaRadians); // z - rotation in Z axis

                                            Log.d("DIRECTION ANGLE", String.valueOf(calibrationDirectionRotationZ.getAxis(RotationConvention.VECTOR_OPERATOR)));
                                            Log.d("DIRECTION ANGLE", String.valueOf(Math.toDegrees(calibrationDirectionRotationZ.getAngle())));

                                            // From here on, applyCalibration applies this rotation
                                            // after the gravity rotation for every sample.
                                            calibrationDirectionRotation = calibrationDirectionRotationZ;

                                            Log.d("DIRECTION 0", "     zero: " + calibrationGravityVector.toString());
                                            Log.d("DIRECTION 1", "     zero: " + zeroGravityPosition.toString());
                                            Log.d("DIRECTION 2", "  current: " + currentStaticPosition.toString());
                                            Log.d("DIRECTION 3", "current2d: " + currentStaticPosition2dZzero.toString());
                                            Log.d("DIRECTION 3", applyCalibrationDirection(currentStaticPosition).toString());

                                            madgwickClear();
                                        }
                                    }

                                } else {
                                    Log.e("FENLENOR", "Notify, different size of acc and gyro arrays :(");
                                    log("ERROR: notyfikacja zawiera błędy (różne rozmiary tablic gyro i acc)");
                                    subscribeErrors++;
                                }
                            } catch (JSONException e) {
                                Log.e("FENLENOR", "Notify " + name + " JSON parse error");
                                log("ERROR: notyfikacja zwiera błędy (błąd parsowania JSON)");
                                subscribeErrors++;
                            }
                        }
                    }

                    @Override
                    public void onError(MdsException e) {
                        Log.d("FENLENOR NOTIFY ERROR", e.toString());
                        log("ERROR: nieoczekiwany błąd notyfikacji (exception)");
                        subscribeErrors++;
                    }
                });

        return this;
    }

    /**
     * Does nothing when no subscription exists. Otherwise it unsubscribes and nulls the handle,
     * which lets subscriptionStart call it first unconditionally.
     */
    public FenlenorSensor subscriptionStop() {
        if (mdsSubscription != null) {
            mdsSubscription.unsubscribe();
            mdsSubscription = null;
            log("wyłączono subskrypcję");
        }
        return this;
    }

    public int getRecordedSamplesCount() {
        return recordedSamples.size();
    }

    /**
     * Returns whatever getCollection exposes; recordedSamplesFixUtcTimestamp edits that same
     * collection in place.
     */
    public List<FenlenorSample> getRecordedSamples() {
        return recordedSamples.getCollection();
    }

    public int getSubscribeErrors() {
        return subscribeErrors;
    }

    /**
     * Builds {Calibration:{Position, Direction, Mirroring}, Samples:[...]} from the current
     * calibration and recorded samples. Without a direction rotation, every Direction field except
     * ZAlpha is 0.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject root = new JSONObject();

        final JSONObject calibration = new JSONObject();

        final JSONObject calibrationPosition = new JSONObject();
        calibrationPosition.put("AccX", calibrationAccX);
        calibrationPosition.put("AccY", calibrationAccY);
        calibrationPosition.put("AccZ", calibrationAccZ);
        calibrationPosition.put("AvX", calibrationAvX);
        calibrationPosition.put("AvY", calibrationAvY);
        calibrationPosition.put("AvZ", calibrationAvZ);

        final JSONObject calibrationDirection = new JSONObject();
        Vector3D rotationVector = null;
        // Rotation.getAngle is never negative (0 to pi), so the signed direction angle is exported
        // separately as ZAlpha.
        if (calibrationDirectionRotation != null) {
            rotationVector = calibrationDirectionRotation.getAxis(RotationConvention.VECTOR_OPERATOR).normalize();
        }
        calibrationDirection.put("RotationVectorX", rotationVector != null ? rotationVector.getX() : 0D);
        calibrationDirection.put("RotationVectorY", rotationVector != null ? rotationVector.getY() : 0D);
        calibrationDirection.put("RotationVectorZ", rotationVector != null ? rotationVector.getZ() : 0D);
        calibrationDirection.put("RotationVectorAngleDeg", rotationVector != null ? Math.toDegrees(calibrationDirectionRotation.getAngle()) : 0D);
        calibrationDirection.put("ZAlpha", calibrationDirectionZAlphaDeg);

        calibration.put("Position", calibrationPosition);
        calibration.put("Direction", calibrationDirection);
        calibration.put("Mirroring", mirroring);

        root.put("Calibration", calibration);

        final JSONArray jsonSamples = new JSONArray();

        for (FenlenorSample s : recordedSamples.getCollection()) {

            JSONObject jsonSample = new JSONObject();

            // The key names are the export format. TimestampMs is the stored timestamp, which
            // recordedSamplesFixUtcTimestamp may have shifted.
            jsonSample.put("TimestampMs", s.getTimestamp())
                    .put("AccX", s.getAccX())
                    .put("AccY", s.getAccY())
                    .put("AccZ", s.getAccZ())
                    .put("AvX", s.getAvX())
                    .put("AvY", s.getAvY())
                    .put("AvZ", s.getAvZ())
                    .put("Roll", s.getRoll())
                    .put("Pitch", s.getPitch())
                    .put("Yaw", s.getYaw())
                    .put("AccXF0", s.getAccXF0())
                    .put("AccYF0", s.getAccYF0())
                    .put("AccZF0", s.getAccZF0())
                    .put("AvXF0", s.getAvXF0())
                    .put("AvYF0", s.getAvYF0())
                    .put("AvZF0", s.getAvZF0())
                    .put("RollF0", s.getRollF0())
                    .put("PitchF0", s.getPitchF0())
                    .put("YawF0", s.getYawF0())
                    .put("AccXF1", s.getAccXF1())
                    .put("AccYF1", s.getAccYF1())
                    .put("AccZF1", s.getAccZF1())
                    .put("AvXF1", s.getAvXF1())
                    .put("AvYF1", s.getAvYF1())
                    .put("AvZF1", s.getAvZF1())
                    .put("RollF1", s.getRollF1())
                    .put("PitchF1", s.getPitchF1())
                    .put("YawF1", s.getYawF1())
                    .put("AccXF2", s.getAccXF2())
                    .put("AccYF2", s.getAccYF2())
                    .put("AccZF2", s.getAccZF2())
                    .put("AvXF2", s.getAvXF2())
                    .put("AvYF2", s.getAvYF2())
                    .put("AvZF2", s.getAvZF2())
                    .put("RollF2", s.getRollF2())
                    .put("PitchF2", s.getPitchF2())
                    .put("YawF2", s.getYawF2())
                    .put("Qw", s.getQw())
                    .put("Qx", s.getQx())
                    .put("Qy", s.getQy())
                    .put("Qz", s.getQz())
                    .put("MagnX", s.getMagnX())
                    .put("MagnY", s.getMagnY())
                    .put("MagnZ", s.getMagnZ())
                    .put("RawAccX", s.getRawAccX())
                    .put("RawAccY", s.getRawAccY())
                    .put("RawAccZ", s.getRawAccZ())
                    .put("RawAvX", s.getRawAvX())
                    .put("RawAvY", s.getRawAvY())
                    .put("RawAvZ", s.getRawAvZ())
                    .put("RawMagnX", s.getRawMagnX())
                    .put("RawMagnY", s.getRawMagnY())
                    .put("RawMagnZ", s.getRawMagnZ())
                    .put("StepMarkerScore", s.getStepMarkerScore());

            jsonSamples.put(jsonSample);
        }

        root.put("Samples", jsonSamples);

        return root;
    }

    /**
     * Ignored when disconnected. A start of 0 means now on the phone clock, and only samples
     * stamped later are kept. It clears recorded samples and both step counters, and it removes
     * any earlier stop time.
     */
    public synchronized void recordingStart(long recordingTimestampStart, Runnable recordingStopCallback) {
        if (!isConnected()) {
            log("nie nagrywam, ponieważ czujnik jest odłączony");
            return;
        }
        // Clearing here drops the previous recording, so it has to be read out before a new start.
        recordedSamples.clear();
        clearStepCounters();
        if (recordingTimestampStart == 0) {
            recordingTimestampStart = System.currentTimeMillis();
        }
        this.recordingTimestampStop = 0L; // endless
        this.recordingTimestampStart = recordingTimestampStart;
        this.recordingStopCallback = recordingStopCallback;
        recording = true;
        log("wyczyszczono bazę pomiarów");
        log("nagrywanie rozpoczęto");
    }

    /**
     * Turns recording off and runs the stored callback. It is called from the notification handler
     * or from recordingStop.
     */
    private void _recordingStop() {
        recording = false;
        log("nagrywanie zakończono, liczba pomiarów: " + recordedSamples.size());
        if (recordingStopCallback != null) {
            recordingStopCallback.run();
        }
    }

    /**
     * Sets the stop time (0 means now) and the callback. While recording, the handler ends it at
     * the first kept sample later than that time; when not recording, the callback runs at once.
     */
    public synchronized void recordingStop(long recordingTimestampStop, Runnable recordingStopCallback) {
        this.recordingStopCallback = recordingStopCallback;
        if (recordingTimestampStop == 0) {
            recordingTimestampStop = System.currentTimeMillis();
        }

        this.recordingTimestampStop = recordingTimestampStop;

        if (!recording) {
            _recordingStop();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Threshold on the sum of absolute raw acc components: (20, 8, 5) sums to 33 > 30 and is taken
     * as the jump. The packet's device UTC is kept for setRealSynchronizationJumpUtcTimeMs.
     */
    private void synchronizationJumpDetection(double accX, double accY, double accZ, long timestamp) {
        if (waitingForSynchronizationJump) {
            if (FastMath.abs(accX) + FastMath.abs(accY) + FastMath.abs(accZ) > 30.0D) {
                waitingForSynchronizationJump = false;
                // Stored in device UTC without the sync diff, because the diff is later computed
                // from this value.
                synchronizationJumpDeviceUtcTimeMs = sensorUtcTimestamp(timestamp);
                log("Wykryto podskok do sychronizacji zegara. Sensor UTC: " + synchronizationJumpDeviceUtcTimeMs);
            }
        }
    }

    /**
     * Rounds to one decimal with Math.round: 1.26 gives 1.3, and -1.25 gives -1.2 because -12.5
     * rounds to -12.
     */
    static double round(double input) {
        return Math.round(input * 10.0D) / 10.0D;
    }

    /**
     * Returns 0 for an empty list and below API 24 (N), where sumList also yields 0. For example,
     * [1, 2, 3] gives 2.
     */
    static double averageList(List<Double> input) {
        if (input.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return sumList(input) / input.size();
        } else {
            return 0.0D;
        }
    }

    /**
     * Uses a stream reduce on API 24 and above; for an empty list or an older API the sum stays 0.
     */
    static double sumList(List<Double> input) {
        double sum = 0.0D;

        if (input.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sum = input.stream().reduce(0.0D, Double::sum);
        }

        return sum;
    }

    /**
     * Sum of magnitudes, e.g. [-1.5, 2.0] gives 3.5; it also returns 0 below API 24.
     */
    static double sumAbsList(List<Double> input) {
        double sum = 0.0D;

        if (input.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (Double v : input) {
                sum+=Math.abs(v);
            }
        }

        return sum;
    }

    /**
     * Resamples with a cubic spline through points (i, input[i]), producing mul points per unit
     * step from 0 up to, but not including, the last index. For example, 3 values with mul 2 give
     * x = 0, 0.5, 1.0, 1.5, so 4 values, and the last input value is not in the result.
     * SplineInterpolator needs at least three points and throws otherwise.
     */
    List<Double> fixCalibrationDirectionBuffer(List<Double> input, int mul) {

        // spline interpolation, mul points per input step

        if (mul ==  1) {
            // The same list object is returned, not a copy.
            return input;
        }

        double[] xx = {};
        double[] yy = {};

        // ArrayUtils.add returns a new array each call, so x holds 0, 1, 2, ... matching the input
        // order.
        for (int i = 0; i < input.size(); i++) {
            xx = ArrayUtils.add(xx, (double) i);
            yy = ArrayUtils.add(yy, input.get(i));
        }

        final SplineInterpolator interpolator = new SplineInterpolator();
        final PolynomialSplineFunction interpolateFunction = interpolator.interpolate(xx, yy);

        final List<Double> result = new ArrayList<>();

        // For example, mul 4 gives a step of 0.25 between interpolated points.
        double newStep = 1.0D / mul;

        for (double i=0; i<input.size()-1; i+=newStep) {
            double value = interpolateFunction.value(i);
            result.add(value);
        }

        return result;
    }

    public Long getSynchronizationJumpDeviceUtcTimeMs() {
        return synchronizationJumpDeviceUtcTimeMs;
    }

    /**
     * Zeroes both markers, "jump detected" and "synchronized"; the waiting flag is left as it is.
     */
    private void synchronizationClear() {
        synchronizationJumpDeviceUtcTimeMs = 0L;
        synchronizationTimeDiffMs = 0L;
    }

    /**
     * Arms detection; the next packet with a large enough acc spike, seen by subscriptionStart's
     * handler, records the jump time.
     */
    public void synchronizationStart() {
        synchronizationClear();
        waitingForSynchronizationJump = true;
    }

    /**
     * True once synchronizationJumpDetection has stored a nonzero device time.
     */
    public boolean isSynchronizationJumpDetected() {
        return !(synchronizationJumpDeviceUtcTimeMs == 0L);
    }

    /**
     * True once setRealSynchronizationJumpUtcTimeMs has stored a nonzero diff.
     */
    public boolean isSynchronized() {
        return !(synchronizationTimeDiffMs == 0L);
    }

    public synchronized Long getSynchronizationTimeDiffMs() {
        return synchronizationTimeDiffMs;
    }

    /**
     * Takes the real UTC time of the jump in ms. For example, device 10500 and real 10200 give a
     * diff of 300, which synchronizedUtcTimestamp subtracts from later samples. Without a detected
     * jump nothing changes. It also returns false when the two times are equal, because the diff
     * is then 0.
     */
    public synchronized boolean setRealSynchronizationJumpUtcTimeMs(Long realSynchronizationJumpUtcTimeMs) {
        if (isSynchronizationJumpDetected()) {
            synchronizationTimeDiffMs = synchronizationJumpDeviceUtcTimeMs - realSynchronizationJumpUtcTimeMs;
        }
        return isSynchronized();
    }

    public void log(String message) {
        if (lab != null) {
            // The name is right-aligned to five characters: "LEFT" gives " LEFT: message".
            lab.log(String.format("%5s", name) + ": " + message);
        }
    }

    /**
     * Clears the offsets, gravity vector, magnitude and rotation, then the direction calibration,
     * which was measured in the gravity-aligned frame.
     */
    private synchronized void calibrationGravityClear() {
        calibrationAccX = 0D;
        calibrationAccY = 0D;
        calibrationAccZ = 0D;
        calibrationAvX = 0D;
        calibrationAvY = 0D;
        calibrationAvZ = 0D;
        calibrationGravityVector = Vector3D.ZERO;
        calibrationGravityG = 0D;
        calibrationGravityRotation = null;

        calibrationDirectionClear();

    }

    /**
     * True only when all six offsets are nonzero. An axis whose mean is exactly 0.0 keeps this
     * false, which also blocks calibrationDirectionStart.
     */
    public synchronized boolean isCalibratedGravity() {
        if (calibrationAccX != 0.0D && calibrationAccY != 0.0D && calibrationAccZ != 0.0D &&
                calibrationAvX != 0.0D && calibrationAvY != 0.0D && calibrationAvZ != 0.0D) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears first, so the calibration packet's gyro readings are not offset by old values, and
     * then arms the handler. The result appears after one full notification.
     */
    public synchronized void calibrationGravityStart() {
        calibrationGravityClear();
        waitingForCalibrationGravity = true;
    }

    public synchronized Double getCalibrationAccX() {
        return calibrationAccX;
    }

    public synchronized Double getCalibrationAccY() {
        return calibrationAccY;
    }

    public synchronized Double getCalibrationAccZ() {
        return calibrationAccZ;
    }

    public synchronized Double getCalibrationAvX() {
        return calibrationAvX;
    }

    public synchronized Double getCalibrationAvY() {
        return calibrationAvY;
    }

    public synchronized Double getCalibrationAvZ() {
        return calibrationAvZ;
    }

    /**
     * Signed direction angle in degrees, -180 to 180.
     */
    public synchronized double getCalibrationZAlpha() {
        return calibrationDirectionZAlphaDeg;
    }

    private synchronized void calibrationDirectionClear() {
        calibrationDirectionRotation = null;
        calibrationDirectionZAlphaDeg = 0D;
    }

    /**
     * Counts as calibrated only when the angle is nonzero, so an exact 0 degree result reads as
     * uncalibrated.
     */
    public synchronized boolean isCalibratedDirection() {
        if (calibrationDirectionZAlphaDeg != 0D) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the direction calibration first. Without gravity calibration it returns without
     * arming, leaving the direction cleared.
     */
    public synchronized void calibrationDirectionStart() {
        calibrationDirectionClear();
        if (!isCalibratedGravity()) {
            return;
        }
        this.waitingForCalibrationDirection = true;
        log("Rozpoczęto kalibrację kierunku");
    }

    /**
     * Adds timestampFix to every recorded sample in place; for example, a fix of -5000 moves a
     * first sample at 5000 to 0. Below API 24 nothing changes.
     */
    public synchronized void recordedSamplesFixUtcTimestamp(double timestampFix) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            log("przeliczam timestamp, aby rozpoczynał się od 0");
            // Each sample is changed in place and the same object is put back.
            recordedSamples.getCollection().replaceAll(sample -> {
                sample.setTimestamp(sample.getTimestamp() + timestampFix);
                return sample;
            });
        }
    }

    /**
     * Sets the period to 1/FREQUENCY and beta to MADGWICK_BETA under the madgwick lock used by the
     * notification handler. Both calibrations call it after changing the frame.
     */
    public void madgwickClear() { // resets Madgwick filter parameters
        synchronized (madgwick) {
            madgwick.setSamplePeriod(1.0 / FREQUENCY);
            madgwick.setBeta(MADGWICK_BETA);
        }
    }

    /**
     * Returns degrees, or 0 if either vector has zero length. It uses acos in general and, within
     * the 0.9999 cosine band, asin of the cross-product length for precision near 0 and 180. For
     * example, (1,0,0) and (0,1,0) give 90, (1,0,0) and (2,0,0) give 0, and (1,0,0) and (-1,0,0)
     * give 180.
     */
    public static double angleBetweenVectors(Vector3D v1, Vector3D v2) throws MathArithmeticException {
        double normProduct = v1.getNorm() * v2.getNorm();
        if (normProduct == 0.0) {
            return 0.0;
        }
        double dot = v1.dotProduct(v2);
        // acos(0.9999) is about 0.81 degrees, so only vectors closer than that to parallel or
        // antiparallel take the cross-product path.
        double threshold = 0.9999 * normProduct;
        if (!(dot < -threshold) && !(dot > threshold)) {
            return FastMath.toDegrees(FastMath.acos(dot / normProduct));
        }
        // nearly parallel vectors: use the cross product for better precision
        Vector3D v3 = Vector3D.crossProduct(v1, v2);
        if (dot >= 0.0) {
            return FastMath.toDegrees(FastMath.asin(v3.getNorm() / normProduct));
        }
        return FastMath.toDegrees(FastMath.PI - FastMath.asin(v3.getNorm() / normProduct));
    }

    /**
     * Angles in degrees of three plane projections: (x, y, 0) to +X, (-x, y, 0) to +Y, and (x, 0,
     * z) to +Z. For example, (1, 1, 0) gives 45, 45 and 90.
     */
    private static double[] anglesXYZ(double x, double y, double z) throws MathArithmeticException {
        final Vector3D v1 = new Vector3D(x, y, 0D);
        final Vector3D v2 = new Vector3D(-x, y, 0D);
        final Vector3D v3 = new Vector3D(x, 0D, z);

        final Vector3D ox = Vector3D.PLUS_I;
        final Vector3D oy = Vector3D.PLUS_J;
        final Vector3D oz = Vector3D.PLUS_K;

        return new double[]{angleBetweenVectors(ox, v1), angleBetweenVectors(v2, oy), angleBetweenVectors(v3, oz)};
    }

    /**
     * Applies rotateByVector about fixed +X, then +Y, then +Z, each angle in degrees.
     */
    private static Vector3D rotateByAxisXYZ(Vector3D v1, double thetaX, double thetaY, double thetaZ) {
        final Vector3D ox = Vector3D.PLUS_I;
        final Vector3D oy = Vector3D.PLUS_J;
        final Vector3D oz = Vector3D.PLUS_K;

        Vector3D result = rotateByVector(v1, ox, thetaX);
        result = rotateByVector(result, oy, thetaY);
        result = rotateByVector(result, oz, thetaZ);

        return result;
    }

    /**
     * Commons Math builds the rotation that turns oldVector's direction into newVector's.
     */
    private static Rotation getRotation(Vector3D oldVector, Vector3D newVector) {
        return new Rotation(oldVector, newVector);
    }

    /**
     * @param vectorAxis  rotation axis
     * @param thetaAngle  rotation angle in degrees
     * @return rotated vector
     */
    private static Vector3D rotateByVector(Vector3D v1, Vector3D vectorAxis, double thetaAngle) {
        // applyInverseTo undoes the vector rotation, so v1 turns by -theta. For example, rotating
        // +X about +Z by 90 gives (0, -1, 0).
        Rotation r = new Rotation(vectorAxis, FastMath.toRadians(thetaAngle), RotationConvention.VECTOR_OPERATOR);
        return r.applyInverseTo(v1);
    }

    /**
     * Undoes the gravity rotation, or returns v unchanged when none is set.
     */
    private Vector3D applyInverseCalibrationGravity(Vector3D v) {
        if (calibrationGravityRotation == null) {
            return v;
        }

        return calibrationGravityRotation.applyInverseTo(v);
    }

    /**
     * Identity until gravity calibration exists; afterwards the resting acc direction maps onto
     * +Z.
     */
    private synchronized Vector3D applyCalibrationGravity(double x, double y, double z) {
        if (calibrationGravityRotation == null) {
            return new Vector3D(x, y, z);
        }

        return calibrationGravityRotation.applyTo(new Vector3D(x, y, z));
    }

    private synchronized Vector3D applyCalibrationGravity(Vector3D v) {
        return applyCalibrationGravity(v.getX(), v.getY(), v.getZ());
    }

    private synchronized Vector3D applyCalibrationDirection(double x, double y, double z) {
        if (calibrationDirectionRotation == null) {
            return new Vector3D(x, y, z);
        }

        return calibrationDirectionRotation.applyTo(new Vector3D(x, y, z));
    }

    /**
     * Undoes the direction rotation, or returns v unchanged when none is set.
     */
    private synchronized Vector3D applyInverseCalibrationDirection(Vector3D v) {
        if (calibrationDirectionRotation == null) {
            return v;
        }

        return calibrationDirectionRotation.applyInverseTo(v);
    }

    private synchronized Vector3D applyCalibrationDirection(Vector3D v) {
        return applyCalibrationDirection(v.getX(), v.getY(), v.getZ());
    }

    /**
     * Gravity rotation first, then the Z rotation; the order matters because the direction angle
     * was measured in the gravity-aligned frame. For example, a resting mean of (0, 9.8, 0) maps
     * to (0, 0, 9.8), which the Z rotation leaves unchanged.
     */
    private synchronized double[] applyCalibration(double x, double y, double z) {
        return applyCalibrationDirection(applyCalibrationGravity(new Vector3D(x, y, z))).toArray();
    }

    /**
     * Truncate gravity value
     */
    public synchronized Vector3D truncateGravity(Vector3D v) {
        // Keeps the direction and shortens the length by the gravity magnitude: (0, 0, 10.3) with
        // g 9.8 gives (0, 0, 0.5). A vector shorter than g, e.g. length 9.0, is scaled by -0.8 and
        // points the other way. With no calibration, g is 0 and v keeps its length. A zero vector
        // makes normalize throw MathArithmeticException.
        double oldDistance = v.distance(Vector3D.ZERO);
        double gravityNorm = calibrationGravityVector.distance(Vector3D.ZERO);

        return v.normalize().scalarMultiply(oldDistance - gravityNorm);
    }

    /**
     * Calibrates, then truncates, so the result is in the world frame. The gravity removed is a
     * length along the vector itself, not a fixed vector along Z.
     */
    private synchronized double[] removeGravity(double accX, double accY, double accZ) {
        final Vector3D a = new Vector3D(applyCalibration(accX, accY, accZ));

        return truncateGravity(a).toArray();
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getRecordedStepCount() {
        return recordedStepCount;
    }

    /**
     * recordingStart calls this, so stepCount also restarts with each recording.
     */
    public void clearStepCounters() {
        recordedStepCount = 0;
        stepCount = 0;
    }
}
