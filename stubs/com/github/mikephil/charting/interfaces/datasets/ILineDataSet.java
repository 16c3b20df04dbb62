package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for the chart library's line data set interface: a labelled list of entries.
 */
public interface ILineDataSet {

    String getLabel();

    boolean addEntry(Entry e);

    /** Removes the oldest entry; false if there was none. */
    boolean removeFirst();

    int getEntryCount();

    Entry getEntryForIndex(int index);
}
