/*
 * Runs the main tabbed screen: it builds the pager, then keeps every tab that is on screen in step
 * with the FenlenorLab singleton by redrawing from its getters. A Timer posts work to a
 * main-thread Handler, so refreshAnalyzer runs every second and refresh runs every second tick;
 * refresh itself ends by calling refreshAnalyzer. onClick also calls refresh after each button, so
 * results show at once. Button clicks and the volume keys become calls on the singleton, some
 * behind a confirmation dialog or a runtime permission request. Each redraw looks its views up by
 * id and skips any that come back null, because only the views of tab fragments currently attached
 * are found. The timer starts in onCreate and is cancelled in onDestroy.
 */
package pl.fenlenor.lab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Timer;
import java.util.TimerTask;

import pl.fenlenor.lab.ui.main.TabsPagerAdapter;
import pl.fenlenor.sdk.FenlenorAnalyzerResult;
import pl.fenlenor.sdk.FenlenorLab;

/**
 * Hosts the tab pager and mirrors the state of the FenlenorLab singleton onto whichever tab views
 * exist. No callback from the library updates the screen. Everything shown is polled by the
 * refresh timer or redrawn after a click.
 */
public class TabsActivity extends AppCompatActivity implements View.OnClickListener {

    // *** TIMER ***
    private Timer refreshTimer;
    /**
     * True only between startRefreshTimer and stopRefreshTimer. It guards stopRefreshTimer, so a
     * call made when the timer never started, or a second call, does not touch a null
     * refreshTimer.
     */
    private boolean isRefreshTimerRunning = false;
    // One tone player for every beep of this screen, kept for the activity's lifetime, since the
    // recording's stop callback may still beep after the activity is gone.
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    // *** KONWERTERY ***
    public static Integer stringToInteger(String s){
        // Anything Integer.valueOf rejects comes back as 0: null, blank text, decimals such as
        // "1.5", or numbers past the int range. Callers therefore cannot tell a typed 0 from bad
        // input.
        try{
            return Integer.valueOf(s);
        }catch(Exception ex){
            return 0;
        }
    }

    /**
     * Parses a float the same way and returns 0f for any text Float.valueOf rejects. Float.valueOf
     * ignores the locale and accepts only a dot, so "0.1" gives 0.1f but "0,1" gives 0f. onClick
     * feeds the beta field through this.
     */
    public static Float stringToFloat(String s){
        try{
            return Float.valueOf(s);
        }catch(Exception ex){
            return 0f;
        }
    }




    // *** TIMER ***
    private void stopRefreshTimer(){
        // The flag check makes the method idempotent, so onDestroy may call it whatever state the
        // timer is in.
        if(isRefreshTimerRunning){
            // cancel stops further runs of the task. Runnables already posted to the handler stay
            // in its queue, so one last redraw can still follow.
            refreshTimer.cancel();
            // purge drops the cancelled task from the timer's queue. The reference is then cleared
            // so the Timer object can be collected.
            refreshTimer.purge();
            refreshTimer = null;

            isRefreshTimerRunning = false;
        }
    }
    /**
     * Must be called only while no timer is running. A second call would replace refreshTimer
     * without cancelling the first Timer, which stopRefreshTimer could then no longer reach.
     * onCreate is its only caller.
     */
    private void startRefreshTimer(){
        // A Handler built with no arguments binds to the looper of the calling thread, which is
        // the main thread when called from onCreate. That binding is what lets the posted work
        // touch views, because the TimerTask itself runs on the Timer's own background thread.
        final Handler handler = new Handler();
        refreshTimer = new Timer();
        // A one-element array, so the anonymous Runnable can change the count while only capturing
        // a final local. It is read and written only on the handler's thread.
        final int counter[] = {0};

        // alternates every second between a full refresh and an analyzer-only refresh
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Worked through: the tick at 500 ms makes the count 1, which is odd, so
                        // only the analyzer is redrawn. The tick at 1500 ms makes it 2, which runs
                        // refresh (ending in refreshAnalyzer) and resets the count to 0. The net
                        // result is analyzer views redrawn every second and everything else every
                        // two seconds.
                        counter[0]++;
                        if(counter[0] % 2 == 0){
                            // Resetting to 0 keeps the count from growing for the life of the
                            // activity. The parity test would work without it.
                            counter[0] = 0;
                            refresh();
                        }else{
                            refreshAnalyzer();
                        }
                    }
                });
            }
        };
        // The first run comes after 500 ms, then every 1000 ms with fixed delay. A late run
        // therefore pushes later runs back instead of bunching them up.
        refreshTimer.schedule(doAsynchronousTask, 500, 1000);
        isRefreshTimerRunning = true;
    }

    // *** TOASTERY ***
    private void toast(String text){
        // Uses the activity as context and centres the toast vertically. LENGTH_LONG keeps hints
        // such as the connection notice up long enough to read.
        Toast t = Toast.makeText(TabsActivity.this, text, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        t.show();
    }
    private void toastError(String text){
        // Built on the application context, unlike toast, and then recoloured through the default
        // toast layout.
        Toast t = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

        // Relies on the toast's view containing the platform message TextView
        // (android.R.id.message). The red text is the only thing that sets an error apart from a
        // normal toast.
        TextView tv = t.getView().findViewById(android.R.id.message);
        tv.setTextColor(Color.RED);

        t.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        // Sets the library's static version string before any other library call. The same number
        // appears in the title text below, so the two should be changed together.
        FenlenorLab.LIB_VERSION = "1.45";

        // Passes the application context, so the long-lived singleton holds no reference to this
        // activity. This is done before startRefreshTimer, so the context is in place before the
        // first polled getInstance call.
        FenlenorLab.setContext(getApplicationContext());

        // The adapter supplies the tab fragments. Their layouts hold the views that refresh and
        // refreshAnalyzer look up by id.
        TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(tabsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        // Scrollable mode lets the tab strip scroll sideways instead of squeezing every title into
        // the screen width. setupWithViewPager then takes tab titles from the adapter and keeps
        // the selected tab and the shown page in step.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(viewPager);

        TextView tvTitle = findViewById(R.id.tvAppTitle);
        // Null-checked so a layout without the title view still starts.
        if(tvTitle != null){
            tvTitle.setText(getResources().getString(R.string.app_name) + " v.1.45");
        }

        // Started last, so the first tick 500 ms later finds the pager built and the library
        // context set.
        startRefreshTimer();
    }

    /**
     * Always prints a sign and two decimals in the default locale. For example, 3.14159 gives
     * "+3.14" and -0.5 gives "-0.50", while a locale with a decimal comma prints "+3,14". The
     * width of 2 is shorter than any such result, so it never adds padding.
     */
    private String numberFormat(Double nr)
    {
        return String.format("%+2.2f", nr);
    }
    /**
     * Redraws the sensor, recording, log, calibration, synchronisation and frequency views from
     * the singleton, then calls refreshAnalyzer so one call updates every tab. It runs on every
     * second timer tick and after each button in onClick.
     */
    public void refresh()
    {
        // Below API 26 nothing is drawn, neither here nor in refreshAnalyzer. String.join, used
        // for the logs, is available on Android only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // POBIERZ PARAMETRY PERSONALNE UŻYTKOWNIKA Z PAMIĘCI
        FenlenorLab lab = FenlenorLab.getInstance();
        // Re-read on every call, so values written to the "webApp" preferences elsewhere reach the
        // library within about two seconds. A missing key yields an empty string, never null.
        SharedPreferences sharedPref = getSharedPreferences("webApp", Context.MODE_PRIVATE);
        lab.setPersonName(sharedPref.getString("webAppUsername", ""));
        lab.setPersonEmail(sharedPref.getString("webAppEmail", ""));
        lab.setPersonCred(sharedPref.getString("webAppCred", ""));

        // Views are looked up on each call because the pager can create and destroy tab fragments.
        // A view whose tab is not attached comes back null, and its block below is skipped.
        TextView tvTabsLogs = findViewById(R.id.tvTabLogs);
        TextView tvRecordingPersonName = findViewById(R.id.tvRecordingPersonName);
        Button bTabRecordingStart = findViewById(R.id.bTabRecordingStart);
        Button bTabRecordingStop = findViewById(R.id.bTabRecordingStop);

        Button bTabSensorsConnect = findViewById(R.id.bTabSensorsConnect);
        Button bTabSensorsSynchronize = findViewById(R.id.bTabSensorsSynchronize);
        Button bTabSensorsLedLeft = findViewById(R.id.bTabSensorsLedLeft);
        Button bTabSensorsLedRight = findViewById(R.id.bTabSensorsLedRight);
        Button bTabSensorsCalibrate = findViewById(R.id.bTabSensorsCalibrate);

        Button bFrequency104Hz = findViewById(R.id.bFrequency104Hz);
        Button bFrequency52Hz = findViewById(R.id.bFrequency52Hz);
        Button bFrequency26Hz = findViewById(R.id.bFrequency26Hz);

        TextView tvRecordingTime = findViewById(R.id.tvRecordingTime);
        TextView tvRecordingSamplesCountLeft = findViewById(R.id.tvRecordingSamplesCountLeft);
        TextView tvRecordingSamplesCountRight = findViewById(R.id.tvRecordingSamplesCountRight);
        TextView tvRecordingStepsCountLeft = findViewById(R.id.tvRecordingStepCountLeft);
        TextView tvRecordingStepsCountRight = findViewById(R.id.tvRecordingStepCountRight);

        TextView tvTabSensorMacLeft = findViewById(R.id.tvTabSensorsMacLeft);
        TextView tvTabSensorMacRight = findViewById(R.id.tvTabSensorsMacRight);
        TextView tvTabSensorStatusLeft = findViewById(R.id.tvTabSensorsStatusLeft);
        TextView tvTabSensorStatusRight = findViewById(R.id.tvTabSensorsStatusRight);
        TextView tvTabSensorSerialLeft = findViewById(R.id.tvTabSensorsSerialLeft);
        TextView tvTabSensorSerialRight = findViewById(R.id.tvTabSensorsSerialRight);
        TextView tvTabSensorCalibration = findViewById(R.id.tvTabSensorsCalibration);
        TextView tvTabSensorCalibrationLeft = findViewById(R.id.tvTabSensorsCalibrationLeft);
        TextView tvTabSensorCalibrationRight = findViewById(R.id.tvTabSensorsCalibrationRight);

        TextView tvTabSensorCalibrationDirection = findViewById(R.id.tvTabSensorsCalibrationDirection);
        TextView tvTabSensorCalibrationDirectionLeft = findViewById(R.id.tvTabSensorsCalibrationDirectionLeft);
        TextView tvTabSensorCalibrationDirectionRight = findViewById(R.id.tvTabSensorsCalibrationDirectionRight);


        TextView tvTabSensorSynchronization = findViewById(R.id.tvTabSensorsSynchronization);
        TextView tvTabSensorSynchronizationDiffLeft = findViewById(R.id.tvTabSensorsSynchronizationDiffLeft);
        TextView tvTabSensorSynchronizationDiffRight = findViewById(R.id.tvTabSensorsSynchronizationDiffRight);

        TextView tvTabSensorStepCountLeft = findViewById(R.id.tvTabSensorsStepCountLeft);
        TextView tvTabSensorStepCountRight = findViewById(R.id.tvTabSensorsStepCountRight);

        TextView tvTabRecordingIsFileSaved = findViewById(R.id.tvTabRecordingIsFileSaved);

        if(tvTabsLogs != null){
            // Joins the whole log on every refresh, so the work grows with the log until clearLogs
            // empties it. Three line breaks are appended after the last entry.
            tvTabsLogs.setText(String.join("\n", lab.getLogs()) + "\n\n\n");
        }

        if(bTabRecordingStart != null){
            // Start and Stop trade places, so exactly one is visible at a time. INVISIBLE rather
            // than GONE keeps both in the layout, so the other button does not shift. Start is
            // also disabled whenever canRecording is false.
            bTabRecordingStart.setVisibility(lab.isRecording() ? View.INVISIBLE : View.VISIBLE);
            bTabRecordingStart.setEnabled(lab.canRecording());
        }
        if(bTabRecordingStop != null){
            bTabRecordingStop.setVisibility(lab.isRecording() ? View.VISIBLE : View.INVISIBLE);
        }
        if(tvRecordingTime != null) {
            // The division by 1000 happens in the type that getRecordingTime returns, before the
            // cast to double. The text is signed, for example "+12.00 s".
            tvRecordingTime.setText(numberFormat((double) (lab.getRecordingTime() / 1000)) + " s");
        }
        if(tvRecordingSamplesCountLeft != null) {
            // Sample counts are printed as plain integers through String.valueOf, with no locale
            // grouping.
            tvRecordingSamplesCountLeft.setText(String.valueOf(lab.getRecordedSamplesCountLeft()));
        }
        if(tvRecordingSamplesCountRight != null) {
            tvRecordingSamplesCountRight.setText(String.valueOf(lab.getRecordedSamplesCountRight()));
        }
        if(tvRecordingStepsCountLeft != null){
            // These are the step counts inside the recording, kept apart from the live per-sensor
            // step counters drawn further down, which bSensorsStepCountersClear resets.
            tvRecordingStepsCountLeft.setText(String.valueOf(lab.getRecordedStepsCountLeft()));
        }
        if(tvRecordingStepsCountRight != null){
            tvRecordingStepsCountRight.setText(String.valueOf(lab.getRecordedStepsCountRight()));
        }
        if(tvRecordingPersonName != null)
        {
            tvRecordingPersonName.setText(lab.getPersonName());
        }


        if(tvTabSensorStepCountLeft != null)
        {
            tvTabSensorStepCountLeft.setText(String.valueOf(lab.getStepsCountLeft()));
        }
        if(tvTabSensorStepCountRight != null)
        {
            tvTabSensorStepCountRight.setText(String.valueOf(lab.getStepsCountRight()));
        }

        if(tvTabSensorMacLeft != null) {
            // MAC and serial strings are shown exactly as the library returns them, with no
            // formatting.
            tvTabSensorMacLeft.setText(lab.getSensorMacLeft());
        }
        if(tvTabSensorMacRight != null) {
            tvTabSensorMacRight.setText(lab.getSensorMacRight());
        }
        if(tvTabSensorSerialLeft != null) {
            tvTabSensorSerialLeft.setText(lab.getSensorSerialLeft());
        }
        if(tvTabSensorSerialRight != null) {
            tvTabSensorSerialRight.setText(lab.getSensorSerialRight());
        }
        if(tvTabSensorStatusLeft != null) {
            // setText is given a string resource id here, and the colour follows the same flag:
            // green for connected, red for disconnected.
            tvTabSensorStatusLeft.setText(lab.isConnectedLeft() ? R.string.connected : R.string.disconnected);
            tvTabSensorStatusLeft.setTextColor(lab.isConnectedLeft() ? Color.GREEN : Color.RED);
        }
        if(tvTabSensorStatusRight != null) {
            tvTabSensorStatusRight.setText(lab.isConnectedRight() ? R.string.connected : R.string.disconnected);
            tvTabSensorStatusRight.setTextColor(lab.isConnectedRight() ? Color.GREEN : Color.RED);
        }
        if(bTabSensorsConnect != null){
            // Connect is enabled as soon as one or both sensors are set. Synchronise, both LED
            // toggles and calibrate wait for isConnected.
            bTabSensorsConnect.setEnabled(lab.isSetOneOrBothSensors());
        }
        if(bTabSensorsSynchronize != null) {
            bTabSensorsSynchronize.setEnabled(lab.isConnected());
        }
        if(bTabSensorsLedLeft != null) {
            bTabSensorsLedLeft.setEnabled(lab.isConnected());
        }
        if(bTabSensorsLedRight != null) {
            bTabSensorsLedRight.setEnabled(lab.isConnected());
        }
        if(bTabSensorsCalibrate != null){
            bTabSensorsCalibrate.setEnabled(lab.isConnected());
        }


        // CALIBRATIONS
        if(tvTabSensorCalibration != null) {
            // Only the status view is null-checked. The left and right value views are assumed to
            // sit in the same tab layout, so moving either elsewhere would need its own check.
            tvTabSensorCalibration.setText(lab.isCalibratedGravity() ? R.string.is_calibrated : R.string.is_uncalibrated);
            tvTabSensorCalibration.setTextColor(lab.isCalibratedGravity() ? Color.GREEN : Color.RED);

            // Six lines per side: acceleration X, Y and Z, then the Av X, Y and Z values, each
            // through numberFormat. A side therefore reads like "+0.02", "-0.98" and so on, one
            // value per line.
            tvTabSensorCalibrationLeft.setText(numberFormat(lab.getCalibrationAccXLeft()) + "\n" + numberFormat(lab.getCalibrationAccYLeft()) + "\n" + numberFormat(lab.getCalibrationAccZLeft()) + "\n" +
                                           numberFormat(lab.getCalibrationAvXLeft()) + "\n" + numberFormat(lab.getCalibrationAvYLeft()) + "\n" + numberFormat(lab.getCalibrationAvZLeft()));

            tvTabSensorCalibrationRight.setText(numberFormat(lab.getCalibrationAccXRight()) + "\n" + numberFormat(lab.getCalibrationAccYRight()) + "\n" + numberFormat(lab.getCalibrationAccZRight()) + "\n" +
                                            numberFormat(lab.getCalibrationAvXRight()) + "\n" + numberFormat(lab.getCalibrationAvYRight()) + "\n" + numberFormat(lab.getCalibrationAvZRight()));
        }
        if(tvTabSensorCalibrationDirection != null) {
            // Same pattern for direction: one status text in green or red, then one angle per
            // side. The value views are again used without their own null checks.
            tvTabSensorCalibrationDirection.setText(lab.isCalibratedDirection() ? R.string.is_calibrated : R.string.is_uncalibrated);
            tvTabSensorCalibrationDirection.setTextColor(lab.isCalibratedDirection() ? Color.GREEN : Color.RED);

            // Angle text is the signed two-decimal value, a space, then the R.string.deg text.
            tvTabSensorCalibrationDirectionLeft.setText(numberFormat(lab.getCalibrationDirectionZAlphaLeft()) + " " + getResources().getString(R.string.deg));
            tvTabSensorCalibrationDirectionRight.setText(numberFormat(lab.getCalibrationDirectionZAlphaRight()) + " " + getResources().getString(R.string.deg));
        }

        // SYNCHRONIZATION
        if(tvTabSensorSynchronization != null){
            // The status text and its green or red colour both follow isSynchronized. The per-side
            // time differences below are drawn whatever that flag says.
            tvTabSensorSynchronization.setText(lab.isSynchronized() ? R.string.is_synchronized : R.string.is_unsynchronized);
            tvTabSensorSynchronization.setTextColor(lab.isSynchronized() ? Color.GREEN : Color.RED);
        }
        if(tvTabSensorSynchronizationDiffLeft != null){
            // Plain concatenation with no space, so a difference of 12 shows "12ms".
            tvTabSensorSynchronizationDiffLeft.setText(lab.getSynchronizationTimeDiffMsLeft() + "ms");
        }
        if(tvTabSensorSynchronizationDiffRight != null){
            tvTabSensorSynchronizationDiffRight.setText(lab.getSynchronizationTimeDiffMsRight() + "ms");
        }

        // RECORDING STATUS
        if(tvTabRecordingIsFileSaved != null){
            // The status text is fixed wording in the code rather than a string resource. It is
            // green when the recording is saved and red otherwise.
            tvTabRecordingIsFileSaved.setText(lab.isFileSaved() ? "nagranie jest już zapisane do pliku" : "nagranie nie jest zapisane do pliku");
            tvTabRecordingIsFileSaved.setTextColor(lab.isFileSaved() ? Color.GREEN : Color.RED);
        }

        // FREQUENCY
        if(bFrequency26Hz != null)
        {
            // Exactly one rate button turns green when the library reports 26, 52 or 104. Any
            // other rate leaves all three gray.
            bFrequency26Hz.setBackgroundColor(lab.getFrequency() == 26 ? Color.GREEN : Color.GRAY);
        }
        if(bFrequency52Hz != null)
        {
            bFrequency52Hz.setBackgroundColor(lab.getFrequency() == 52 ? Color.GREEN : Color.GRAY);
        }
        if(bFrequency104Hz != null)
        {
            bFrequency104Hz.setBackgroundColor(lab.getFrequency() == 104 ? Color.GREEN : Color.GRAY);
        }

        // Keeps the analyzer views current on the full-refresh tick too. On even ticks the
        // analyzer is drawn once, from here.
        refreshAnalyzer();
    }

    /**
     * Maps a 0 to 100 score to a hue that runs from 120 down to 0 at full saturation and
     * brightness. A score of 0 gives hue 120, 50 gives 60 (yellow), 80 gives 24 and 100 gives 0.
     * Every caller here clamps to 0 or more first, so a negative value, which would give a hue
     * past 120, never arrives.
     */
    private int getGreenYellowRedColor(double value){
        // 0 maps to green, 100 to red; values above 100 give gray
        double v = (100 - value) / 100;
        if(v < 0){
            return Color.GRAY;
        }
        return Color.HSVToColor(new float[]{(float) v * 120, 1, 1});
    }
    /**
     * Redraws the analyzer tab from one snapshot taken by analyzerGetLastResult, so all fields
     * come from the same result. Each metric appears three ways per side: the latest step, AvgPart
     * and AvgAll. The left and right halves repeat the same formatting.
     */
    public void refreshAnalyzer()
    {
        // Same API 26 floor as refresh, so on older devices the analyzer views keep their layout
        // values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        TextView tvAnalyzerAvgAllCadenceLeft = findViewById(R.id.tvAnalyzerAvgAllCadenceLeft);
        TextView tvAnalyzerAvgAllCadenceRight = findViewById(R.id.tvAnalyzerAvgAllCadenceRight);
        TextView tvAnalyzerAvgAllLengthLeft = findViewById(R.id.tvAnalyzerAvgAllLengthLeft);
        TextView tvAnalyzerAvgAllLengthRight = findViewById(R.id.tvAnalyzerAvgAllLengthRight);
        TextView tvAnalyzerAvgAllSkillLevelLeft = findViewById(R.id.tvAnalyzerAvgAllSkillLevelLeft);
        TextView tvAnalyzerAvgAllSkillLevelRight = findViewById(R.id.tvAnalyzerAvgAllSkillLevelRight);
        TextView tvAnalyzerAvgAllPronationLevelLeft = findViewById(R.id.tvAnalyzerAvgAllPronationLevelLeft);
        TextView tvAnalyzerAvgAllPronationLevelRight = findViewById(R.id.tvAnalyzerAvgAllPronationLevelRight);
        TextView tvAnalyzerAvgAllStepTimeLeft = findViewById(R.id.tvAnalyzerAvgAllStepTimeLeft);
        TextView tvAnalyzerAvgAllStepTimeRight = findViewById(R.id.tvAnalyzerAvgAllStepTimeRight);
        TextView tvAnalyzerAvgAllSupinationLevelLeft = findViewById(R.id.tvAnalyzerAvgAllSupinationLevelLeft);
        TextView tvAnalyzerAvgAllSupinationLevelRight = findViewById(R.id.tvAnalyzerAvgAllSupinationLevelRight);
        TextView tvAnalyzerAvgAllSpeedLeft = findViewById(R.id.tvAnalyzerAvgAllSpeedLeft);
        TextView tvAnalyzerAvgAllSpeedRight = findViewById(R.id.tvAnalyzerAvgAllSpeedRight);

        TextView tvAnalyzerAvgPartCadenceLeft = findViewById(R.id.tvAnalyzerAvgPartCadenceLeft);
        TextView tvAnalyzerAvgPartCadenceRight = findViewById(R.id.tvAnalyzerAvgPartCadenceRight);
        TextView tvAnalyzerAvgPartLengthLeft = findViewById(R.id.tvAnalyzerAvgPartLengthLeft);
        TextView tvAnalyzerAvgPartLengthRight = findViewById(R.id.tvAnalyzerAvgPartLengthRight);
        TextView tvAnalyzerAvgPartSkillLevelLeft = findViewById(R.id.tvAnalyzerAvgPartSkillLevelLeft);
        TextView tvAnalyzerAvgPartSkillLevelRight = findViewById(R.id.tvAnalyzerAvgPartSkillLevelRight);
        TextView tvAnalyzerAvgPartPronationLevelLeft = findViewById(R.id.tvAnalyzerAvgPartPronationLevelLeft);
        TextView tvAnalyzerAvgPartPronationLevelRight = findViewById(R.id.tvAnalyzerAvgPartPronationLevelRight);
        TextView tvAnalyzerAvgPartStepTimeLeft = findViewById(R.id.tvAnalyzerAvgPartStepTimeLeft);
        TextView tvAnalyzerAvgPartStepTimeRight = findViewById(R.id.tvAnalyzerAvgPartStepTimeRight);
        TextView tvAnalyzerAvgPartSupinationLevelLeft = findViewById(R.id.tvAnalyzerAvgPartSupinationLevelLeft);
        TextView tvAnalyzerAvgPartSupinationLevelRight = findViewById(R.id.tvAnalyzerAvgPartSupinationLevelRight);
        TextView tvAnalyzerAvgPartSpeedLeft = findViewById(R.id.tvAnalyzerAvgPartSpeedLeft);
        TextView tvAnalyzerAvgPartSpeedRight = findViewById(R.id.tvAnalyzerAvgPartSpeedRight);

        TextView tvAnalyzerCadenceLeft = findViewById(R.id.tvAnalyzerCadenceLeft);
        TextView tvAnalyzerCadenceRight = findViewById(R.id.tvAnalyzerCadenceRight);
        TextView tvAnalyzerLengthLeft = findViewById(R.id.tvAnalyzerLengthLeft);
        TextView tvAnalyzerLengthRight = findViewById(R.id.tvAnalyzerLengthRight);
        TextView tvAnalyzerSkillLevelLeft = findViewById(R.id.tvAnalyzerSkillLevelLeft);
        TextView tvAnalyzerSkillLevelRight = findViewById(R.id.tvAnalyzerSkillLevelRight);
        TextView tvAnalyzerPronationLevelLeft = findViewById(R.id.tvAnalyzerPronationLevelLeft);
        TextView tvAnalyzerPronationLevelRight = findViewById(R.id.tvAnalyzerPronationLevelRight);
        TextView tvAnalyzerStepTimeLeft = findViewById(R.id.tvAnalyzerStepTimeLeft);
        TextView tvAnalyzerStepTimeRight = findViewById(R.id.tvAnalyzerStepTimeRight);
        TextView tvAnalyzerSupinationLevelLeft = findViewById(R.id.tvAnalyzerSupinationLevelLeft);
        TextView tvAnalyzerSupinationLevelRight = findViewById(R.id.tvAnalyzerSupinationLevelRight);
        TextView tvAnalyzerSpeedLeft = findViewById(R.id.tvAnalyzerSpeedLeft);
        TextView tvAnalyzerSpeedRight = findViewById(R.id.tvAnalyzerSpeedRight);

        TextView tvAnalyzerAngleMinLeft = findViewById(R.id.tvAnalyzerAngleMinLeft);
        TextView tvAnalyzerAngleMinRight = findViewById(R.id.tvAnalyzerAngleMinRight);
        TextView tvAnalyzerAvgAllAngleMinLeft = findViewById(R.id.tvAnalyzerAvgAllAngleMinLeft);
        TextView tvAnalyzerAvgAllAngleMinRight = findViewById(R.id.tvAnalyzerAvgAllAngleMinRight);
        TextView tvAnalyzerAvgPartAngleMinLeft = findViewById(R.id.tvAnalyzerAvgPartAngleMinLeft);
        TextView tvAnalyzerAvgPartAngleMinRight = findViewById(R.id.tvAnalyzerAvgPartAngleMinRight);

        TextView tvAnalyzerAngleMaxLeft = findViewById(R.id.tvAnalyzerAngleMaxLeft);
        TextView tvAnalyzerAngleMaxRight = findViewById(R.id.tvAnalyzerAngleMaxRight);
        TextView tvAnalyzerAvgAllAngleMaxLeft = findViewById(R.id.tvAnalyzerAvgAllAngleMaxLeft);
        TextView tvAnalyzerAvgAllAngleMaxRight = findViewById(R.id.tvAnalyzerAvgAllAngleMaxRight);
        TextView tvAnalyzerAvgPartAngleMaxLeft = findViewById(R.id.tvAnalyzerAvgPartAngleMaxLeft);
        TextView tvAnalyzerAvgPartAngleMaxRight = findViewById(R.id.tvAnalyzerAvgPartAngleMaxRight);

        TextView tvAnalyzerAngleAvgLeft = findViewById(R.id.tvAnalyzerAngleAvgLeft);
        TextView tvAnalyzerAngleAvgRight = findViewById(R.id.tvAnalyzerAngleAvgRight);
        TextView tvAnalyzerAvgAllAngleAvgLeft = findViewById(R.id.tvAnalyzerAvgAllAngleAvgLeft);
        TextView tvAnalyzerAvgAllAngleAvgRight = findViewById(R.id.tvAnalyzerAvgAllAngleAvgRight);
        TextView tvAnalyzerAvgPartAngleAvgLeft = findViewById(R.id.tvAnalyzerAvgPartAngleAvgLeft);
        TextView tvAnalyzerAvgPartAngleAvgRight = findViewById(R.id.tvAnalyzerAvgPartAngleAvgRight);


        TextView tvAnalyzerCounterValidLeft = findViewById(R.id.tvAnalyzerCounterLeft);
        TextView tvAnalyzerCounterValidRight = findViewById(R.id.tvAnalyzerCounterRight);
        TextView tvAnalyzerCounterAllLeft = findViewById(R.id.tvAnalyzerCounterAllLeft);
        TextView tvAnalyzerCounterAllRight = findViewById(R.id.tvAnalyzerCounterAllRight);
        TextView tvAnalyzerTotalTimeLeft = findViewById(R.id.tvAnalyzerTotalTimeLeft);
        TextView tvAnalyzerTotalTimeRight = findViewById(R.id.tvAnalyzerTotalTimeRight);
        TextView tvAnalyzerTotalLengthLeft = findViewById(R.id.tvAnalyzerTotalLengthLeft);
        TextView tvAnalyzerTotalLengthRight = findViewById(R.id.tvAnalyzerTotalLengthRight);

        Button bAnalyzerClear = findViewById(R.id.bAnalyzerClear);
        Button bAnalyzerStart = findViewById(R.id.bAnalyzerStopWatchStart);
        Button bAnalyzerStop = findViewById(R.id.bAnalyzerStopWatchStop);
        Button bAnalyzerOn = findViewById(R.id.bAnalyzerOn);
        Button bAnalyzerOff = findViewById(R.id.bAnalyzerOff);
        Button bAnalyzerSave = findViewById(R.id.bAnalyzerSave);


        FenlenorLab lab = FenlenorLab.getInstance();
        // Fetched once per call and used without a null check. analyzerGetLastResult must
        // therefore return an object with both a left and a right part even before any step is
        // analysed.
        FenlenorAnalyzerResult result = lab.analyzerGetLastResult();

        if(bAnalyzerStart != null)
        {
            // The stopwatch buttons swap like the recording buttons and are disabled while the
            // analyzer is off. The On and Off pair below swaps on analyzerIsOn.
            bAnalyzerStart.setVisibility(lab.analyzerIsStopwatchRunning() ? View.INVISIBLE : View.VISIBLE);
            bAnalyzerStart.setEnabled(lab.analyzerIsOn());
        }
        if(bAnalyzerStop != null)
        {
            bAnalyzerStop.setVisibility(lab.analyzerIsStopwatchRunning() ? View.VISIBLE : View.INVISIBLE);
            bAnalyzerStop.setEnabled(lab.analyzerIsOn());
        }
        if(bAnalyzerOn != null)
        {
            bAnalyzerOn.setVisibility(lab.analyzerIsOn() ? View.INVISIBLE : View.VISIBLE);
        }
        if(bAnalyzerOff != null)
        {
            bAnalyzerOff.setVisibility(lab.analyzerIsOn() ? View.VISIBLE : View.INVISIBLE);
        }

        // ###############################
        if(tvAnalyzerLengthLeft != null)
        {
            // Latest-step values take the colour of their side's isValid flag: green when valid,
            // red otherwise. The averages keep their layout colour.
            tvAnalyzerLengthLeft.setTextColor(result.getResultLeft().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerCadenceLeft != null)
        {
            tvAnalyzerCadenceLeft.setTextColor(result.getResultLeft().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerStepTimeLeft != null)
        {
            tvAnalyzerStepTimeLeft.setTextColor(result.getResultLeft().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerSpeedLeft != null)
        {
            tvAnalyzerSpeedLeft.setTextColor(result.getResultLeft().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerCadenceLeft != null)
        {
            tvAnalyzerCadenceLeft.setTextColor(result.getResultLeft().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerSkillLevelLeft != null)
        {
            tvAnalyzerSkillLevelLeft.setTextColor(result.getResultLeft().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerLengthRight != null)
        {
            tvAnalyzerLengthRight.setTextColor(result.getResultRight().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerCadenceRight != null)
        {
            tvAnalyzerCadenceRight.setTextColor(result.getResultRight().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerStepTimeRight != null)
        {
            tvAnalyzerStepTimeRight.setTextColor(result.getResultRight().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerSpeedRight != null)
        {
            tvAnalyzerSpeedRight.setTextColor(result.getResultRight().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerCadenceRight != null)
        {
            tvAnalyzerCadenceRight.setTextColor(result.getResultRight().isValid() ? Color.GREEN : Color.RED);
        }
        if(tvAnalyzerSkillLevelRight != null)
        {
            tvAnalyzerSkillLevelRight.setTextColor(result.getResultRight().isValid() ? Color.GREEN : Color.RED);
        }


        if(tvAnalyzerAvgAllLengthLeft != null)
        {
            // %.0f rounds to a whole number with no decimals, so 63.6 shows "64".
            tvAnalyzerAvgAllLengthLeft.setText(String.format("%.0f", result.getResultLeft().getStepLengthAvgAll()));
        }
        if(tvAnalyzerAvgPartLengthLeft != null)
        {
            tvAnalyzerAvgPartLengthLeft.setText(String.format("%.0f", result.getResultLeft().getStepLengthAvgPart()));
        }
        if(tvAnalyzerLengthLeft != null)
        {
            tvAnalyzerLengthLeft.setText(String.format("%.0f", result.getResultLeft().getStepLength()));
        }



        if(tvAnalyzerAvgAllCadenceLeft != null) // spm
        {
            tvAnalyzerAvgAllCadenceLeft.setText(String.format("%.0f", result.getResultLeft().getStepCadenceAvgAll()));
        }
        if(tvAnalyzerAvgPartCadenceLeft != null) // spm
        {
            tvAnalyzerAvgPartCadenceLeft.setText(String.format("%.0f", result.getResultLeft().getStepCadenceAvgPart()));
        }
        if(tvAnalyzerCadenceLeft != null) // spm
        {
            // The latest cadence is also rounded, so it follows the same validity colour but never
            // shows a fraction.
            tvAnalyzerCadenceLeft.setText(String.format("%.0f", result.getResultLeft().getStepCadence()));
        }

        if(tvAnalyzerAvgAllStepTimeLeft != null) // ms
        {
            tvAnalyzerAvgAllStepTimeLeft.setText(String.format("%.0f", result.getResultLeft().getStepTimeAvgAll()));
        }
        if(tvAnalyzerAvgPartStepTimeLeft != null) // ms
        {
            tvAnalyzerAvgPartStepTimeLeft.setText(String.format("%.0f", result.getResultLeft().getStepTimeAvgPart()));
        }
        if(tvAnalyzerStepTimeLeft != null) // ms
        {
            // Step time is rounded the same way, for example 412.7 shows "413".
            tvAnalyzerStepTimeLeft.setText(String.format("%.0f", result.getResultLeft().getStepTime()));
        }

        if(tvAnalyzerAvgAllSpeedLeft != null) // km/h
        {
            // Speed is multiplied by 3.6, which turns metres per second into km/h, and keeps two
            // decimals. For example, 2.5 shows "9.00".
            tvAnalyzerAvgAllSpeedLeft.setText(String.format("%.2f", (result.getResultLeft().getSpeedAvgAll() * 3.6f)));
        }
        if(tvAnalyzerAvgPartSpeedLeft != null) // km/h
        {
            tvAnalyzerAvgPartSpeedLeft.setText(String.format("%.2f", (result.getResultLeft().getSpeedAvgPart() * 3.6f)));
        }
        if(tvAnalyzerSpeedLeft != null) // km/h
        {
            tvAnalyzerSpeedLeft.setText(String.format("%.2f", (result.getResultLeft().getSpeed() * 3.6f)));
        }


        if(tvAnalyzerAvgAllSkillLevelLeft != null)
        {
            // Skill level keeps one decimal, so 3.46 shows "3.5".
            tvAnalyzerAvgAllSkillLevelLeft.setText(String.format("%.1f", result.getResultLeft().getSkillLevelAvgAll()));
        }
        if(tvAnalyzerAvgPartSkillLevelLeft != null)
        {
            tvAnalyzerAvgPartSkillLevelLeft.setText(String.format("%.1f", result.getResultLeft().getSkillLevelAvgPart()));
        }
        if(tvAnalyzerSkillLevelLeft != null)
        {
            tvAnalyzerSkillLevelLeft.setText(String.format("%.1f", result.getResultLeft().getSkillLevel()));
        }


        if(tvAnalyzerAvgAllPronationLevelLeft != null)
        {
            // One signed level feeds both the pronation and the supination views. Positive values
            // show here, and zero or below shows "0.00". The background uses the level times 50 on
            // the colour scale, so 1.0 scores 50 (yellow), 2.0 scores 100 (red), and anything
            // above 2.0 turns gray.
            tvAnalyzerAvgAllPronationLevelLeft.setText(String.format("%.2f", result.getResultLeft().getPronationSupinationLevelAvgAll() > 0 ? result.getResultLeft().getPronationSupinationLevelAvgAll() : 0));
            // ppr is the colour score. For example, a level of 0.8 gives 40, which is hue 72, a
            // yellow-green.
            double ppr = result.getResultLeft().getPronationSupinationLevelAvgAll() > 0 ? result.getResultLeft().getPronationSupinationLevelAvgAll() * 50 : 0;
            tvAnalyzerAvgAllPronationLevelLeft.setBackgroundColor(this.getGreenYellowRedColor(ppr));
        }
        if(tvAnalyzerAvgPartPronationLevelLeft != null)
        {
            tvAnalyzerAvgPartPronationLevelLeft.setText(String.format("%.2f", result.getResultLeft().getPronationSupinationLevelAvgPart() > 0 ? result.getResultLeft().getPronationSupinationLevelAvgPart() : 0));
            // Same split and scale for the AvgPart level, computed inline instead of through a
            // local.
            tvAnalyzerAvgPartPronationLevelLeft.setBackgroundColor(this.getGreenYellowRedColor(result.getResultLeft().getPronationSupinationLevelAvgPart() > 0 ? result.getResultLeft().getPronationSupinationLevelAvgPart() * 50 : 0));
        }
        if(tvAnalyzerPronationLevelLeft != null)
        {
            tvAnalyzerPronationLevelLeft.setText(String.format("%.2f", result.getResultLeft().getPronationSupinationLevel() > 0 ? result.getResultLeft().getPronationSupinationLevel() : 0));
            tvAnalyzerPronationLevelLeft.setBackgroundColor(this.getGreenYellowRedColor(result.getResultLeft().getPronationSupinationLevel() > 0 ? result.getResultLeft().getPronationSupinationLevel() * 50 : 0));
        }

        if(tvAnalyzerAvgAllSupinationLevelLeft != null)
        {
            // Supination takes the negative level with its sign flipped. A level of -1.2 shows
            // "1.20" and scores 60, which is hue 48, while the matching pronation view shows
            // "0.00" on green.
            tvAnalyzerAvgAllSupinationLevelLeft.setText(String.format("%.2f", result.getResultLeft().getPronationSupinationLevelAvgAll() < 0 ? result.getResultLeft().getPronationSupinationLevelAvgAll() * -1 : 0));
            tvAnalyzerAvgAllSupinationLevelLeft.setBackgroundColor(this.getGreenYellowRedColor(result.getResultLeft().getPronationSupinationLevelAvgAll() < 0 ? (result.getResultLeft().getPronationSupinationLevelAvgAll() * -1) * 50 : 0));
        }
        if(tvAnalyzerAvgPartSupinationLevelLeft != null)
        {
            tvAnalyzerAvgPartSupinationLevelLeft.setText(String.format("%.2f", result.getResultLeft().getPronationSupinationLevelAvgPart() < 0 ? result.getResultLeft().getPronationSupinationLevelAvgPart() * -1 : 0));
            // Same flip for the AvgPart level, so pronation and supination for one window never
            // both show a non-zero value.
            tvAnalyzerAvgPartSupinationLevelLeft.setBackgroundColor(this.getGreenYellowRedColor(result.getResultLeft().getPronationSupinationLevelAvgPart() < 0 ? (result.getResultLeft().getPronationSupinationLevelAvgPart() * -1) * 50 : 0));
        }
        if(tvAnalyzerSupinationLevelLeft != null)
        {
            tvAnalyzerSupinationLevelLeft.setText(String.format("%.2f", result.getResultLeft().getPronationSupinationLevel() < 0 ? result.getResultLeft().getPronationSupinationLevel() * -1 : 0));
            tvAnalyzerSupinationLevelLeft.setBackgroundColor(this.getGreenYellowRedColor(result.getResultLeft().getPronationSupinationLevel() < 0 ? (result.getResultLeft().getPronationSupinationLevel() * -1) * 50 : 0));
        }

        if(tvAnalyzerAvgAllAngleMinLeft != null) // stopnie
        {
            tvAnalyzerAvgAllAngleMinLeft.setText(String.format("%.0f", result.getResultLeft().getAngleMinAvgAll()));
        }
        if(tvAnalyzerAvgPartAngleMinLeft != null) // stopnie
        {
            tvAnalyzerAvgPartAngleMinLeft.setText(String.format("%.0f", result.getResultLeft().getAngleMinAvgPart()));
        }
        if(tvAnalyzerAngleMinLeft != null) // stopnie
        {
            // Angles are rounded to whole numbers like the step lengths. The unit is not added to
            // the text.
            tvAnalyzerAngleMinLeft.setText(String.format("%.0f", result.getResultLeft().getAngleMin()));
        }
        if(tvAnalyzerAvgAllAngleMaxLeft != null) // stopnie
        {
            tvAnalyzerAvgAllAngleMaxLeft.setText(String.format("%.0f", result.getResultLeft().getAngleMaxAvgAll()));
        }
        if(tvAnalyzerAvgPartAngleMaxLeft != null) // stopnie
        {
            tvAnalyzerAvgPartAngleMaxLeft.setText(String.format("%.0f", result.getResultLeft().getAngleMaxAvgPart()));
        }
        if(tvAnalyzerAngleMaxLeft != null) // stopnie
        {
            tvAnalyzerAngleMaxLeft.setText(String.format("%.0f", result.getResultLeft().getAngleMax()));
        }
        if(tvAnalyzerAvgAllAngleAvgLeft != null) // stopnie
        {
            tvAnalyzerAvgAllAngleAvgLeft.setText(String.format("%.0f", result.getResultLeft().getAngleAvgAvgAll()));
        }
        if(tvAnalyzerAvgPartAngleAvgLeft != null) // stopnie
        {
            tvAnalyzerAvgPartAngleAvgLeft.setText(String.format("%.0f", result.getResultLeft().getAngleAvgAvgPart()));
        }
        if(tvAnalyzerAngleAvgLeft != null) // stopnie
        {
            tvAnalyzerAngleAvgLeft.setText(String.format("%.0f", result.getResultLeft().getAngleAvg()));
        }

        if(tvAnalyzerTotalLengthLeft != null)
        {
            // Total length is divided by 100.0 and printed in metres, so 12345 shows "123.45 m".
            // The division is in floating point, so the fraction is kept.
            tvAnalyzerTotalLengthLeft.setText(String.format("%.2f m", result.getResultLeft().getTotalLength() / 100.0));
        }
        if(tvAnalyzerTotalTimeLeft != null)
        {
            // Total time is divided by 1000.0 and printed in seconds with one decimal, so 65432
            // shows "65.4 s".
            tvAnalyzerTotalTimeLeft.setText(String.format("%.1f s", result.getResultLeft().getTotalTime() / 1000.0));
        }
        if(tvAnalyzerCounterAllLeft != null)
        {
            // All steps and valid steps are printed side by side as plain integers, so the two
            // counts can be compared directly.
            tvAnalyzerCounterAllLeft.setText(String.valueOf(result.getResultLeft().getStepsCountAll()));
        }
        if(tvAnalyzerCounterValidLeft != null)
        {
            tvAnalyzerCounterValidLeft.setText(String.valueOf(result.getResultLeft().getStepsCountValid()));
        }

        // RIGHT ################################

        if(tvAnalyzerAvgAllLengthRight != null)
        {
            // The right side mirrors the left block field for field, reading getResultRight. A
            // formatting change on one side needs the same change here.
            tvAnalyzerAvgAllLengthRight.setText(String.format("%.0f", result.getResultRight().getStepLengthAvgAll()));
        }
        if(tvAnalyzerAvgPartLengthRight != null)
        {
            tvAnalyzerAvgPartLengthRight.setText(String.format("%.0f", result.getResultRight().getStepLengthAvgPart()));
        }
        if(tvAnalyzerLengthRight != null)
        {
            tvAnalyzerLengthRight.setText(String.format("%.0f", result.getResultRight().getStepLength()));
        }


        if(tvAnalyzerAvgAllCadenceRight != null) // spm
        {
            tvAnalyzerAvgAllCadenceRight.setText(String.format("%.0f", result.getResultRight().getStepCadenceAvgAll()));
        }
        if(tvAnalyzerAvgPartCadenceRight != null) // spm
        {
            tvAnalyzerAvgPartCadenceRight.setText(String.format("%.0f", result.getResultRight().getStepCadenceAvgPart()));
        }
        if(tvAnalyzerCadenceRight != null) // spm
        {
            tvAnalyzerCadenceRight.setText(String.format("%.0f", result.getResultRight().getStepCadence()));
        }

        if(tvAnalyzerAvgAllStepTimeRight != null) // ms
        {
            tvAnalyzerAvgAllStepTimeRight.setText(String.format("%.0f", result.getResultRight().getStepTimeAvgAll()));
        }
        if(tvAnalyzerAvgPartStepTimeRight != null) // ms
        {
            tvAnalyzerAvgPartStepTimeRight.setText(String.format("%.0f", result.getResultRight().getStepTimeAvgPart()));
        }
        if(tvAnalyzerStepTimeRight != null) // ms
        {
            tvAnalyzerStepTimeRight.setText(String.format("%.0f", result.getResultRight().getStepTime()));
        }

        if(tvAnalyzerAvgAllSpeedRight != null) // km/h
        {
            // Right-side speeds use the same factor of 3.6 and two decimals as the left.
            tvAnalyzerAvgAllSpeedRight.setText(String.format("%.2f", (result.getResultRight().getSpeedAvgAll() * 3.6)));
        }
        if(tvAnalyzerAvgPartSpeedRight != null) // km/h
        {
            tvAnalyzerAvgPartSpeedRight.setText(String.format("%.2f", (result.getResultRight().getSpeedAvgPart() * 3.6)));
        }
        if(tvAnalyzerSpeedRight != null) // km/h
        {
            tvAnalyzerSpeedRight.setText(String.format("%.2f", (result.getResultRight().getSpeed() * 3.6)));
        }


        if(tvAnalyzerAvgAllSkillLevelRight != null)
        {
            tvAnalyzerAvgAllSkillLevelRight.setText(String.format("%.1f", result.getResultRight().getSkillLevelAvgAll()));
        }
        if(tvAnalyzerAvgPartSkillLevelRight != null)
        {
            tvAnalyzerAvgPartSkillLevelRight.setText(String.format("%.1f", result.getResultRight().getSkillLevelAvgPart()));
        }
        if(tvAnalyzerSkillLevelRight != null)
        {
            tvAnalyzerSkillLevelRight.setText(String.format("%.1f", result.getResultRight().getSkillLevel()));
        }


        if(tvAnalyzerAvgAllPronationLevelRight != null)
        {
            // Same sign split and times-50 colour scale as the left pronation views.
            tvAnalyzerAvgAllPronationLevelRight.setText(String.format("%.2f", result.getResultRight().getPronationSupinationLevelAvgAll() > 0 ? result.getResultRight().getPronationSupinationLevelAvgAll() : 0));
            double ppr = result.getResultRight().getPronationSupinationLevelAvgAll() > 0 ? result.getResultRight().getPronationSupinationLevelAvgAll() * 50 : 0;
            tvAnalyzerAvgAllPronationLevelRight.setBackgroundColor(this.getGreenYellowRedColor(ppr));
        }
        if(tvAnalyzerAvgPartPronationLevelRight != null)
        {
            tvAnalyzerAvgPartPronationLevelRight.setText(String.format("%.2f", result.getResultRight().getPronationSupinationLevelAvgPart() > 0 ? result.getResultRight().getPronationSupinationLevelAvgPart() : 0));
            tvAnalyzerAvgPartPronationLevelRight.setBackgroundColor(this.getGreenYellowRedColor(result.getResultRight().getPronationSupinationLevelAvgPart() > 0 ? result.getResultRight().getPronationSupinationLevelAvgPart() * 50 : 0));
        }
        if(tvAnalyzerPronationLevelRight != null)
        {
            tvAnalyzerPronationLevelRight.setText(String.format("%.2f", result.getResultRight().getPronationSupinationLevel() > 0 ? result.getResultRight().getPronationSupinationLevel() : 0));
            tvAnalyzerPronationLevelRight.setBackgroundColor(this.getGreenYellowRedColor(result.getResultRight().getPronationSupinationLevel() > 0 ? result.getResultRight().getPronationSupinationLevel() * 50 : 0));
        }

        if(tvAnalyzerAvgAllSupinationLevelRight != null)
        {
            // The right supination views flip negative levels exactly like the left ones.
            tvAnalyzerAvgAllSupinationLevelRight.setText(String.format("%.2f", result.getResultRight().getPronationSupinationLevelAvgAll() < 0 ? result.getResultRight().getPronationSupinationLevelAvgAll() * -1 : 0));
            tvAnalyzerAvgAllSupinationLevelRight.setBackgroundColor(this.getGreenYellowRedColor(result.getResultRight().getPronationSupinationLevelAvgAll() < 0 ? (result.getResultRight().getPronationSupinationLevelAvgAll() * -1) * 50 : 0));
        }
        if(tvAnalyzerAvgPartSupinationLevelRight != null)
        {
            tvAnalyzerAvgPartSupinationLevelRight.setText(String.format("%.2f", result.getResultRight().getPronationSupinationLevelAvgPart() < 0 ? result.getResultRight().getPronationSupinationLevelAvgPart() * -1 : 0));
            tvAnalyzerAvgPartSupinationLevelRight.setBackgroundColor(this.getGreenYellowRedColor(result.getResultRight().getPronationSupinationLevelAvgPart() < 0 ? (result.getResultRight().getPronationSupinationLevelAvgPart() * -1) * 50 : 0));
        }
        if(tvAnalyzerSupinationLevelRight != null)
        {
            tvAnalyzerSupinationLevelRight.setText(String.format("%.2f", result.getResultRight().getPronationSupinationLevel() < 0 ? result.getResultRight().getPronationSupinationLevel() * -1 : 0));
            tvAnalyzerSupinationLevelRight.setBackgroundColor(this.getGreenYellowRedColor(result.getResultRight().getPronationSupinationLevel() < 0 ? (result.getResultRight().getPronationSupinationLevel() * -1) * 50 : 0));
        }

        if(tvAnalyzerAvgAllAngleMinRight != null) // stopnie
        {
            tvAnalyzerAvgAllAngleMinRight.setText(String.format("%.0f", result.getResultRight().getAngleMinAvgAll()));
        }
        if(tvAnalyzerAvgPartAngleMinRight != null) // stopnie
        {
            tvAnalyzerAvgPartAngleMinRight.setText(String.format("%.0f", result.getResultRight().getAngleMinAvgPart()));
        }
        if(tvAnalyzerAngleMinRight != null) // stopnie
        {
            tvAnalyzerAngleMinRight.setText(String.format("%.0f", result.getResultRight().getAngleMin()));
        }
        if(tvAnalyzerAvgAllAngleMaxRight != null) // stopnie
        {
            tvAnalyzerAvgAllAngleMaxRight.setText(String.format("%.0f", result.getResultRight().getAngleMaxAvgAll()));
        }
        if(tvAnalyzerAvgPartAngleMaxRight != null) // stopnie
        {
            tvAnalyzerAvgPartAngleMaxRight.setText(String.format("%.0f", result.getResultRight().getAngleMaxAvgPart()));
        }
        if(tvAnalyzerAngleMaxRight != null) // stopnie
        {
            tvAnalyzerAngleMaxRight.setText(String.format("%.0f", result.getResultRight().getAngleMax()));
        }
        if(tvAnalyzerAvgAllAngleAvgRight != null) // stopnie
        {
            tvAnalyzerAvgAllAngleAvgRight.setText(String.format("%.0f", result.getResultRight().getAngleAvgAvgAll()));
        }
        if(tvAnalyzerAvgPartAngleAvgRight != null) // stopnie
        {
            tvAnalyzerAvgPartAngleAvgRight.setText(String.format("%.0f", result.getResultRight().getAngleAvgAvgPart()));
        }
        if(tvAnalyzerAngleAvgRight != null) // stopnie
        {
            tvAnalyzerAngleAvgRight.setText(String.format("%.0f", result.getResultRight().getAngleAvg()));
        }

        if(tvAnalyzerTotalLengthRight != null)
        {
            // Same centimetre-to-metre and millisecond-to-second conversions as the left totals.
            tvAnalyzerTotalLengthRight.setText(String.format("%.2f m", result.getResultRight().getTotalLength() / 100.0));
        }
        if(tvAnalyzerTotalTimeRight != null)
        {
            tvAnalyzerTotalTimeRight.setText(String.format("%.1f s", result.getResultRight().getTotalTime() / 1000.0));
        }
        if(tvAnalyzerCounterAllRight != null)
        {
            tvAnalyzerCounterAllRight.setText(String.valueOf(result.getResultRight().getStepsCountAll()));
        }
        if(tvAnalyzerCounterValidRight != null)
        {
            tvAnalyzerCounterValidRight.setText(String.valueOf(result.getResultRight().getStepsCountValid()));
        }
    }




    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request, which answers later and asynchronously, and returns false. The caller's action is
     * skipped on this click, and the user presses the button again after granting. Every caller
     * here passes request code 112.
     */
    public static boolean checkPermission(Activity activity, String permissionName, int requestCode){
        if(ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{permissionName}, requestCode);
            return false;
        }
        return true;
    }








    /**
     * Starts a recording only when none is running, so a repeated button press or volume key does
     * nothing while a recording is on. It gives immediate feedback: a short beep and, on API 26
     * and up, a 200 ms vibration, then a second beep two seconds later.
     */
    private void recordingStart(){
        if(!FenlenorLab.getInstance().isRecording()) {
            // The Runnable handed to the library plays a one-second DTMF 9 tone whenever the
            // library runs it. It captures this activity's toneGenerator.
            FenlenorLab.getInstance().recordingStart(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 1000);
                }
            });
            // The 200 ms beep plays right after the library call, before the vibration.
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP, 200);

            // VibrationEffect exists only from API 26, so older devices get the beeps but no
            // vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            }

            // Posted explicitly to the main looper, so the delayed beep runs on the UI thread
            // whichever thread called this. The 2000 ms delay separates the two start beeps.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 200);
                }
            }, 2000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        // The volume keys act as a hands-free control only after both gravity and direction
        // calibration; until then they do nothing here. With the analyzer on they toggle its
        // stopwatch, otherwise they start or stop a recording.
        FenlenorLab lab = FenlenorLab.getInstance();
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(lab.isCalibratedDirection() && lab.isCalibratedGravity()) {
                    if (lab.analyzerIsOn()) {
                        if (lab.analyzerIsStopwatchRunning()) {
                            // The same 200 ms tone marks both stopwatch start and stop, and it
                            // plays before the library call.
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 200);
                            lab.analyzerStopwatchStop();
                        } else {
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 200);
                            lab.analyzerStopwatchStart();
                        }
                    }else {
                        if (lab.isRecording()) {
                            // Stopping by key plays no tone here. The screen catches up on the
                            // next timer tick, because onKeyDown does not call refresh.
                            lab.recordingStop();
                        } else {
                            recordingStart();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // super receives every key, including the volume keys handled above, so nothing is
        // consumed here.
        return super.onKeyDown(keyCode, e);
    }


    @Override
    public void onClick(View view) {
        // One listener for all tab buttons, dispatched on view id. An id not listed below reaches
        // only the final refresh.
        int id = view.getId();
        FenlenorLab lab = FenlenorLab.getInstance();


        // ******************* TAB SENSORS
        if(id == R.id.bTabSensorsConnect){
            // && short-circuits: while location is denied, only that permission is requested on
            // this click, and Bluetooth is checked on a later press. sensorsConnect runs only once
            // both checks pass.
            if(checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, 112) &&
                checkPermission(this, Manifest.permission.BLUETOOTH, 112)){

                lab.sensorsConnect();
                toast("Nawiązywanie połączenia może zająć kilkanaście sekund");
            }else{
                toast("Brak uprawnień do Bluetooth oraz Lokalizacji");
            }
        }else if(id == R.id.bTabSensorsDisconnect){
            // Disconnect is not gated on permissions. The status texts turn red on the refresh
            // that follows.
            lab.sensorsDisconnect();
        }else if(id == R.id.bTabSensorsLedLeft){
            lab.sensorLedToggleLeft();
        }else if(id == R.id.bTabSensorsLedRight){
            lab.sensorLedToggleRight();
        }else if(id == R.id.bTabSensorsSynchronize){
            // Synchronise and both calibrations act only when the dialog's positive button is
            // pressed, and Cancel just closes it. The refresh at the end of onClick runs while the
            // dialog is still open, so their effect shows on a later timer tick.
            new AlertDialog.Builder(TabsActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Synchronizacja zegarów czujników")
                    .setMessage("Stań na baczność. Złącz stopy. Wciśnij SYNCHRONIZUJ. Podskocz.")
                    .setPositiveButton("SYNCHRONIZUJ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toast("Podskocz obunóż...");
                            // lab is captured by the listener as an effectively final local. The
                            // instruction toast goes up right before the library call.
                            lab.sensorsSynchronize();
                        }
                    })
                    .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();

        }else if(id == R.id.bTabSensorsCalibrateDirection){
            new AlertDialog.Builder(TabsActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Kalibracja kierunku dla sensorów")
                    .setMessage("Stań na baczność. Złącz stopy i kolana. Stań na palcach. Wciśnij KALIBRUJ.")
                    .setPositiveButton("KALIBRUJ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Direction calibration result is shown through isCalibratedDirection
                            // and the per-side angles drawn in refresh.
                            lab.sensorsCalibrateDirection();
                        }
                    })
                    .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
        }else if(id == R.id.bTabSensorsCalibrate){
            new AlertDialog.Builder(TabsActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Kalibracja czujników")
                    .setMessage("Stań na baczność. Złącz stopy. Wciśnij KALIBRUJ, gdy będziesz gotowy.")
                    .setPositiveButton("KALIBRUJ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lab.calibrationStart();
                        }
                    })
                    .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
        }


        // TAB LOGS
        else if(id == R.id.bTabLogsClear)
        {
            lab.clearLogs();
        }

        // TAB RECORDING
        else if(id == R.id.bTabRecordingStart)
        {
            // Same path as the volume key, so the not-already-recording check and the feedback
            // beeps apply here too, but without the calibration check.
            recordingStart();
        }else if(id == R.id.bTabRecordingStop)
        {
            // Stopping from the button plays no tone, unlike starting.
            lab.recordingStop();
        }





        else if(id == R.id.bTabRecordingSaveToFile)
        {
            // When permission is missing, the system request is shown and no toast appears; the
            // save happens on a later press once permission is granted. saveToFile's boolean picks
            // between the plain toast and the red error toast.
            if(checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 112)) {
                if (lab.saveToFile()) {
                    toast("Plik został zapisany");
                } else {
                    toastError("Problem z zapisem pliku");
                }
            }
        }
        else if(id == R.id.bTabLogsSave)
        {
            if(checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 112)) {
                // Same permission gate and toast pattern, for the log file.
                if (lab.saveLogsToFile()) {
                    toast("Plik z logiem został zapisany");
                } else {
                    toastError("Problem z zapisem pliku");
                }
            }
        }


        else if(id == R.id.bTabSensorsDeviceLeft ||
                id == R.id.bTabSensorsDeviceRight)
        {
            // Opens device selection for one side. The SENSOR extra is "LEFT" for the left button
            // and "RIGHT" for the other.
            Intent startIntent = new Intent(this, DeviceSelectActivity.class);
            startIntent.putExtra("SENSOR", id == R.id.bTabSensorsDeviceLeft ? "LEFT" : "RIGHT");
            this.startActivity(startIntent);
        }else if(id == R.id.bTabSensorsSetBeta)
        {
            EditText etBeta = TabsActivity.this.findViewById(R.id.etBeta);
            if(etBeta != null) {
                // Text that does not parse as a float, including an empty field, sets beta to 0
                // through stringToFloat.
                lab.setMadgwickBeta(TabsActivity.stringToFloat(etBeta.getText().toString()));
            }
        }
        else if(id == R.id.bChartToggleLeft)
        {
            // These are static fields of TabSensors, shared by every instance of it, so the change
            // outlives any single fragment.
            TabSensors.chartLeftRunning = !TabSensors.chartLeftRunning;
        }
        else if(id == R.id.bChartToggleRight)
        {
            TabSensors.chartRightRunning = !TabSensors.chartRightRunning;
        }
        else if(id == R.id.bChartToggle)
        {
            // Each flag is inverted on its own, not set to one shared value. If left was running
            // and right was stopped, one press stops left and starts right.
            TabSensors.chartLeftRunning = !TabSensors.chartLeftRunning;
            TabSensors.chartRightRunning = !TabSensors.chartRightRunning;
        }else if(id == R.id.bFrequency26Hz)
        {
            // The frequency buttons' colours update through the refresh call at the end of
            // onClick.
            lab.setFrequency(26);
        }else if(id == R.id.bFrequency52Hz)
        {
            lab.setFrequency(52);
        }else if(id == R.id.bFrequency104Hz)
        {
            lab.setFrequency(104);
        }else if(id == R.id.bSensorsStepCountersClear)
        {
            // Clears the live step counters drawn by refresh.
            lab.stepCountersClear();
        }else if(id == R.id.bAnalyzerClear)
        {
            lab.analyzerClear();
        }else if(id == R.id.bAnalyzerOn)
        {
            lab.analyzerOn();
        }else if(id == R.id.bAnalyzerOff)
        {
            lab.analyzerOff();
        }else if(id == R.id.bAnalyzerStopWatchStart)
        {
            // Same stopwatch calls as the volume keys, but without the calibration check or the
            // tone. The button itself is disabled while the analyzer is off.
            lab.analyzerStopwatchStart();
        }else if(id == R.id.bAnalyzerStopWatchStop)
        {
            lab.analyzerStopwatchStop();
        }else if(id == R.id.bAnalyzerSave)
        {
            lab.analyzerSave();
        }else if(id == R.id.panelButton)
        {
            // finish only schedules the close, and control still falls through to refresh below.
            finish();
        }




        // Runs after every click, so the change shows at once instead of on the next two-second
        // tick.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy, so no further ticks post redraws for a destroyed
        // activity.
        stopRefreshTimer();
        super.onDestroy();
    }

}
