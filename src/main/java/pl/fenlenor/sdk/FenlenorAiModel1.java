/*
 * Sets up the first step-length classifier. Its output is read as 90 bins covering 150..240 cm,
 * and the index found by findMaxOutputIndex picks the bin that becomes the step length. The result
 * is then handed to correctResult(), with a correction model loaded from R.raw.model1correction.
 */
package pl.fenlenor.sdk;

import android.content.Context;

public class FenlenorAiModel1 extends FenlenorAiModel {

    public FenlenorAiModel1(Context context, int model, FenlenorLab lab) {
        super(context, model, lab);
        aiCorrectionModel = new FenlenorAiCorrectionModel(context, R.raw.model1correction);
        outputSize = 90;
        minStepLength = 150;
        maxStepLength = 240;
    }

    public int getMinStepLength() {
        return minStepLength;
    }

    public int getMaxStepLength() {
        return maxStepLength;
    }

    @Override
    FenlenorAiModelResult makeResult(float[] out) {
        FenlenorAiModelResult result = new FenlenorAiModelResult();

        //Indeks wyjściowego przewidywanego parametru
        int indexOfMax = findMaxOutputIndex(out);

        if (indexOfMax >= 0) {
            //Wybrana odległość w cm
            result.setStepLength(minStepLength + ((maxStepLength - minStepLength) * indexOfMax) / outputSize);
        }
        // Step time and cadence come from currentStep, or 0 when there is none. setStepTime also
        // recomputes speed from the length set above.
        result
            .setStepTime( (currentStep != null) ? (int) currentStep.getStepTimeMs() : 0 )
            .setCadence( (currentStep != null) ? (int) currentStep.getCadence() : 0 )
        ;

        return correctResult(result);
    }
}
