/*
 * Pairs the running results of the left and right foot. Update calls go to the matching foot, and
 * clear and stopwatch-clear calls go to both. copy() builds independent foot copies, while the
 * getters hand out the live objects.
 */
package pl.fenlenor.sdk;

public class FenlenorAnalyzerResult {
    FenlenorAnalyzerResultFoot left = new FenlenorAnalyzerResultFoot();
    FenlenorAnalyzerResultFoot right = new FenlenorAnalyzerResultFoot();

    public FenlenorAnalyzerResultFoot getResultLeft() {
        return left;
    }
    public FenlenorAnalyzerResultFoot getResultRight() {
        return right;
    }
    /**
     * addToSum is passed straight to the foot's update().
     */
    void updateResultLeft(FenlenorAnalyzerResultFoot r, boolean addToSum) {
        left.update(r, addToSum);
    }
    void updateResultRight(FenlenorAnalyzerResultFoot r, boolean addToSum) {
        right.update(r, addToSum);
    }

    void clear() {
        left.clear();
        right.clear();
    }

    void clearStopwatch() {
        left.clearStopwatch();
        right.clearStopwatch();
    }

    FenlenorAnalyzerResult copy() {
        FenlenorAnalyzerResult copy = new FenlenorAnalyzerResult();
        copy.left = this.left.copy();
        copy.right = this.right.copy();
        return copy;
    }

    @Override
    public String toString() {
        return "FenlenorAnalyzerResult{" +
                "left=" + left +
                ", right=" + right +
                '}';
    }
}
