package app.charts;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.R;

import java.util.ArrayList;

/**
 * Shared look of the attendance and fee charts: no description label, and pie slices drawn
 * without gaps, shift or value labels.
 */
public class ChartUtils {

    public static void style(PieChart pieChart) {
        pieChart.getDescription().setText("");
        pieChart.invalidate();
    }

    public static void setupPieChart(PieChart pieChart) {
        style(pieChart);
    }

    /**
     * Two-slice paid/unpaid pie: the first entry in the present color, the second in the absent
     * color.
     */
    public static void setPieData(PieChart pieChart, ArrayList<PieEntry> entries) {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(0f);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(pieChart.getContext(), R.color.present));
        colors.add(ContextCompat.getColor(pieChart.getContext(), R.color.absent));
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setDrawValues(false);
        pieChart.setData(data);
        pieChart.invalidate();
    }

    public static void setupBarChart(BarChart barChart) {
        barChart.getDescription().setText("");
        barChart.invalidate();
    }
}
