package pl.fenlenor.sdk;

import android.content.Context;

/**
 * The second model: FenlenorAiModel1's result making over a wider band, without correction.
 */
public class FenlenorAiModel2 extends FenlenorAiModel1 {

    public FenlenorAiModel2(Context context, int model, FenlenorLab lab) {
        super(context, model, lab);
        // No correction model exists for this band; model1correction is scaled to 130..260 cm.
        correctionEnabled = false;
        // 44 output bins spread over 120..340 cm, so each index is 5 cm.
        outputSize = 44;
        minStepLength = 120;
        maxStepLength = 340;
    }
}
