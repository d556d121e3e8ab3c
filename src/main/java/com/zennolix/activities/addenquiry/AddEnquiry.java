/*
 * Runs a form screen where staff record an enquiry, check the fields and post them with
 * ApiRequest.addEnquiry. The class-section, purpose, enquiry-type and source-type pickers get
 * their options from the server the first time they are needed and keep them. Later taps reuse
 * them without a request. Each picker opens in one shared bottom sheet. A chosen option puts its
 * label in the field's text and, for the id-based pickers, its server id in the field's tag.
 * onCreate preloads all three option sets without opening a sheet, and submit validates in a fixed
 * order before sending.
 */
package com.zennolix.activities.addenquiry;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.KeyValue;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every picker callback reports back on the activity's own fields, so every picker writes into
 * this one set of views.
 */
public class AddEnquiry extends BaseActivity {
    private ProgressBar progressBar;
    private TextInputLayout studentLayout;
    /**
     * classSection, enquiryType and sourceType keep the value sent to the server in their tag and
     * show a label as text. gender, purpose and the typed fields are sent as their trimmed text.
     */
    private MyEditText gender, classSection, fatherName, studentName, mobile, email, address, purpose, enquiryType, sourceType;
    /**
     * These lists are static, so they outlive this screen and are shared by every instance of it.
     * An empty purposes list is the only signal loadPurposeAndType uses to decide whether to
     * fetch. enquiryTypes is filled by the same parse.
     */
    private static ArrayList<String> enquiryTypes = new ArrayList<>(), purposes = new ArrayList<>();
    /**
     * Each entry's key is sent as source_type and its value is shown in the field.
     */
    private static ArrayList<KeyValue> sourceTypes = new ArrayList<>();
    /**
     * One sheet reference serves all three pickers. Every show method returns early while it is
     * showing, so at most one picker sheet is open at a time.
     */
    private BottomSheetDialog bottomSheet;

    private void setGUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // View.setElevation exists only from API 21, so older devices keep the toolbar flat.
        if (Build.VERSION.SDK_INT >= 21)
            toolbar.setElevation(sizes.scaleWidth(20));
        toolbar.setTitle(R.string.add_enquiry);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        progressBar = findViewById(R.id.mProgressBar);
        gender = findViewById(R.id.gender);
        classSection = findViewById(R.id.classSection);
        fatherName = findViewById(R.id.fName);
        studentLayout = findViewById(R.id.studentLay);
        studentName = findViewById(R.id.sName);
        mobile = findViewById(R.id.mobile);
        email = findViewById(R.id.email);
        address = findViewById(R.id.address);
        purpose = findViewById(R.id.enquiryPurpose);
        enquiryType = findViewById(R.id.enquiryType);
        sourceType = findViewById(R.id.sourceType);
        classSection.setOnClickListener((view) -> onClassSectionClick(view));
        purpose.setOnClickListener((view) -> onPurposeClick(view));
        enquiryType.setOnClickListener((view) -> onEnquiryTypeClick(view));
        sourceType.setOnClickListener((view) -> onSourceTypeClick(view));
        gender.setOnClickListener((view) -> showGenderMenu(view));

        findViewById(R.id.submit).setOnClickListener((view) -> submitEnquiry(view));
    }

    /**
     * Checks run in this order and stop at the first failure, showing one message and sending
     * nothing. Source type is never checked, because it is optional.
     */
    private void submitEnquiry(View view) {
        if (purpose.length() < 1) {
            MessageUtils.showMessage(mContext, "Please select purpose");
            return;
        } else if (gender.length() < 1) {
            MessageUtils.showMessage(mContext, "Please select gender");
            return;
        } else if (fatherName.length() < 1 || fatherName.getText().toString().trim().length() < 1) {
            MessageUtils.showMessage(mContext, "Father/Mother/Guardian/Name is required");
            return;
        } else if (studentLayout.getVisibility() == View.VISIBLE &&
                (studentName.length() < 1 || studentName.getText().toString().trim().length() < 1)) {
            MessageUtils.showMessage(mContext, "Student Name is required");
            return;
        } else if (mobile.length() < 1 || mobile.length() < 10) {
            MessageUtils.showMessageRes(mContext, R.string.please_enter_valid_mobile_number);
            return;
        } else if (email.length() < 1 || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            MessageUtils.showMessageRes(mContext, R.string.please_enter_valid_email_id);
            return;
        } else if (address.length() < 1 || address.getText().toString().trim().length() < 1) {
            MessageUtils.showMessage(mContext, "Address is required");
            return;
        } else if (classSection.length() < 1) {
            MessageUtils.showMessage(mContext, "Please select class section");
            return;
        } else if (enquiryType.length() < 1) {
            MessageUtils.showMessage(mContext, "Please select enquiry type");
            return;
        }

        sendEnquiry(view);
    }

    private void sendEnquiry(View view) {
        // Input stays blocked and the button dimmed until onEnquirySubmitted runs, so one tap
        // gives one request.
        disableEvents();
        view.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("purpose", purpose.getText().toString().trim());
        builder.add("name", fatherName.getText().toString().trim());
        if (studentLayout.getVisibility() == View.VISIBLE)
            builder.add("child_name", studentName.getText().toString().trim());
        // The tag is the 1-based position set in onPurposeOrTypeSelected. It equals the key the
        // type was read under in onPurposeTypeLoaded.
        builder.add("type", enquiryType.getTag() + "");
        builder.add("gender", gender.getText().toString().trim());
        builder.add("mobile_no", mobile.getText().toString().trim());
        builder.add("email", email.getText().toString().trim());
        builder.add("class_section_id", classSection.getTag() + "");
        builder.add("address", address.getText().toString().trim());
        // These three user fields identify who made the enquiry, in which role and in which
        // session.
        builder.add("created_by", userInfo.getUserId() + "");
        builder.add("role_id", userInfo.getRoleId() + "");
        builder.add("session_id", userInfo.getSessionId() + "");
        // Source type is optional, so it is added only when the user picked one.
        if (sourceType.length() > 0)
            builder.add("source_type", sourceType.getTag() + "");

        ApiRequest.addEnquiry(mContext, builder, (success, response) -> onEnquirySubmitted(view, success, response));
    }

    private void onEnquirySubmitted(View view, boolean success, Object response) {
        // The UI is restored on both success and failure. Only success closes the screen, 300 ms
        // later.
        enableEvents();
        view.setAlpha(1f);
        progressBar.setVisibility(View.GONE);
        if (success) {
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, 300);
        }
    }

    private void onClassSectionClick(View view) {
        loadClassSections(true);
    }

    /**
     * The field is made unclickable first, so repeat taps cannot start a second load or a second
     * sheet.
     */
    public void loadClassSections(boolean showSheet) {
        classSection.setClickable(false);
        // The repository is asked for its instance with an empty JSON array. A fetch runs only
        // when that instance has no specifications, and 1000 is passed to the request as given.
        ClassSectionRepository repo = ClassSectionRepository.getInstance("[]", false);
        if (repo.getSpecifications().size() < 1)
            ApiRequest.getClassSections(this, userInfo.getSchoolCode(), 1000, (success, response) -> onClassSectionsLoaded(showSheet, success, response));
        else if (showSheet) {
            // Using cached data, the sheet opens at once and the field becomes clickable again
            // after 150 ms, which absorbs a double tap.
            classSection.postDelayed(() -> enableClassSection(), 150);
            showClassSectionSheet(repo.getSpecifications());
        } else
            enableClassSection();
    }

    private void onClassSectionsLoaded(boolean showSheet, boolean success, Object response) {
        classSection.setClickable(true);
        if (success) {
            // The repository is cleared first, so the next getInstance builds it from the fetched
            // JSON rather than returning the old instance.
            ClassSectionRepository.clear();
            ClassSectionRepository repo = ClassSectionRepository.getInstance((String) response, true);
            if (showSheet)
                showClassSectionSheet(repo.getSpecifications());
        } else
            MessageUtils.showMessageRes(mContext, R.string.internet_error);
    }

    private void enableClassSection() {
        classSection.setClickable(true);
    }

    public void showClassSectionSheet(ArrayList<Specification> classSectionList) {
        if (bottomSheet != null && bottomSheet.isShowing())
            return;

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView list = view.findViewById(R.id.mBottomList);
        // ArrayAdapter fills each row from the item's toString.
        list.setAdapter(new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, classSectionList));
        MyTextView cancelBtn = view.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener((v) -> dismissClassSectionSheet(v));
        // The listener captures the same list the adapter shows, so position i maps to the row
        // that was tapped.
        list.setOnItemClickListener((adapterView, view1, i, l) -> onClassSectionSelected(classSectionList, adapterView, view1, i, l));
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    private void dismissClassSectionSheet(View v) {
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
    }

    private void onClassSectionSelected(ArrayList<Specification> classSections, AdapterView<?> adapterView, View view, int i, long l) {
        // The sheet is dismissed before the pick is applied, so a failed lookup still closes it.
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
        try {
            Specification section = classSections.get(i);
            classSection.setText(section.name);
            // The id goes into the tag, which is sent as class_section_id.
            classSection.setTag(section.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPurposeClick(View view) {
        loadPurposeAndType(true, true);
    }

    private void onEnquiryTypeClick(View view) {
        loadPurposeAndType(true, false);
    }

    public void loadPurposeAndType(boolean showSheet, boolean isPurpose) {
        // Both fields share one loaded data set, so both are locked while it loads.
        purpose.setClickable(false);
        enquiryType.setClickable(false);
        if (purposes.size() < 1)
            ApiRequest.getEnquiryPurposeAndType(this, userInfo.getSchoolCode(), (success, response) -> onPurposeTypeLoaded(showSheet, isPurpose, success, response));
        else if (showSheet) {
            // Posting through a view only puts the re-enable on the UI thread after 150 ms. The
            // choice of classSection as that view has no other effect.
            classSection.postDelayed(() -> enablePurposeAndType(), 150);
            showPurposeTypeSheet(isPurpose);
        } else
            enablePurposeAndType();
    }

    private void onPurposeTypeLoaded(boolean showSheet, boolean isPurposeSheet, boolean success, Object response) {
        purpose.setClickable(true);
        enquiryType.setClickable(true);
        if (success) {
            try {
                JSONObject json = new JSONObject((String) response);

                JSONArray purposeData = json.getJSONArray("purpose");
                // Purposes keep the array order. The purpose is sent as its text.
                for (int i = 0; i < purposeData.length(); i++) {
                    purposes.add(purposeData.getString(i));
                }

                // enquiryType is an object keyed "1" to "n". Key i+1 goes to list index i, so keys
                // "1" and "2" give a two-item list, and picking the second sets tag 2. A missing
                // key throws and the parse stops there.
                JSONObject typeData = json.getJSONObject("enquiryType");
                for (int i = 0; i < typeData.length(); i++) {
                    enquiryTypes.add(typeData.getString((i + 1) + ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (showSheet)
                showPurposeTypeSheet(isPurposeSheet);
        } else
            MessageUtils.showMessageRes(mContext, R.string.internet_error);
    }

    private void enablePurposeAndType() {
        enquiryType.setClickable(true);
        purpose.setClickable(true);
    }

    public void showPurposeTypeSheet(boolean isPurpose) {
        if (bottomSheet != null && bottomSheet.isShowing())
            return;

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView list = view.findViewById(R.id.mBottomList);
        // One sheet layout serves both lists, and isPurpose chooses which list fills it.
        list.setAdapter(new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, isPurpose ? purposes : enquiryTypes));
        MyTextView cancelBtn = view.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener((v) -> dismissEnquirySheet(v));
        list.setOnItemClickListener((adapterView, view1, i, l) -> onPurposeOrTypeSelected(isPurpose, adapterView, view1, i, l));
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    private void dismissEnquirySheet(View v) {
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
    }

    private void onPurposeOrTypeSelected(boolean isPurpose, AdapterView<?> adapterView, View view, int i, long l) {
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
        try {
            if (isPurpose) {
                purpose.setText(purposes.get(i));
                // The match ignores case. When the purpose does not match, the student field is
                // hidden, and a hidden name is neither checked nor sent.
                if (purpose.getText().toString().trim().toLowerCase().contains("new admission"))
                    studentLayout.setVisibility(View.VISIBLE);
                else
                    studentLayout.setVisibility(View.GONE);
            } else {
                enquiryType.setText(enquiryTypes.get(i));
                // The tag stores position plus one, turning the list index back into the server's
                // key.
                enquiryType.setTag(i + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSourceTypeClick(View view) {
        loadSourceTypes(true);
    }

    public void loadSourceTypes(boolean showSheet) {
        sourceType.setClickable(false);
        // role 100 loads the source types of the currently selected school
        if (sourceTypes.size() < 1)
            ApiRequest.getSourceTypes(this, userInfo.getRoleId() == 100 ?
                    SchoolRepository.getInstance(userInfo).getCurrentSchool().schoolCode : userInfo.getSchoolCode(), (success, response) -> onSourceTypesLoaded(showSheet, success, response));
        else if (showSheet) {
            // Same as the other pickers: the sheet opens now and the field re-enables after 150
            // ms.
            classSection.postDelayed(() -> enableSourceType(), 150);
            showSourceTypeSheet();
        } else
            enableSourceType();
    }

    private void onSourceTypesLoaded(boolean showSheet, boolean success, Object response) {
        sourceType.setClickable(true);
        if (success) {
            try {
                // The response must be a JSON array of objects, each with "key" and "val" strings.
                JSONArray data = new JSONArray((String) response);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    sourceTypes.add(new KeyValue(object.getString("key"), object.getString("val")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (showSheet)
                showSourceTypeSheet();
        } else if (showSheet)
            MessageUtils.showMessageRes(mContext, R.string.internet_error);
    }

    private void enableSourceType() {
        sourceType.setClickable(true);
    }

    public void showSourceTypeSheet() {
        if (bottomSheet != null && bottomSheet.isShowing())
            return;

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView list = view.findViewById(R.id.mBottomList);
        // Rows show each KeyValue's toString.
        list.setAdapter(new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, sourceTypes));
        MyTextView cancelBtn = view.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener((v) -> dismissSourceSheet(v));
        list.setOnItemClickListener((adapterView, view1, i, l) -> onSourceTypeSelected(adapterView, view1, i, l));
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    private void dismissSourceSheet(View v) {
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
    }

    private void onSourceTypeSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
        try {
            // value is the label shown to the user, and key is what sendEnquiry sends.
            sourceType.setText(sourceTypes.get(i).value);
            sourceType.setTag(sourceTypes.get(i).key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showGenderMenu(View view) {
        // The anchor is dimmed and locked for 150 ms, so a quick double tap opens one menu.
        view.setClickable(false);
        view.setAlpha(0.5f);
        view.postDelayed(() -> {
            view.setClickable(true);
            view.setAlpha(1f);
        }, 150);
        PopupMenu menu = new PopupMenu(mContext, view);
        // The titles here are the exact gender strings sent to the server.
        menu.getMenu().add("Male");
        menu.getMenu().add("Female");
        menu.getMenu().add("Other");
        menu.setOnMenuItemClickListener((menuItem) -> onGenderSelected(menuItem));
        menu.show();
    }

    private boolean onGenderSelected(MenuItem item) {
        gender.setText(item.getTitle());
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setGUI, since every findViewById there looks inside it.
        setContentView(R.layout.activity_add_enquiry);
        setGUI();
        // Preloads pass false, so data is fetched or taken from cache with no sheet opening. Each
        // picker stays unclickable until its load returns.
        loadClassSections(false);
        loadPurposeAndType(false, false);
        loadSourceTypes(false);
    }
}
