package pl.fenlenor.sdk;

/**
 * Runs with the step handed over last in the field step.
 */
public abstract class FenlenorStepCallback implements Runnable {
    protected FenlenorStep step;

    public FenlenorStepCallback setStep(FenlenorStep step) {
        this.step = step;
        return this;
    }
}
