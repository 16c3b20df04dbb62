/*
 * Turns samples into a piecewise-linear function of time for one named parameter. setSrcPoints
 * must run first: it replaces the points with (timestamp, value) pairs in collection order. y then
 * evaluates the line through the two points around a timestamp.
 */
package pl.fenlenor.sdk;

import java.util.ArrayList;
import java.util.List;

public class FenlenorInterpolator {
    private final List<Point> srcPoints = new ArrayList<>();

    public void setSrcPoints(FenlenorSamples inputSamples, String paramName) {
        srcPoints.clear();
        inputSamples.getCollection().forEach(sample -> {
            Point point = new Point();
            point.x = sample.getTimestamp();
            point.y = sample.getParam(paramName);
            srcPoints.add(point);
        });
    }

    public double y(double timestamp) {
        // With no points, every timestamp maps to 0.
        if (srcPoints.size() < 1) {
            return 0;
        }

        if (timestamp <= srcPoints.get(0).x) {
            return srcPoints.get(0).y;
        }

        if (timestamp >= srcPoints.get(srcPoints.size() - 1).x) {
            return srcPoints.get(srcPoints.size() - 1).y;
        }

        // The scan takes the first segment whose ends bracket the timestamp, which assumes x is
        // increasing. Points (0, 10) and (100, 30) at 25 give 10 + 20 / 100 * 25 = 15.
        for (int i = 0; i < srcPoints.size() - 1; i++) {
            if (timestamp >= srcPoints.get(i).x && timestamp <= srcPoints.get(i + 1).x) {
                double dy = srcPoints.get(i + 1).y - srcPoints.get(i).y;
                double dx = srcPoints.get(i + 1).x - srcPoints.get(i).x;

                if (dx != 0) {
                    return srcPoints.get(i).y + dy / dx * (timestamp - srcPoints.get(i).x);
                } else {
                    // Two points that share a timestamp make a zero-width segment, which yields 0.
                    return 0;
                }
            }
        }

        return 0;
    }

    static class Point {
        double x = 0;
        double y = 0;
    }
}
