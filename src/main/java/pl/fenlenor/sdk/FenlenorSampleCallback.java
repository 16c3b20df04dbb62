package pl.fenlenor.sdk;

/**
 * Runs with the sample handed over last in the field sample.
 */
public abstract class FenlenorSampleCallback implements Runnable {
    protected FenlenorSample sample;

    public FenlenorSampleCallback setSample(FenlenorSample sample) {
        this.sample = sample;
        return this;
    }
}
