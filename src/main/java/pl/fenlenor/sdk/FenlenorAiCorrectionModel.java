/*
 * Refines a step length with a second TensorFlow Lite model. The person's weight and height and
 * the step's cadence and length are each scaled to 0..1 and fed in as one row of four values. The
 * single output is scaled back to centimetres. The constructor loads the model once, and run() can
 * then be called for each step. run() never changes the result it is given: it returns that same
 * object when there is no model, or a copy otherwise, and a new length is taken only when it stays
 * within 20 percent of the old one.
 */
package pl.fenlenor.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.tensorflow.lite.Interpreter;

//Wewnętrzna klasa wykonująca poprawki w modelu
public class FenlenorAiCorrectionModel {
    /**
     * Input ranges for rescale(); values outside a range are clamped to 0 or 1. Step length uses
     * 150..240 widened by OUTPUT_RESCALE_MARGIN on each side, so 130..260 cm serves both the model
     * input and the decoded output.
     */
    float STEP_LENGTH_MIN = 150;
    float STEP_LENGTH_MAX = 240;
    float OUTPUT_RESCALE_MARGIN = 20;
    float CADENCE_MIN = 100;
    float CADENCE_MAX = 200;
    float PERSON_HEIGHT_MIN = 120;
    float PERSON_HEIGHT_MAX = 220;
    float PERSON_WEIGHT_MIN = 40;
    float PERSON_WEIGHT_MAX = 150;

    /**
     * Null when loading failed; run() checks it before any use.
     */
    protected Interpreter tfModel;

    /**
     * tfModel stays null if the resource cannot be read, which turns run() into a pass-through.
     */
    FenlenorAiCorrectionModel(Context context, int model) {
        tfModel = loadModel(context, model, "AI Correction Model");
    }

    /**
     * The raw resource model as an Interpreter, or null with the error logged if it cannot be
     * read. name starts the log lines.
     */
    static Interpreter loadModel(Context context, int model, String name) {
        try (InputStream in = context.getResources().openRawResource(model)) {
            byte[] modelData = IOUtils.toByteArray(in);
            // The TensorFlow Lite Interpreter needs a direct buffer in native byte order when the
            // model is given as a ByteBuffer.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(modelData.length);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.put(modelData);
            Interpreter tfModel = new Interpreter(byteBuffer);
            Log.d("TFLITE",name + ": loading OK");
            return tfModel;
        } catch (IOException e) {
            Log.e("TFLITE", name + ": loading ERROR", e);
            return null;
        }
    }

    /**
     * Linear map from [domainMin, domainMax] to [rangeMin, rangeMax], clamped to the range.
     * Example: weight 95 in 40..150 mapped to 0..1 gives (95-40)*1/110 = 0.5, while weight 200
     * gives 1.45 and is clamped to 1.
     */
    float rescale(float value, float domainMin,float domainMax,float rangeMin,float rangeMax,boolean normalize) {
        float rangeDelta = rangeMax - rangeMin;
        float domainDelta = domainMax - domainMin;
        float scale = rangeDelta / domainDelta;
        float result = (value - domainMin) * scale + rangeMin;

        //case 1: rangeMin < rangeMax
        if (rangeMin < rangeMax) {
            if (result < rangeMin) return rangeMin;
            if (result > rangeMax) return rangeMax;
        //case 2: rangeMin >= rangeMax :)
        } else {
            // A reversed range such as 1..0 inverts the mapping, so here rangeMin is the upper
            // bound and rangeMax the lower.
            if (result > rangeMin) return rangeMin;
            if (result < rangeMax) return rangeMax;
        }

        //Dodatkowe normalizowanie po rangeMin i rangeMax
        if (normalize) {
            if (result < rangeMin) return rangeMin;
            if (result > rangeMax) return rangeMax;
        }

        return result;
    }

    public FenlenorAiModelResult run(FenlenorAiModelResult resultToCorrect, int personWeight, int personHeight) {
        // Without a model the input object itself is returned, not a copy.
        if (tfModel == null) return resultToCorrect;

        // The model takes a batch of one row with four features and writes one value into out.
        float[][] input = new float[1][];
        float[] inputRow = new float[4];
        inputRow[0] = rescale(personWeight, PERSON_WEIGHT_MIN, PERSON_WEIGHT_MAX, 0, 1, false);
        inputRow[1] = rescale(personHeight, PERSON_HEIGHT_MIN, PERSON_HEIGHT_MAX, 0, 1, false);
        inputRow[2] = rescale(resultToCorrect.getCadence(), CADENCE_MIN, CADENCE_MAX, 0, 1, false);
        inputRow[3] = rescale(resultToCorrect.getStepLength(), STEP_LENGTH_MIN - OUTPUT_RESCALE_MARGIN, STEP_LENGTH_MAX + OUTPUT_RESCALE_MARGIN, 0, 1, false);
        input[0] = inputRow;


        float[][] out = new float[1][1];
        tfModel.run(input, out);

        Log.d("TFLITE","INPUT:" + input.length + ", "+Arrays.toString(input[0]));
        Log.d("TFLITE","OUT:" + out.length + ", "+Arrays.toString(out[0]));

        // Decoding mirrors the encoding of inputRow[3]: an output of 0.5 gives 0.5*130 + 130 = 195
        // cm.
        float newStepLength = rescale(out[0][0], 0, 1, STEP_LENGTH_MIN - OUTPUT_RESCALE_MARGIN, STEP_LENGTH_MAX + OUTPUT_RESCALE_MARGIN,false);
        float oldStepLength = resultToCorrect.getStepLength();
        Log.d("TFLITE", "old length:" + oldStepLength + ", new length:" + newStepLength);

        //Zapisz wynik w kroku (r = result)
        FenlenorAiModelResult r = resultToCorrect.copy();

        //Wynik jest poprawny jeśli zmiana w odległości nie przekracza 20 procent wartości
        float difference = Math.abs(resultToCorrect.getStepLength() - newStepLength);
        float differenceInPercent = 0;
        // Example: old 180 and new 195 differ by 15/180 = 8.3 percent, so 195 is stored. Old 150
        // and new 195 differ by 30 percent, so the copy keeps 150. An old length of 0 leaves the
        // percentage at 0 and a negative one makes it negative, so both accept the new value.
        if (resultToCorrect.getStepLength() != 0) differenceInPercent = difference / resultToCorrect.getStepLength() * 100.0f;
        if (differenceInPercent < 20) {
            // Setting the rounded length through setStepLength also recomputes the copy's speed.
            r.setStepLength(Math.round(newStepLength));
        } else {
            Log.d("TFLITE", String.format("NIE ROBIĘ KOREKTY, ZBYT DUŻA ZMIANA!!! %.0f%%", differenceInPercent));
        }
        return r;
    }
}
