package pl.fenlenor.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FenlenorMadgwickFilterTest {

    /** Held still, tilted 25 degrees about X, with a gyroscope bias: roll settles at the tilt. */
    @Test
    public void tiltAboutXSettlesAsRoll() {
        FenlenorMadgwickFilter filter = new FenlenorMadgwickFilter(1.0 / 104, 5.0);
        double tilt = Math.toRadians(25);
        for (int i = 0; i < 1000; i++) {
            filter.update(0.3, -0.2, 0.1, 0, 9.81 * Math.sin(tilt), 9.81 * Math.cos(tilt), 20, 0, -40);
        }
        assertEquals(25, filter.getRoll(), 1);
        assertEquals(0, filter.getPitch(), 1);
        double[] q = filter.getQuaternion();
        assertEquals(1, q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3], 1e-9);
    }

    /** A full turn about Z at 90 deg/s with no correction comes back to the start. */
    @Test
    public void gyroscopeInDegreesPerSecondIsIntegrated() {
        FenlenorMadgwickFilter filter = new FenlenorMadgwickFilter(0.01, 0);
        for (int i = 0; i < 100; i++) {
            filter.update(0, 0, 90, 0, 0, 0, 0, 0, 0);
        }
        assertEquals(90, filter.getYaw(), 0.5);
    }

    @Test
    public void samplesDropTheOldestPastTheCapacity() {
        FenlenorSamples samples = new FenlenorSamples(2);
        for (int t = 1; t <= 3; t++) {
            samples.addSample(new FenlenorSample().setTimestamp(t));
        }
        assertEquals(2, samples.size());
        assertEquals(2, samples.getCollection().get(0).getTimestamp(), 0);
    }
}
