// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry serves: the x labels and the data set a chart shows.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet> {

    protected final String[] xVals;
    protected final T dataSet;

    protected ChartData(String[] xVals, T dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return Arrays.asList(xVals);
    }

    /**
     * The data holds one data set, at index 0.
     */
    public T getDataSetByIndex(int index) {
        return index == 0 ? dataSet : null;
    }
}
