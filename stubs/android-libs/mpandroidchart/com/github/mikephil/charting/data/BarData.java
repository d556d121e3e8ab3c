/*
 * Part of a renderer stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.1), which no
 * registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public BarData(List<BarDataSet> dataSets) {
        super(dataSets);
    }
}
