/*
 * Loads one enquiry's details from the server, lets the user change them and posts the changes
 * back. setGUI requests the details and splits the "Details" array into the main fields and the
 * entries nested under the other_details key; setAdapter then builds the two RecyclerViews, whose
 * data is reachable through the EnquiryFieldCallbacks getters. onFieldClicked and showDatePicker
 * write a chosen value straight into the shared EnquiryField object and its EditText. Pressing
 * update validates both lists, then sendUpdate builds a form from those same objects; on success
 * it returns the response to the caller and closes the screen.
 */
package com.zennolix.activities.addenquiry;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.EnquiryUpdateAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.KeyValue;
import com.zennolix.models.EnquiryField;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUpdateEnquiry extends BaseActivity implements EnquiryFieldCallbacks {

    /**
     * Filled once by the details request. Pickers edit these objects in place, and sendUpdate
     * posts each one as Details[key] with its value.
     */
    private ArrayList<EnquiryField> fields = new ArrayList<>();
    /**
     * Entries from the other_details element, posted as Details[other_details][key]; their card is
     * shown only when this list has entries after loading.
     */
    private ArrayList<EnquiryField> otherFields = new ArrayList<>();
    /**
     * The option sheet last created, checked so a second sheet is not opened while one is showing.
     */
    private BottomSheetDialog bottomSheet;
    private ProgressBar progressBar;
    EnquiryUpdateAdapter fieldsAdapter;
    EnquiryUpdateAdapter otherFieldsAdapter;
    private MyTextView updateButton;

    /**
     * Called only after the details parsed without error, so both lists are complete when the
     * adapters are built.
     */
    private void setAdapter() {
        findViewById(R.id.cvFields).setVisibility(View.VISIBLE);
        RecyclerView mFiledsView = findViewById(R.id.mFiledsView);
        mFiledsView.setLayoutManager(new LinearLayoutManager(this));
        mFiledsView.setAdapter(fieldsAdapter = new EnquiryUpdateAdapter(this, 1));
        RecyclerView mOtherFiledsView = findViewById(R.id.mOtherFiledsView);
        mOtherFiledsView.setLayoutManager(new LinearLayoutManager(this));
        mOtherFiledsView.setAdapter(otherFieldsAdapter = new EnquiryUpdateAdapter(this, 2));
        if(otherFields.size() > 0)
            findViewById(R.id.cvOtherFileds).setVisibility(View.VISIBLE);
    }

    @Override
    public ArrayList<EnquiryField> getFields() {
        return fields;
    }

    @Override
    public ArrayList<EnquiryField> getOtherFields() {
        return otherFields;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_update_enquiry);
        setGUI();
    }


    @Override
    public void showDatePicker(EnquiryField field, final EditText mEtValue2) {
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        c.setTimeInMillis(System.currentTimeMillis());
        final int year, month, day;
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(ViewUpdateEnquiry.this,
                (view, eyear, emonth, eday) -> {
                    // DatePicker months are 0-based, so 1 is added for the text only; the
                    // comparison below uses the raw month against Calendar.MONTH, which is also
                    // 0-based.
                    int selectedMonth = emonth + 1;
                    // only today or a later date is accepted
                    if (eyear > year || (eyear == year && (emonth > month || (emonth == month && eday >= day)))) {
                        StringBuilder date = new StringBuilder();
                        date.append(eyear);
                        date.append("-");
                        // Month and day are padded to two digits, so month index 2 and day 5
                        // become -03-05.
                        if (selectedMonth > 9)
                            date.append(selectedMonth);
                        else date.append("0").append(selectedMonth);
                        date.append("-");
                        if (eday > 9)
                            date.append(eday);
                        else date.append("0").append(eday);
                        field.value = date.toString();
                        field.textValue = field.value;
                        mEtValue2.setText(field.value);
                    }
                }, year, month, day);
        dialog.show();
    }

    /**
     * Sets up the toolbar and views, starts the details request and binds the update button; the
     * button is made visible only when the response has isUpdate equal to 1.
     */
    private void setGUI() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(sizes.scaleWidth(20));
        }
        toolbar.setTitle(R.string.view_update);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        progressBar = findViewById(R.id.mProgressBar);
        ProgressBar mLoadingContent = findViewById(R.id.mLoadingContent);
        MyTextView tvOther = findViewById(R.id.tvOther);
        updateButton = findViewById(R.id.tvUpdate);
        // The request runs asynchronously with the enquiry_id extra from the launching intent; the
        // listener fills both lists and then builds the adapters.
        ApiRequest.enquiryFullDetails(mContext, getIntent().getStringExtra("enquiry_id"), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean isSuccess, Object result) {
                // The loading indicator is hidden on both success and failure.
                mLoadingContent.setVisibility(View.GONE);
                if (isSuccess) {
                    try {
                        JSONObject json = (JSONObject) result;
                        if (json.getInt("isUpdate") == 1) {
                            updateButton.setVisibility(View.VISIBLE);
                        }
                        JSONArray array = json.getJSONArray("Details");
                        for (int i = 0 ; i < array.length() ; i++) {
                            JSONObject element = array.getJSONObject(i);
                            String key_name = element.getString("key");
                            String key_label = element.getString("label");
                            // The other_details element holds a nested array rather than a single
                            // value, and its label goes into tvOther.
                            if(key_name.equalsIgnoreCase("other_details")) {
                                tvOther.setText(key_label);
                                // The nested array is read from DataDetails when present,
                                // otherwise from value.
                                JSONArray fields = element.has("DataDetails") ? element.getJSONArray("DataDetails") : element.getJSONArray("value");
                                for (int k = 0 ; k < fields.length() ; k++) {
                                    JSONObject element1 = fields.getJSONObject(k);
                                    String val = element1.getString("value");
                                    // The literal text null, in any letter case, becomes an empty
                                    // string, so validation and the form see empty text instead.
                                    String keyvalue = val.equalsIgnoreCase("null") ? "" : val;
                                    String textvalue = element1.getString("text_value");
                                    textvalue = textvalue.equalsIgnoreCase("null") ? "" : textvalue;
                                    otherFields.add(new EnquiryField(element1.getString("key"),
                                            element1.getInt("is_edit"), element1.getInt("is_drop_down"),
                                            element1.getInt("is_calender"), element1.getInt("is_required"),
                                            element1.getString("label"), keyvalue, textvalue));
                                }
                            }
                            else {
                                // Here key holds the server's value and value holds text_value,
                                // each with null text emptied as above.
                                String key = element.getString("value");
                                key = key.equalsIgnoreCase("null") ? "" : key;
                                String value = element.getString("text_value");
                                value = value.equalsIgnoreCase("null") ? "" : value;
                                fields.add(new EnquiryField(key_name, element.getInt("is_edit"),
                                        element.getInt("is_drop_down"), element.getInt("is_calender"),
                                        element.getInt("is_required"), key_label, key, value));
                            }
                        }
                        // Reached only when every element parsed. On a JSONException the lists
                        // keep what was added so far, and no adapter is set.
                        setAdapter();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    MessageUtils.showMessage(mContext, (String) result);
                }
            }
        });
        updateButton.setOnClickListener(this::onUpdateClicked);
    }

    private void onUpdateClicked(View v) {
        // The main fields are checked first; && stops at the first list that fails, so only one
        // message is shown.
        if(validateFields() && validateOtherFields()) {
            sendUpdate(v);
        }
    }

    /**
     * Does nothing but show a message when offline. Otherwise it disables events, dims the button
     * and shows progress until onUpdateResponse restores them, and it sends the field values as
     * they stand at send time.
     */
    private void sendUpdate(View v) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showMessageRes(mContext, R.string.internet);
            return;
        }
        disableEvents();
        v.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", userInfo.getUserId() + "");
        builder.add("role_id", userInfo.getRoleId() + "");
        builder.add("enquiry_id", getIntent().getStringExtra("enquiry_id"));
        for (EnquiryField e : fields) {
            // For example, a field with key status and value 3 is sent as Details[status]=3.
            builder.add("Details[" + e.key + "]", e.value);
        }
        for (int i =  0 ; i < otherFields.size() ; i++) {
            EnquiryField field = otherFields.get(i);
            builder.add("Details[other_details][" + field.key + "]", field.value);
        }
        ApiRequest.updateEnquiry(mContext, builder, (isSuccess, result) -> onUpdateResponse(v, isSuccess, result));
    }

    /**
     * Restores the UI on both outcomes; a failure leaves the screen open. On success the caller
     * gets RESULT_OK with the original position extra (-1 if absent) and the raw response under
     * feedbackData, and the screen closes after 300 ms.
     */
    private void onUpdateResponse(View v, boolean success, Object result) {
        enableEvents();
        v.setAlpha(1);
        progressBar.setVisibility(View.GONE);
        if(success) {
            String response = (String) result;
            setResult(Activity.RESULT_OK, new Intent()
                    .putExtra("position", getIntent().getIntExtra("position",-1))
                    .putExtra("feedbackData", response));
            progressBar.postDelayed(this::onBackPressed, 300);
        }
    }

    /**
     * Checks each other-field in order and stops at the first failure with a message. For each
     * field only the first matching rule applies. A required field needs a non-blank textValue. A
     * key containing mobile or phone needs at least 10 characters that match Patterns.PHONE, so an
     * empty optional phone field still fails. A key containing email must match
     * Patterns.EMAIL_ADDRESS. The checks read textValue, the shown text, not the submitted value.
     */
    private boolean validateOtherFields() {
        for (EnquiryField field:otherFields) {
            if(field.isRequired == 1 && (field.textValue.length() < 1 || field.textValue.trim().length() < 1)) {
                MessageUtils.showMessage(mContext, field.label+" is required");
                return false;
            }

            else if (((field.key.toLowerCase().contains("mobile")) || (field.key.toLowerCase().contains("phone")))
                    && (field.textValue.length() < 10 || !Patterns.PHONE.matcher(field.textValue).matches())) {
                MessageUtils.showMessage(mContext, "Please enter valid " + field.label);
                return false;
            }

            else if ((field.key.toLowerCase().contains("email"))
                    && (field.textValue.length() < 1 || !Patterns.EMAIL_ADDRESS.matcher(field.textValue).matches())) {
                MessageUtils.showMessage(mContext, "Please enter valid " + field.label);
                return false;
            }

        }
        return true;
    }

    /**
     * Applies the same rules and order as validateOtherFields to the main fields.
     */
    private boolean validateFields() {
        for (EnquiryField field:fields) {
            if(field.isRequired == 1 && (field.textValue.length() < 1 || field.textValue.trim().length() < 1)) {
                MessageUtils.showMessage(mContext, field.label+" is required");
                return false;
            }

            else if (((field.key.toLowerCase().contains("mobile")) || (field.key.toLowerCase().contains("phone")))
                    && (field.textValue.length() < 10 || !Patterns.PHONE.matcher(field.textValue).matches())) {
                MessageUtils.showMessage(mContext, "Please enter valid " + field.label);
                return false;
            }

            else if ((field.key.toLowerCase().contains("email"))
                    && (field.textValue.length() < 1 || !Patterns.EMAIL_ADDRESS.matcher(field.textValue).matches())) {
                MessageUtils.showMessage(mContext, "Please enter valid " + field.label);
                return false;
            }

        }
        return true;
    }

    /**
     * Option lists keyed by field key. A list is stored only after a successful load, so each key
     * is fetched at most once per screen.
     */
    HashMap<String, ArrayList<KeyValue>> keyValueCache = new HashMap<>();

    @Override
    public void onFieldClicked(EnquiryField field, EditText mEtValue2) {
        if(!keyValueCache.containsKey(field.key)) {
            disableEvents();
            ApiRequest.enquiryKeyData(mContext, field.key, (isSuccess, result) -> onOptionsLoaded(field, mEtValue2, isSuccess, result));
        }
        else {
            showOptionsSheet(keyValueCache.get(field.key), field, mEtValue2);
        }
    }

    /**
     * Re-enables events on every outcome. Each element's key and val become a KeyValue, and the
     * list is cached only when the whole array parses, so after a parse failure the next click
     * fetches again.
     */
    private void onOptionsLoaded(EnquiryField field, EditText mEtValue2, boolean isSuccess, Object result) {
        enableEvents();
        if(isSuccess) {
            JSONArray feedbackArray = (JSONArray) result;
            ArrayList<KeyValue> keyValues = new ArrayList<>();
            try {
                for (int i = 0 ; i < feedbackArray.length() ; i++) {
                    JSONObject element = feedbackArray.getJSONObject(i);
                    keyValues.add(new KeyValue(element.getString("key"), element.getString("val")));
                }
                keyValueCache.put(field.key, keyValues);
                showOptionsSheet(keyValues, field, mEtValue2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            MessageUtils.showMessage(mContext, (String) result);
        }
    }

    /**
     * Returns at once if a sheet is already showing. Each row shows a KeyValue through
     * ArrayAdapter, which renders it with toString, and the cancel view closes the sheet.
     */
    private void showOptionsSheet(ArrayList<KeyValue> keyValues, EnquiryField field, EditText mEtValue2) {
        if(bottomSheet != null && bottomSheet.isShowing())
            return;
        View bottomSheetView=getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView list = bottomSheetView.findViewById(R.id.mBottomList);
        ArrayAdapter adapter = new ArrayAdapter<KeyValue>(mContext, R.layout.bottomsheet_list_row, keyValues);
        list.setAdapter(adapter);
        MyTextView mTitle = bottomSheetView.findViewById(R.id.cancel);
        mTitle.setOnClickListener(this::dismissSheet);
        list.setOnItemClickListener((parent, view, position, id) -> onOptionSelected(keyValues, field, mEtValue2, parent, view, position, id));
        // A new dialog is built on each call and replaces the stored reference that the showing
        // checks use.
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.show();
    }

    private void dismissSheet(View view) {
        if(bottomSheet != null && bottomSheet.isShowing())
        bottomSheet.dismiss();
    }

    /**
     * Closes the sheet, then stores the chosen option: its key becomes the submitted value and its
     * value becomes the displayed text, which validation checks. position indexes the same list
     * that the adapter shows.
     */
    private void onOptionSelected(ArrayList keyValues, EnquiryField field, EditText mEtValue2, AdapterView<?> parent, View view, int position, long id) {
        if(bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
        try {
            KeyValue kv = (KeyValue) keyValues.get(position);
            field.textValue = kv.value;
            field.value = kv.key;
            mEtValue2.setText(field.textValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
