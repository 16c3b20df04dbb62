/*
 * Scores a marker with a simpler rule: the sample is a candidate where AvXF2 turns from positive
 * one step before to negative one step after. The score takes penalties only from the marker's
 * AccYF2 and AccZF2 and the surrounding average activity.
 */
package pl.fenlenor.sdk;

public class FenlenorMarkerScoreCalculator1 extends FenlenorMarkerScoreCalculator {
    @Override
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

        // The bounds check still uses the three-step window, so indices near either end are
        // rejected.
        if (sPrev.getAvXF2()>0 && sNext.getAvXF2()<0) {
            this.markerCandidate = s;
            return true;
        }

        return false;
    }

    @Override
    protected int calculateScore() {
        double score = 0.0;
        if (this.markerCandidate == null) {
            return 0;
        }

        double accYF2Marker = this.markerCandidate.getAccYF2();
        double avgAccYAccZAvX = this.averageAbsAccYAccZAvX(50);
        double accZF2Marker = this.markerCandidate.getAccZF2();

        // AccYF2 costs up to 50, reached at a magnitude of 30.
        score = 100 - this.rescale(Math.abs(accYF2Marker), 0.0, 30.0, 0.0, 50.0, true);
        score = score - this.rescale(-Math.abs(avgAccYAccZAvX), -100, 0, 0, 50, true);
        // Penalizes AccZF2 below 8: 6.5 gives 1.5, rescaled to 15; values at or above 8 cost
        // nothing.
        score = score - this.rescale(-(accZF2Marker - 8.0), 0.0, 3.0, 0.0, 30.0, true);

        if (score<0) {
            score = 0.0;
        }

        if (score>100.0) {
            score = 100.0;
        }

        return (int)score;
    }

    /**
     * Skips the minima scan, so only the candidate test gates the score.
     */
    @Override
    public int score() {
        if (!this.isMarkerCandidate()) {
            return 0;
        }

        return this.calculateScore();
    }
}
