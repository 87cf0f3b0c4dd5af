// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry serves: only the members this project calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet extends DataSet {

    private int valueTextColor = 0xff000000;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /**
     * One colour per slice, in order.
     */
    public void setColors(int... colors) {
        this.colors = new ArrayList<>();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }
}
