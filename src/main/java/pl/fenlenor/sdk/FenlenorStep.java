/*
 * Holds the samples of a single step, which foot it belongs to, and timing, cadence and
 * per-parameter statistics derived from them. resample builds a new step of 200 evenly spaced
 * samples interpolated per parameter over this step's time span, with timestamps rebased to start
 * at 0, then fills each sample's increase values from its predecessor. Statistics are computed
 * lazily and cached in the indicators map under the parameter name plus a suffix. The change
 * statistics compare against a previous step and are cached on first use, so the step passed on
 * that first call decides the values every later call returns.
 */
package pl.fenlenor.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class FenlenorStep extends FenlenorSamples {
    /**
     * Number of samples resample produces; it is also passed to calcIncreases.
     */
    private static int INTERPOLATE_POINTS = 200;
    boolean isLeftFoot = false;
    /**
     * Cache of derived statistics, keyed as parameter name plus suffix (e.g. "accMax",
     * "accMaxPosChange") or "StepTimeMsChange"; nothing here removes entries, so a value keeps
     * reflecting the samples present when it was first computed.
     */
    protected Map<String, Double> indicators = new HashMap();

    public FenlenorStep() {
        super(1000);
    }

    public FenlenorStep(FenlenorSamples samples) {
        super(1000);
        // Each source sample is added through copy(), not as the source object itself.
        samples.getCollection().forEach((sample) -> this.samples.add(sample.copy()));
    }

    FenlenorStep setIsLeftFoot(boolean isLeftFoot) {
        this.isLeftFoot = isLeftFoot;
        return this;
    }

    boolean isLeftFoot() {
        return isLeftFoot;
    }

    boolean isRightFoot() {
        return !isLeftFoot;
    }

    /**
     * Duration from first to last sample; an empty step or one with a single sample gives 0.
     */
    double getStepTimeMs() {
        if (samples.size() == 0) return 0;
        return getLastTimestampMs() - getFirstTimestampMs();
    }

    double getFirstTimestampMs() {
        if (samples.size() == 0) return 0;
        return samples.get(0).getTimestamp();
    }

    double getLastTimestampMs() {
        if (samples.size() == 0) return 0;
        return samples.get(samples.size() - 1).getTimestamp();
    }

    /**
     * Both bounds are strict, so a step of exactly 600 or 1500 ms is invalid, and so is an empty
     * one (0 ms).
     */
    boolean isValid() {
        return getStepTimeMs() < 1500 && getStepTimeMs() > 600;
    }

    double getCadence() {
        if (getStepTimeMs() == 0) return 0;
        // Two steps per cycle, so a 1000 ms step gives 60000 / 1000 * 2 = 120; the zero guard
        // above keeps this from dividing by zero.
        return 60 * 1000 / getStepTimeMs() * 2;
    }

    public FenlenorStep resample() {
        FenlenorStep result = new FenlenorStep();
        result.isLeftFoot = isLeftFoot;

        // Spacing of the output points, e.g. a 1000 ms step gives 5 ms, covering 0..995 ms so the
        // last source timestamp itself is not sampled.
        double deltaMS = getStepTimeMs() / INTERPOLATE_POINTS;
        double firstTimestampMs = getFirstTimestampMs();
        Map<String, FenlenorInterpolator> interpolators = new HashMap();

        for (String param : FenlenorSample.PARAMS) {
            FenlenorInterpolator interpolator = new FenlenorInterpolator();
            // One interpolator per parameter, each built from this step's samples, so each
            // parameter's curve is set up once rather than once per output point.
            interpolator.setSrcPoints(this, param);
            interpolators.put(param, interpolator);
        }

        for (int i = 0; i < INTERPOLATE_POINTS; i++) {
            FenlenorSample newSample = new FenlenorSample();
            for (String param : FenlenorSample.PARAMS) {
                // Interpolation is queried at absolute source time (offset by the first
                // timestamp), while the next line stores the relative time.
                newSample.setParam(param, interpolators.get(param).y(i * deltaMS + firstTimestampMs));
            }
            newSample.setTimestamp(i * deltaMS);
            result.addSample(newSample);
        }

        //calc points increases for each sample
        List<FenlenorSample> samples = result.getCollection();
        // Runs from the second sample to the one before last; calcIncreases gets the previous
        // sample and the point count, and its result replaces the element. The first sample is
        // filled below, and the last is left without increases.
        for (int i = 1; i < samples.size() - 1; ++i) {
            samples.set(i, samples.get(i).calcIncreases(samples.get(i - 1), INTERPOLATE_POINTS));
        }
        //calc for first sample: copy second sample values
        FenlenorSample firstSample = samples.get(0);
        FenlenorSample secondSample = samples.get(1);
        firstSample.setAccXF2Increase(secondSample.getAccXF2Increase())
                .setAccYF2Increase(secondSample.getAccYF2Increase())
                .setAccZF2Increase(secondSample.getAccZF2Increase())
                .setAvXF2Increase(secondSample.getAvXF2Increase())
                .setAvYF2Increase(secondSample.getAvYF2Increase())
                .setAvZF2Increase(secondSample.getAvZF2Increase())
                .setRollF2Increase(secondSample.getRollF2Increase())
                .setPitchF2Increase(secondSample.getPitchF2Increase());
        samples.set(0, firstSample);
        //calc for last sample : none
        return result;
    }


    /**
     * One pass records min and max with the index of their first occurrence (comparisons are
     * strict, so ties keep the earlier index), the sum, and the sum of up to the first three
     * values.
     */
    private void calcIndicators(String paramName) {
        double max = -100000;
        double min = 100000;
        int minIdx = 0;
        int maxIdx = 0;
        double sum = 0;
        double firstValues = 0;
        int firstValuesCount = 0;
        // An empty step returns before storing anything, so the getters fall back to 0 and
        // recompute on every call.
        if (samples.size() == 0) return;
        for (int i = 0; i < samples.size(); i++) {
            double v = samples.get(i).getParam(paramName);
            if (i < 3) {
                firstValuesCount++;
                firstValues += v;
            }
            if (v < min) {
                min = v;
                minIdx = i;
            }
            if (v > max) {
                max = v;
                maxIdx = i;
            }
            sum += v;
        }
        // Mean of the first up to three values, e.g. a two-sample step averages both.
        double firstValue = firstValues / firstValuesCount;
        // Positions are index divided by size, so they lie in [0, 1); with 200 samples, a maximum
        // at index 50 gives 0.25.
        double minPos = (float) minIdx / (float) samples.size();
        double maxPos = (float) maxIdx / (float) samples.size();
        double avg = sum / samples.size();
        double diff = max - min;
        indicators.put(paramName + "Min", min);
        indicators.put(paramName + "Max", max);
        indicators.put(paramName + "Avg", avg);
        indicators.put(paramName + "Diff", diff);
        indicators.put(paramName + "MinPos", minPos);
        indicators.put(paramName + "MaxPos", maxPos);
        indicators.put(paramName + "First", firstValue);
    }

    /**
     * Each change is this step's value minus the previous step's, e.g. a min of -2 against -3
     * gives MinChange 1; the getters used here compute and cache the plain statistics on both
     * steps if needed. First has no change counterpart.
     */
    private void calcChangeIndicators(String paramName, FenlenorStep previousStep) {
        indicators.put(paramName + "MinChange", getParamMin(paramName) - previousStep.getParamMin(paramName));
        indicators.put(paramName + "MaxChange", getParamMax(paramName) - previousStep.getParamMax(paramName));
        indicators.put(paramName + "AvgChange", getParamAvg(paramName) - previousStep.getParamAvg(paramName));
        indicators.put(paramName + "DiffChange", getParamDiff(paramName) - previousStep.getParamDiff(paramName));
        indicators.put(paramName + "MinPosChange", getParamMinPos(paramName) - previousStep.getParamMinPos(paramName));
        indicators.put(paramName + "MaxPosChange", getParamMaxPos(paramName) - previousStep.getParamMaxPos(paramName));
    }

    /**
     * Cached after the first call, so later calls return that value whatever previousStep they
     * pass.
     */
    double getStepTimeMsChange(FenlenorStep previousStep) {
        String indicatorName = "StepTimeMsChange";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        indicators.put(indicatorName, getStepTimeMs() - previousStep.getStepTimeMs());
        return indicators.get(indicatorName);
    }

    /**
     * Lazy getter: a miss runs calcIndicators, which stores all seven values for the parameter, so
     * the other getters for it then hit the cache. A step with no samples stores none and gives 0.
     */
    double getParamMax(String paramName) {
        String indicatorName = paramName + "Max";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcIndicators(paramName);
        return indicators.getOrDefault(indicatorName, 0d);
    }

    double getParamMin(String paramName) {
        String indicatorName = paramName + "Min";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcIndicators(paramName);
        return indicators.getOrDefault(indicatorName, 0d);
    }

    double getParamAvg(String paramName) {
        String indicatorName = paramName + "Avg";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcIndicators(paramName);
        return indicators.getOrDefault(indicatorName, 0d);
    }

    double getParamFirst(String paramName) {
        String indicatorName = paramName + "First";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcIndicators(paramName);
        return indicators.getOrDefault(indicatorName, 0d);
    }

    double getParamDiff(String paramName) {
        String indicatorName = paramName + "Diff";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcIndicators(paramName);
        return indicators.getOrDefault(indicatorName, 0d);
    }

    double getParamMaxPos(String paramName) {
        String indicatorName = paramName + "MaxPos";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcIndicators(paramName);
        return indicators.getOrDefault(indicatorName, 0d);
    }

    double getParamMinPos(String paramName) {
        String indicatorName = paramName + "MinPos";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcIndicators(paramName);
        return indicators.getOrDefault(indicatorName, 0d);
    }

    /**
     * A miss stores all six change values for the parameter, so the other change getters then hit
     * the cache, even when called with a different previousStep.
     */
    double getParamMinChange(String paramName, FenlenorStep previousStep) {
        String indicatorName = paramName + "MinChange";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcChangeIndicators(paramName, previousStep);
        return indicators.get(indicatorName);
    }

    double getParamMaxChange(String paramName, FenlenorStep previousStep) {
        String indicatorName = paramName + "MaxChange";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcChangeIndicators(paramName, previousStep);
        return indicators.get(indicatorName);
    }

    double getParamAvgChange(String paramName, FenlenorStep previousStep) {
        String indicatorName = paramName + "AvgChange";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcChangeIndicators(paramName, previousStep);
        return indicators.get(indicatorName);
    }

    double getParamDiffChange(String paramName, FenlenorStep previousStep) {
        String indicatorName = paramName + "DiffChange";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcChangeIndicators(paramName, previousStep);
        return indicators.get(indicatorName);
    }

    double getParamMinPosChange(String paramName, FenlenorStep previousStep) {
        String indicatorName = paramName + "MinPosChange";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcChangeIndicators(paramName, previousStep);
        return indicators.get(indicatorName);
    }

    double getParamMaxPosChange(String paramName, FenlenorStep previousStep) {
        String indicatorName = paramName + "MaxPosChange";
        Double v = indicators.get(indicatorName);
        if (v != null) return v.doubleValue();
        calcChangeIndicators(paramName, previousStep);
        return indicators.get(indicatorName);
    }

    @Override
    public String toString() {
        StringJoiner samplesTxt = new StringJoiner(",");
        samples.forEach((s) -> samplesTxt.add(String.valueOf(s.getTimestamp())));
        return "FenlenorStep{" +
                "size=" + samples.size() +
                ", isLeftFoot=" + isLeftFoot +
                ", samplest timeouts=" + samplesTxt.toString() +
                '}';
    }
}
