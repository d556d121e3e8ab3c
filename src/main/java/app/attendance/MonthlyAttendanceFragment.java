/*
 * Shows monthly attendance as a pie chart of percentages and a calendar whose days are colored by
 * status. The months list either comes from the parent AttendanceFragment or, when the arguments
 * hold "attendance", is fetched and parsed from an API response. setGUI wires the calendar
 * listener and the chart, then calls updateForMonth for the current month. updateForMonth finds
 * the matching month, draws its summary, colors its days and stores it in selectedMonth, which
 * getRecordForDate reads when a day is tapped to show its reason in a tooltip. The destroyed flag
 * stops a late network callback from touching views after teardown.
 */
package app.attendance;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.R;
import com.zennolix.customViews.RobotoCalendarView;
import com.zennolix.models.AttendanceModel;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.charts.ChartUtils;
import app.ui.base.BaseFragment;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyAttendanceFragment extends BaseFragment {
	/**
	 * Kept so the previous tooltip can be dismissed before a new one is shown.
	 */
	SimpleTooltip tooltip;
	private PieChart           pieChart;
	private RobotoCalendarView calendarView;
	/**
	 * Filled by onAttendanceLoaded or taken from the parent fragment; loadAttendance replaces it
	 * with a new empty list before each request.
	 */
	private ArrayList<AttendanceModel> months;
	/**
	 * Set by onDestroy and onDestroyView and cleared by onViewAdded; checked by the network
	 * callback.
	 */
	private boolean destroyed = false;
	/**
	 * Set only when updateForMonth finds data for the shown month; a month with no data leaves the
	 * earlier value in place.
	 */
	private AttendanceModel selectedMonth;

	/**
	 * Draws four zero slices with the same labels and colors as a real summary plus one 100-valued
	 * "None" slice, so the chart shows a full faint ring instead of nothing.
	 */
	private void showEmptyChart() {
		ArrayList<PieEntry> yValues = new ArrayList<PieEntry>();
		yValues.add(new PieEntry(0, getString(R.string.present)));
		yValues.add(new PieEntry(0, getString(R.string.absent)));
		yValues.add(new PieEntry(0, getString(R.string.leave)));
		yValues.add(new PieEntry(0, mContext.getString(R.string.half_leave_full)));
		yValues.add(new PieEntry(100, "None"));

		PieDataSet dataSet = new PieDataSet(yValues, "");
		dataSet.setSliceSpace(0f);
		dataSet.setSelectionShift(0f);

		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(ContextCompat.getColor(mContext, R.color.present));
		colors.add(ContextCompat.getColor(mContext, R.color.absent));
		colors.add(ContextCompat.getColor(mContext, R.color.leave));
		colors.add(ContextCompat.getColor(mContext, R.color.half_leave));
		colors.add(Color.parseColor("#32FFFFFF"));

		dataSet.setColors(colors);
		PieData data = new PieData(dataSet);
		data.setDrawValues(false);

		pieChart.setData(data);

		pieChart.getDescription().setText("");
		pieChart.invalidate();
	}

	/**
	 * Returns the first record of selectedMonth whose "attendance_date" equals the given day in
	 * yyyy-MM-dd form, or null when no month is selected or no row matches; the scan is linear
	 * over the month's records.
	 */
	private HashMap<String, String> getRecordForDate(Calendar date) {
		if(selectedMonth == null)
			return null;
		// The English locale keeps the formatted digits and separators in the same form as the
		// stored date strings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		String formatted = sdf.format(date.getTime());
		for(HashMap<String, String> row : selectedMonth.getRecords()) {
			String dateString = row.get("attendance_date");
			if(dateString.equalsIgnoreCase(formatted))
				return row;
		}
		return null;
	}

	/**
	 * Shows the progress bar, resets months and requests attendance; the reply is handled by
	 * onAttendanceLoaded on the given root view.
	 */
	private void loadAttendance(View rootView) {
		final ProgressBar progressBar = rootView.findViewById(R.id.mLoadingBar);
		progressBar.setVisibility(View.VISIBLE);

		UserPreferences pref = getHomeActivity().userInfo;
		months = new ArrayList<>();
		ApiRequest.getAttendance(getHomeActivity(), pref, 0, (success, response) -> onAttendanceLoaded(progressBar, rootView, success, response));
	}

	/**
	 * Ignores replies that arrive after teardown so no detached view is touched. If the request
	 * fails, "success" is false or parsing throws, setGUI is never called, so the calendar and
	 * chart stay unconfigured.
	 */
	private void onAttendanceLoaded(ProgressBar progressBar, View rootView, boolean success, Object response) {
		if(destroyed)
			return;
		progressBar.setVisibility(View.GONE);
		if(success) {
			try {
				JSONObject json = new JSONObject((String) response);
				if(json.getBoolean("success")) {
					JSONObject jsonResult = json.getJSONObject("result");
					// Each element of this array describes one month.
					JSONArray  array      = jsonResult.getJSONArray("ATData"); //Months

					for(int i = 0; i < array.length(); i++) {
						JSONObject jsonObj = array.getJSONObject(i);
						AttendanceModel month = new AttendanceModel();
						month.setMonth(jsonObj.getString("month"));
						month.setYear(jsonObj.getInt("year"));
						// Label is the month string and year on two lines, as used for the chart's
						// center text.
						month.setLabel(jsonObj.getString("month") + "\n" + jsonObj.getString("year"));
						// optDouble yields NaN when a percentage key is missing.
						month.setPresentPercent(jsonObj.optDouble("p_per"));
						month.setAbsentPercent(jsonObj.optDouble("a_per"));
						month.setLeavePercent(jsonObj.optDouble("l_per"));
						month.halfLeavePercent = jsonObj.optDouble("hl_per");

						month.setRecords(new LinkedList<HashMap<String, String>>());

						// Day rows are copied under the keys attendance_date, reason and
						// attendance_status, which getRecordForDate, colorCalendarDays and the
						// tooltip read.
						JSONArray temp = jsonObj.getJSONArray("AT");
						for(int j = 0; j < temp.length(); j++) {
							JSONObject o   = temp.getJSONObject(j);
							HashMap    map = new HashMap();
							map.put("attendance_date", o.getString("date"));
							map.put("reason", o.getString("reason"));
							map.put("attendance_status", o.getString("status"));
							month.getRecords().add(map);
						}
						months.add(month);
					}
					setGUI(rootView);
				}
			} catch(JSONException e) {
				// A parse error midway keeps the months already added but skips setGUI.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses each record's date and marks that day: P present, A absent, H gray, PL preparatory
	 * leave, LH or HL half leave, and any other code the leave color. Rows whose date does not
	 * parse are skipped; attendance_status must be non-null.
	 */
	private void colorCalendarDays(AttendanceModel month) {
		for(HashMap<String, String> item : month.getRecords()) {
			Calendar cal = Calendar.getInstance(Locale.ENGLISH);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			Date dt;
			try {
				dt = formatter.parse(item.get("attendance_date"));
				cal.setTime(dt);
				if(item.get("attendance_status").equalsIgnoreCase("P")) {
					calendarView.markDayWithColor(cal, R.color.present);
				} else if(item.get("attendance_status").equalsIgnoreCase("A")) {
					calendarView.markDayWithColor(cal, R.color.absent);
				} else if(item.get("attendance_status").equalsIgnoreCase("H")) {
					calendarView.markDayWithColor(cal, R.color.gray_737373);
				} else if(item.get("attendance_status").equalsIgnoreCase("PL")) {
					calendarView.markDayWithColor(cal, R.color.preparatory_leave);
					// Code for coloring the PL Date
				} else if(item.get("attendance_status").equalsIgnoreCase("LH")
						|| item.get("attendance_status").equalsIgnoreCase("HL")) {
					calendarView.markDayWithColor(cal, R.color.half_leave);
				} else {
					calendarView.markDayWithColor(cal, R.color.leave);
				}

			} catch(ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches the calendar's month by its short English name (for example "Mar") against the
	 * stored month string, ignoring case, together with the year.
	 */
	private void updateForMonth(Calendar date) {
		String monthName = date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
		String shortName = date.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
		int    year      = date.get(Calendar.YEAR);
		// Center text is set before the lookup so a month without data still shows its name.
		pieChart.setCenterText(monthName + "\n" + year);
		for(AttendanceModel month : months) {
			if(shortName.equalsIgnoreCase(month.getMonth())
					&& month.getYear() == year) {
				showMonthSummary(month);
				colorCalendarDays(month);
				selectedMonth = month;
				return;
			}
		}
		// No data for this month: only the empty chart is drawn, and no days are colored.
		showEmptyChart();
	}

	/**
	 * Entry order must match the color list order, since colors are applied by index; the holiday
	 * slice is fixed at 0 so that five colors line up with five entries.
	 */
	private void showMonthSummary(AttendanceModel month) {
		ArrayList<PieEntry> yValues = new ArrayList<PieEntry>();
		yValues.add(new PieEntry((float) month.getPresentPercent(), getString(R.string.present)));
		yValues.add(new PieEntry((float) month.getAbsentPercent(), getString(R.string.absent)));
		yValues.add(new PieEntry((float) month.getLeavePercent(), getString(R.string.leave)));
		yValues.add(new PieEntry((float) month.halfLeavePercent, mContext.getString(R.string.half_leave_full)));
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
		// An inactive app gets empty_layout instead of the attendance layout.
		return inflater.inflate(UserPreferences.getInstance(mContext).isAppActive() ? R.layout.fragment_monthly_attendanc : R.layout.empty_layout, viewGroup, false);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		destroyed = true;
		super.onDestroyView();
	}

	/**
	 * With an "attendance" argument the fragment fetches its own data unless months is already
	 * filled; otherwise it reads the parent's list, so the parent must be an AttendanceFragment.
	 */
	@Override
	public void onViewAdded(View rootView, @Nullable Bundle savedInstanceState) {
		destroyed = false;
		if(getArguments() != null && getArguments().containsKey("attendance")) {
			if(months == null || months.size() <= 0) {
				loadAttendance(rootView);
				return;
			}
		} else {
			months = ((AttendanceFragment) getParentFragment()).getAttendanceList();
		}
		setGUI(rootView);
	}

	/**
	 * Resets the calendar to the current time, installs the day and month listeners, styles the
	 * chart and shows the current month's data.
	 */
	protected void setGUI(View rootView) {

		calendarView = rootView.findViewById(R.id.calendar);
		Calendar today = Calendar.getInstance(Locale.ENGLISH);
		today.setTimeInMillis(System.currentTimeMillis());
		calendarView.setCalendar(today);
		calendarView.setRobotoCalendarListener(new RobotoCalendarView.RobotoCalendarListener() {
			@Override
			public void onDateSelected(Calendar date) {
				// A tooltip is shown only for days with a record whose reason is non-empty and not
				// the literal string "null".
				HashMap<String, String> item = getRecordForDate(date);
				if(item == null
						|| TextUtils.isEmpty(item.get("reason")) || item.get("reason").equalsIgnoreCase("null"))
					return;
				ImageView v = calendarView.getDayView(date);
				// Only one tooltip is visible at a time.
				if(tooltip != null) {
					tooltip.dismiss();
				}
				SimpleTooltip.Builder builder = new SimpleTooltip.Builder(mContext);
				builder.anchorView(v);
				builder.text(item.get("reason"));
				builder.animated(true);
				builder.textColor(Color.WHITE);
				builder.gravity(Gravity.TOP);
				builder.animated(true);
				builder.transparentOverlay(true);
				tooltip = builder.build();
				tooltip.show();
			}

			@Override
			public void onDateLongClick(Calendar myCalendar) {
				// Long-clicking a day and changing month both redraw the calendar and reload the
				// chart and day colors for that month.
				calendarView.refreshCalendar();
				updateForMonth(myCalendar);
			}

			@Override
			public void onMonthChanged(Calendar myCalendar) {
				calendarView.refreshCalendar();
				updateForMonth(myCalendar);
			}
		});
		pieChart = rootView.findViewById(R.id.chart);
		String   monthName = today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
		int      year      = today.get(Calendar.YEAR);
		pieChart.setCenterText(monthName + "\n" + year);
		ChartUtils.style(pieChart);

		updateForMonth(today);
	}
}
