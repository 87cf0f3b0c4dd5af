// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry serves: only the members this project calls.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {

    public LineData(String[] xVals, LineDataSet dataSet) {
        super(xVals, dataSet);
    }
}
