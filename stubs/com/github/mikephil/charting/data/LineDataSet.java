package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the chart library's line data set: a label and its entries in the order added,
 * safe to add to from another thread while they are read. Nothing is drawn, so the style setters
 * (line, circles, colours, values, mode, axis, visibility) are ignored; Mode holds only the value
 * callers use.
 */
public class LineDataSet implements ILineDataSet {

    public enum Mode {
        LINEAR
    }

    private final String label;
    private final List<Entry> entries = Collections.synchronizedList(new ArrayList<>());

    /** yVals may be null for an empty set. */
    public LineDataSet(List<Entry> yVals, String label) {
        this.label = label;
        if (yVals != null)
            entries.addAll(yVals);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean addEntry(Entry e) {
        return entries.add(e);
    }

    @Override
    public boolean removeFirst() {
        synchronized (entries) {
            if (entries.isEmpty())
                return false;
            entries.remove(0);
            return true;
        }
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setLineWidth(float width) {
    }

    public void setColor(int color) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setMode(Mode mode) {
    }

    public void setHighLightColor(int color) {
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setValueTextSize(float size) {
    }

    public void setCircleColor(int color) {
    }

    public void setCircleHoleColor(int color) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setCircleHoleRadius(float radius) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setVisible(boolean visible) {
    }
}
