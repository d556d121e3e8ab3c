/*
 * Shows the fee records for one class section and month. A teacher can switch either one through
 * bottom-sheet pickers, pull to refresh, call a parent and open remark dialogs. onViewCreated
 * creates the TeacherFeePresenter, picks the first stored class section, binds the views and loads
 * records, and the presenter then fills feeRecords and monthNames directly. Both pickers share one
 * pickerDialog field, so only one sheet opens at a time, and choosing a different entry clears the
 * list and reloads. onDestroyView detaches the presenter, so network replies after teardown are
 * ignored.
 */
package fees.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.FeeStructureAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.NetworkUtils;

import app.remarks.AddRemarkDialog;
import app.remarks.FeeRemarkListDialog;
import app.ui.base.BaseFragment;
import app.core.utils.MessageUtils;
import fee.teacher.presenter.TeacherFeePresenter;
import fee.teacher.presenter.TeacherFeeView;

import java.util.ArrayList;
import java.util.HashMap;

public class TeacherFeeFragment extends BaseFragment implements TeacherFeeView, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private LinearLayout emptyView;
    private RecyclerView recyclerView;
    private FeeStructureAdapter feeAdapter;

    private TeacherFeePresenter presenter;

    MyTextView classSectionView;
    /**
     * Position in the class-section list. It starts at 0, matching the first section picked in
     * onViewCreated, so choosing position 0 again does not reload.
     */
    private int selectedClassIndex;

    /**
     * Shared by both pickers; each checks isShowing first, so a second sheet cannot open over the
     * first.
     */
    private BottomSheetDialog pickerDialog;

    private LayoutInflater layoutInflater;

    /*UI Views*/
    MyTextView filterView;

    /*Data members*/
    private ArrayList<HashMap<String, String>> feeRecords = new ArrayList<>();
    private ArrayList<String> monthNames = new ArrayList<>();
    /**
     * -1 means no month is chosen, in which case getMonth returns an empty string.
     */
    private int selectedMonthIndex = -1;

    private void dialPhone(String contactPhone) {
        // ACTION_CALL dials without user confirmation and needs the call permission, which
        // onCallClicked checks first.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactPhone));
        // resolveActivity returns null when no app can handle the call, such as on a device
        // without telephony, and startActivity would then throw, so a message is shown instead.
        if (callIntent.resolveActivity(getHomeActivity().getPackageManager()) != null) {
            startActivity(callIntent);
        } else
            MessageUtils.showMessage(getRootView(), "In your phone, Calling feature is not available.");
    }

    private void showClassPicker() {

        if (pickerDialog != null && pickerDialog.isShowing())
            return;
        View mSheetLayout = layoutInflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView mBottomSheetListView = (ListView) mSheetLayout.findViewById(R.id.mBottomList);

        // Sections come from the repository keyed by the user's specification, the same list
        // onViewCreated takes its first entry from, so positions line up with selectedClassIndex.
        final ArrayList<Specification> classSections = ClassSectionRepository.getInstance(getHomeActivity().userInfo.getSpecification()).getSpecifications();
        mBottomSheetListView.setAdapter(new ArrayAdapter<Specification>(mContext, R.layout.bottomsheet_list_row, classSections));
        MyTextView tvCancel = (MyTextView) mSheetLayout.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerDialog != null && pickerDialog.isShowing())
                    pickerDialog.dismiss();
            }
        });
        mBottomSheetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (pickerDialog != null && pickerDialog.isShowing())
                    pickerDialog.dismiss();

                // Offline, the selection is ignored and the previous class and its records stay.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    MessageUtils.showToast(mContext, R.string.internet);
                    return;
                }
                // A new class resets the month to none and clears the filter text before
                // reloading; the records are cleared first, so old rows don't show while the load
                // runs.
                if (selectedClassIndex != position) {
                    feeRecords.clear();
                    notifyDataChanged();
                    selectedMonthIndex = -1;
                    selectedClassIndex = position;
                    selectedSpecification = classSections.get(position);
                    classSectionView.setText(selectedSpecification.toString());
                    filterView.setText("");
                    onRefresh();
                }
            }
        });
        // A new dialog is built on every open and replaces the reference to the earlier dismissed
        // one.
        pickerDialog = new BottomSheetDialog(mContext);
        pickerDialog.setContentView(mSheetLayout);
        pickerDialog.show();
    }

    @Override
    public Specification getSelectedSpecification() {
        // Falls back to a new empty Specification when none was chosen, for example when the
        // repository had no sections, so callers can still call getId and toString.
        return selectedSpecification == null ? new Specification() : selectedSpecification;
    }

    @Override
    public ArrayList<HashMap<String, String>> getFeeRecords() {
        return feeRecords;
    }

    @Override
    public ArrayList<String> getMonthList() {
        return monthNames;
    }

    Specification selectedSpecification;

    @Override
    public void notifyDataChanged() {
        // Needs setAdapter to have run already; setGUI calls it before any load starts.
        feeAdapter.notifyDataSetChanged();
    }

    @Override
    public void showRemarksDialog(HashMap<String, String> remark) {
        // An earlier dialog with the same tag is removed first, so repeated taps don't stack
        // copies.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag(AddRemarkDialog.class.getName());
        if (prev != null)
            fragmentManager.beginTransaction().remove(prev).commit();

        AddRemarkDialog fragment = new AddRemarkDialog();
        fragment.setListener(new AddRemarkDialog.AddRemarkListener() {
            @Override
            public void submit(String studentSessionId, String phoneNumber, String remarks) {
                // Submission goes through the presenter, which posts the remark and shows the
                // server's reply.
                presenter.addRemarks(studentSessionId, phoneNumber, remarks);
            }
        });
        // m_mobile_no must be present in the map. The presenter stores an empty string when the
        // server omits it, so a length of 0 picks f_mobile_no, as does any value of five
        // characters or fewer.
        Bundle bundle = new Bundle();
        // uses the father's number when the mother's number is too short
        bundle.putString("mobile_no", remark.get(remark.get("m_mobile_no").length() <= 5 ? "f_mobile_no" : "m_mobile_no"));
        bundle.putString("student_session_id", remark.get("student_session_id"));
        bundle.putString("student_name", remark.get("student_name"));

        fragment.setArguments(bundle);

        fragment.show(fragmentManager, AddRemarkDialog.class.getName());
    }

    @Override
    public void showStudentDialog(HashMap<String, String> student) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag(FeeRemarkListDialog.class.getName());
        if (prev != null)
            fragmentManager.beginTransaction().remove(prev).commit();

        FeeRemarkListDialog fragment = new FeeRemarkListDialog();

        Bundle bundle = new Bundle();

        bundle.putString("student_session_id", student.get("student_session_id"));
        bundle.putString("student_name", student.get("student_name"));

        fragment.setArguments(bundle);

        fragment.show(fragmentManager, FeeRemarkListDialog.class.getName());
    }

    @Override
    public HomeScreen getHomeActivity() {
        // The cast requires the fragment to be hosted by HomeScreen; any other host throws
        // ClassCastException.
        return (HomeScreen) getActivity();
    }

    @Override
    public String getMonth() {
        // Returns an empty string when no month is chosen or no months have loaded; with months
        // loaded, index 2 gives the third name.
        return monthNames.size() > 0 && selectedMonthIndex > -1 ? monthNames.get(selectedMonthIndex) : "";
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void onCallClicked(final View v, final String phone) {
        // Dims and disables the button for 200 ms, so a double tap doesn't dial twice.
        v.setAlpha(0.5f);
        v.setClickable(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1f);
                v.setClickable(true);
            }
        }, 200);
        //check permission first
        if (getHomeActivity().checkCallPermissions(new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                // Dials from this callback when the grant arrives later; a true return from
                // checkCallPermissions dials immediately below instead.
                if (granted)
                    dialPhone(phone);
            }
        }))
            dialPhone(phone);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for building the picker sheets later.
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_teacher_fee, container, false);
    }

    @Override
    public void onDestroyView() {
        // Detaches before the views go away, so replies arriving later don't touch destroyed
        // views.
        presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // An offline refresh stops the spinner and shows the empty view only if nothing is listed,
        // so earlier records stay visible.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.loadUsersFees();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            MessageUtils.showMessageRes(rootView, R.string.internet);
            if (feeRecords.size() < 1)
                setNoRecordVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // rootView is set first because the presenter's constructor may start the month request,
        // which goes through this fragment.
        presenter = new TeacherFeePresenter(this);

        // Defaults to the first class section when any exist; otherwise getSelectedSpecification
        // returns an empty one.
        if (ClassSectionRepository.getInstance(getHomeActivity().userInfo.getSpecification()).getSpecifications().size() > 0)
            selectedSpecification = ClassSectionRepository.getInstance(getHomeActivity().userInfo.getSpecification()).getSpecifications().get(0);
        // setGUI must run before onRefresh, because the refresh uses the spinner and the adapter
        // it sets up.
        setGUI(view);
        setPullToRefreshListener();
        if (NetworkUtils.isNetworkAvailable(mContext))
            onRefresh();
        else {
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showMessageRes(rootView, R.string.internet);
        }
    }

    public void setAdapter() {
        // Builds a fresh adapter on each call; setGUI calls it once.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        feeAdapter = new FeeStructureAdapter(this);
        recyclerView.setAdapter(feeAdapter);
    }

    public void setGUI(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        MyTextView noRecord = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecord.setText(R.string.fee_record_not_found);

        recyclerView = (RecyclerView) view.findViewById(R.id.updates);

        filterView = (MyTextView) view.findViewById(R.id.tvFilter);
        classSectionView = (MyTextView) view.findViewById(R.id.tvClassSection);
        classSectionView.setText(getSelectedSpecification().toString());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disables the tapped label for 150 ms to ignore rapid repeat taps.
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 150);
                // Pickers are blocked while a load runs, so the selection can't change under a
                // pending request.
                if (swipeRefreshLayout.isRefreshing())
                    return;

                // Any click not on the class label comes from the filter label, since only these
                // two views get this listener.
                if (view.getId() == R.id.tvClassSection)
                    showClassPicker();
                else
                    showMonthPicker();
            }
        };
        classSectionView.setOnClickListener(listener);
        filterView.setOnClickListener(listener);
        setAdapter();
    }

    private void showMonthPicker() {
        if (pickerDialog != null && pickerDialog.isShowing())
            return;
        View mSheetLayout = layoutInflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView mBottomSheetListView = (ListView) mSheetLayout.findViewById(R.id.mBottomList);

        // Month names come from the presenter's month request; if that failed or was skipped
        // offline, the sheet is empty.
        mBottomSheetListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.bottomsheet_list_row, monthNames));
        MyTextView tvCancel = (MyTextView) mSheetLayout.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerDialog != null && pickerDialog.isShowing())
                    pickerDialog.dismiss();
            }
        });
        mBottomSheetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (pickerDialog != null && pickerDialog.isShowing())
                    pickerDialog.dismiss();

                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    MessageUtils.showToast(mContext, R.string.internet);
                    return;
                }
                // A different month clears the rows and reloads, while the class stays as it is.
                if (selectedMonthIndex != position) {
                    feeRecords.clear();
                    notifyDataChanged();
                    selectedMonthIndex = position;
                    filterView.setText(monthNames.get(position).toString());
                    onRefresh();
                }
            }
        });
        pickerDialog = new BottomSheetDialog(mContext);
        pickerDialog.setContentView(mSheetLayout);
        pickerDialog.show();
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // Callers pass View.VISIBLE or View.GONE.
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }
}
