/*
 * Draws a month calendar in code: a header with previous and next arrows around the month title,
 * English weekday names from Sunday, and a fixed grid of 6 rows by 7 cells. Cell i of the grid
 * shows day i - offset + 1, where offset is how far the first of the month is from Sunday; indexOf
 * and dayAt convert between days and cells with that same rule. refreshCalendar redraws the grid
 * and clears every mark, and markDayWithColor adds them back one by one. Clicks, long clicks and
 * arrow moves are passed to the listener when one is set.
 */
package com.zennolix.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

/**
 * Month calendar: a header with the month and arrows to the previous and next month, the
 * weekday names, and six rows of days. Days can be marked with a colored circle. Taps, long
 * presses and month changes are reported to the RobotoCalendarListener.
 */
public class RobotoCalendarView extends LinearLayout {

    /**
     * Receives the day tapped or long-pressed, and the first day of a month the user moved to.
     */
    public interface RobotoCalendarListener {
        void onDateSelected(Calendar date);

        void onDateLongClick(Calendar date);

        void onMonthChanged(Calendar date);
    }

    /**
     * Six weeks cover every month: a 31-day month starting on Saturday has offset 6 and ends at
     * cell 36 of 42.
     */
    private static final int ROWS = 6;

    private final TextView monthTitle;
    /**
     * The three arrays are parallel, indexed by row * 7 + column.
     */
    private final FrameLayout[] dayCells = new FrameLayout[ROWS * 7];
    private final ImageView[] dayCircles = new ImageView[ROWS * 7];
    private final TextView[] dayTexts = new TextView[ROWS * 7];

    /**
     * Only the year and month of this calendar matter for drawing; it is always a private copy.
     */
    private Calendar shownMonth = Calendar.getInstance(Locale.ENGLISH);
    private RobotoCalendarListener listener;

    public RobotoCalendarView(Context context) {
        this(context, null);
    }

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = headerText("\u2039");
        previous.setOnClickListener(v -> moveMonth(-1));
        TextView next = headerText("\u203A");
        next.setOnClickListener(v -> moveMonth(1));
        monthTitle = headerText("");
        header.addView(previous, new LayoutParams(dp(48), dp(48)));
        header.addView(monthTitle, new LayoutParams(0, dp(48), 1f));
        header.addView(next, new LayoutParams(dp(48), dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekDays = new LinearLayout(context);
        Calendar day = Calendar.getInstance(Locale.ENGLISH);
        // Starting from a Sunday and adding one day per column gives the labels Sun to Sat,
        // matching the Sunday-first grid.
        day.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(Color.GRAY);
            name.setText(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH));
            weekDays.addView(name, new LayoutParams(0, dp(32), 1f));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        addView(weekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int row = 0; row < ROWS; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int column = 0; column < 7; column++) {
                int index = row * 7 + column;
                FrameLayout cell = new FrameLayout(context);
                ImageView circle = new ImageView(context);
                // Every cell gets its own oval drawable, so colouring one day's circle leaves the
                // others unchanged.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                circle.setImageDrawable(shape);
                circle.setVisibility(INVISIBLE);
                cell.addView(circle, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                cell.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                cell.setOnClickListener(v -> {
                    if (listener != null)
                        listener.onDateSelected(dayAt(index));
                });
                cell.setOnLongClickListener(v -> {
                    if (listener != null)
                        listener.onDateLongClick(dayAt(index));
                    // Returning true consumes the long press, so the ordinary click is not also
                    // reported.
                    return true;
                });
                week.addView(cell, new LayoutParams(0, dp(40), 1f));
                dayCells[index] = cell;
                dayCircles[index] = circle;
                dayTexts[index] = text;
            }
            addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Fills the grid for the current month before any setCalendar call.
        refreshCalendar();
    }

    public void setRobotoCalendarListener(RobotoCalendarListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the month of calendar.
     */
    public void setCalendar(Calendar calendar) {
        // The clone keeps later changes to the caller's Calendar from moving this view.
        shownMonth = (Calendar) calendar.clone();
        refreshCalendar();
    }

    /**
     * Redraws the shown month with no day marked.
     */
    public void refreshCalendar() {
        monthTitle.setText(shownMonth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)
                + " " + shownMonth.get(Calendar.YEAR));
        // For example, a 30-day month whose first day is a Wednesday (DAY_OF_WEEK 4) has offset 3,
        // so cells 3 to 32 show 1 to 30 and the rest are hidden.
        int offset = firstCellOffset();
        int days = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < dayCells.length; i++) {
            int dayOfMonth = i - offset + 1;
            boolean inMonth = dayOfMonth >= 1 && dayOfMonth <= days;
            dayCells[i].setVisibility(inMonth ? VISIBLE : INVISIBLE);
            // Circles are hidden and text colours reset here, so callers must mark days again
            // after each refresh.
            dayCircles[i].setVisibility(INVISIBLE);
            dayTexts[i].setText(inMonth ? String.valueOf(dayOfMonth) : "");
            dayTexts[i].setTextColor(Color.DKGRAY);
        }
    }

    /**
     * Puts a circle of the color resource colorRes behind day. Days of other months are ignored.
     */
    public void markDayWithColor(Calendar day, int colorRes) {
        int index = indexOf(day);
        // A day in another month or year has no cell, and the call does nothing.
        if (index < 0)
            return;
        ((GradientDrawable) dayCircles[index].getDrawable()).setColor(ContextCompat.getColor(getContext(), colorRes));
        dayCircles[index].setVisibility(VISIBLE);
        // White text stays readable on the coloured circle; refreshCalendar turns it back to dark
        // grey.
        dayTexts[index].setTextColor(Color.WHITE);
    }

    /**
     * The circle behind day, or null when day is not in the shown month.
     */
    public ImageView getDayView(Calendar day) {
        int index = indexOf(day);
        return index < 0 ? null : dayCircles[index];
    }

    private void moveMonth(int months) {
        // Calendar.add keeps the day-of-month inside the new month, so a shown 31st moved forward
        // to a 30-day month becomes the 30th; only year and month are used afterwards.
        shownMonth.add(Calendar.MONTH, months);
        refreshCalendar();
        if (listener != null) {
            // The listener receives a copy set to day 1 of the new month, not the view's own
            // calendar.
            Calendar first = (Calendar) shownMonth.clone();
            first.set(Calendar.DAY_OF_MONTH, 1);
            listener.onMonthChanged(first);
        }
    }

    private int firstCellOffset() {
        Calendar first = (Calendar) shownMonth.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so the offset runs from 0 for a Sunday
        // start to 6 for a Saturday start.
        return first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int indexOf(Calendar day) {
        if (day.get(Calendar.YEAR) != shownMonth.get(Calendar.YEAR)
                || day.get(Calendar.MONTH) != shownMonth.get(Calendar.MONTH))
            return -1;
        // For a month with offset 3, day 10 maps to cell 12, which is row 1, column 5.
        return firstCellOffset() + day.get(Calendar.DAY_OF_MONTH) - 1;
    }

    private Calendar dayAt(int index) {
        Calendar day = (Calendar) shownMonth.clone();
        // The inverse of indexOf: cell 12 with offset 3 gives day 10. Only cells showing a day are
        // visible, so taps always land on a day of the shown month.
        day.set(Calendar.DAY_OF_MONTH, index - firstCellOffset() + 1);
        return day;
    }

    private TextView headerText(String text) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setText(text);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels for the screen density, for example 48 dp at density 2.0 gives 96
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
