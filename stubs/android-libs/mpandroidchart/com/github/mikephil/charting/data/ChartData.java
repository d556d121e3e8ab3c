/*
 * Part of a renderer stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.1), which no
 * registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets a chart draws.
 */
public abstract class ChartData<T extends DataSet<?>> {
    protected final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** Whether the value of each entry is written on the chart, for every data set. */
    public void setDrawValues(boolean enabled) {
        for (T set : dataSets) set.setDrawValues(enabled);
    }

    static <T> List<T> listOf(T item) {
        List<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }
}
