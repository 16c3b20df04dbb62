package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the chart library's line chart data: the chart's data sets in the order they were
 * added. Entries may be added from another thread while they are read. notifyDataChanged has no
 * effect, as nothing is drawn.
 */
public class LineData {

    private final List<ILineDataSet> dataSets = Collections.synchronizedList(new ArrayList<>());

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    /** Adds the entry to the data set at dataSetIndex. */
    public void addEntry(Entry e, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry(e);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void notifyDataChanged() {
    }
}
