/*
 * Coordinates a left and a right FenlenorSensor, one FenlenorAnalyzer1, and the person and series
 * metadata for a gait recording session, then exports the results as JSON, as a text log, or to a
 * web service. A typical flow is scanDevices, then assigning MACs, then sensorsConnect, which
 * connects one sensor after the other and then subscribes. Gravity and direction calibration
 * follow, then recordingStart, which only works once canRecording is true, and then recordingStop.
 * The stop callbacks realign sample timestamps before the caller's callback runs. The static
 * context must be set before the first instance is built, and FREQUENCY and MADGWICK_BETA are
 * statics shared with every FenlenorSensor.
 */
package pl.fenlenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in one-sensor mode when exactly one side isSet, and in both-sensor mode when both are set.
 * Most aggregate queries first pick that mode through isSetOneSensor or isSetBothSensors, and with
 * no sensor set they report false.
 */
public class FenlenorLab implements FenlenorLabInterface {

    /**
     * Written to the JSON export as "LibVersion" and returned by getLibVersion.
     */
    public static String LIB_VERSION = "1.9";
    /**
     * Synchronized because log() is also called from the synchronization poll thread. The list's
     * forEach, used by saveLogsToFile, holds the list lock while it iterates, and getLogs hands
     * out this same list.
     */
    protected List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /**
     * MAC addresses of the bonded devices that scanDevices kept; each scan clears the list first.
     */
    protected List<String> devices = new ArrayList<>();
    protected List<String> errors = new ArrayList<>();
    /**
     * Person fields go into the JSON "Person" object, and personId and personName also go into the
     * saved file names.
     */
    protected Integer personId = 0;
    protected String personName = "";
    protected String personEmail = "";
    protected String personCred = "";
    protected Integer personWeight = 0;
    protected Integer personHeight = 0;
    protected Integer personAge = 0;
    protected Integer personFoot = 0;
    protected String personSex = "MAN";
    /**
     * Series fields go into the JSON "Serie" object, and serieName is also part of both file
     * names.
     */
    protected String serieName = "";
    protected String serieComment = "";
    protected Integer serieSkillLevel = 0;
    protected Integer seriePronationLevel = 0;
    protected Integer serieSupinationLevel = 0;
    /**
     * Wall-clock milliseconds. A stop value of 0 means that no stop has been recorded since the
     * last start, which getRecordingTime uses to tell a running recording from a finished one.
     */
    private Long recordingTimestampStart = 0L;
    private Long recordingTimestampStop = 0L;
    /**
     * Stored by recordingStart and read by the stop callbacks that recordingStop installs; it
     * stays null until the first start.
     */
    private Runnable onRecordingStopCallback = null;
    /**
     * Cleared when a recording starts and set by a successful saveToFile, so it tells whether the
     * current recording has been written out.
     */
    private boolean isFileSaved = false;
    /**
     * Read on every detected step, so turning the analyzer on or off takes effect from the next
     * step; steps that arrive while it is off are not passed on.
     */
    protected boolean isAnalyzerOn = false;
    protected WebResultController webResultController = new WebResultController();
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can exist, but
     * they still share the static context and the static sensor settings.
     */
    static FenlenorLab instance;
    /**
     * Handed to both sensors and the analyzer in the constructor, so setContext has to run before
     * the first getInstance or new FenlenorLab().
     */
    static Context context;

    FenlenorSensor sensorLeft;
    FenlenorSensor sensorRight;

    /**
     * Both step callbacks feed this one analyzer, which therefore receives the steps of both feet.
     */
    protected FenlenorAnalyzer analyzer;

    /**
     * Only instances built after this call receive the new context; the sensors and analyzer of an
     * existing instance keep the one they were given.
     */
    public static void setContext(Context newContext) {
        context = newContext;
    }

    /**
     * Synchronized so that two threads calling this at the same time cannot each create an
     * instance.
     */
    public static synchronized FenlenorLab getInstance() {
        if (instance == null) {
            instance = new FenlenorLab();
        }
        return instance;
    }

    /**
     * Builds both sensors with a back-reference to this lab, mirrors the right one, and installs
     * step callbacks. Each callback forwards the step that its FenlenorStepCallback carries to the
     * shared analyzer.
     */
    public FenlenorLab() {
        sensorLeft = new FenlenorSensor(context, "LEFT", this);
        sensorRight = new FenlenorSensor(context, "RIGHT", this);
        sensorRight.setMirroring(true);
        analyzer = new FenlenorAnalyzer1(context, this);
        sensorLeft.setStepCallback(new FenlenorStepCallback() {
            @Override
            public void run() {
                if (analyzerIsOn()) {
                    analyzer.run(step);
                }
            }
        });
        sensorRight.setStepCallback(new FenlenorStepCallback() {
            @Override
            public void run() {
                if (analyzerIsOn()) {
                    analyzer.run(step);
                }
            }
        });
    }

    /**
     * Returns this, so the call can be chained.
     */
    @Override
    public FenlenorLabInterface clearErrors() {
        errors.clear();
        return this;
    }

    @Override
    public List<String> getErrors() {
        return null;
    }

    /* --------------- GENERAL ------------------------ */

    @Override
    public boolean isRecording() {
        if (isSetOneSensor()) {
            return getFirstSensor().isRecording();
        } else if (isSetBothSensors()) {
            return getFirstSensor().isRecording() && getSecondSensor().isRecording();
        } else return false;
    }

    /**
     * Reports the left sensor directly, whether or not it is set.
     */
    @Override
    public boolean isRecordingLeft() {
        return sensorLeft.isRecording();
    }

    @Override
    public boolean isRecordingRight() {
        return sensorRight.isRecording();
    }

    /**
     * FREQUENCY is static, shared by both sensors and every instance, and is written to the JSON
     * export as "Frequency". Connected sensors are subscribed again at the new frequency; without
     * them it applies at the next connection.
     */
    @Override
    public FenlenorLabInterface setFrequency(Integer frequency) {
        // subscribe() checks isConnected itself, so calling it when nothing is connected only
        // stores the new frequency.
        if (isConnected()) unsubscribe();
        FenlenorSensor.FREQUENCY = frequency;
        subscribe();
        return this;
    }

    @Override
    public Integer getFrequency() {
        return FenlenorSensor.FREQUENCY;
    }

    /*------------- BLUETOOTH & SENSORS COMMON ----------------- */


    @Override
    public FenlenorLabInterface scanDevices() {
        // Reads only the adapter's bonded devices and starts no discovery. It keeps the addresses
        // whose name starts with a fixed prefix, and it logs every bonded device, including the
        // ones it skips.
        Log.d("DEBUG", "****** scan Devices");
        devices.clear();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            if (bt.getName().startsWith("Elnoro")) {
                devices.add(bt.getAddress());
            }
            Log.d("DEBUG******", bt.getAddress() + bt.getName());
        }
        return this;
    }

    /**
     * Returns the live list, which the next scanDevices empties and fills again.
     */
    public List<String> getDevices() {
        return devices;
    }

    /**
     * If the right sensor already holds this MAC, it is cleared, so one device is never assigned
     * to both sides by this setter. For example, with right = X, setSensorMacLeft(X) clears right
     * and then sets left = X.
     */
    public FenlenorLabInterface setSensorMacLeft(String mac) {
        if (sensorRight.getMac().equals(mac)) {
            sensorRight.clear();
        }
        sensorLeft.setMac(mac);
        return this;
    }

    /**
     * Mirror of setSensorMacLeft: if the left sensor already holds this MAC, it is cleared first.
     */
    public FenlenorLabInterface setSensorMacRight(String mac) {
        if (sensorLeft.getMac().equals(mac)) {
            sensorLeft.clear();
        }
        sensorRight.setMac(mac);
        return this;
    }

    /**
     * Swaps only if both sensors report not connected right after disconnect; otherwise the MACs
     * are left as they were. Trace with left = A and right = B: macLeft = A. setSensorMacLeft(B)
     * finds B on the right, clears it, and sets left = B. setSensorMacRight(A) sees that left
     * holds B, not A, and sets right = A.
     */
    public FenlenorLabInterface sensorsMacSwap() {
        sensorRight.disconnect();
        sensorLeft.disconnect();
        if (!sensorLeft.isConnected() && !sensorRight.isConnected()) {
            String macLeft = getSensorMacLeft();
            setSensorMacLeft(getSensorMacRight());
            setSensorMacRight(macLeft);
        }
        return this;
    }

    /**
     * Follows the same mode rule as isRecording: the set sensor alone, or both sensors, must be
     * connected.
     */
    public Boolean isConnected() {
        if (isSetOneSensor()) {
            return getFirstSensor().isConnected();
        } else if (isSetBothSensors()) {
            return getFirstSensor().isConnected() && getSecondSensor().isConnected();
        } else return false;
    }

    public Boolean isConnectedLeft() {
        return sensorLeft.isConnected();
    }

    public Boolean isConnectedRight() {
        return sensorRight.isConnected();
    }

    public String getSensorMacLeft() {
        return sensorLeft.getMac();
    }

    public String getSensorMacRight() {
        return sensorRight.getMac();
    }

    public String getSensorSerialLeft() {
        return sensorLeft.getSerial();
    }

    public String getSensorSerialRight() {
        return sensorRight.getSerial();
    }

    public FenlenorLabInterface sensorLedToggleLeft() {
        sensorLeft.ledToggle();
        return this;
    }

    public FenlenorLabInterface sensorLedToggleRight() {
        sensorRight.ledToggle();
        return this;
    }

    @Override
    public String getLibVersion() {
        return LIB_VERSION;
    }

    /**
     * Removes path and drive separators so that person and series text cannot create subfolders.
     * The colons of the HH:mm:ss time are removed too, so 12:30:05 becomes 123005, while spaces
     * are kept.
     */
    private String fixFileName(String filename) {
        filename = filename.replace("/", "");
        filename = filename.replace("\\", "");
        filename = filename.replace(":", "");
        return filename;
    }

    /**
     * Builds the whole export in memory. Each call gets a fresh random FileUuid, and the series
     * Date is the moment of export, to the minute, not the recording time. Any JSONException makes
     * the method return null, which saveToFile treats as failure.
     */
    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("Version", "1");
            result.put("LibVersion", getLibVersion());
            result.put("FileUuid", UUID.randomUUID());

            JSONObject person = new JSONObject();
            person.put("Id", personId);
            person.put("Name", personName);
            person.put("Foot", personFoot);
            person.put("Height", personHeight);
            person.put("Weight", personWeight);
            person.put("Age", personAge);
            person.put("Sex", getPersonSex());
            result.put("Person", person);

            JSONObject serie = new JSONObject();
            serie.put("Name", serieName);
            serie.put("Date", DateFormat.format("yyyy-MM-dd HH:mm", new java.util.Date()).toString());
            serie.put("Comment", serieComment);
            serie.put("PronationLevel", seriePronationLevel);
            serie.put("SupinationLevel", serieSupinationLevel);
            serie.put("SkillLevel", serieSkillLevel);
            serie.put("Frequency", getFrequency());
            result.put("Serie", serie);

            JSONObject sensors = new JSONObject();
            // Each sensor serializes its own data under its side name.
            sensors.put("LEFT", sensorLeft.toJson());
            sensors.put("RIGHT", sensorRight.toJson());
            result.put("Sensors", sensors);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes to Downloads/fenlenor with CRLF line breaks. The name carries the time down to the
     * second, and FileOutputStream truncates, so two saves within the same second with equal
     * person and series data overwrite each other.
     */
    public boolean saveLogsToFile() {

        // Same naming scheme as saveToFile, with a "log-" prefix and a .txt extension.
        String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
        String fileName = fixFileName("log-" + personId + "-" + personName + "-" + serieName + "-" + date + ".txt");

        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fenlenor");
            Log.d("FENLENOR", dir.getAbsolutePath());
            if (!dir.exists()) {
                // If the folder cannot be created, the method returns false without writing
                // anything.
                boolean result = dir.mkdirs();
                if (!result) {
                    Log.e("FENLENOR", "Directory not created");
                    return false;
                }
            }
            File file = new File(dir, fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                StringJoiner s = new StringJoiner("\r\n");
                getLogs().forEach(s::add);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fos.write(s.toString().getBytes());
            }
            Log.i("FENLENOR", "log file created in: " + file.getAbsolutePath());
            return true;
        } catch (IOException ioException) {
            Log.e("FENLENOR", ioException.toString());
            return false;
        }
    }

    /**
     * Builds the JSON before touching storage. isFileSaved becomes true only after the write has
     * finished; an IOException sets it to false. The early returns for a null JSON or a failed
     * mkdirs leave isFileSaved as it was.
     */
    @Override
    public boolean saveToFile() {
        String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
        String fileName = fixFileName("fenlenor-" + personId + "-" + personName + "-" + serieName + "-" + date + ".json");
        JSONObject jsonObject = toJson();
        Log.d("FENLENOR", "DEBUG1");
        if (jsonObject == null) return false;

        Log.d("FENLENOR", "DEBUG2");
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fenlenor");
            Log.d("FENLENOR", dir.getAbsolutePath());
            if (!dir.exists()) {
                boolean result = dir.mkdirs();
                if (!result) {
                    Log.e("FENLENOR", "Directory not created");
                    return false;
                }
            }
            File file = new File(dir, fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(jsonObject.toString().getBytes());
            }

            Log.i("FENLENOR", "file created in: " + file.getAbsolutePath());
            isFileSaved = true;
            return true;
        } catch (IOException ioException) {
            Log.e("FENLENOR", ioException.toString());
            isFileSaved = false;
            return false;
        }
    }

    @Override
    public boolean isFileSaved() {
        return isFileSaved;
    }

    /**
     * True when at least one side has been set.
     */
    public boolean isSetOneOrBothSensors() {
        return isSetOneSensor() || isSetBothSensors();
    }

    /**
     * Exclusive-or of the two isSet flags: true only when exactly one side is set.
     */
    public boolean isSetOneSensor() {
        return (sensorLeft.isSet() && !sensorRight.isSet()) || (sensorRight.isSet() && !sensorLeft.isSet());
    }

    public boolean isSetBothSensors() {
        return sensorLeft.isSet() && sensorRight.isSet();
    }

    /**
     * Returns left in both-sensor mode and the set side in one-sensor mode. With no sensor set it
     * returns null, so callers test the mode first.
     */
    private FenlenorSensor getFirstSensor() {
        if (isSetBothSensors()) return sensorLeft;
        if (isSetOneSensor()) return sensorLeft.isSet() ? sensorLeft : sensorRight;
        return null;
    }

    /**
     * Non-null only in both-sensor mode, where it is always the right sensor.
     */
    private FenlenorSensor getSecondSensor() {
        if (isSetBothSensors()) return sensorRight;
        return null;
    }

    /* --------------- CONNECTIONS ------------------------ */
    public FenlenorLabInterface sensorsConnect() {
        if (!isConnectedLeft() && !isConnectedRight()) {
            if (isSetOneOrBothSensors()) {
                FenlenorSensor firstSensor = getFirstSensor();
                firstSensor.connect(new Runnable() {
                    @Override
                    public void run() {
                        if (isSetBothSensors()) {
                            FenlenorSensor secondSensor = getSecondSensor();
                            secondSensor.connect(new Runnable() {
                                @Override
                                public void run() {
                                    subscribe();
                                }
                            });
                        } else {
                            subscribe();
                        }
                    }
                });
            }
        }
        return this;
    }

    /**
     * Disconnects both sides and then calls resetMds, which resets only through the left sensor.
     */
    public FenlenorLabInterface sensorsDisconnect() {
        sensorLeft.disconnect();
        sensorRight.disconnect();
        resetMds();
        return this;
    }

    public FenlenorLabInterface sensorDisconnectRight() {
        sensorRight.disconnect();
        return this;
    }

    /**
     * Passes no callback, so a single-side connect does not subscribe on its own.
     */
    public FenlenorLabInterface sensorConnectRight() {
        sensorRight.connect(null);
        return this;
    }

    public FenlenorLabInterface sensorDisconnectLeft() {
        sensorLeft.disconnect();
        return this;
    }

    public FenlenorLabInterface sensorConnectLeft() {
        sensorLeft.connect(null);
        return this;
    }

    /**
     * Returns 0 for every call, whatever the state.
     */
    public int getTime() {
        return 0;
    }

    public FenlenorLabInterface setPersonId(Integer id) {
        this.personId = id;
        return this;
    }

    public String getSerieName() {
        return serieName;
    }

    public String getSerieComment() {
        return serieComment;
    }

    public Integer getSerieSkillLevel() {
        return serieSkillLevel;
    }

    public Integer getSeriePronationLevel() {
        return seriePronationLevel;
    }

    public Integer getSerieSupinationLevel() {
        return serieSupinationLevel;
    }

    public FenlenorLabInterface setSerieName(String name) {
        this.serieName = name;
        return this;
    }

    public FenlenorLabInterface setSerieComment(String comment) {
        this.serieComment = comment;
        return this;
    }

    public FenlenorLabInterface setSerieSkillLevel(Integer skill) {
        this.serieSkillLevel = skill;
        return this;
    }

    public FenlenorLabInterface setSeriePronationLevel(Integer level) {
        this.seriePronationLevel = level;
        return this;
    }

    public FenlenorLabInterface setSerieSupinationLevel(Integer level) {
        this.serieSupinationLevel = level;
        return this;
    }

    /**
     * Starts the subscription on both sensors, including one that is not set, but only when every
     * set sensor is connected.
     */
    public FenlenorLabInterface subscribe() {
        if (isConnected()) {
            sensorLeft.subscriptionStart();
            sensorRight.subscriptionStart();
        }
        return this;
    }

    /**
     * Stops both subscriptions without checking the connection state.
     */
    public FenlenorLabInterface unsubscribe() {
        sensorLeft.subscriptionStop();
        sensorRight.subscriptionStop();
        return this;
    }

    /**
     * Recording needs every set sensor connected and calibrated for both direction and gravity.
     */
    public boolean canRecording() {
        return isConnected() && isCalibratedDirection() && isCalibratedGravity();
    }

    /**
     * Returns unchanged if canRecording is false. Both sensors get the same start timestamp as a
     * common reference. Each sensor's completion callback first tries to realign the timestamps
     * and then runs the caller's callback, so that callback can run once per sensor. Inside these
     * runnables the name refers to the parameter, not to the field.
     */
    public FenlenorLabInterface recordingStart(Runnable onRecordingStopCallback) {
        if (!canRecording()) return this;
        recordingTimestampStart = System.currentTimeMillis();
        recordingTimestampStop = 0L;
        this.onRecordingStopCallback = onRecordingStopCallback;
        sensorLeft.recordingStart(recordingTimestampStart, new Runnable() {
            @Override
            public void run() {
                recalculateTimestampsInRecordedSamples();
                if (onRecordingStopCallback != null) onRecordingStopCallback.run();
            }
        });
        sensorRight.recordingStart(recordingTimestampStart, new Runnable() {
            @Override
            public void run() {
                recalculateTimestampsInRecordedSamples();
                if (onRecordingStopCallback != null) onRecordingStopCallback.run();
            }
        });
        // A new recording counts as unsaved until saveToFile succeeds.
        isFileSaved = false;
        return this;
    }

    /**
     * Returns early while either side is still recording, so the shift happens only once both have
     * stopped. A side with no samples borrows the other side's first timestamp, and both sides are
     * shifted by minus the smaller first timestamp. Example: left first 1500 and right first 1200
     * give a fix of -1200, so left starts at 300 and right at 0. With only right samples, starting
     * at 800, left becomes 800 and the fix is -800. A real first timestamp of exactly 0 is also
     * treated as missing.
     */
    private void recalculateTimestampsInRecordedSamples() {
        Log.d("STOP", "stop1");
        if (sensorLeft.isRecording() || sensorRight.isRecording()) return;
        Log.d("STOP", "stop2");
        double firstTimestampLeft = sensorLeft.getRecordedSamples().size() > 0 ? sensorLeft.getRecordedSamples().get(0).getTimestamp() : 0;
        double firstTimestampRight = sensorRight.getRecordedSamples().size() > 0 ? sensorRight.getRecordedSamples().get(0).getTimestamp() : 0;
        if (firstTimestampLeft == 0) firstTimestampLeft = firstTimestampRight;
        if (firstTimestampRight == 0) firstTimestampRight = firstTimestampLeft;

        // shift both sensors so that the earliest sample starts at zero
        double timestampFix = (firstTimestampLeft < firstTimestampRight) ? -firstTimestampLeft : -firstTimestampRight;
        if (sensorLeft.getRecordedSamples().size() > 0) {
            sensorLeft.recordedSamplesFixUtcTimestamp(timestampFix);
        }
        if (sensorRight.getRecordedSamples().size() > 0) {
            sensorRight.recordedSamplesFixUtcTimestamp(timestampFix);
        }
    }

    /**
     * Gives both sensors the same stop timestamp. These callbacks read the field, so they run the
     * callback from the last recordingStart, or none if there was never a start.
     */
    public FenlenorLabInterface recordingStop() {
        recordingTimestampStop = System.currentTimeMillis();
        Log.d("START", "recording LEFT:" + String.valueOf(sensorLeft.isRecording()));
        Log.d("START", "recording RIGHT:" + String.valueOf(sensorRight.isRecording()));
        sensorLeft.recordingStop(recordingTimestampStop, new Runnable() {
            @Override
            public void run() {
                recalculateTimestampsInRecordedSamples();
                if (onRecordingStopCallback != null) onRecordingStopCallback.run();
            }
        });
        sensorRight.recordingStop(recordingTimestampStop, new Runnable() {
            @Override
            public void run() {
                recalculateTimestampsInRecordedSamples();
                if (onRecordingStopCallback != null) onRecordingStopCallback.run();
            }
        });
        return this;
    }

    /**
     * These counters return 0 when a sensor field is null; otherwise they ask that sensor.
     */
    public Integer getRecordedSamplesCountLeft() {
        return sensorLeft == null ? 0 : sensorLeft.getRecordedSamplesCount();
    }

    public Integer getRecordedSamplesCountRight() {
        return sensorRight == null ? 0 : sensorRight.getRecordedSamplesCount();
    }

    public Integer getSubscribeErrorsLeft() {
        return sensorLeft == null ? 0 : sensorLeft.getSubscribeErrors();
    }

    public Integer getSubscribeErrorsRight() {
        return sensorRight == null ? 0 : sensorRight.getSubscribeErrors();
    }

    public Integer getRecordedStepsCountLeft() {
        return sensorLeft == null ? 0 : sensorLeft.getRecordedStepCount();
    }

    public Integer getRecordedStepsCountRight() {
        return sensorRight == null ? 0 : sensorRight.getRecordedStepCount();
    }

    public Integer getStepsCountRight() {
        return sensorRight == null ? 0 : sensorRight.getStepCount();
    }

    public Integer getStepsCountLeft() {
        return sensorLeft == null ? 0 : sensorLeft.getStepCount();
    }

    public FenlenorSensor getSensorLeft() {
        return sensorLeft;
    }

    public FenlenorSensor getSensorRight() {
        return sensorRight;
    }

    /**
     * Empties the shared log list that saveLogsToFile writes.
     */
    public void clearLogs() {
        logs.clear();
    }

    public void log(String text) {
        // Once the list holds more than 5000 entries, the next call drops all of them, so the list
        // starts again from just the new line.
        if (logs.size() > 5000) logs.clear();
        logs.add(text);
    }

    public List<String> getLogs() {
        return logs;
    }

    /**
     * A stopped recording returns stop minus start, for example 25000 - 10000 = 15000 ms. A
     * running one returns the time elapsed so far, and with neither timestamp set the result is 0.
     */
    public Long getRecordingTime() {
        if (recordingTimestampStop > 0) {
            return recordingTimestampStop - recordingTimestampStart;
        }
        if (recordingTimestampStart > 0) {
            return System.currentTimeMillis() - recordingTimestampStart;
        }
        return 0L;
    }

    public boolean analyzerIsStopwatchRunning() {
        return analyzer.isStopwatchRunning();
    }

    public boolean analyzerIsOn() {
        return isAnalyzerOn;
    }

    public void analyzerStopwatchStart() {
        analyzer.stopwatchStart();
    }

    /**
     * Stops the stopwatch and then writes the series, the person and a summary for each side to
     * the log. Lengths are divided by 100 to print metres, so 12345 prints as 123.45 m; times are
     * divided by 1000 to print seconds, and speed is multiplied by 3.6, so 2.5 prints as 9.00
     * km/h.
     */
    public void analyzerStopwatchStop() {
        analyzer.stopwatchStop();

        log("-------------------------------------");
        log("Seria: " + serieName + " " + serieComment);
        log("Osoba: " + personName + ", " + personWeight + "kg, " + personHeight + "cm, " + personAge + "lat, " + personSex + ", " + personFoot);
        log("-------------------------------------");
        // The pronation/supination level uses %+.2f, so the sign is always shown: positive for
        // pronation and negative for supination, as the label says.
        log("Analizator: PODSUMOWANIE (LEFT)"
                + "\n  dystans: " + String.format("%.2f", analyzer.getLastResult().getResultLeft().getTotalLength() / 100.0) + " m (poprawne: " + String.format("%.2f", analyzer.getLastResult().getResultLeft().getTotalValidLength() / 100.0) + " m błędne: " + String.format("%.2f m", analyzer.getLastResult().getResultLeft().getTotalInvalidLength() / 100.0) + ")"
                + "\n     czas: " + String.format("%.1f s", analyzer.getLastResult().getResultLeft().getTotalTime() / 1000.) + " (poprawne: " + String.format("%.1f s", analyzer.getLastResult().getResultLeft().getTotalValidTime() / 1000.) + " błędne: " + String.format("%.1f s", analyzer.getLastResult().getResultLeft().getTotalInvalidTime() / 1000.) + ")"
                + "\n     krok: " + String.format("%.0f cm / ", analyzer.getLastResult().getResultLeft().getStepLengthAvgAll()) + String.format("%.0f ms", analyzer.getLastResult().getResultLeft().getStepTimeAvgAll())
                + "\n    kroki: " + analyzer.getLastResult().getResultLeft().getStepsCountAll() + " (błędne:" + analyzer.getLastResult().getResultLeft().getStepsCountInvalid() + ")"
                + "\n    tempo: " + String.format("%.2f", analyzer.getLastResult().getResultLeft().getPaceAvgAll()) + " min/km"
                + "\n kadencja: " + String.format("%.1f", analyzer.getLastResult().getResultLeft().getStepCadenceAvgAll()) + " kroków/min"
                + "\n prędkość: " + String.format("%.2f", analyzer.getLastResult().getResultLeft().getSpeedAvgAll() * 3.6) + " km/h"
                + "\n     kąty: (first/min/max/avg) " + String.format("%.0f", analyzer.getLastResult().getResultLeft().getAngleFirstAvgAll()) + String.format("/%.0f", analyzer.getLastResult().getResultLeft().getAngleMinAvgAll()) + String.format("/%.0f", analyzer.getLastResult().getResultLeft().getAngleMaxAvgAll()) + String.format("/%.0f", analyzer.getLastResult().getResultLeft().getAngleAvgAvgAll())
                + "\n\npron(+)/sup(-): " + String.format("%+.2f", analyzer.getLastResult().getResultLeft().getPronationSupinationLevelAvgAll())
                + "\n\n" + analyzer.getLastResult().getResultLeft().getTestInfo1() + "\n" + analyzer.getLastResult().getResultLeft().getTestInfo2() + "\n" + analyzer.getLastResult().getResultLeft().getTestInfo3());

        log("\nAnalizator: PODSUMOWANIE (RIGHT)"
                + "\n  dystans: " + String.format("%.2f", analyzer.getLastResult().getResultRight().getTotalLength() / 100.0) + " m (poprawne: " + String.format("%.2f", analyzer.getLastResult().getResultRight().getTotalValidLength() / 100.0) + " m błędne: " + String.format("%.2f m", analyzer.getLastResult().getResultRight().getTotalInvalidLength() / 100.0) + ")"
                + "\n     czas: " + String.format("%.1f s", analyzer.getLastResult().getResultRight().getTotalTime() / 1000.) + " (poprawne: " + String.format("%.1f s", analyzer.getLastResult().getResultRight().getTotalValidTime() / 1000.) + " błędne: " + String.format("%.1f s", analyzer.getLastResult().getResultRight().getTotalInvalidTime() / 1000.) + ")"
                + "\n     krok: " + String.format("%.0f cm / ", analyzer.getLastResult().getResultRight().getStepLengthAvgAll()) + String.format("%.0f ms", analyzer.getLastResult().getResultRight().getStepTimeAvgAll())
                + "\n    kroki: " + analyzer.getLastResult().getResultRight().getStepsCountAll() + " (błędne:" + analyzer.getLastResult().getResultRight().getStepsCountInvalid() + ")"
                + "\n    tempo: " + String.format("%.2f", analyzer.getLastResult().getResultRight().getPaceAvgAll()) + " min/km"
                + "\n kadencja: " + String.format("%.1f", analyzer.getLastResult().getResultRight().getStepCadenceAvgAll()) + " kroków/min"
                + "\n prędkość: " + String.format("%.2f", analyzer.getLastResult().getResultRight().getSpeedAvgAll() * 3.6) + " km/h"
                + "\n     kąty: (first/min/max/avg) " + String.format("%.0f", analyzer.getLastResult().getResultRight().getAngleFirstAvgAll()) + String.format("/%.0f", analyzer.getLastResult().getResultRight().getAngleMinAvgAll()) + String.format("/%.0f", analyzer.getLastResult().getResultRight().getAngleMaxAvgAll()) + String.format("/%.0f", analyzer.getLastResult().getResultRight().getAngleAvgAvgAll())
                + "\n\npron(+)/sup(-): " + String.format("%+.2f", analyzer.getLastResult().getResultRight().getPronationSupinationLevelAvgAll())
                + "\n\n" + analyzer.getLastResult().getResultRight().getTestInfo1() + "\n" + analyzer.getLastResult().getResultRight().getTestInfo2() + "\n" + analyzer.getLastResult().getResultRight().getTestInfo3());
    }

    /**
     * Sets the flag that the step callbacks read and records the change in the log.
     */
    public void analyzerOn() {
        isAnalyzerOn = true;
        log("Analizator: ON");
    }

    public void analyzerOff() {
        isAnalyzerOn = false;
        log("Analizator: OFF");
    }

    /**
     * Clears the analyzer's state and logs the clear.
     */
    public void analyzerClear() {
        analyzer.clear();
        log("Analizator: wyczyszczono");
    }

    public void analyzerClearStopwatch() {
        analyzer.clearStopWatch();
    }

    public FenlenorAnalyzerResult analyzerGetLastResult() {
        return analyzer.getLastResult();
    }

    /**
     * Saves the analyzer run and then reads the averages for both sides, converting speed to km/h
     * with a factor of 3.6. A negative pronation/supination level goes into supination and keeps
     * its sign, a positive one goes into pronation, and zero leaves both at 0. For example, -0.4
     * gives supination -0.4 and pronation 0.
     */
    public void analyzerSave() {
        analyzer.save();
        analyzer.getLastResult();
        double leftStepLength = analyzer.getLastResult().getResultLeft().getStepLengthAvgAll();
        double leftStepTime = analyzer.getLastResult().getResultLeft().getStepTimeAvgAll();
        double leftCadence = analyzer.getLastResult().getResultLeft().getStepCadenceAvgAll();
        double leftSpeed = analyzer.getLastResult().getResultLeft().getSpeedAvgAll() * 3.6;
        double leftPronation = 0;
        double leftSupination = 0;
        double leftPronSup = analyzer.getLastResult().getResultLeft().getPronationSupinationLevelAvgAll();
        if (leftPronSup < 0)
            leftSupination = leftPronSup;
        else if (leftPronSup > 0)
            leftPronation = leftPronSup;

        double rightStepLength = analyzer.getLastResult().getResultRight().getStepLengthAvgAll();
        double rightStepTime = analyzer.getLastResult().getResultRight().getStepTimeAvgAll();
        double rightCadence = analyzer.getLastResult().getResultRight().getStepCadenceAvgAll();
        double rightSpeed = analyzer.getLastResult().getResultRight().getSpeedAvgAll() * 3.6;
        double rightPronation = 0;
        double rightSupination = 0;
        double rightPronSup = analyzer.getLastResult().getResultRight().getPronationSupinationLevelAvgAll();
        if (rightPronSup < 0)
            rightSupination = rightPronSup;
        else if (rightPronSup > 0)
            rightPronation = rightPronSup;

        // Credentials come from the private "webApp" preferences through the analyzer's context;
        // when they are absent, empty strings are sent.
        SharedPreferences sharedPref = analyzer.context.getSharedPreferences("webApp", Context.MODE_PRIVATE);
        String authEmail = sharedPref.getString("webAppEmail", "");
        String authCred = sharedPref.getString("webAppCred", "");
        webResultController.send(authEmail,
                authCred,
                leftStepLength,
                leftStepTime,
                leftCadence,
                leftSpeed,
                leftPronation,
                leftSupination,
                rightStepLength,
                rightStepTime,
                rightCadence,
                rightSpeed,
                rightPronation,
                rightSupination
        );
    }

    /**
     * Person setters return FenlenorLab rather than the interface, so they can be chained with
     * other calls of this class.
     */
    public FenlenorLab setPersonName(String name) {
        this.personName = name;
        return this;
    }

    public FenlenorLab setPersonEmail(String email) {
        this.personEmail = email;
        return this;
    }

    public FenlenorLab setPersonCred(String cred) {
        this.personCred = cred;
        return this;
    }

    public FenlenorLab setPersonAge(Integer age) {
        this.personAge = age;
        return this;
    }

    public FenlenorLab setPersonWeight(Integer weight) {
        this.personWeight = weight;
        return this;
    }

    public FenlenorLab setPersonHeight(Integer height) {
        this.personHeight = height;
        return this;
    }

    public FenlenorLab setPersonFoot(Integer foot) {
        this.personFoot = foot;
        return this;
    }

    public FenlenorLab setPersonSex(String sex) {
        this.personSex = sex;
        return this;
    }

    public String getPersonName() {
        return personName;
    }

    public Integer getPersonAge() {
        return personAge;
    }

    public Integer getPersonWeight() {
        return personWeight;
    }

    public Integer getPersonHeight() {
        return personHeight;
    }

    public Integer getPersonFoot() {
        return personFoot;
    }

    public String getPersonSex() {
        return personSex;
    }

    /**
     * Delegates to the left sensor only.
     */
    public void resetMds() {
        sensorLeft.resetMds();
    }

    /**
     * Starts gravity calibration on both sensors without a connection check, unlike
     * sensorsCalibrateDirection.
     */
    public void calibrationStart() {
        sensorLeft.calibrationGravityStart();
        sensorRight.calibrationGravityStart();
    }

    /**
     * Follows the same mode rule as isConnected: the set sensor alone, or both sensors, must
     * report gravity calibration.
     */
    public boolean isCalibratedGravity() {
        if (isSetOneSensor()) return getFirstSensor().isCalibratedGravity();
        else if (isSetBothSensors()) return getFirstSensor().isCalibratedGravity() && getSecondSensor().isCalibratedGravity();
        else return false;
    }

    /**
     * The calibration getters pass the per-side values straight through from each sensor.
     */
    public Double getCalibrationAccXLeft() {
        return sensorLeft.getCalibrationAccX();
    }

    public Double getCalibrationAccYLeft() {
        return sensorLeft.getCalibrationAccY();
    }

    public Double getCalibrationAccZLeft() {
        return sensorLeft.getCalibrationAccZ();
    }

    public Double getCalibrationAccXRight() {
        return sensorRight.getCalibrationAccX();
    }

    public Double getCalibrationAccYRight() {
        return sensorRight.getCalibrationAccY();
    }

    public Double getCalibrationAccZRight() {
        return sensorRight.getCalibrationAccZ();
    }

    public Double getCalibrationAvXLeft() {
        return sensorLeft.getCalibrationAvX();
    }

    public Double getCalibrationAvYLeft() {
        return sensorLeft.getCalibrationAvY();
    }

    public Double getCalibrationAvZLeft() {
        return sensorLeft.getCalibrationAvZ();
    }

    public Double getCalibrationAvXRight() {
        return sensorRight.getCalibrationAvX();
    }

    public Double getCalibrationAvYRight() {
        return sensorRight.getCalibrationAvY();
    }

    public Double getCalibrationAvZRight() {
        return sensorRight.getCalibrationAvZ();
    }

    public Double getCalibrationDirectionZAlphaLeft() {
        return sensorLeft.getCalibrationZAlpha();
    }

    public Double getCalibrationDirectionZAlphaRight() {
        return sensorRight.getCalibrationZAlpha();
    }

    /**
     * Follows the same mode rule as isCalibratedGravity, for direction calibration.
     */
    public boolean isCalibratedDirection() {
        if (isSetOneSensor()) return getFirstSensor().isCalibratedDirection();
        else if (isSetBothSensors()) return getFirstSensor().isCalibratedDirection() && getSecondSensor().isCalibratedDirection();
        else return false;
    }

    /**
     * Holds the active synchronization poll so that a later sensorsSynchronize call or the poll
     * itself can cancel it.
     */
    ScheduledFuture<?> synchronizationScheduledFuture;

    /**
     * Needs every set sensor connected. Each call makes a new single-thread executor and cancels
     * the previous poll first, so at most one poll reports progress. The first check runs at once
     * (initial delay 0). The executor is shut down at once: the poll runs on until it is cancelled,
     * and then its thread ends.
     */
    public void sensorsSynchronize() {
        if (!isConnected()) return;
        log("       Synchronizacja rozpoczęta... ");
        sensorLeft.synchronizationStart();
        sensorRight.synchronizationStart();

        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // Without this policy, shutdown() would also stop the periodic poll; with it set, the poll
        // survives the immediate shutdown below.
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        // Counts down the remaining polls: ten runs at one-second spacing, the first at once and
        // the last about nine seconds later.
        AtomicInteger counter = new AtomicInteger(10);
        if (synchronizationScheduledFuture != null) synchronizationScheduledFuture.cancel(false);
        // poll once a second for the synchronization jump, giving up after 10 tries
        synchronizationScheduledFuture = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                log("       Czekam na podskok... " + counter.get());
                // Both sides must have detected the jump. Both then receive the same time, the
                // current time minus 1000 ms, which is one poll period.
                if (sensorLeft.isSynchronizationJumpDetected() && sensorRight.isSynchronizationJumpDetected()) {
                    Long realTime = System.currentTimeMillis() - 1000;
                    sensorLeft.setRealSynchronizationJumpUtcTimeMs(realTime);
                    sensorRight.setRealSynchronizationJumpUtcTimeMs(realTime);
                    log("       Zegary zostały zsynchronizowane");
                    // cancel(false) lets the current run finish and stops further runs.
                    synchronizationScheduledFuture.cancel(false);
                }
                counter.decrementAndGet();
                // Once the counter drops below 1, the poll logs that no jump was found and cancels
                // itself.
                if (counter.get() < 1) {
                    log("       Nie wykryto podskoku. Brak synchronizacji...");
                    synchronizationScheduledFuture.cancel(false);
                }
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    /**
     * Requires both sensors to report synchronized, whatever the set mode.
     */
    public boolean isSynchronized() {
        return sensorLeft.isSynchronized() && sensorRight.isSynchronized();
    }

    public Long getSynchronizationTimeDiffMsLeft() {
        return sensorLeft.getSynchronizationTimeDiffMs();
    }

    public Long getSynchronizationTimeDiffMsRight() {
        return sensorRight.getSynchronizationTimeDiffMs();
    }

    /**
     * Needs every set sensor connected; it logs the start and starts direction calibration on both
     * sensors.
     */
    public void sensorsCalibrateDirection() {
        if (!isConnected()) return;
        log("       Kalibracja kierunku rozpoczęta... ");
        sensorLeft.calibrationDirectionStart();
        sensorRight.calibrationDirectionStart();
    }

    /**
     * MADGWICK_BETA is static and shared by all sensors, and both filters are cleared so that they
     * restart from fresh state with the new beta.
     */
    public void setMadgwickBeta(double newBeta) {
        FenlenorSensor.MADGWICK_BETA = newBeta;
        sensorLeft.madgwickClear();
        sensorRight.madgwickClear();
    }

    public double getMadgwickBeta() {
        return FenlenorSensor.MADGWICK_BETA;
    }

    /**
     * Installs a per-sample callback on one side only; the other side keeps its own callback.
     */
    public void setSampleCallbackLeft(FenlenorSampleCallback callback) {
        sensorLeft.setSampleCallback(callback);
    }

    public void setSampleCallbackRight(FenlenorSampleCallback callback) {
        sensorRight.setSampleCallback(callback);
    }

    /**
     * Clears the step counters of both sensors.
     */
    public void stepCountersClear() {
        sensorLeft.clearStepCounters();
        sensorRight.clearStepCounters();
    }
}
