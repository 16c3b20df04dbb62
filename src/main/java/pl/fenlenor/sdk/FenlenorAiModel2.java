package pl.fenlenor.sdk;

import android.content.Context;

public class FenlenorAiModel2 extends FenlenorAiModel {

    public FenlenorAiModel2(Context context, int model, FenlenorLab lab) {
        super(context, model, lab);
        // No correction model exists for this band; model1correction is scaled to 130..260 cm.
        correctionEnabled = false;
        // 44 output bins spread over 120..340 cm, so each index is 5 cm.
        outputSize = 44;
        minStepLength = 120;
        maxStepLength = 340;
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
        result
            .setStepTime( (currentStep != null) ? (int) currentStep.getStepTimeMs() : 0 )
            .setCadence( (currentStep != null) ? (int) currentStep.getCadence() : 0 )
        ;

        return correctResult(result);
    }
}
