/*
 * Base step analyzer that keeps a running FenlenorAnalyzerResult and a stopwatch flag. Subclasses
 * override run() to fill lastResult for each step, and the flag tells them whether to add steps to
 * the stopwatch totals. Starting the stopwatch clears those totals first.
 */
package pl.fenlenor.sdk;

import android.content.Context;

public class FenlenorAnalyzer {
    protected Context context;
    FenlenorLab lab = null;
    boolean isStopwatchRunning = false;
    protected FenlenorAnalyzerResult lastResult = new FenlenorAnalyzerResult();

    FenlenorAnalyzer(Context context, FenlenorLab lab) {
        this.context = context;
        this.lab = lab;
    }

    public void log(String msg) {
        // Logging is skipped when there is no lab. The stopwatch and save methods call lab
        // directly and so need a non-null lab.
        if (lab == null) return;
        lab.log(msg);
    }

    /**
     * The base version does no analysis and hands out the live result object, whereas
     * getLastResult() returns a copy.
     */
    public FenlenorAnalyzerResult run(FenlenorStep step) {
        return lastResult;
    }

    FenlenorAnalyzerResult getLastResult() {
        return lastResult.copy();
    }

    public boolean isStopwatchRunning() {
        return isStopwatchRunning;
    }

    public void stopwatchStart() {
        clearStopWatch();   //Czystka
        isStopwatchRunning = true;
        lab.log("Analizator: stopwatch START");
    }

    public void stopwatchStop() {
        isStopwatchRunning = false;
        lab.log("Analizator: stopwatch STOP");
    }

    public void save() {
        lab.log("Analizator: save");
    }

    public void clear() {
        lastResult.clear();
    }

    public void clearStopWatch() {
        lastResult.clearStopwatch();
    }
}
