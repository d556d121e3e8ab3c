/*
 * Shows a yearly attendance summary as a pie chart and a list of months. The summary comes from
 * the parent AttendanceFragment, and its records become months, which MonthAdapter reads back
 * through getMonths as the AttendanceDataProvider. onViewAdded must call setGUI first, because
 * updateCenterText, populateChart and setAdapter all use the views it looks up.
 */
package app.attendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.R;
import com.zennolix.adapters.MonthAdapter;
import com.zennolix.models.AttendanceModel;

import app.ui.attendance.data.AttendanceDataProvider;
import app.charts.ChartUtils;
import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class YearlyAttendanceFragment extends BaseFragment implements AttendanceDataProvider {
	private PieChart pieChart;
	private RecyclerView          recyclerView;
	/**
	 * Taken from the summary's records in onViewAdded; returned to the adapter by getMonths.
	 */
	private LinkedList<HashMap<String, String>> months;
	private AttendanceModel selectedMonth;
	private MonthAdapter adapter;
	private View rootView;

	@Override
	public LinkedList<HashMap<String, String>> getMonths() {
		return months;
	}

	/**
	 * Requires setGUI to have run and selectedMonth to be set.
	 */
	public void updateCenterText() {
		pieChart.setCenterText(selectedMonth.getLabel());
		ChartUtils.style(pieChart);
	}

	/**
	 * Builds the same five-slice layout as the monthly chart; the holiday slice is always 0 and
	 * the colors are applied by index in entry order.
	 */
	public void populateChart() {
		ArrayList<PieEntry> yValues = new ArrayList<PieEntry>();
		yValues.add(new PieEntry((float)selectedMonth.getPresentPercent(), mContext.getString(R.string.present)));
		yValues.add(new PieEntry((float)selectedMonth.getAbsentPercent(), mContext.getString(R.string.absent)));
		yValues.add(new PieEntry((float)selectedMonth.getLeavePercent(), mContext.getString(R.string.leave)));
		yValues.add(new PieEntry((float)selectedMonth.halfLeavePercent, mContext.getString(R.string.half_leave_full)));
		yValues.add(new PieEntry(0, mContext.getString(R.string.holiday)));

		PieDataSet dataSet = new PieDataSet(yValues, "");
		dataSet.setSliceSpace(0f);
		dataSet.setSelectionShift(0f);

		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(ContextCompat.getColor(mContext, R.color.present));
		colors.add(ContextCompat.getColor(mContext, R.color.absent));
		colors.add(ContextCompat.getColor(mContext, R.color.leave));
		colors.add(ContextCompat.getColor(mContext, R.color.half_leave));
		colors.add(ContextCompat.getColor(mContext, R.color.gray_737373));

		dataSet.setColors(colors);
		PieData data = new PieData(dataSet);
		data.setDrawValues(false);

		pieChart.setData(data);

		pieChart.getDescription().setText("");
		pieChart.invalidate();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
		return inflater.inflate(UserPreferences.getInstance(mContext).isAppActive() ? R.layout.fragment_yearly_attendanc : R.layout.empty_layout, viewGroup, false);
	}

	@Override
    public void onViewAdded(View rootView, @Nullable Bundle bundle) {
		// The parent must be an AttendanceFragment, and its summary must be non-null, since it is
		// read straight away.
		selectedMonth = ((AttendanceFragment) getParentFragment()).getAttendanceSummary();
	    months = selectedMonth.getRecords();

		this.rootView = rootView;
		setGUI(rootView);
		updateCenterText();
		populateChart();
        setAdapter();
	}

	/**
	 * The adapter receives this fragment as its data provider, so months must already be set.
	 */
	public void setAdapter() {
		adapter = new MonthAdapter(this);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
	}

    public void setGUI(View rootView) {
        pieChart = rootView.findViewById(R.id.chart);
        recyclerView = rootView.findViewById(R.id.attendanceList);
    }

}
