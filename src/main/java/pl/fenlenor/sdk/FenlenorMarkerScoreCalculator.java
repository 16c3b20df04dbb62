/*
 * Scores how well one sample of a motion series fits a marker, from 0 to 100. Callers set the rate
 * with setFrequency, the series with setSamples and then the position with setIndex, which reads
 * that sample at once, so the series must be set first. score tests the sample for a RollF1
 * minimum, then scans the whole series for local minima of the AccY, AccZ and AvX F0 values. It
 * then subtracts clamped penalties built from the nearest minima and the marker's own values.
 * Every window is sized in multiples of step10ms.
 */
package pl.fenlenor.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FenlenorMarkerScoreCalculator {
    /**
     * Samples per 10 ms; window offsets are multiples of its ceiling, so 1.0 at 100 Hz gives
     * offsets of 1, 2, 3 or 6 samples.
     */
    protected float step10ms = 1;
    protected int index = 0;
    /**
     * Sample being scored; set by setIndex and again by isMarkerCandidate, and calculateScore
     * returns 0 while it is null.
     */
    protected FenlenorSample markerCandidate = null;
    protected List<FenlenorSample> samples = null;
    /**
     * Local minima found by findCamels, one list per channel; they are only appended to, and one
     * sample can appear in several lists.
     */
    protected List<FenlenorSample> accYCamelsF0 = Collections.synchronizedList(new ArrayList<FenlenorSample>());
    protected List<FenlenorSample> accZCamelsF0 = Collections.synchronizedList(new ArrayList<FenlenorSample>());
    protected List<FenlenorSample> avXCamelsF0 = Collections.synchronizedList(new ArrayList<FenlenorSample>());

    /**
     * Rate in samples per second; for example 255 Hz gives floor(25.5) / 10 = 2.5, and 100 Hz
     * gives 1.0.
     */
    FenlenorMarkerScoreCalculator setFrequency(int frequency) {
        // samples per 10 ms, floored to one decimal place
        this.step10ms = (float)((Math.floor((frequency * 10) / 100.0f)) / 10.0);
        return this;
    }

    /**
     * Marks sample i as a minimum of a channel when the samples two steps before and after are
     * both higher, the sample six steps ahead differs by more than 0.1, and the value's magnitude
     * is under 60; one step is ceil(step10ms) samples.
     */
    private synchronized void findCamels() {
        int s10ms = (int)Math.ceil(step10ms);
        float maxAbsValue = 60f;

        // The bounds keep i minus and plus six steps inside the list; with a step of 1 and 100
        // samples, i runs from 6 to 92.
        for(int i=s10ms*6; i<(samples.size()-s10ms*6-1); i++) {
            FenlenorSample sPrev2 = samples.get(i-s10ms*6);
            FenlenorSample sPrev = samples.get(i-s10ms*2);
            FenlenorSample s = samples.get(i);
            FenlenorSample sNext = samples.get(i+s10ms*2);
            FenlenorSample sNext2 = samples.get(i+s10ms*6);

            if (sPrev.getAccYF0()>s.getAccYF0() && sNext.getAccYF0()>s.getAccYF0() && Math.abs(sNext2.getAccYF0()-s.getAccYF0())>0.1 && Math.abs(s.getAccYF0())<maxAbsValue) {
                accYCamelsF0.add(s);
            }
            if (sPrev.getAccZF0()>s.getAccZF0() && sNext.getAccZF0()>s.getAccZF0() && Math.abs(sNext2.getAccZF0()-s.getAccZF0())>0.1 && Math.abs(s.getAccZF0())<maxAbsValue) {
                accZCamelsF0.add(s);
            }
            if (sPrev.getAvXF0()>s.getAvXF0() && sNext.getAvXF0()>s.getAvXF0() && Math.abs(sNext2.getAvXF0()-s.getAvXF0())>0.1 && Math.abs(s.getAvXF0())<maxAbsValue) {
                avXCamelsF0.add(s);
            }
        }
    }

    public FenlenorMarkerScoreCalculator setSamples(List<FenlenorSample> samples) {
        // The wrapper is a view backed by the caller's list, so later changes the caller makes
        // show up here.
        this.samples = Collections.synchronizedList(samples);
        return this;
    }

    public FenlenorMarkerScoreCalculator setIndex(int index) {
        this.index = index;
        // Reads the sample immediately, so setSamples must run first and index must lie within the
        // list.
        this.markerCandidate = this.getMarker();
        return this;
    }

    protected static double diffTimestamp(FenlenorSample sampleA, FenlenorSample sampleB) {
        if (sampleA == null || sampleB == null) {
            // 9999 stands for a missing sample; in calculateScore the time-gap terms built from it
            // clamp to their full penalty of 20.
            return 9999.0;
        }

        return sampleA.getTimestamp() - sampleB.getTimestamp();
    }

    /**
     * Returns 100 if the named parameter is higher one step after the index than one step before,
     * -100 if lower, and 0 if equal or if the three-step window leaves the list.
     */
    protected int tilt(String paramName) {
        int sPrev2Index = (int)(this.index - Math.ceil(this.step10ms * 3));
        int sPrevIndex = (int)(this.index - Math.ceil(this.step10ms * 1));
        int sNextIndex = (int)(this.index + Math.ceil(this.step10ms * 1));
        int sNext2Index = (int)(this.index + Math.ceil(this.step10ms * 3));

        if (sPrev2Index < 0) {
            return 0;
        }
        if (sNext2Index >= this.samples.size()) {
            return 0;
        }

        FenlenorSample sPrev2 =  this.samples.get(sPrev2Index);
        FenlenorSample sPrev = this.samples.get(sPrevIndex);
        FenlenorSample s = this.samples.get(this.index);
        FenlenorSample sNext = this.samples.get(sNextIndex);
        FenlenorSample sNext2 =  this.samples.get(sNext2Index);

        if (sNext.getParam(paramName) == sPrev.getParam(paramName)) {
            return 0;
        }

        if (sNext.getParam(paramName) > sPrev.getParam(paramName)) {
            return 100;
        }

        return -100;

    }

    /**
     * Linear scan for the element with the smallest absolute timestamp gap; ties keep the earlier
     * element, and an empty list, or gaps all at least 9999, gives null.
     */
    protected FenlenorSample findNearest(FenlenorSample sample, List<FenlenorSample> samples) {
        FenlenorSample result = null;
        double min = 9999.0;
        double diff = 9999.0;

        for(int i=0; i<samples.size(); i++) {
            diff = sample.getTimestamp() - samples.get(i).getTimestamp();

            if (Math.abs(diff)<min) {
                min = Math.abs(diff);
                result = samples.get(i);
            }

        }

        return result;
    }

    protected static double sumAccYZ(FenlenorSample sampleAccY, FenlenorSample sampleAccZ) {
        if (sampleAccY == null) {
            return 9999.0;
        }
        if (sampleAccZ == null) {
            return 9999.0;
        }

        return Math.abs(sampleAccY.getAccYF0()) + Math.abs(sampleAccZ.getAccZF0());
    }

    /**
     * Maps value linearly from [inMin, inMax] to [outMin, outMax]; with cropRange the result is
     * clamped to the output range in either direction. Example: 200 from 0..400 to 0..20 gives 10,
     * and 600 clamps to 20.
     */
    protected static double rescale(double value, double inMin, double inMax, double outMin, double outMax, boolean cropRange) {
        double outDiff = outMax-outMin;
        double inDiff = inMax-inMin;
        double mul = outDiff/inDiff;
        double newValue = (value-inMin)*mul+outMin;

        if (cropRange) {
            if (outMin<outMax) {
                if (newValue<outMin) {
                    return outMin;
                }
                if (newValue>outMax) {
                    return outMax;
                }
            } else {
                if (newValue>outMin) {
                    return outMin;
                }
                if (newValue<outMax) {
                    return outMax;
                }
            }
        }

        return newValue;
    }

    protected double averageAbsAccYAccZAvX(int rangeMs) {
        // Window half-width in samples: 50 ms at step10ms 2.5 gives 0.25 per ms, so range 12 and
        // indices index-12 through index+11.
        float step1ms = this.step10ms / 10;
        int range = (int)(rangeMs * step1ms);
        int indexMin = this.index - range;
        int indexMax = this.index + range;
        double sum = 0;

        if (indexMin < 0) {
            return 0.0;
        }
        // indexMax is exclusive, so it may equal the size.
        if (indexMax > this.samples.size()) {
            return 0.0;
        }

        for(int i=indexMin; i<indexMax; i++) {
           sum += Math.abs(this.samples.get(i).getAccYF1());
           sum += Math.abs(this.samples.get(i).getAccZF1());
           sum += Math.abs(this.samples.get(i).getAvXF1());
        }

        // Divides by the sample count, so the result is the per-sample mean of the three
        // magnitudes summed.
        return sum/(range*2);
    }

    protected int calculateScore() {
        double score = 0.0;
        if (this.markerCandidate == null) {
            return 0;
        }

        FenlenorSample accYNearest = this.findNearest(this.markerCandidate, this.accYCamelsF0);
        FenlenorSample accZNearest = this.findNearest(this.markerCandidate, this.accZCamelsF0);
        FenlenorSample avXNearest = this.findNearest(this.markerCandidate, this.avXCamelsF0);

        // odleglosc w czasie szczytu synchronicznie
        double DtAccYMarker = this.diffTimestamp(this.markerCandidate, accYNearest);
        double DtAccZMarker = this.diffTimestamp(this.markerCandidate, accZNearest);

        // odleglosc szczytu przyspieszenia YZ od wartosi zerowej
        double yzCamelsLevelSumZero = Math.abs(this.sumAccYZ(accYNearest, accZNearest));
        // Clamping to 100 keeps the 9999 missing-sample value bounded; the penalty below saturates
        // at 10 from 20 upward.
        yzCamelsLevelSumZero = this.rescale(yzCamelsLevelSumZero, 0.0, 100.0, 0.0, 100.0, true);

        // wartosc przyspieszenia Y,Z w markerze
        double markerValue = Math.pow(this.markerCandidate.getAccYF0(), 2) + Math.pow(this.markerCandidate.getAccZF0(), 2);

        //roznica odleglosci szczytu przyspieszenia Y od szczytu Z
        double DtAccYAccZMarker = Math.abs(DtAccYMarker - DtAccZMarker);

        //odleglosc przyspieszenia YZ w miejscu szczytu; 9999 (full penalty) without a nearest Y or Z minimum
        double sumAccYZ4Middle = accYNearest == null || accZNearest == null ? 9999.0
                : Math.pow(accYNearest.getAccYF0(), 2) + Math.pow(accZNearest.getAccZF0(), 2);

        // minus osi X (avgX)
        double avXMarker = this.markerCandidate.getAvXF1();

        // wartosc X
        double accXMarker = this.markerCandidate.getAccXF1();

        // srednia modulow przyspieszen Y, Z i AvX w przeciagu czasu
        double avgAbsAccYAccZAvX = this.averageAbsAccYAccZAvX(50);

        // Each term is a clamped penalty, and the maxima add up to 235, so the raw score can fall
        // below zero. For example, a gap of 100 to the nearest Y minimum costs 100 * 20 / 400 = 5.
        // The last term costs 80 when the average is 0 and nothing at 100 or more; the avX term
        // costs nothing for positive values.
        score = 100
            - this.rescale(Math.abs(DtAccYMarker), 0.0, 400.0, 0.0, 20.0, true)
            - this.rescale(Math.abs(DtAccZMarker), 0.0, 400.0, 0.0, 20.0, true)
            - this.rescale(Math.abs(yzCamelsLevelSumZero), 0, 20, 0, 10, true)
            - this.rescale(Math.abs(markerValue), 0, 30, 0, 30, true)
            - this.rescale(Math.abs(DtAccYAccZMarker), 0, 400, 0, 10, true)
            - this.rescale(Math.abs(sumAccYZ4Middle), 0, 30, 0, 15, true)
            - this.rescale(-avXMarker, 0.0, 50.0, 0.0, 40.0, true)
            - this.rescale(Math.abs(accXMarker), 0.0, 30.0, 0.0, 10.0, true)
            - this.rescale(-avgAbsAccYAccZAvX, -100.0, 0.0, 0.0, 80.0, true)
        ;

        if (score<0) {
            score = 0.0;
        }

        if (score>100.0) {
            score = 100.0;
        }

        Log.d("SCORE", String.valueOf(score));
        // The cast truncates, so 99.9 is reported as 99.
        return (int)score;
    }

    public FenlenorSample getMarker() {
        return this.samples.get(this.index);
    }

    /**
     * Accepts the index when the samples three steps before and after both have a higher RollF1
     * and the later one is more than 1 higher; step10ms 2.5 gives offsets of ceil(7.5) = 8
     * samples.
     */
    protected boolean isMarkerCandidate() {
        int sPrev2Index = (int)(this.index - Math.ceil(this.step10ms * 3));
        int sPrevIndex = (int)(this.index - Math.ceil(this.step10ms * 1));
        int sNextIndex = (int)(this.index + Math.ceil(this.step10ms * 1));
        int sNext2Index = (int)(this.index + Math.ceil(this.step10ms * 3));

        if (sPrev2Index < 0) {
            return false;
        }
        if (sNext2Index >= this.samples.size()) {
            return false;
        }

        FenlenorSample sPrev2 =  this.samples.get(sPrev2Index);
        FenlenorSample sPrev = this.samples.get(sPrevIndex);
        FenlenorSample s = this.samples.get(this.index);
        FenlenorSample sNext = this.samples.get(sNextIndex);
        FenlenorSample sNext2 =  this.samples.get(sNext2Index);

        if (sPrev2.getRollF1() > s.getRollF1() && sNext2.getRollF1() > s.getRollF1() && Math.abs(sNext2.getRollF1()-s.getRollF1())>1) {
            this.markerCandidate = s;
            return true;
        }

        return false;
    }

    /**
     * The candidate test also sets markerCandidate before scoring; AvX minima are not required for
     * a nonzero score.
     */
    public int score() {
        if (!this.isMarkerCandidate()) {
            return 0;
        }

        // Runs only after the candidate check. Without any Y or Z minimum the score is 0.
        this.findCamels();

        if (this.accYCamelsF0.size() == 0) {
            return 0;
        }

        if (this.accZCamelsF0.size() == 0) {
            return 0;
        }

        return this.calculateScore();
    }
}
