/*
 * Shows one tab's enquiry list in a RecyclerView. Pages are loaded through an
 * EnquiryItalkController, which onViewCreated builds from the "leads_type" argument, and reloads
 * come from swipe-to-refresh, endless scrolling and filter changes. A filter dialog collects name,
 * date range, purpose, type and source. On apply these go into fields that every later
 * loadEnquiries call passes along, until the close icon clears them. The fragment is also the
 * EnquiryView that the controller and adapter call back into for views, the shared row list and
 * visibility changes, and a feedback result replaces one row in place.
 */
package app.enquiry;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.EnquiryAdapter;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;
import app.core.utils.EndlessScrollListener;
import app.core.utils.Logger;
import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class EnquiryFragment extends BaseFragment implements EnquiryView, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private View rootView;
    private EnquiryAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private LinearLayout emptyView;
    private EnquiryItalkController presenter;
    private MyTextView filterLabel;
    private ImageView closeButton;
    /**
     * Row data shared with the controller and adapter through getUsersList; each row is a map of
     * string fields such as "id", "name" and "date", and onActivityResult replaces a row by its
     * index.
     */
    private ArrayList<HashMap<String,String>> usersList=new ArrayList<>();
    /**
     * Kept as a field so onDestroyView can dismiss it and styleFilterDialog can reach its buttons;
     * showDateRangePicker uses a local variable of the same name instead.
     */
    private AlertDialog filterDialog;
    private String statusFilter;
    /**
     * Active filter values, empty when unfiltered; onRefresh and the scroll listener both pass
     * them, so refreshes and extra pages keep the filter until the close icon resets them.
     */
    private String nameFilter="", typeFilter="", sourceFilter="", dateFilter="", purposeFilter="";
    /**
     * Saved in onCreateView because the dialogs inflate their layouts later, after view creation.
     */
    private LayoutInflater inflater;

    private void onFilterButtonClicked(View v) {
        ViewUtils.hideKeyboard(v);
        showFilterDialog();
    }

    /**
     * Opens a calendar dialog and, on OK, writes the picked range into dateRange as
     * "yyyy-MM-dd--yyyy-MM-dd".
     */
    private void showDateRangePicker(MyEditText dateRange) {
        View layout=inflater.inflate(R.layout.dialog_calendarview,null);
        MaterialCalendarView calendar=layout.findViewById(R.id.calendarView);

        AlertDialog filterDialog=new AlertDialog.Builder(mContext)
                .setTitle(R.string.select_date_range)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Logger.log("getSelectedDates:"+calendar.getSelectedDates().size());
                    // With no day selected, OK leaves the field as it was.
                    if (calendar.getSelectedDates().size()>0){
                        // The first and last entries of the selection are taken as the two ends of
                        // the range; a single selected day gives the same start and end.
                        List<CalendarDay> dates=calendar.getSelectedDates();
                        CalendarDay fromDateObj=dates.get(0);

                        CalendarDay toDateObj=dates.get(dates.size()-1);

                        String fromDay="";
                        String fromMonth="";

                        String toMonth="";
                        String toDay="";

                        // One is added to the month value, so the code treats CalendarDay months
                        // as counting from zero; adding 0 to the day leaves it unchanged.
                        int tempFromMonth=fromDateObj.getMonth()+1;
                        int tempFromDay=fromDateObj.getDay()+0;

                        int tempToMonth=toDateObj.getMonth()+1;
                        int tempToDay=toDateObj.getDay()+0;

                        // Values below 10 get a leading zero: month 3 becomes "03", day 12 stays
                        // "12".
                        fromMonth=tempFromMonth>9?""+tempFromMonth:"0"+tempFromMonth;
                        fromDay=tempFromDay>9?""+tempFromDay:"0"+tempFromDay;

                        toMonth=tempToMonth>9?""+tempToMonth:"0"+tempToMonth;
                        toDay=tempToDay>9?""+tempToDay:"0"+tempToDay;

                        // The two ends are joined with a double dash, for example start day 5 and
                        // end day 9 of month index 2 give "<year>-03-05--<year>-03-09".
                        String fullDate=TextUtils.concat(String.valueOf(fromDateObj.getYear()),"-",fromMonth,"-",fromDay,"--",String.valueOf(toDateObj.getYear()),"-",toMonth,"-",toDay).toString();
                        dateRange.setText(fullDate);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();

        // Range mode is set before the dialog is shown so the user can drag across several days
        // instead of picking one.
        calendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);

        filterDialog.show();
    }

    /**
     * Offers the enquiryTypes list whatever the tag is; the picked id and value go to
     * changeEnquiry together with the view and tag.
     */
    private void showOptionsList(MyTextView view,String tag) {
        presenter.showOptionsDialog(presenter.enquiryTypes, (id,value)-> applyOption(view,tag,id,value));
    }

    /**
     * A new dialog with empty fields is built on each open, so it does not show the filter that is
     * already active.
     */
    private void showFilterDialog() {
        View layout=inflater.inflate(R.layout.enquiry_filters,null);
        MyEditText name=layout.findViewById(R.id.name);
        MyEditText dateRange=layout.findViewById(R.id.dateRange);
        MyEditText purpose=layout.findViewById(R.id.enquiryPurpose);
        MyEditText types=layout.findViewById(R.id.enquiryType);
        MyEditText sourceType=layout.findViewById(R.id.sourceType);

        TextInputLayout dateLay=layout.findViewById(R.id.dateLay);
        // The date-range field appears only on the tab whose "leads_type" is "3"; the arguments
        // must contain that key.
        dateLay.setVisibility(getArguments().getString("leads_type").equals("3")?View.VISIBLE:View.GONE);

        dateRange.setOnClickListener(v-> onDateClicked(dateRange,v));

        purpose.setOnClickListener(v->onPurposeClicked(purpose,v));

        types.setOnClickListener(v-> onTypeClicked(types,v));

        sourceType.setOnClickListener(view -> onSourceClicked(sourceType,view));

        filterDialog = new AlertDialog.Builder(getHomeScreen())
                .setTitle(R.string.search_filter).setView(layout).setPositiveButton(R.string.apply,
                        (dialogInterface, which) -> applyFilters(name,dateRange,purpose,types,sourceType,dialogInterface,which))
                .setNegativeButton(R.string.cancel, null).create();

        // Button colours and the blank tags are set in the show listener because getButton returns
        // the buttons only once the dialog has been shown.
        filterDialog.setOnShowListener(dialogInterface-> styleFilterDialog(types,sourceType,dialogInterface) );

        // Taps outside do not close the dialog, so typed values are not lost by a stray touch;
        // Cancel still closes it.
        filterDialog.setCanceledOnTouchOutside(false);
        filterDialog.show();
    }

    /**
     * Runs after loadPurposeAndTypes finishes, re-enables the view that showOptions disabled, and
     * opens the list whether or not the load succeeded.
     */
    private void onOptionsLoaded(MyTextView view,String tag,boolean success,Object response){
        view.setClickable(true);
        showOptionsList(view,tag);
    }

    private void applyOption(MyTextView view,String tag,String id,String value){
        presenter.changeEnquiry(view,id,value,tag);
    }

    @Override
    public void loadImage(ImageView ivUser, String fileName, String folderName) {
        presenter.sendNotification(ivUser,fileName,folderName);
    }

    /**
     * While the type list is still empty, the field is disabled during loadPurposeAndTypes so
     * repeat taps cannot start a second load. The picked id is stored as the field's tag, which
     * applyFilters reads as typeFilter.
     */
    private void onTypeClicked(MyEditText types,View view){
        if (presenter.enquiryTypes.size()==0){
            view.setClickable(false);
            presenter.loadPurposeAndTypes((boolean status, Object response)-> onTypeLoaded(view,types,status,response));
        }else{
            ViewUtils.hideKeyboard(view);
            presenter.showOptionsDialog(presenter.enquiryTypes, (id,value)-> {
                types.setText(value);
                types.setTag(id);});
        }
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Casts the host activity, so this fragment must live in a HomeScreen; getActivity returns
        // null once the fragment is detached.
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public ArrayList<HashMap<String,String>> getUsersList() {
        return usersList;
    }

    @Override
    public void showOptions(MyTextView v, String tag) {
        // A connection is required even when the types are already loaded; offline, only a
        // snackbar is shown.
        if (NetworkUtils.isConnected(getHomeScreen()))
            if (presenter.enquiryTypes.size()==0) {
                v.setClickable(false);
                presenter.loadPurposeAndTypes((boolean status, Object response)-> onOptionsLoaded(v,tag,status,response));
            }
            else
                showOptionsList(v,tag);
        else
            MessageUtils.showSnackbar(getRootView(), R.string.internet);
    }

    @Override
    public void setUserImage(ImageView ivUser, HashMap<String, String> map) {
        presenter.showItalkList(ivUser,map);
    }

    @Override
    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,@Nullable Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with data is handled: the "position" extra picks the row and
        // "feedbackData" holds the updated enquiry as a JSON string.
        if (resultCode==Activity.RESULT_OK){
            if (data!=null){
                // Any failure, such as a missing position (-1 makes usersList.get throw), a
                // missing key or bad JSON, is caught and logged, and the row is left as it was.
                try{
                    int pos=data.getIntExtra("position",-1);
                    HashMap<String,String> map=usersList.get(pos);
                    JSONObject feedBackData=new JSONObject(data.getStringExtra("feedbackData"));
                    // A new map replaces the row; fields the server sends as the text "null" are
                    // stored as empty strings.
                    HashMap<String, String> map2 = new HashMap<>();
                    map2.put("id", feedBackData.getInt("id") + "");
                    map2.put("name", feedBackData.getString("name"));
                    map2.put("child_name", feedBackData.getString("child_name"));
                    map2.put("mobile_no", feedBackData.getString("mobile_no"));
                    map2.put("address", feedBackData.getString("address").equalsIgnoreCase("null") ? "" : feedBackData.getString("address"));
                    map2.put("purpose", feedBackData.getString("purpose").equalsIgnoreCase("null") ? "" : feedBackData.getString("purpose"));
                    map2.put("class_section",feedBackData.getString("class_section").equalsIgnoreCase("null")?"":feedBackData.getString("class_section") );
                    map2.put("enquiry_status", feedBackData.getString("enquiry_status").equalsIgnoreCase("null")?"":feedBackData.getString("enquiry_status"));
                    // The date falls back to the old row's value when the JSON has none, and
                    // isTypeChange is always carried over from the old row.
                    map2.put("date", feedBackData.has("date")?feedBackData.getString("date"):map.get("date"));
                    map2.put("type", feedBackData.getString("type"));
                    map2.put("isTypeChange", map.get("isTypeChange"));
                    map2.put("schedule_date", feedBackData.getString("schedule_date"));
                    map2.put("createdDate", feedBackData.getString("createdDate"));

                    usersList.set(pos,map2);
                    // Only the changed row is redrawn.
                    adapter.notifyItemChanged(pos);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater=inflater;
        View view= inflater.inflate(R.layout.fragment_enquiry, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed here so the dialog does not outlive the fragment's view.
        if (filterDialog!=null){
            if (filterDialog.isShowing())
                filterDialog.dismiss();
        }

        // The controller is released with the view; onViewCreated builds a new one when the view
        // is created again.
        presenter.release();
    }

    @Override
    public void onRefresh() {
        // The first argument is false here, while onLoadMore passes true to append a page. Every
        // active filter is passed along.
        presenter.loadEnquiries(false,dateFilter,purposeFilter,nameFilter,typeFilter,sourceFilter);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState){
        super.onViewCreated(rootView,savedInstanceState);
        this.rootView=rootView;
        // Built per view with this tab's leads_type; setGUI and setAdapter must run before
        // onRefresh because loading uses those views and the adapter.
        presenter=new EnquiryItalkController(this,getArguments().getString("leads_type"));
        setGUI(rootView);
        setAdapter();
        onRefresh();
    }

    @Override
    public EnquiryAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter receives this fragment as its EnquiryView.
        adapter = new EnquiryAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Each time the scroll nears the end, the next page is requested with the current filters;
        // offline, a snackbar is shown and nothing is loaded.
        recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // Triggered only when new data needs to be appended to the list
                if (NetworkUtils.isConnected(mContext))
                    presenter.loadEnquiries(true,dateFilter,purposeFilter,nameFilter,typeFilter,sourceFilter);
                else
                    MessageUtils.showSnackbar(rootView, R.string.internet);
            }
        });
    }

    public void setGUI(View v) {
        recyclerView = v.findViewById(R.id.updates);
        refreshLayout = v.findViewById(R.id.swiperefersh);
        progressBar = v.findViewById(R.id.downLoader);
        ((MyTextView)v.findViewById(R.id.tvNoRecord)).setText(R.string.enquiry_list_record_not_found);
        emptyView = v.findViewById(R.id.llEmptyView);

        refreshLayout.setOnRefreshListener(this);

        filterLabel = v.findViewById(R.id.tvFilter);
        closeButton = v.findViewById(R.id.ivClose);

        ImageView filterIcon = v.findViewById(R.id.ivFilter);

        filterIcon.setOnClickListener(this::onFilterButtonClicked);

        // Tapping the filter label behaves like tapping the filter icon.
        filterLabel.setOnClickListener(view1 -> {
            ViewUtils.hideKeyboard(view1);
            filterIcon.performClick();
        });

        // Clears every filter field and the label, hides itself and reloads the unfiltered list;
        // applyFilters shows it again.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeButton.setVisibility(View.GONE);
                filterLabel.setText("");
                nameFilter = "";
                typeFilter = "";
                statusFilter = "";
                sourceFilter = "";
                purposeFilter="";
                sourceFilter="";
                dateFilter="";
                onRefresh();
            }
        });
    }

    @Override
    public void setNoRecordVisibility(int show) {
        emptyView.setVisibility(show);
    }

    /**
     * Re-enables the field disabled in onTypeClicked and opens the type list whatever the load
     * reported.
     */
    private void onTypeLoaded(View v,MyEditText types,boolean success,Object response){
        v.setClickable(true);
        presenter.showOptionsDialog(presenter.enquiryTypes, (id,value)-> {
            types.setText(value);
            types.setTag(id);});
    }

    private void onDateClicked(MyEditText dateRange,View v){
        ViewUtils.hideKeyboard(v);
        showDateRangePicker(dateRange);
    }

    private void onPurposeLoaded(View v,MyEditText purpose,boolean success,Object response){
        v.setClickable(true);
        // Purpose picks store only the text, with no tag; applyFilters sends that text as
        // purposeFilter.
        presenter.showOptionsDialog(presenter.purposes, (id,value)-> { purpose.setText(value);});
    }

    private void onPurposeClicked(MyEditText purpose,View v){
        if (presenter.purposes.size()==0){
            v.setClickable(false);
            presenter.loadPurposeAndTypes((boolean status, Object response)->onPurposeLoaded(v,purpose,status,response));
        }else{
            ViewUtils.hideKeyboard(v);
            presenter.showOptionsDialog(presenter.purposes, (id,value)-> { purpose.setText(value);});
        }
    }

    /**
     * Source picks keep the id as the field's tag, which applyFilters sends as sourceFilter.
     */
    private void onSourceLoaded(View v,MyEditText sourceType,boolean success,Object response){
        v.setClickable(true);
        presenter.showOptionsDialog(presenter.sourceTypes, (id,value)-> { sourceType.setText(value);
            sourceType.setTag(id);
        });
    }

    private void onSourceClicked(MyEditText sourceType,View v){
        if (presenter.sourceTypes.size()==0){
            v.setClickable(false);
            presenter.loadPurposeAndTypes((boolean status, Object response)->onSourceLoaded(v,sourceType,status,response));
        }else{
            ViewUtils.hideKeyboard(v);
            presenter.showOptionsDialog(presenter.sourceTypes, (id,value)-> { sourceType.setText(value);
                sourceType.setTag(id);
            });
        }
    }

    /**
     * Called with the type field as classSectionET and the source field as statusET. Does nothing
     * when all fields are empty, or when the name is only spaces and the rest are empty.
     * Otherwise, when online, it copies the values into the filter fields, shows the close icon
     * and reloads. Offline it shows a toast and leaves the filters unchanged.
     */
    private void applyFilters(MyEditText nameET,MyEditText dateRangeET,MyEditText purposeET,
                              MyEditText classSectionET,MyEditText statusET,
                              DialogInterface dialogInterface,int which){
        if (((nameET.length() == 0) || (nameET.length() != 0 && nameET.getText().toString().trim().length() == 0)) &&
                dateRangeET.length() == 0 && purposeET.length() == 0 && classSectionET.length() == 0 && statusET.length() == 0) {
        } else {
            if (NetworkUtils.isConnected(mContext)) {
                nameFilter = nameET.getText().toString().trim()+"";
                dateFilter=dateRangeET.getText().toString()+"";
                purposeFilter=purposeET.getText().toString()+"";
                String classSectionID=purposeET.getText().toString();
                sourceFilter=purposeET.getText().toString()+"";
                // Type and source come from the tags set by the pickers, and sourceFilter ends as
                // the source tag; with no pick the tag stays "" from styleFilterDialog, so the
                // filter is "".
                typeFilter = classSectionET.getTag()+"";
                sourceFilter=statusET.getTag()+"";
                closeButton.setVisibility(View.VISIBLE);
                filterLabel.setText("Filtered Enquiry List");

                onRefresh();
            } else {
                MessageUtils.showToast(mContext, R.string.internet);
            }
        }
    }

    /**
     * Setting both tags to "" makes an unpicked type or source yield an empty filter, since a null
     * tag plus "" would give the text "null".
     */
    private void styleFilterDialog(MyEditText typeET,MyEditText sourceET,DialogInterface dialogInterface){
        typeET.setTag("");
        sourceET.setTag("");
        filterDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getHomeScreen(), R.color.orange));
        Button applyButton = filterDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        applyButton.setTextColor(ContextCompat.getColor(getHomeScreen(), R.color.colorPrimaryDark));
    }

}
