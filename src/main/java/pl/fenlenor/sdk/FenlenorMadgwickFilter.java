package pl.fenlenor.sdk;

/**
 * Madgwick's orientation filter: integrates the gyroscope and corrects the drift by one
 * gradient-descent step towards the gravity (and, when given, the magnetic field) measured by the
 * accelerometer and magnetometer. beta weighs that correction. The quaternion is {w, x, y, z} and
 * turns the sensor frame into the earth frame.
 */
public class FenlenorMadgwickFilter {
    private double samplePeriod;
    private double beta;
    private final double[] q = {1, 0, 0, 0};

    /**
     * @param samplePeriod seconds between samples
     * @param beta         gradient step weight
     */
    public FenlenorMadgwickFilter(double samplePeriod, double beta) {
        this.samplePeriod = samplePeriod;
        this.beta = beta;
    }

    public void setSamplePeriod(double samplePeriod) {
        this.samplePeriod = samplePeriod;
    }

    public void setBeta(double beta) {
        this.beta = beta;
    }

    /**
     * Gyroscope in deg/s; the accelerometer and magnetometer in any unit, as only their directions
     * count. A zero magnetometer vector leaves the heading to the gyroscope alone, and a zero
     * accelerometer vector skips the correction.
     */
    public void update(double gx, double gy, double gz, double ax, double ay, double az, double mx, double my, double mz) {
        double q0 = q[0], q1 = q[1], q2 = q[2], q3 = q[3];
        gx = Math.toRadians(gx);
        gy = Math.toRadians(gy);
        gz = Math.toRadians(gz);

        // rate of change of the quaternion from the gyroscope
        double qDot0 = 0.5 * (-q1 * gx - q2 * gy - q3 * gz);
        double qDot1 = 0.5 * (q0 * gx + q2 * gz - q3 * gy);
        double qDot2 = 0.5 * (q0 * gy - q1 * gz + q3 * gx);
        double qDot3 = 0.5 * (q0 * gz + q1 * gy - q2 * gx);

        double aNorm = Math.sqrt(ax * ax + ay * ay + az * az);
        if (aNorm > 0) {
            ax /= aNorm;
            ay /= aNorm;
            az /= aNorm;

            // gradient of the objective: the earth's gravity seen in the sensor frame against the
            // measured one
            double f1 = 2 * (q1 * q3 - q0 * q2) - ax;
            double f2 = 2 * (q0 * q1 + q2 * q3) - ay;
            double f3 = 2 * (0.5 - q1 * q1 - q2 * q2) - az;
            double s0 = -2 * q2 * f1 + 2 * q1 * f2;
            double s1 = 2 * q3 * f1 + 2 * q0 * f2 - 4 * q1 * f3;
            double s2 = -2 * q0 * f1 + 2 * q3 * f2 - 4 * q2 * f3;
            double s3 = 2 * q1 * f1 + 2 * q2 * f2;

            double mNorm = Math.sqrt(mx * mx + my * my + mz * mz);
            if (mNorm > 0) {
                mx /= mNorm;
                my /= mNorm;
                mz /= mNorm;

                // the earth's field direction: the measured field turned into the earth frame,
                // with its horizontal part laid on the x axis
                double hx = mx * (q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3) + 2 * my * (q1 * q2 - q0 * q3) + 2 * mz * (q1 * q3 + q0 * q2);
                double hy = 2 * mx * (q1 * q2 + q0 * q3) + my * (q0 * q0 - q1 * q1 + q2 * q2 - q3 * q3) + 2 * mz * (q2 * q3 - q0 * q1);
                double bx = Math.sqrt(hx * hx + hy * hy);
                double bz = 2 * mx * (q1 * q3 - q0 * q2) + 2 * my * (q2 * q3 + q0 * q1) + mz * (q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);

                double f4 = 2 * bx * (0.5 - q2 * q2 - q3 * q3) + 2 * bz * (q1 * q3 - q0 * q2) - mx;
                double f5 = 2 * bx * (q1 * q2 - q0 * q3) + 2 * bz * (q0 * q1 + q2 * q3) - my;
                double f6 = 2 * bx * (q0 * q2 + q1 * q3) + 2 * bz * (0.5 - q1 * q1 - q2 * q2) - mz;
                s0 += -2 * bz * q2 * f4 + (-2 * bx * q3 + 2 * bz * q1) * f5 + 2 * bx * q2 * f6;
                s1 += 2 * bz * q3 * f4 + (2 * bx * q2 + 2 * bz * q0) * f5 + (2 * bx * q3 - 4 * bz * q1) * f6;
                s2 += (-4 * bx * q2 - 2 * bz * q0) * f4 + (2 * bx * q1 + 2 * bz * q3) * f5 + (2 * bx * q0 - 4 * bz * q2) * f6;
                s3 += (-4 * bx * q3 + 2 * bz * q1) * f4 + (-2 * bx * q0 + 2 * bz * q2) * f5 + 2 * bx * q1 * f6;
            }

            double sNorm = Math.sqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3);
            if (sNorm > 0) {
                qDot0 -= beta * s0 / sNorm;
                qDot1 -= beta * s1 / sNorm;
                qDot2 -= beta * s2 / sNorm;
                qDot3 -= beta * s3 / sNorm;
            }
        }

        q0 += qDot0 * samplePeriod;
        q1 += qDot1 * samplePeriod;
        q2 += qDot2 * samplePeriod;
        q3 += qDot3 * samplePeriod;
        double qNorm = Math.sqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        q[0] = q0 / qNorm;
        q[1] = q1 / qNorm;
        q[2] = q2 / qNorm;
        q[3] = q3 / qNorm;
    }

    /**
     * {w, x, y, z}
     */
    public double[] getQuaternion() {
        return q.clone();
    }

    public double getQuaternionW() {
        return q[0];
    }

    public double getQuaternionX() {
        return q[1];
    }

    public double getQuaternionY() {
        return q[2];
    }

    public double getQuaternionZ() {
        return q[3];
    }

    /**
     * Rotation about the x axis, degrees.
     */
    public double getRoll() {
        return Math.toDegrees(Math.atan2(2 * (q[0] * q[1] + q[2] * q[3]), 1 - 2 * (q[1] * q[1] + q[2] * q[2])));
    }

    /**
     * Rotation about the y axis, degrees.
     */
    public double getPitch() {
        return Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, 2 * (q[0] * q[2] - q[3] * q[1])))));
    }

    /**
     * Rotation about the z axis, degrees.
     */
    public double getYaw() {
        return Math.toDegrees(Math.atan2(2 * (q[0] * q[3] + q[1] * q[2]), 1 - 2 * (q[2] * q[2] + q[3] * q[3])));
    }
}
