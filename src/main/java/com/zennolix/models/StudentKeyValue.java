/*
 * Pairs a student field's name with its content so the pair can be passed in a Parcel;
 * writeToParcel writes key then value, and the Parcel constructor, reached through CREATOR, reads
 * them back in that order.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One field of a student's record: key is the field's name, value its content.
 */
public class StudentKeyValue implements Parcelable {

    public String key;
    public String value;

    public StudentKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Reads key before value to match writeToParcel; a string written as null comes back as null.
     */
    protected StudentKeyValue(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<StudentKeyValue> CREATOR = new Creator<StudentKeyValue>() {
        @Override
        public StudentKeyValue createFromParcel(Parcel in) {
            return new StudentKeyValue(in);
        }

        @Override
        public StudentKeyValue[] newArray(int size) {
            return new StudentKeyValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

}
