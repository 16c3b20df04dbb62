package pl.fenlenor.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.Interpreter;

/**
 * A step-length model: one input row per step, one score per length bin out. Subclasses set the
 * bins (outputSize over minStepLength..maxStepLength) and turn the scores into a result.
 */
public abstract class FenlenorAiModel {
    protected Interpreter tfModel;

    int outputSize = 0;
    int minStepLength = 0;
    int maxStepLength = 0;

    FenlenorAiCorrectionModel aiCorrectionModel = null;
    // Correction is on by default; a model without a correction model turns it off. The name is
    // what the Analyzer tab shows for the correction in use.
    boolean correctionEnabled = true;
    String correctionModel = "model1correction";

    FenlenorStep currentStep = null;
    // This foot's previous step, resampled, for the change indicators.
    FenlenorStep previousStep = null;

    Integer personAge = 0;
    Integer personHeight = 0;
    Integer personWeight = 0;

    double stepLengthSum = 0;

    /**
     * If the resource cannot be read, the error is only logged and tfModel stays null, so run
     * gives a result without a step length.
     */
    FenlenorAiModel(Context context, int model, FenlenorLab lab) {
        tfModel = FenlenorAiCorrectionModel.loadModel(context, model, "AI Model");
    }

    public void setPersonAge(Integer personAge) {
        this.personAge = personAge;
    }

    public void setPersonHeight(Integer personHeight) {
        this.personHeight = personHeight;
    }

    public void setPersonWeight(Integer personWeight) {
        this.personWeight = personWeight;
    }

    /**
     * The input row, from the step resampled to 200 points: for each F2 parameter of
     * FenlenorSample.PARAMS in its order (17 with the increases), Min, Max, Avg, Diff, MinPos,
     * MaxPos, then the same six as changes against this foot's previous step; then step time, its
     * change, age, height and weight. That is 17 * 12 + 5 = 209 values. The first step of a foot
     * is compared with itself, so its changes are 0.
     */
    FenlenorAiModelResult run(FenlenorStep step) {
        currentStep = step;
        FenlenorStep resampled = step.resample();
        FenlenorStep previous = (previousStep != null) ? previousStep : resampled;
        previousStep = resampled;

        List<Double> values = new ArrayList<>();
        for (String param : FenlenorSample.PARAMS) {
            if (!param.contains("F2")) continue;
            values.add(resampled.getParamMin(param));
            values.add(resampled.getParamMax(param));
            values.add(resampled.getParamAvg(param));
            values.add(resampled.getParamDiff(param));
            values.add(resampled.getParamMinPos(param));
            values.add(resampled.getParamMaxPos(param));
            values.add(resampled.getParamMinChange(param, previous));
            values.add(resampled.getParamMaxChange(param, previous));
            values.add(resampled.getParamAvgChange(param, previous));
            values.add(resampled.getParamDiffChange(param, previous));
            values.add(resampled.getParamMinPosChange(param, previous));
            values.add(resampled.getParamMaxPosChange(param, previous));
        }
        values.add(resampled.getStepTimeMs());
        values.add(resampled.getStepTimeMsChange(previous));
        values.add((double) personAge);
        values.add((double) personHeight);
        values.add((double) personWeight);

        if (tfModel == null) return makeResult(new float[0]);

        float[][] input = new float[1][values.size()];
        for (int i = 0; i < values.size(); i++) {
            input[0][i] = values.get(i).floatValue();
        }
        float[][] out = new float[1][outputSize];
        tfModel.run(input, out);
        return makeResult(out[0]);
    }

    abstract FenlenorAiModelResult makeResult(float[] out);

    /**
     * Index of the highest score, the first one on a tie; -1 when no score is above -Infinity
     * (out is empty or holds only NaN).
     */
    int findMaxOutputIndex(float[] out) {
        int indexOfMax = -1;
        float max = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < out.length; i++) {
            if (out[i] > max) {
                max = out[i];
                indexOfMax = i;
            }
        }
        return indexOfMax;
    }

    /**
     * Only a result with a step length is corrected.
     */
    FenlenorAiModelResult correctResult(FenlenorAiModelResult result) {
        if (!correctionEnabled || result.getStepLength() <= 0) return result;
        return aiCorrectionModel.run(result, personWeight, personHeight);
    }

    void addStepLengthSum(int stepLength) {
        stepLengthSum += stepLength;
    }

    void clearStepLengthSum() {
        stepLengthSum = 0;
    }

    double getStepLengthSum() {
        return stepLengthSum;
    }
}
