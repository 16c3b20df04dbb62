package pl.fenlenor.sdk;

/**
 * Runs with a copy of the sample handed over last in the field sample, so that what run() changes
 * in it does not reach the sensor's own sample.
 */
public abstract class FenlenorSampleCallback implements Runnable {
    protected FenlenorSample sample;

    public FenlenorSampleCallback setSample(FenlenorSample sample) {
        this.sample = sample.copy();
        return this;
    }
}
