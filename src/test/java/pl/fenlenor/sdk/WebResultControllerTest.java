/*
 * Checks that FenlenorLab.analyzerSave sends the analyzer's last per-foot averages to a results
 * server running on localhost, and that the server writes them to a file. Each test starts its own
 * server and publishes its URL in the system property fenlenor.web.url. It then builds a new lab,
 * and tearDown undoes both steps. The tests poll the lab's log for the outcome text while running
 * the Robolectric main looper. Stored records are read back from the file as an email, a tab, then
 * a JSON object.
 */
package pl.fenlenor.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.fenlenor.webapp.ResultsServer;

/** Analyzer save through FenlenorLab.analyzerSave against the results API stand-in on localhost. */
@RunWith(RobolectricTestRunner.class)
public class WebResultControllerTest {
    private File file;
    private HttpServer server;
    private FenlenorLab lab;

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("results", ".txt");
        server = ResultsServer.start(0, file);
        // The URL uses the port read back from the running server, not a fixed number, so each
        // test reaches its own server.
        System.setProperty("fenlenor.web.url", "http://localhost:" + server.getAddress().getPort() + "/");
        // Clearing the static instance makes getInstance build a new lab, so values set on
        // lastResult in one test do not carry into the next.
        FenlenorLab.instance = null;
        FenlenorLab.setContext(RuntimeEnvironment.getApplication());
        lab = FenlenorLab.getInstance();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("fenlenor.web.url");
        file.delete();
    }

    private List<String> stored() throws Exception {
        // Lines that start with # are skipped, so only saved records are counted.
        return Files.readAllLines(file.toPath()).stream().filter(l -> !l.startsWith("#")).collect(Collectors.toList());
    }

    private boolean logged(String text) {
        // The scan holds the list's monitor, so it does not iterate while another holder of that
        // lock changes the list.
        synchronized (lab.getLogs()) {
            return lab.getLogs().stream().anyMatch(l -> l.contains(text));
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // This allows at most 200 rounds of 25 ms, about 5 s, and runs the queued main-looper
        // tasks before each check. If the condition never holds, the assert after the loop fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void saveStoresTheTwelveAveragesWithTheSignedInEmail() throws Exception {
        // commit writes the preferences synchronously, so the email and credential are stored
        // before analyzerSave runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("webApp", Context.MODE_PRIVATE).edit()
                .putString("webAppEmail", "ala@example.com").putString("webAppCred", "tajne").commit();
        FenlenorAnalyzerResultFoot left = lab.analyzer.lastResult.left;
        left.stepLengthAvgAll = 0.71;
        left.stepTimeAvgAll = 0.55;
        left.stepCadenceAvgAll = 109;
        left.speedAvgAll = 1.5;
        left.pronationSupinationLevelAvgAll = 0.2;
        FenlenorAnalyzerResultFoot right = lab.analyzer.lastResult.right;
        right.stepLengthAvgAll = 0.69;
        right.stepTimeAvgAll = 0.57;
        right.stepCadenceAvgAll = 105;
        right.speedAvgAll = 1.25;
        right.pronationSupinationLevelAvgAll = -0.3;

        lab.analyzerSave();
        await(() -> logged("Web: zapisano"));

        List<String> lines = stored();
        assertEquals(1, lines.size());
        String[] line = lines.get(0).split("\t");
        assertEquals("ala@example.com", line[0]);
        JSONObject json = new JSONObject(line[1]);
        assertEquals(12, json.length());
        // Speed goes in km/h; the signed level lands in pronation or supination only.
        String[] keys = {"step_length", "step_time", "cadence", "speed", "pronation", "supination"};
        // Worked values: a left speed of 1.5 m/s × 3.6 gives 5.4 km/h, and a right speed of 1.25
        // gives 4.5. The positive 0.2 fills only left_pronation. The negative −0.3 goes to
        // right_supination with its sign kept. Six keys for each of two feet make the twelve
        // fields.
        double[] leftExpected = {0.71, 0.55, 109, 5.4, 0.2, 0};
        double[] rightExpected = {0.69, 0.57, 105, 4.5, 0, -0.3};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], leftExpected[i], json.getDouble("left_" + keys[i]), 1e-9);
            assertEquals(keys[i], rightExpected[i], json.getDouble("right_" + keys[i]), 1e-9);
        }
    }

    @Test
    public void saveWithoutStoredCredentialsIsRefusedAndLogged() throws Exception {
        // No preferences are written in this test, so the save has no email or credential, and the
        // server's refusal shows up as HTTP 401 in the log.
        lab.analyzerSave();
        await(() -> logged("HTTP 401"));
        assertEquals(0, stored().size());
    }
}
