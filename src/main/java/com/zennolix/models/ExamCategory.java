package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An exam category (term) marks are entered for. Parcelable for the intent that opens the marks
 * screen, Serializable for the screen's saved state.
 */
public class ExamCategory implements Parcelable, Serializable {

    public int id;
    public String name;

    public ExamCategory() {
    }

    protected ExamCategory(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public static final Creator<ExamCategory> CREATOR = new Creator<ExamCategory>() {
        @Override
        public ExamCategory createFromParcel(Parcel in) {
            return new ExamCategory(in);
        }

        @Override
        public ExamCategory[] newArray(int size) {
            return new ExamCategory[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

}
