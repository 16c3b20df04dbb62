/*
 * Runs the lab app end to end on Robolectric. The first test covers MainActivity's WebView sign-in
 * and the hand-off to TabsActivity. The other tests set the mds.imu9 property to a generated
 * motion script, connect one or two sensors and drive the tabs through clicks, dialogs and the
 * volume key. They then check FenlenorLab's state, the views' texts and the saved files. Sensor
 * data arrives on other threads, so the tests wait through LabTestSupport.await with a time limit
 * and idle the main looper after pager and dialog actions.
 */
package pl.fenlenor.lab;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.fenlenor.sdk.LabTestSupport.await;
import static pl.fenlenor.sdk.LabTestSupport.imu9;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pl.fenlenor.sdk.FenlenorLab;
import pl.fenlenor.sdk.FenlenorSample;
import pl.fenlenor.sdk.LabTestSupport;

/**
 * The lab as its user drives it: the web sign-in and the way into the lab; then, with the sensor
 * stand-in replaying synthetic data, the Sensors tab's dialogs and beta, recording by button and
 * volume key with saving, the log file, and the analyzer's stopwatch on the volume key.
 */
@RunWith(RobolectricTestRunner.class)
public class LabScreenTest {
    private FenlenorLab lab;
    private ActivityController<TabsActivity> controller;
    private TabsActivity activity;

    @After
    public void tearDown() {
        // The fields are checked for null so that a test failing before it sets them still tears
        // down.
        if (controller != null) {
            controller.close();
        }
        if (lab != null) {
            // Disconnecting leaves no sensor connection behind, and clearing the property keeps
            // the next test from inheriting this script.
            lab.sensorsDisconnect();
        }
        System.clearProperty("mds.imu9");
    }

    /** Opens the lab, then connects the left sensor (and the right one if both) streaming imu9. */
    private void open(String imu9, boolean both) {
        // The script is set before the lab is created and the sensors connect, so it is already in
        // place when they connect.
        System.setProperty("mds.imu9", imu9);
        lab = LabTestSupport.newLab(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(TabsActivity.class).setup();
        activity = controller.get();
        lab.setSensorMacLeft("AA:BB:CC:DD:EE:01");
        if (both) {
            lab.setSensorMacRight("AA:BB:CC:DD:EE:02");
        }
        lab.sensorsConnect();
        // Connecting finishes on other threads, so await polls isConnected for up to 3000 ms.
        await(lab::isConnected, 3000);
    }

    /** Gravity at once (the stream starts at rest), then direction, retried until on the toes. */
    private void calibrate() throws InterruptedException {
        lab.calibrationStart();
        await(lab::isCalibratedGravity, 2000);
        // Up to 30 tries, 150 ms apart, give about 4.5 s of stream before the assertion below
        // fails.
        for (int i = 0; i < 30 && !lab.isCalibratedDirection(); i++) {
            lab.sensorsCalibrateDirection();
            Thread.sleep(150);
        }
        assertTrue(lab.isCalibratedDirection());
    }

    private void tab(int index) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index);
        // Idling runs the pager's pending fragment work, including the onStart refresh of the new
        // tab.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The view's text after a refresh. */
    private String text(int id) {
        // Views show lab state only as of the last refresh, so the helper refreshes first.
        activity.refresh();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void volumeKey() {
        // Calls onKeyDown the way the key would reach the activity. The tests below show that it
        // toggles recording, or the stopwatch while the analyzer is on.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }

    /** Clicks the button, then the given button of the dialog it shows. */
    private void dialog(int id, int which) {
        click(id);
        // Takes the most recently shown dialog to be the one this click opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Idling lets work the button posted to the main looper run before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static boolean navigate(WebView web, String url) {
        // Asks the WebView's client how it would handle a main-frame GET to url. A result of true
        // means the client took the navigation over instead of loading it in the WebView.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void signInStoresTheUserAndOnlyTheAppReleaseAddressOpensTheLabShowingTheName() {
        lab = LabTestSupport.newLab(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        // The page reaches the bridge through scripts, so JavaScript must be on.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://app.sample-lab.example/", shadow.getLastLoadedUrl());
        WebAppInterface bridge = (WebAppInterface) shadow.getJavascriptInterface("AndroidInterface");
        bridge.setAndroidUsername("Jan Nowak");
        bridge.setAndroidEmail("jan@example.com");
        bridge.setAndroidCred("s3cret");
        SharedPreferences prefs = main.getSharedPreferences("webApp", Context.MODE_PRIVATE);
        // The bridge setters store the email and credential in the webApp preferences, under the
        // two keys read here.
        assertEquals("jan@example.com", prefs.getString("webAppEmail", null));
        assertEquals("s3cret", prefs.getString("webAppCred", null));

        // A page of the web app itself loads in place and starts no activity.
        assertFalse(navigate(web, "https://app.sample-lab.example/login"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // another site opens in the browser, not in place where its scripts would reach the bridge
        assertTrue(navigate(web, "https://other.example/page"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page", browser.getDataString());
        // A URL under the app-release path starts TabsActivity instead.
        assertTrue(navigate(web, "https://app-host.example/assets/app-release/index.html"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), started.getComponent().getClassName());

        // TabsActivity is built from the intent MainActivity produced, so whatever that intent
        // carries reaches the lab.
        controller = Robolectric.buildActivity(TabsActivity.class, started).setup();
        activity = controller.get();
        tab(1);
        // Tab 1 is Recording, and it must show the user name given to the bridge.
        assertEquals("Jan Nowak", text(R.id.tvRecordingPersonName));
    }

    @Test
    public void sensorDialogsActOnlyOnTheirPositiveButtonAndBetaIsSetFromTheField() throws Exception {
        // Both sensors stream rest, toes, rest, a jump and rest again.
        open(imu9().still(1500).toes(1500, 20, 15).still(300).jump().still(500).write(), true);
        dialog(R.id.bTabSensorsSynchronize, BUTTON_NEGATIVE);
        dialog(R.id.bTabSensorsCalibrate, BUTTON_NEGATIVE);
        // The short wait gives any work a negative button wrongly started time to show.
        Thread.sleep(200);
        assertFalse(lab.isCalibratedGravity());
        assertFalse(lab.getLogs().stream().anyMatch(l -> l.contains("Synchronizacja rozpoczęta")));

        dialog(R.id.bTabSensorsCalibrate, BUTTON_POSITIVE);
        await(lab::isCalibratedGravity, 2000);
        String[] left = text(R.id.tvTabSensorsCalibrationLeft).split("\n");
        // After gravity calibration the left sensor's text has six lines.
        assertEquals(6, left.length);
        assertEquals(9.81, Double.parseDouble(left[2]), 0.05);
        assertEquals(0.3, Double.parseDouble(left[3]), 0.05);

        for (int i = 0; i < 30 && !lab.isCalibratedDirection(); i++) {
            dialog(R.id.bTabSensorsCalibrateDirection, BUTTON_POSITIVE);
            Thread.sleep(150);
        }
        // The first number of the direction text must match the 15 passed to toes, within 3.
        assertEquals(15, Double.parseDouble(text(R.id.tvTabSensorsCalibrationDirectionLeft).split(" ")[0]), 3);
        double alpha = lab.getCalibrationDirectionZAlphaLeft();
        // Cancelling a later direction dialog must leave the angle exactly as it was.
        dialog(R.id.bTabSensorsCalibrateDirection, BUTTON_NEGATIVE);
        assertEquals(alpha, lab.getCalibrationDirectionZAlphaLeft(), 0);

        dialog(R.id.bTabSensorsSynchronize, BUTTON_POSITIVE);
        // Synchronization gets up to 6 s.
        await(lab::isSynchronized, 6000);
        assertEquals(activity.getString(R.string.is_synchronized), text(R.id.tvTabSensorsSynchronization));

        EditText beta = activity.findViewById(R.id.etBeta);
        beta.setText("0.25");
        click(R.id.bTabSensorsSetBeta);
        assertEquals(0.25, lab.getMadgwickBeta(), 0);
        // A comma decimal is not read as 0.5, and beta ends up exactly 0.
        beta.setText("0,5");
        click(R.id.bTabSensorsSetBeta);
        assertEquals(0, lab.getMadgwickBeta(), 0);
    }

    /** Recording ended and its timestamps rebased so that the first is 0. */
    private boolean rebased() {
        // Only the left sensor is checked: recording must have ended and the first timestamp must
        // have moved to 0.
        List<FenlenorSample> samples = lab.getSensorLeft().getRecordedSamples();
        return !lab.isRecording() && !samples.isEmpty() && samples.get(0).getTimestamp() == 0;
    }

    @Test
    public void recordsByButtonAndVolumeKeyRebasesTimeAndSavesRecordingAndLogWithPermission() throws Exception {
        open(imu9().still(1000).toes(1500, 20, 15).write(), false);
        tab(1);
        // Before calibration the volume key must not start recording.
        volumeKey();
        assertFalse(lab.isRecording());
        calibrate();
        activity.refresh();
        assertTrue(activity.findViewById(R.id.bTabRecordingStart).isEnabled());

        click(R.id.bTabRecordingStart);
        assertTrue(lab.isRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bTabRecordingStop).getVisibility());
        // Waits up to 3 s for more than 50 recorded samples, so the stop has data to rebase.
        await(() -> lab.getRecordedSamplesCountLeft() > 50, 3000);
        click(R.id.bTabRecordingStop);
        await(this::rebased, 2000);
        assertEquals(String.valueOf(lab.getRecordedSamplesCountLeft()), text(R.id.tvRecordingSamplesCountLeft));
        assertEquals(String.valueOf(lab.getRecordedStepsCountLeft()), text(R.id.tvRecordingStepCountLeft));
        assertEquals("+" + lab.getRecordingTime() / 1000 + ".00 s", text(R.id.tvRecordingTime));

        // The volume key works the same recording: the first press starts it and the second stops
        // it.
        volumeKey();
        assertTrue(lab.isRecording());
        await(() -> lab.getRecordedSamplesCountLeft() > 50, 3000);
        volumeKey();
        await(this::rebased, 2000);

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fenlenor");
        assertEquals("nagranie nie jest zapisane do pliku", text(R.id.tvTabRecordingIsFileSaved));
        click(R.id.bTabRecordingSaveToFile);
        // Without the storage permission, saving must not even create the folder.
        assertFalse(dir.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.bTabRecordingSaveToFile);
        assertEquals("nagranie jest już zapisane do pliku", text(R.id.tvTabRecordingIsFileSaved));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The file is JSON with the left samples under Sensors, LEFT, Samples. Their count must
        // match the recording, and the first TimestampMs must be 0, as rebased.
        JSONArray samples = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8))
                .getJSONObject("Sensors").getJSONObject("LEFT").getJSONArray("Samples");
        assertEquals((int) lab.getRecordedSamplesCountLeft(), samples.length());
        assertEquals(0, samples.getJSONObject(0).getDouble("TimestampMs"), 0);

        tab(3);
        click(R.id.bTabLogsSave);
        assertEquals("Plik z logiem został zapisany", ShadowToast.getTextOfLatestToast());
        File log = Arrays.stream(dir.listFiles()).filter(f -> f.getName().startsWith("log-")).findFirst().get();
        // Splitting on CRLF with limit -1 keeps empty entries. The lines must equal the lab's
        // first log lines in order, because more entries can be logged after the save.
        List<String> lines = Arrays.asList(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\r\n", -1));
        assertEquals(lab.getLogs().subList(0, lines.size()), lines);
        assertTrue(lines.contains(" LEFT: nagrywanie rozpoczęto"));
    }

    @Test
    public void volumeKeyRunsTheStopwatchWhileTheAnalyzerIsOnAndClearEmptiesItsResults() throws Exception {
        // Walking after the toes gives the analyzer steps to count.
        open(imu9().still(1000).toes(1500, 20, 15).walk(4000, 1000).write(), false);
        calibrate();
        tab(2);
        click(R.id.bAnalyzerOn);
        // With the analyzer on, the volume key runs the stopwatch instead of recording.
        volumeKey();
        assertTrue(lab.analyzerIsStopwatchRunning());
        assertFalse(lab.isRecording());
        // Waits up to 6 s for the first counted left step.
        await(() -> lab.analyzerGetLastResult().getResultLeft().getStepsCountAll() > 0, 6000);
        volumeKey();
        assertFalse(lab.analyzerIsStopwatchRunning());
        // Stopping the stopwatch writes the left foot's summary line to the log.
        assertTrue(lab.getLogs().stream().anyMatch(l -> l.startsWith("Analizator: PODSUMOWANIE (LEFT)")));

        click(R.id.bAnalyzerOff);
        // Clearing after switching the analyzer off empties its results, and the counter view then
        // shows 0.
        click(R.id.bAnalyzerClear);
        assertEquals(0, lab.analyzerGetLastResult().getResultLeft().getStepsCountAll());
        assertEquals("0", text(R.id.tvAnalyzerCounterAllLeft));
    }
}
