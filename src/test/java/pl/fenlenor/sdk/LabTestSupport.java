package pl.fenlenor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: a fresh FenlenorLab on the sensor library's stand-in, synthetic IMU9 data
 * files in the stand-in's format, and waiting for callbacks from the stand-in's thread.
 */
public final class LabTestSupport {

    private LabTestSupport() {
    }

    /**
     * Disconnects the previous lab's sensors, resets FenlenorSensor's static settings and builds
     * the lab anew; resetMds gives FenlenorSensor's static Mds a fresh stand-in.
     */
    public static FenlenorLab newLab(Context context) {
        if (FenlenorLab.instance != null) {
            FenlenorLab.instance.sensorsDisconnect();
        }
        FenlenorLab.instance = null;
        FenlenorSensor.FREQUENCY = 104;
        FenlenorSensor.MADGWICK_BETA = 5.0;
        FenlenorLab.setContext(context);
        FenlenorLab lab = FenlenorLab.getInstance();
        lab.resetMds();
        return lab;
    }

    /**
     * Runs the main looper and sleeps briefly until cond holds; fails the test after timeoutMs.
     */
    public static void await(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Imu9 imu9() {
        return new Imu9();
    }

    /**
     * Lines of acc x,y,z (m/s²), gyro x,y,z (deg/s), magn x,y,z (µT) at FenlenorSensor.FREQUENCY,
     * with a small constant bias and noise so that every calibration mean is non-zero.
     */
    public static final class Imu9 {
        private static final double G = 9.81;
        private final StringBuilder text = new StringBuilder();
        private final Random random = new Random(1);

        private void rows(int ms, RowFunction f) {
            int count = ms * FenlenorSensor.FREQUENCY / 1000;
            for (int i = 0; i < count; i++) {
                double[] r = f.row(i * 1000.0 / FenlenorSensor.FREQUENCY);
                text.append(String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.3f,%.3f,%.3f%n",
                        0.05 + r[0] + noise(), -0.04 + r[1] + noise(), r[2] + noise(),
                        0.3 + r[3] + noise(), -0.2 + noise(), 0.1 + noise(),
                        20 + noise(), noise(), -40 + noise()));
            }
        }

        private double noise() {
            return random.nextGaussian() * 0.01;
        }

        /** Standing still: gravity on +Z. */
        public Imu9 still(int ms) {
            rows(ms, t -> new double[]{0, 0, G, 0});
            return this;
        }

        /** On the toes: tilted by rollDeg about an axis headingDeg off the X axis. */
        public Imu9 toes(int ms, double rollDeg, double headingDeg) {
            double roll = Math.toRadians(rollDeg);
            double heading = Math.toRadians(headingDeg);
            rows(ms, t -> new double[]{G * Math.sin(roll) * Math.sin(heading), G * Math.sin(roll) * Math.cos(heading), G * Math.cos(roll), 0});
            return this;
        }

        /** A jump: |x|+|y|+|z| of acceleration well above 30 for about 60 ms. */
        public Imu9 jump() {
            rows(60, t -> new double[]{0, 0, 35, 0});
            return this;
        }

        /**
         * Walking, one step every stepMs: gyro X swings ±250 deg/s and crosses zero downwards as
         * the foot's vertical acceleration peaks 12 m/s² over gravity. At stepMs 1000 the step
         * marker scores these steps about 80, above STEP_MIN_SCORE.
         */
        public Imu9 walk(int ms, int stepMs) {
            rows(ms, t -> {
                double phase = 2 * Math.PI * t / stepMs;
                return new double[]{0, 0, G - 12 * Math.cos(phase), 250 * Math.sin(phase)};
            });
            return this;
        }

        /** Writes the file and returns its path. */
        public String write() throws IOException {
            File file = File.createTempFile("imu9-", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), text.toString().getBytes());
            return file.getPath();
        }
    }

    private interface RowFunction {
        /** acc x, y, z and gyro x at time t ms from the segment's start. */
        double[] row(double t);
    }
}
