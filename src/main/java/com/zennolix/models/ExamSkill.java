package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A skill graded on a student's marksheet: its id, name, the grade obtained, the skill category
 * and the kind of input it takes.
 */
public class ExamSkill implements Parcelable {

    public int id;
    public String name;
    public String obtainedGrade;
    public String skillsCategory;
    public String type;

    public ExamSkill(int id, String name, String obtainedGrade, String skillsCategory, String type) {
        this.id = id;
        this.name = name;
        this.obtainedGrade = obtainedGrade;
        this.skillsCategory = skillsCategory;
        this.type = type;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ExamSkill(Parcel in) {
        id = in.readInt();
        name = in.readString();
        obtainedGrade = in.readString();
        skillsCategory = in.readString();
        type = in.readString();
    }

    public static final Creator<ExamSkill> CREATOR = new Creator<ExamSkill>() {
        @Override
        public ExamSkill createFromParcel(Parcel in) {
            return new ExamSkill(in);
        }

        @Override
        public ExamSkill[] newArray(int size) {
            return new ExamSkill[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(obtainedGrade);
        dest.writeString(skillsCategory);
        dest.writeString(type);
    }

}
