/*
 * Shows attendance as a two-page pager, monthly then yearly child fragments, loaded through
 * AttendancePresenter, with pull-to-refresh, an empty-records view and two page bullets. The
 * fragment owns attendanceList and attendanceSummary and exposes them through the AttendanceView
 * getters so the presenter can fill them. refreshAttendance builds the pager on its first call and
 * afterwards forces both pages to be recreated. onViewAdded must run before any refresh, because
 * it binds every view and creates the presenter. Depending on the user's role and attendance type,
 * it either wires the host activity's floating button or shows a time-slot selector whose choice
 * reloads the data.
 */
package app.attendance;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.ui.base.BaseFragment;
import app.ui.base.attendance.presenter.AttendancePresenter;
import app.ui.base.attendance.presenter.AttendanceView;
import app.prefs.UserPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.taking_attendace.TakeAttendanceByTeacher;
import com.zennolix.common.TimeSlotRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceModel;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;
import app.ui.utils.PageChangeListener;
import app.core.utils.ViewUtils;

import java.util.ArrayList;

public class AttendanceFragment extends BaseFragment implements AttendanceView {
    /**
     * Both collections are final and outlive the view, so onViewAdded can rebuild the pager from
     * kept data instead of refetching.
     */
    private final ArrayList<AttendanceModel> attendanceList = new ArrayList<>();
    private final AttendanceModel attendanceSummary = new AttendanceModel();
    private View rootView;
    private ViewPager pager;
    private AttendancePagerAdapter pagerAdapter;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefresh;
    private AttendancePresenter presenter;
    private ImageView bullet1, bullet2;
    private LinearLayout bulletsLayout;
    private LinearLayout noRecordLayout;
    private BottomSheetDialog bottomSheet;

    /**
     * Set only when the role id is not 4 and the attendance type is 2; otherwise it stays null.
     */
    private TimeSlotRepository timeSlotManager;
    private MyTextView timeSlotText;
    /**
     * Kept from onCreateView so that showTimeSlotDialog can inflate the sheet long after view
     * creation.
     */
    private LayoutInflater inflater;

    /**
     * Dismisses the sheet first, then stores the tapped index so getSelectedTimeSlotId returns the
     * new slot's id, updates the label and reloads; position matches the adapter's order of
     * getTimeSlots.
     */
    private void onTimeSlotSelected(AdapterView<?> parent, View view, int position, long id) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        timeSlotManager.setCurrentIndex(position);
        updateTimeSlotText();
        onSwipeRefresh();
    }

    private void updateTimeSlotText() {
        timeSlotText.setText(timeSlotManager.getCurrentTimeSlot().name);
    }

    @Override
    public AttendanceModel getAttendanceSummary() {
        return attendanceSummary;
    }


    @Override
    public ArrayList<AttendanceModel> getAttendanceList() {
        return attendanceList;
    }

    @Override
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /**
     * Empties the list and the summary's records in place; setupPager and onViewAdded treat either
     * one being empty as having no data.
     */
    public void clearData() {
        attendanceList.clear();
        attendanceSummary.getRecords().clear();
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    /**
     * While pagerAdapter is null (for example, when setupPager returned early for lack of data)
     * this retries the full setup; otherwise getItemPosition's POSITION_NONE makes
     * notifyDataSetChanged recreate both pages.
     */
    @Override
    public void refreshAttendance() {
        if (pagerAdapter == null) {
            setupPager();
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result reloads, whatever its request or result code.
        onSwipeRefresh();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;

        UserPreferences userPreferences = UserPreferences.getInstance(mContext);

        int layout;

        // For an inactive app an empty layout is inflated and BaseFragment skips onViewAdded, so
        // none of the view fields are bound.
        if (userPreferences.isAppActive()) {
            layout = R.layout.fragment_attendanc;
        } else {
            layout = R.layout.empty_layout;

        }


        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null)
            presenter.onDestroy();

        // The sheet is dismissed and dropped along with the view, so showTimeSlotDialog's showing
        // check starts from null on a recreated view.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
        bottomSheet = null;

        super.onDestroyView();
    }

    public void onSwipeRefresh() {
        // A visible progress bar means a load is already running, so only the swipe spinner is
        // stopped and no second fetch starts; offline, the spinner stops and the internet message
        // shows.
        if (progress.getVisibility() == View.VISIBLE) {
            swipeRefresh.setRefreshing(false);
        } else {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(true);
                presenter.fetchAttendance();
            } else {
                swipeRefresh.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        this.rootView = view;
        presenter = new AttendancePresenter(this);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        MyTextView errorMsg = (MyTextView) view.findViewById(R.id.tvNoRecord);
        errorMsg.setText(R.string.attendence_record_not_found);
        timeSlotText = (MyTextView) rootView.findViewById(R.id.tvTimeSlot);

        noRecordLayout = (LinearLayout) view.findViewById(R.id.llEmptyView);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        progress = (ProgressBar) rootView.findViewById(R.id.progress);

        bulletsLayout = (LinearLayout) rootView.findViewById(R.id.bulletsLay);
        bullet1 = (ImageView) rootView.findViewById(R.id.bullet1);
        bullet2 = (ImageView) rootView.findViewById(R.id.bullet2);

        UserPreferences userInfo = getHomeActivity().userInfo;

        // Role id 4 gets the floating-button wiring; any other role gets the time-slot row only
        // when its attendance type is 2.
        if (userInfo.getRoleId() == 4) {
            setupTeacherFab();
        } else {
            if (userInfo.getAttendanceType() == 2) {
                timeSlotManager = TimeSlotRepository.getInstance(userInfo.getTimeSlots());

                FrameLayout fl = (FrameLayout) view.findViewById(R.id.flTimeSlots);
                fl.setVisibility(View.VISIBLE);

                // With zero slots the row is shown without a click listener, so the dialog can
                // never open on an empty list.
                if (timeSlotManager.getTimeSlotCount() == 0) {
                    timeSlotText.setText("No class periods");
                } else {
                    updateTimeSlotText();
                    fl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTimeSlotDialog();
                        }
                    });
                }
            }
        }

        pager.addOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected(int pageNo) {
                updateBullets(pageNo);
            }
        });

        // Fetches only when either collection is empty; with both filled, as after the view is
        // recreated, the pager is rebuilt at once without the network.
        if (attendanceList.isEmpty() || attendanceSummary.getRecords().isEmpty()) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.fetchAttendance();
            } else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        } else {
            setNoRecordVisibility(View.GONE);
            setupPager();
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setupPager() {
        // Leaves pagerAdapter null when data is missing, so a later refreshAttendance call runs
        // this setup again.
        if (attendanceList.isEmpty() || attendanceSummary.getRecords().isEmpty()) {
            return;
        }

        bulletsLayout.setVisibility(View.VISIBLE);

        pagerAdapter = new AttendancePagerAdapter(getChildFragmentManager());

        pager.setAdapter(pagerAdapter);

        updateBullets(0);

        // After 100 ms on the UI thread both pages are recreated once more through POSITION_NONE.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifyDataSetChanged();
            }
        }, 100);
    }

    public void showTimeSlotDialog() {
        // Returns while a sheet is showing so repeated taps cannot stack dialogs; ArrayAdapter
        // shows each slot using its toString text.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }

        View addDetailsView = inflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView mList = (ListView) addDetailsView.findViewById(R.id.mBottomList);

        ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, timeSlotManager.getTimeSlots());

        mList.setAdapter(adapter);

        MyTextView cancel = (MyTextView) addDetailsView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });

        mList.setOnItemClickListener((parent, view, position, id) -> {
            onTimeSlotSelected(parent, view, position, id);
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(addDetailsView);
        bottomSheet.show();
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // Keeps the pager and the empty view opposite: VISIBLE shows the empty view and hides the
        // pager, while GONE or INVISIBLE shows the pager.
        pager.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        noRecordLayout.setVisibility(visibility);
    }

    /**
     * Both bullets are first given the inactive tint, then the one for pageNo gets the orange
     * tint; pageNo 1 leaves bullet1 inactive and highlights bullet2. getCount is 2, so only 0 and
     * 1 arrive here.
     */
    public void updateBullets(int pageNo) {
        Drawable bulletInactive = ViewUtils.getTintedDrawable(mContext, R.drawable.circle, R.color.indicate_bullet_inactive_clr);
        bullet1.setImageDrawable(bulletInactive);
        bullet2.setImageDrawable(bulletInactive);

        Drawable bulletActive = ViewUtils.getTintedDrawable(mContext, R.drawable.circle, R.color.orange);

        switch (pageNo) {
            case 0:
                bullet1.setImageDrawable(bulletActive);
                break;
            case 1:
                bullet2.setImageDrawable(bulletActive);
                break;
        }
    }

    public void setupTeacherFab() {
        // These buttons belong to the host activity, not to this fragment's view: the second is
        // hidden, and the first closes the menu and opens TakeAttendanceByTeacher.
        getHomeActivity().findViewById(R.id.fbFab2).setVisibility(View.GONE);
        getHomeActivity().findViewById(R.id.fbFab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHomeActivity().closeFabMenu();

                startActivity(new Intent(mContext, TakeAttendanceByTeacher.class));
            }
        });
    }

    @Override
    public int getSelectedTimeSlotId() {
        return timeSlotManager.getCurrentTimeSlot().id;
    }

    /**
     * Position 0 builds the monthly page and any other position the yearly one. Returning
     * POSITION_NONE makes each notifyDataSetChanged destroy and recreate the pages, which is how
     * new data reaches them.
     */
    private class AttendancePagerAdapter extends FragmentStatePagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public AttendancePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = position == 0 ? new MonthlyAttendanceFragment() : new YearlyAttendanceFragment();
            fragment.setRetainInstance(true);
            return fragment;
        }
    }
}
