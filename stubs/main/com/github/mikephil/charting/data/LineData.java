// Stand-in for the MPAndroidChart API subset used by this app.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) { this.dataSets = new ArrayList<>(Arrays.asList(dataSets)); }
    public List<LineDataSet> getDataSets() { return dataSets; }

    /**
     * Unlike MPAndroidChart, an index out of range is ignored here with no error logged, and
     * adding an entry recalculates no minimum or maximum.
     */
    public void addEntry(Entry e, int dataSetIndex) {
        if (dataSetIndex >= 0 && dataSetIndex < dataSets.size()) dataSets.get(dataSetIndex).getEntries().add(e);
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) count += set.getEntries().size();
        return count;
    }
}
