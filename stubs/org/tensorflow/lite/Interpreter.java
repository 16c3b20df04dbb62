package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for TensorFlow Lite's Interpreter, whose library ships only Android native code that a
 * JVM cannot load. It has just the members this app calls: the constructor from a model buffer and
 * run(input, output). It does not read .tflite files; it evaluates one dense layer without an
 * activation, out[o] = bias[o] + sum over i of weights[o][i] * in[i], over the flattened input.
 *
 * Model file format (all values little-endian, whatever the buffer's own byte order):
 *   4 bytes  magic, ASCII "FDL1"
 *   int32    inputSize
 *   int32    outputSize
 *   float32  scale[inputSize], one per input column
 *   int8     q[outputSize][inputSize], row by row (one row per output)
 *   float32  bias[outputSize]
 * A weight is weights[o][i] = scale[i] * q[o][i]; the int8 weights keep the files small.
 *
 * The placeholder models in res/raw are written in this format.
 */
public class Interpreter {
    private final int inputSize;
    private final int outputSize;
    private final float[] weights;
    private final float[] bias;

    public Interpreter(ByteBuffer model) {
        ByteBuffer buffer = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!"FDL1".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Not a dense layer model");
        }
        inputSize = buffer.getInt();
        outputSize = buffer.getInt();
        float[] scale = new float[inputSize];
        for (int i = 0; i < inputSize; i++) {
            scale[i] = buffer.getFloat();
        }
        weights = new float[inputSize * outputSize];
        for (int w = 0; w < weights.length; w++) {
            weights[w] = scale[w % inputSize] * buffer.get();
        }
        bias = new float[outputSize];
        for (int o = 0; o < outputSize; o++) {
            bias[o] = buffer.getFloat();
        }
    }

    /**
     * input and output are float arrays of any nesting (for example float[1][n]), read and filled
     * in row order; their value counts must equal the model's input and output sizes.
     */
    public void run(Object input, Object output) {
        float[] in = new float[inputSize];
        int count = flatten(input, in, 0);
        if (count != inputSize) {
            throw new IllegalArgumentException("Input has " + count + " values, the model takes " + inputSize);
        }
        float[] out = new float[outputSize];
        for (int o = 0; o < outputSize; o++) {
            float sum = bias[o];
            for (int i = 0; i < inputSize; i++) {
                sum += weights[o * inputSize + i] * in[i];
            }
            out[o] = sum;
        }
        fill(output, out, 0);
    }

    private static int flatten(Object array, float[] dst, int pos) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            System.arraycopy(values, 0, dst, pos, values.length);
            return pos + values.length;
        }
        for (Object element : (Object[]) array) {
            pos = flatten(element, dst, pos);
        }
        return pos;
    }

    private static int fill(Object array, float[] src, int pos) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            System.arraycopy(src, pos, values, 0, values.length);
            return pos + values.length;
        }
        for (Object element : (Object[]) array) {
            pos = fill(element, src, pos);
        }
        return pos;
    }
}
