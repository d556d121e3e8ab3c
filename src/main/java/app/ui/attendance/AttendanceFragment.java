/*
 * Shows three attendance tabs in a ViewPager: the user's own monthly attendance, staff and
 * students. It also has a date filter and two floating buttons that open the attendance-taking
 * screen. Picking a date stores it in selectedDate and calls notifyDataSetChanged; because
 * getItemPosition answers POSITION_NONE, the adapter then rebuilds each page with the new date in
 * its arguments. Returning from the attendance screen with RESULT_OK triggers the same refresh.
 * The floating buttons belong to the activity, so the listeners attached in setGUI are detached in
 * onDestroyView.
 */
package app.ui.attendance;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.principal.takeactions.TakeAttendanceByPrincipal;

import app.attendance.MonthlyAttendanceFragment;
import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.core.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AttendanceFragment extends BaseFragment implements View.OnClickListener {
    private AttendancePagerAdapter pagerAdapter;
    private DatePickerDialog datePickerDialog;
    private LinearLayout dateLayout;
    /**
     * Empty until a date is picked, so pages built first receive an empty "date" argument; after a
     * pick it holds yyyy-MM-dd.
     */
    private String selectedDate = "";
    private MyTextView dateText;

    private class AttendancePagerAdapter extends FragmentStatePagerAdapter {
        public AttendancePagerAdapter(FragmentManager fragmentManager) {
            // Only the visible page reaches the resumed state; neighbouring pages are created but
            // held at started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public int getCount() {
            return 3;
        }

        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle = new Bundle();
            // Every page gets the current selectedDate; only the monthly page also gets
            // attendance=true.
            bundle.putString("date", selectedDate);

            if (position == 0) {
                fragment = new MonthlyAttendanceFragment();
                bundle.putBoolean("attendance", true);
            } else if (position == 1) {
                fragment = new StaffAttendanceFragment();
            } else {
                fragment = new StudentAttendanceFragment();
            }

            fragment.setArguments(bundle);
            return fragment;
        }

        public int getItemPosition(Object obj) {
            // Without this the pager would keep the old page fragments along with their old
            // arguments.
            return POSITION_NONE;
        }

        public CharSequence getPageTitle(int position) {
            CharSequence title;

            if (position == 0) {
                title = "MY ATTENDANCE";
            } else if (position == 1) {
                title = "STAFF";
            } else if (position != 2) {
                // Unreachable for the three pages counted by getCount; any other position falls
                // back to the base adapter's title.
                title = super.getPageTitle(position);
            } else {
                title = "STUDENTS";
            }

            return title;
        }
    }


    /**
     * DatePicker months are zero-based, hence the +1. Month and day are zero-padded: month 2 and
     * day 7 become "03" and "07", giving "Y-03-07" for the pages and "07-03-Y" on screen.
     */
    private void onDateSet(DatePicker datePicker, int year, int month, int day) {
        String mDate, mMonth, mDate1;
        month += 1;
        if (month > 9) {
            mMonth = month + "";
        } else {
            mMonth = "0" + month;
        }
        if (day > 9) {
            mDate = day + "";
        } else {
            mDate = "0" + day;
        }
        selectedDate = year + "-" + mMonth + "-" + mDate;
        mDate1 = mDate + "-" + mMonth + "-" + year;

        dateText.setText("Current date: " + mDate1);
        dateLayout.setVisibility(View.VISIBLE);
        pagerAdapter.notifyDataSetChanged();
    }

    private void setGUI(View view) {
        dateLayout = view.findViewById(R.id.llDate);
        dateLayout.setVisibility(View.VISIBLE);

        dateText = view.findViewById(R.id.tvDate);
        dateText.setText("Current date: " + new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                .format(System.currentTimeMillis()));

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setBackgroundColor(Color.WHITE);
        int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        tabLayout.setSelectedTabIndicatorColor(color);
        tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.indicate_bullet_inactive_clr), color);
        ViewUtils.applyTabSpacing(tabLayout, getHomeActivity().getResources().getDimensionPixelSize(R.dimen.size_3));

        ViewPager pager = view.findViewById(R.id.mViewPager);
        tabLayout.setupWithViewPager(pager);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new AttendancePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        getActivity().findViewById(R.id.fbFab1).setOnClickListener(this);
        getActivity().findViewById(R.id.fbFab2).setOnClickListener(this);

        int roleId = UserPreferences.getInstance(getContext()).getRoleId();

        ImageView ivDate = view.findViewById(R.id.ivDate);
        ivDate.setImageResource(R.drawable.calendar_icon);
        // Only role id 100 keeps the calendar icon; other roles reach the date picker through the
        // p_attendance menu instead (see onCreateOptionsMenu).
        if (roleId != 100) {
            ivDate.setVisibility(View.GONE);
        }
        ivDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one used in onClick, and -1 is Activity.RESULT_OK; rebuilding
        // the pages reloads them after attendance was taken.
        if (requestCode == 100 && resultCode == -1) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void onClick(View v) {
        getHomeActivity().closeFabMenu();

        Intent intent = new Intent(getHomeActivity(), TakeAttendanceByPrincipal.class);
        // fbFab1 sends type 6, and any other clicked view, fbFab2 here, sends type 4.
        int i = 4;

        if (v.getId() == R.id.fbFab1) {
            i = 6;
        }

        intent.putExtra("type", i);
        startActivityForResult(intent, 100);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        int roleId = UserPreferences.getInstance(getContext()).getRoleId();
        if (roleId != 100) {
            menu.clear();
            inflater.inflate(R.menu.p_attendance, menu);
        }
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_approvals, container, false);
    }

    /**
     * Every menu item opens the date picker, whichever item was chosen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        showDatePicker();
        return true;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        setGUI(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The buttons outlive this view, so clearing the listeners stops their clicks from
        // reaching a fragment whose view is gone.
        getActivity().findViewById(R.id.fbFab1).setOnClickListener(null);
        getActivity().findViewById(R.id.fbFab2).setOnClickListener(null);
    }

    public void showDatePicker() {
        // Dismisses any dialog still showing before a new one replaces the reference.
        if (datePickerDialog != null && datePickerDialog.isShowing()){
            datePickerDialog.dismiss();
        }
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);

        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        // The dialog starts on today's date.
        datePickerDialog = new DatePickerDialog(mContext, (datePicker, y, month, day) -> {
            onDateSet(datePicker, y, month, day);
        }, year, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
        // Earliest selectable date is January 1st of the previous year
        calendar.set(year - 1, Calendar.JANUARY, 1);
        // The calendar is reused here after its year, month and day were read for the dialog, so
        // changing it no longer affects the starting date.
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
    }
}
