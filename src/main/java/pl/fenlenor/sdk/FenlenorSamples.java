package pl.fenlenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A bounded buffer of samples. Samples are added on the sensor's notification thread and read or
 * cleared on others, so the list is synchronized. Past the capacity the oldest sample goes first.
 */
public class FenlenorSamples {
    protected final List<FenlenorSample> samples = Collections.synchronizedList(new ArrayList<>());
    private final int capacity;

    public FenlenorSamples(int capacity) {
        this.capacity = capacity;
    }

    public FenlenorSamples addSample(FenlenorSample sample) {
        synchronized (samples) {
            if (samples.size() >= capacity) {
                samples.remove(0);
            }
            samples.add(sample);
        }
        return this;
    }

    public int size() {
        return samples.size();
    }

    public void clear() {
        samples.clear();
    }

    /**
     * The live list, not a copy: changes made through it change this buffer.
     */
    public List<FenlenorSample> getCollection() {
        return samples;
    }
}
