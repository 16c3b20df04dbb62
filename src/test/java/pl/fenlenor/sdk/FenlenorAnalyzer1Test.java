/*
 * Drives FenlenorAnalyzer1 directly with synthetic FenlenorStep objects and reads the outcome two
 * ways: the foot result from analyzerGetLastResult and the m1, m2 and final lengths parsed from
 * the newest step line in the lab's log. setUp clears the FenlenorLab singleton so each test gets
 * a fresh lab and analyzer, sets a person profile, and turns the analyzer and its stopwatch on.
 * The tests cover per-step metrics and running averages, rejection of steps by duration, how the
 * two models' lengths are combined, the 20 % limit on the correction model and how
 * findMaxOutputIndex treats ties and NaN.
 */
package pl.fenlenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.Interpreter;

/** The analyzer as FenlenorLab runs it for each step a sensor yields, with the placeholder models. */
@RunWith(RobolectricTestRunner.class)
public class FenlenorAnalyzer1Test {
    /**
     * Negative numbers are allowed because a step without a final length is logged with -1.
     */
    private static final Pattern STEP_LOG = Pattern.compile("Krok \\(m1/m2/avg\\): (-?\\d+)/(-?\\d+)/(-?\\d+)cm");
    private Context context;
    private FenlenorLab lab;
    private FenlenorAnalyzer1 analyzer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // instance is cleared so getInstance builds a new lab for this test; setContext has to
        // come first so that build has a context.
        FenlenorLab.instance = null;
        FenlenorLab.setContext(context);
        lab = FenlenorLab.getInstance();
        lab.setPersonAge(35).setPersonHeight(180).setPersonWeight(80);
        // Read straight from the lab's field, so run below is called on the same analyzer whose
        // results the lab reports.
        analyzer = (FenlenorAnalyzer1) lab.analyzer;
        lab.analyzerOn();
        // Stopping the stopwatch later writes the per-foot summary lines the first test looks for.
        lab.analyzerStopwatchStart();
    }

    /** A step of timeMs at 52 Hz whose F2 values swing by amp; roll swings around 12 degrees. */
    private static FenlenorStep step(double timeMs, double amp, boolean left) {
        FenlenorSamples samples = new FenlenorSamples(1000);
        // n samples at 52 Hz span timeMs exactly: for 800 ms, n = 41 + 1 = 42, and timestamps run
        // from 0 to 41 * 800 / 41 = 800.
        int n = (int) (timeMs * 52 / 1000) + 1;
        for (int i = 0; i < n; i++) {
            // One full sine period, so every F2 channel starts and ends at 0; amp scales all of
            // them, and roll stays within 12 ± 6 * amp.
            double s = amp * Math.sin(2 * Math.PI * i / (n - 1));
            samples.addSample(new FenlenorSample().setTimestamp(i * timeMs / (n - 1))
                    .setAccF2(8 * s, 3 * s, -5 * s).setAvF2(200 * s, -90 * s, 40 * s).setRPYF2(12 + 6 * s, 20 * s, 5 * s));
        }
        return new FenlenorStep(samples).setIsLeftFoot(left);
    }

    /** m1, m2 and the final length from the analyzer's last step line in the log. */
    private int[] lastStepLog() {
        List<String> logs = lab.getLogs();
        // Scans from the newest line back, so the latest step wins; no matching line fails the
        // test.
        for (int i = logs.size() - 1; i >= 0; i--) {
            Matcher m = STEP_LOG.matcher(logs.get(i));
            if (m.find()) return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        }
        throw new AssertionError("no step in the log");
    }

    @Test
    public void eachStepShowsBothModelsAndTheTotalsGrow() {
        Set<Integer> m1Lengths = new HashSet<>();
        double timeSum = 0, lengthSum = 0;
        for (int k = 1; k <= 6; k++) {
            // Step times run from 600 to 1100 ms and amplitudes from 0.6 to 1.6.
            double time = 500 + 100 * k;
            timeSum += time;
            analyzer.run(step(time, 0.4 + 0.2 * k, true));
            FenlenorAnalyzerResultFoot foot = lab.analyzerGetLastResult().getResultLeft();
            int[] lengths = lastStepLog();
            // Model 1's length must lie in [150, 240) and model 2's in [120, 340].
            assertTrue(lengths[0] >= 150 && lengths[0] < 240);
            assertTrue(lengths[1] >= 120 && lengths[1] <= 340);
            m1Lengths.add(lengths[0]);
            assertTrue(foot.isValid());
            assertEquals(lengths[2], foot.getStepLength(), 0);
            assertEquals(time, foot.getStepTime(), 1e-6);
            // Cadence is 120000 / time: 600 ms gives 200.
            assertEquals(120000 / time, foot.getStepCadence(), 1e-6);
            // Speed is the length in metres over the time in seconds: 200 cm in 800 ms gives 2.5.
            assertEquals(lengths[2] / 100.0 / (time / 1000), foot.getSpeed(), 1e-9);
            assertTrue(foot.getAngleMin() < foot.getAngleAvg() && foot.getAngleAvg() < foot.getAngleMax());
            // Each angle's offset from 8.5 or 14.5 is weighted by 0.05 and the two are averaged:
            // min 10.5 and avg 16.5 give (0.1 + 0.1) / 2 = 0.1.
            assertEquals(((foot.getAngleMin() - 8.5) * 0.05 + (foot.getAngleAvg() - 14.5) * 0.05) / 2, foot.getPronationSupinationLevel(), 1e-9);
            assertEquals(k, foot.getStepsCountValid());
            // The "all" averages cover every valid step so far, this one included.
            lengthSum += lengths[2];
            assertEquals(timeSum / k, foot.getStepTimeAvgAll(), 1e-6);
            // After k = 2, timeSum is 1300 ms, so the mean cadence is 240000 / 1300 ≈ 184.6.
            assertEquals(120000 * k / timeSum, foot.getStepCadenceAvgAll(), 1e-6);
            assertEquals(lengthSum / 100 / (timeSum / 1000), foot.getSpeedAvgAll(), 1e-9);
            assertTrue(foot.getTestInfo3().startsWith("M1 UŻYWA KOREKTY model1correction"));
            assertFalse(foot.getTestInfo3().contains("M2"));
        }
        assertTrue("the placeholder model's lengths vary with the step", m1Lengths.size() > 1);
        FenlenorAnalyzerResultFoot foot = lab.analyzerGetLastResult().getResultLeft();
        // 720 is six steps at model 2's lower bound of 120 cm.
        assertTrue(foot.getTotalValidLength() > 6 * 120 && foot.getStepLengthAvgAll() > 0 && foot.getStepLengthAvgPart() > 0);
        assertTrue(analyzer.aiModel1Left.getStepLengthSum() > 0 && analyzer.aiModel2Left.getStepLengthSum() > 0);
        // Only left steps were fed, so the right model 1's sum stays 0.
        assertEquals(0, analyzer.aiModel1Right.getStepLengthSum(), 0);

        lab.analyzerStopwatchStop();
        assertFalse(lab.analyzerIsStopwatchRunning());
        // The left summary counts 6 steps with 0 invalid, and the right one 0 steps.
        assertTrue(lab.getLogs().stream().anyMatch(l -> l.startsWith("Analizator: PODSUMOWANIE (LEFT)") && l.contains("kroki: 6 (błędne:0)")));
        assertTrue(lab.getLogs().stream().anyMatch(l -> l.contains("PODSUMOWANIE (RIGHT)") && l.contains("kroki: 0 (błędne:0)")));
    }

    @Test
    public void stepsOutsideHalfToOnePointTwoSecondsAreInvalidAndEmpty() {
        int steps = 0;
        for (double time : new double[] {400, 500, 1200, 1300}) {
            // Right-foot steps of 400, 500, 1200 and 1300 ms each add one invalid step, so both
            // 500 and 1200 ms count as out of range.
            analyzer.run(step(time, 1, false));
            assertEquals(++steps, lab.analyzerGetLastResult().getResultRight().getStepsCountInvalid());
            // An invalid step logs a final length of 0.
            assertEquals(0, lastStepLog()[2]);
        }
        // Neither right model's length sum grows from these steps.
        assertEquals(0, analyzer.aiModel1Right.getStepLengthSum() + analyzer.aiModel2Right.getStepLengthSum(), 0);
        // a step without samples has indicators of 0
        assertEquals(0, new FenlenorStep().getParamMax("RollF2"), 0);
    }

    @Test
    public void model2OutsideModel1BandIsTakenFrom120To340() {
        int[] lengths = new int[2];
        // The overrides make the models' results carry lengths[0] and lengths[1]; the array lets
        // the loop change those values after the anonymous classes capture it.
        analyzer.aiModel1Left = new FenlenorAiModel1(context, R.raw.model1, lab) {
            @Override
            FenlenorAiModelResult makeResult(float[] out) {
                return new FenlenorAiModelResult().setStepLength(lengths[0]);
            }
        };
        analyzer.aiModel2Left = new FenlenorAiModel2(context, R.raw.model2, lab) {
            @Override
            FenlenorAiModelResult makeResult(float[] out) {
                return new FenlenorAiModelResult().setStepLength(lengths[1]);
            }
        };
        // m1, m2, final length
        int[][] cases = {{200, 204, 202}, {200, 300, 300}, {200, 340, 340}, {200, 341, -1}, {200, 120, 120},
                {200, 119, -1}, {-1, 210, 210}, {-1, -1, -1}};
        int invalid = 0;
        for (int[] c : cases) {
            lengths[0] = c[0];
            lengths[1] = c[1];
            // Every step lasts 800 ms, so the 8 steps split into 4000 ms valid and 2400 ms
            // invalid.
            analyzer.run(step(800, 1, true));
            assertEquals(c[2], lastStepLog()[2]);
            if (c[2] < 0) invalid++;
            assertEquals(invalid, lab.analyzerGetLastResult().getResultLeft().getStepsCountInvalid());
        }
        // 5 valid steps, 1172 cm in 4000 ms, and 3 invalid ones in 2400 ms: the invalid length is
        // the mean of 3 average steps (3 * 234) and 2400 ms at the valid pace (703)
        assertEquals(1172 + (3 * 234 + 703) / 2, lab.analyzerGetLastResult().getResultLeft().getTotalLength(), 0);
    }

    /** A correction model that always answers 0.5, which maps back to 195 cm. */
    private static Interpreter constantCorrection() {
        // The interpreter is built from an in-memory little-endian buffer whose 36 bytes the puts
        // below fill exactly.
        ByteBuffer model = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        model.put("FDL1".getBytes()).putInt(4).putInt(1).putFloat(1).putFloat(1).putFloat(1).putFloat(1).putInt(0).putFloat(0.5f);
        return new Interpreter(model);
    }

    @Test
    public void correctionIsAppliedWithinTwentyPercentOnly() {
        FenlenorAiModel1 model = analyzer.aiModel1Left;
        // Swaps in the constant interpreter so the correction always proposes 195.
        model.aiCorrectionModel.tfModel = constantCorrection();
        FenlenorAiModelResult result = new FenlenorAiModelResult().setCadence(150);
        // 195 differs from 200 by 2.5 %, inside the limit, so the corrected length is taken.
        assertEquals(195, model.correctResult(result.setStepLength(200)).getStepLength());
        // 195 is 19.6% off 163 but 20.4% off 162.
        assertEquals(195, model.correctResult(result.setStepLength(163)).getStepLength());
        // At 162 the correction would differ by more than 20 %, so the model's own length is kept.
        assertEquals(162, model.correctResult(result.setStepLength(162)).getStepLength());
        // A result without a length stays without one.
        assertEquals(-1, model.correctResult(new FenlenorAiModelResult()).getStepLength());
        // With correction off, the length passes through unchanged even within the limit.
        model.correctionEnabled = false;
        assertEquals(200, model.correctResult(result.setStepLength(200)).getStepLength());
    }

    @Test
    public void findMaxOutputIndexTakesTheFirstHighestScore() {
        FenlenorAiModel model = analyzer.aiModel2Right;
        // A tie at 3 keeps the first index, 1.
        assertEquals(1, model.findMaxOutputIndex(new float[] {1, 3, 3, 2}));
        // NaN never wins, so -2 at index 2 is the highest.
        assertEquals(2, model.findMaxOutputIndex(new float[] {-5, Float.NaN, -2}));
        // With only NaN or no scores there is no index, and makeResult then sets no length.
        assertEquals(-1, model.findMaxOutputIndex(new float[] {Float.NaN}));
        assertEquals(-1, model.findMaxOutputIndex(new float[0]));
        assertEquals(-1, model.makeResult(new float[0]).getStepLength());
    }
}
