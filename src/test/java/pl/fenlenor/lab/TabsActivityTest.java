/*
 * Builds TabsActivity over a freshly made lab and walks its four tabs in order within one test.
 * For each tab it checks the label against a string resource and selects the tab. It then uses
 * reflection over R.id to require that every id whose name starts with one of the given prefixes
 * resolves to a view. Last, it clicks one control and checks the effect on the lab returned by
 * FenlenorLab.getInstance or on the views. The final click, on panelButton, finishes the activity.
 */
package pl.fenlenor.lab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.fenlenor.sdk.FenlenorLab;
import pl.fenlenor.sdk.LabTestSupport;

/** The lab screen: its four tabs, their views, and a click on each tab reaching TabsActivity. */
@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    private ActivityController<TabsActivity> controller;
    private TabsActivity activity;
    private TabLayout tabs;

    @Before
    public void setUp() {
        // The lab is made before the activity is built, and the looper is idled so work posted
        // during setup has run before any view lookup.
        LabTestSupport.newLab(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(TabsActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        activity = controller.get();
        tabs = activity.findViewById(R.id.tabs);
    }

    @After
    public void tearDown() {
        controller.close();
    }

    /** Selects the tab and checks that every id of the layout whose name matches ids is shown. */
    private void select(int tab, int title, String ids) throws Exception {
        assertEquals(activity.getString(title), tabs.getTabAt(tab).getText().toString());
        tabs.getTabAt(tab).select();
        shadowOf(getMainLooper()).idle();
        // R.id fields are static ints, hence getInt(null); the pattern (a|b).* matches names
        // starting with any prefix, so bFrequency covers bFrequency26Hz, and the field name is the
        // failure message.
        for (Field f : R.id.class.getFields()) {
            if (f.getName().matches("(" + ids + ").*")) {
                assertNotNull(f.getName(), activity.findViewById(f.getInt(null)));
            }
        }
    }

    /**
     * The view must exist in the current layout, since performClick is called on the lookup result
     * directly.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void everyTabShowsItsViewsAndItsClicksReachTheActivity() throws Exception {
        FenlenorLab lab = FenlenorLab.getInstance();
        assertEquals("Fenlenor Lab v.1.45", ((TextView) activity.findViewById(R.id.tvAppTitle)).getText().toString());
        assertEquals(4, tabs.getTabCount());

        select(0, R.string.tab_sensors, "bTabSensors|tvTabSensors|bChartToggle|bFrequency|bSensorsStepCountersClear|etBeta|chartLeft|chartRight");
        click(R.id.bFrequency26Hz);
        assertEquals(26, (int) lab.getFrequency());

        select(1, R.string.tab_recording, "bTabRecording|tvRecording|tvTabRecording");
        // commit writes synchronously, so the name is stored before the stop click reads it into
        // tvRecordingPersonName.
        activity.getSharedPreferences("webApp", Context.MODE_PRIVATE).edit().putString("webAppUsername", "Jan Kowalski").commit();
        click(R.id.bTabRecordingStop);
        assertEquals("Jan Kowalski", ((TextView) activity.findViewById(R.id.tvRecordingPersonName)).getText().toString());

        select(2, R.string.tab_analyzer, "bAnalyzer|tvAnalyzer");
        click(R.id.bAnalyzerOn);
        assertTrue(lab.analyzerIsOn());
        // INVISIBLE hides the On button once the analyzer is on while keeping its space in the
        // layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bAnalyzerOn).getVisibility());

        select(3, R.string.tab_logs, "bTabLogs|tvTabLogs");
        TextView log = activity.findViewById(R.id.tvTabLogs);
        assertTrue(log.getParent() instanceof ScrollView);
        // Earlier steps in this test have already written log lines, so the clear has something to
        // remove.
        assertFalse(lab.getLogs().isEmpty());
        click(R.id.bTabLogsClear);
        assertTrue(lab.getLogs().isEmpty());
        // The emptied log view holds three newlines, not an empty string.
        assertEquals("\n\n\n", log.getText().toString());

        click(R.id.panelButton);
        assertTrue(activity.isFinishing());
    }
}
