/*
 * Marks steps in a sample stream through a sliding buffer. addSample appends each sample, and
 * returns null until the buffer exceeds twice streamDelaySamplesCount. From then on each call
 * first writes the new sample's filtered fields back onto earlier buffered samples at fixed
 * per-field lags, then drops the oldest sample. It then scores the sample at the buffer's middle
 * with FenlenorMarkerScoreCalculator1, suppresses weaker marker scores near the front, and returns
 * a copy of the front sample, which arrived 2N-1 calls earlier for delay N. setFrequency sizes the
 * buffer, so it belongs before the first sample or after clear.
 */
package pl.fenlenor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FenlenorStreamStepMarker {

    /**
     * Each list call locks the list, but addSample's sequence of calls is not done under one lock.
     */
    final List<FenlenorSample> mainBuffer;
    private int frequency = 104;
    /**
     * Half the buffer size, N: the buffer holds 2N samples between calls once full, scoring
     * happens at index N, and post-filtering looks at indexes 0 to N-1.
     */
    private int streamDelaySamplesCount = 50;
    private int samplesIntervalMs = 10;
    private final int MIN_STEP_DISTANCE_MS = 100;

    public FenlenorStreamStepMarker() {
        mainBuffer = Collections.synchronizedList(new ArrayList<FenlenorSample>());
    }

    /**
     * Requires a frequency from 1 to 1000, since a smaller interval of 0 ms would make the
     * divisions below divide by zero.
     */
    FenlenorStreamStepMarker setFrequency(int frequency) {
        this.frequency = frequency;
        samplesIntervalMs = 1000 / frequency;
        // Integer arithmetic throughout: 104 Hz gives an interval of 9 ms and 100 / 9 * 2 = 22
        // samples, only 198 ms, so the check below raises it to 400 / 9 = 44 samples.
        streamDelaySamplesCount = 100 / samplesIntervalMs * 2;
        if (streamDelaySamplesCount * samplesIntervalMs < 400) {
            streamDelaySamplesCount = 400 / samplesIntervalMs;
        }
        Log.d("MARKER", "streamDelaySamplesCount:" + String.valueOf(streamDelaySamplesCount) + ", MIN_STEP_DISTANCE_MS:" + String.valueOf(MIN_STEP_DISTANCE_MS));
        return this;
    }

    FenlenorStreamStepMarker clear() {
        mainBuffer.clear();
        return this;
    }

    private void calculateScore(int index) {
        // Holds right after addSample has removed the front sample from a 2N+1 buffer, so scoring
        // starts once the buffer is full, and the index passed is its middle.
        if (mainBuffer.size() == streamDelaySamplesCount * 2) {
            int score = new FenlenorMarkerScoreCalculator1().setFrequency(frequency).setSamples(mainBuffer).setIndex(index).score();
            FenlenorSample sample = mainBuffer.get(index);
            sample.setStepMarkerScore(score);
            mainBuffer.set(index, sample);
        }
    }

    /**
     * Scans the first N samples, starting with the front sample as best. A scored sample within
     * 100 ms of the current best keeps whichever score is higher and zeroes the other, with ties
     * keeping the earlier one. The first scored sample more than 100 ms after the best ends the
     * scan. Example: 3 at 0 ms, then 5 at 40 ms zeroes the 3; a 4 at 120 ms is 80 ms after the
     * best, so it is zeroed. One sample leaves per call, so each sample is filtered again at every
     * position it passes through.
     */
    private void postFilter() {
        int bestScore = mainBuffer.get(0).getStepMarkerScore();
        int bestIndex = 0;
        double bestTimestampMs = mainBuffer.get(0).getTimestamp();
        for (int i = 1; i < streamDelaySamplesCount; i++) {
            FenlenorSample s = mainBuffer.get(i);
            if (s.getStepMarkerScore() > 0) {
                if (s.getTimestamp() - bestTimestampMs > MIN_STEP_DISTANCE_MS) return;
                if (s.getStepMarkerScore() > bestScore) {
                    FenlenorSample prevBestSample = mainBuffer.get(bestIndex);
                    if (s.getStepMarkerScore() != 0) {
                        prevBestSample.setStepMarkerScore(0);
                        mainBuffer.set(bestIndex, prevBestSample);
                    }
                    bestIndex = i;
                    bestScore = s.getStepMarkerScore();
                    bestTimestampMs = s.getTimestamp();
                } else {
                    if (s.getStepMarkerScore() != 0) {
                        s.setStepMarkerScore(0);
                        mainBuffer.set(i, s);
                    }
                }
            }
        }
    }

    public FenlenorSample addSample(FenlenorSample sample) {
        mainBuffer.add(sample);
        if (mainBuffer.size() > streamDelaySamplesCount * 2) {
            // Each lag is a delay in ms divided by the sample interval; the value arriving now is
            // stored on the sample that arrived that many samples earlier. At 10 ms, 325 / 10 =
            // 32, so the entry is 33 back from the end and receives the newest AccXF2.
            int indexAccXF2 = mainBuffer.size() - 325 / samplesIntervalMs - 1;
            int indexAccXF1 = mainBuffer.size() - 195 / samplesIntervalMs - 1;
            int indexAccXF0 = mainBuffer.size() - 85 / samplesIntervalMs - 1;
            int indexAccYF2 = mainBuffer.size() - 300 / samplesIntervalMs - 1;
            int indexAccYF1 = mainBuffer.size() - 220 / samplesIntervalMs - 1;
            int indexAccYF0 = mainBuffer.size() - 80 / samplesIntervalMs - 1;
            int indexAccZF2 = mainBuffer.size() - 320 / samplesIntervalMs - 1;
            int indexAccZF1 = mainBuffer.size() - 170 / samplesIntervalMs - 1;
            int indexAccZF0 = mainBuffer.size() - 90 / samplesIntervalMs - 1;
            int indexAvXF2 = mainBuffer.size() - 290 / samplesIntervalMs - 1;
            int indexAvXF1 = mainBuffer.size() - 125 / samplesIntervalMs - 1;
            int indexAvXF0 = mainBuffer.size() - 50 / samplesIntervalMs - 1;
            int indexAvYF2 = mainBuffer.size() - 280 / samplesIntervalMs - 1;
            int indexAvYF1 = mainBuffer.size() - 190 / samplesIntervalMs - 1;
            int indexAvYF0 = mainBuffer.size() - 55 / samplesIntervalMs - 1;
            int indexAvZF2 = mainBuffer.size() - 330 / samplesIntervalMs - 1;
            int indexAvZF1 = mainBuffer.size() - 150 / samplesIntervalMs - 1;
            int indexAvZF0 = mainBuffer.size() - 80 / samplesIntervalMs - 1;
            int indexRollF2 = mainBuffer.size() - 290 / samplesIntervalMs - 1;
            int indexRollF1 = mainBuffer.size() - 135 / samplesIntervalMs - 1;
            int indexRollF0 = mainBuffer.size() - 30 / samplesIntervalMs - 1;
            int indexPitchF2 = mainBuffer.size() - 300 / samplesIntervalMs - 1;
            int indexPitchF1 = mainBuffer.size() - 220 / samplesIntervalMs - 1;
            int indexPitchF0 = mainBuffer.size() - 80 / samplesIntervalMs - 1;
            int indexYawF2 = mainBuffer.size() - 250 / samplesIntervalMs - 1;
            int indexYawF1 = mainBuffer.size() - 250 / samplesIntervalMs - 1;
            int indexYawF0 = mainBuffer.size() - 80 / samplesIntervalMs - 1;

            // A negative index only logs and skips all write-backs for this sample; the yaw
            // indexes are not part of this check.
            if (indexAvXF2 < 0 || indexAvYF2 < 0 || indexAvZF2 < 0
                    || indexAvXF1 < 0 || indexAvYF1 < 0 || indexAvZF1 < 0
                    || indexAvXF0 < 0 || indexAvYF0 < 0 || indexAvZF0 < 0
                    || indexAccXF2 < 0 || indexAccYF2 < 0 || indexAccZF2 < 0
                    || indexAccXF1 < 0 || indexAccYF1 < 0 || indexAccZF1 < 0
                    || indexAccXF0 < 0 || indexAccYF0 < 0 || indexAccZF0 < 0
                    || indexRollF0 < 0 || indexRollF1 < 0 || indexRollF2 < 0
                    || indexPitchF0 < 0 || indexPitchF1 < 0 || indexPitchF2 < 0) {
                Log.e("STREAM_STEP_MARKER", "index < 0");
            } else {
                mainBuffer.get(indexAvXF2).setAvXF2(sample.getAvXF2());
                mainBuffer.get(indexAvYF2).setAvYF2(sample.getAvYF2());
                mainBuffer.get(indexAvZF2).setAvZF2(sample.getAvZF2());
                mainBuffer.get(indexAvXF1).setAvXF1(sample.getAvXF1());
                mainBuffer.get(indexAvYF1).setAvYF1(sample.getAvYF1());
                mainBuffer.get(indexAvZF1).setAvZF1(sample.getAvZF1());
                mainBuffer.get(indexAvXF0).setAvXF0(sample.getAvXF0());
                mainBuffer.get(indexAvYF0).setAvYF0(sample.getAvYF0());
                mainBuffer.get(indexAvZF0).setAvZF0(sample.getAvZF0());
                mainBuffer.get(indexAccXF2).setAccXF2(sample.getAccXF2());
                mainBuffer.get(indexAccYF2).setAccYF2(sample.getAccYF2());
                mainBuffer.get(indexAccZF2).setAccZF2(sample.getAccZF2());
                mainBuffer.get(indexAccXF1).setAccXF1(sample.getAccXF1());
                mainBuffer.get(indexAccYF1).setAccYF1(sample.getAccYF1());
                mainBuffer.get(indexAccZF1).setAccZF1(sample.getAccZF1());
                mainBuffer.get(indexAccXF0).setAccXF0(sample.getAccXF0());
                mainBuffer.get(indexAccYF0).setAccYF0(sample.getAccYF0());
                mainBuffer.get(indexAccZF0).setAccZF0(sample.getAccZF0());
                mainBuffer.get(indexRollF2).setRollF2(sample.getRollF2());
                mainBuffer.get(indexRollF1).setRollF1(sample.getRollF1());
                mainBuffer.get(indexRollF0).setRollF0(sample.getRollF0());
                mainBuffer.get(indexPitchF2).setPitchF2(sample.getPitchF2());
                mainBuffer.get(indexPitchF1).setPitchF1(sample.getPitchF1());
                mainBuffer.get(indexPitchF0).setPitchF0(sample.getPitchF0());
                mainBuffer.get(indexYawF2).setYawF2(sample.getYawF2());
                mainBuffer.get(indexYawF1).setYawF1(sample.getYawF1());
                mainBuffer.get(indexYawF0).setYawF0(sample.getYawF0());
            }

            // Removal comes after the write-backs, whose indexes refer to the buffer before
            // removal.
            mainBuffer.remove(0);

            calculateScore(streamDelaySamplesCount);
            postFilter();

            // Returns a copy of the front sample, which still stays in the buffer until the next
            // call removes it.
            return mainBuffer.get(0).copy();
        }
        return null;
    }

}
