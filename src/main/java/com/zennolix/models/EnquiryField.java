package com.zennolix.models;

/**
 * One field of an enquiry's details. value is what is sent back, textValue what is shown; the
 * flags (1 = yes) tell whether the field can be edited, is picked from a list or a date picker,
 * and must be filled.
 */
public class EnquiryField {

    public String key;
    public int editable;
    public int dropdown;
    public int datePicker;
    public int isRequired;
    public String label;
    public String value;
    public String textValue;

    public EnquiryField(String key, int editable, int dropdown, int datePicker, int isRequired,
                        String label, String value, String textValue) {
        this.key = key;
        this.editable = editable;
        this.dropdown = dropdown;
        this.datePicker = datePicker;
        this.isRequired = isRequired;
        this.label = label;
        this.value = value;
        this.textValue = textValue;
    }

}
