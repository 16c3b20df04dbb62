package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's y axis. Nothing is drawn, so the axis range is ignored.
 * AxisDependency names the axis a data set is plotted against.
 */
public class YAxis {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public void setAxisMaximum(float max) {
    }

    public void setAxisMinimum(float min) {
    }
}
