/*
 * Lets a host hand out its two enquiry field lists and receive option-picker and date-picker
 * requests for a field and its EditText.
 */
package com.zennolix.activities.addenquiry;

import android.widget.EditText;

import com.zennolix.models.EnquiryField;

import java.util.ArrayList;

public interface EnquiryFieldCallbacks {
    ArrayList<EnquiryField> getFields();
    void onFieldClicked(EnquiryField field,  EditText mEtValue2);
    ArrayList<EnquiryField> getOtherFields();
    void showDatePicker(EnquiryField field,  EditText mEtValue2);
}
