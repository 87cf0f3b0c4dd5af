// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry serves: only the members this project calls.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {

    public PieData(String[] xVals, PieDataSet dataSet) {
        super(xVals, dataSet);
    }
}
