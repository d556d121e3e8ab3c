/*
 * Part of a renderer stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.1), which no
 * registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    /** Gap between slices, in dp. The stand-in draws the slices without gaps; kept for the call. */
    public void setSliceSpace(float spaceDp) {
    }

    /** How far a selected slice moves out, in dp. The stand-in selects no slice; kept for the call. */
    public void setSelectionShift(float shiftDp) {
    }
}
