/*
 * A student's row on the marks screen: identity fields, the mark being entered next to the
 * server's saved mark, and the marksheet remark details. The object can travel as a Parcel, where
 * the constructor reads the fields back in exactly the order writeToParcel writes them, or through
 * Java serialization. Some getters are second names for the same field, so callers using either
 * name see one value.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A student row of the marks screen. mark is the mark being entered and savedMark the one the
 * server has, -1 for none; maxMark the highest allowed. editMode 0 means the marks can't be
 * changed. updated tells that the row has changes to send. The marksheet fields hold the
 * details of the remarks dialog.
 */
public class ClassStudent implements Parcelable, Serializable {

    public String name;
    public String rollNo;
    public String regNo;
    public String photo;
    public int classSectionId;
    public int studentSessionId;
    /**
     * -1 stands for no mark entered; any value from zero up is a real mark, so a comparison with
     * savedMark shows whether an edit happened.
     */
    public float mark = -1;
    public float savedMark = -1;
    public float maxMark;
    public int editMode;
    public boolean updated;
    public String remark = "";
    public String grade = "";
    public int addRemarkFlag;
    public int examSkillFlag;
    public String marksheetRemarks;
    public String promotedRemarks;
    public String totalAttendance;
    public String totalWorkingDays;

    public ClassStudent() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ClassStudent(Parcel in) {
        name = in.readString();
        rollNo = in.readString();
        regNo = in.readString();
        photo = in.readString();
        classSectionId = in.readInt();
        studentSessionId = in.readInt();
        mark = in.readFloat();
        savedMark = in.readFloat();
        maxMark = in.readFloat();
        editMode = in.readInt();
        // A Parcel has no boolean slot here, so the flag goes through an int; writeToParcel writes
        // 1 for true and 0 for false, and any other value reads as false.
        updated = in.readInt() == 1;
        remark = in.readString();
        grade = in.readString();
        addRemarkFlag = in.readInt();
        examSkillFlag = in.readInt();
        marksheetRemarks = in.readString();
        promotedRemarks = in.readString();
        totalAttendance = in.readString();
        totalWorkingDays = in.readString();
    }

    /**
     * Android rebuilds ClassStudent objects through this field when unparcelling them, for example
     * from an intent's extras; the field must stay public static and keep this name.
     */
    public static final Creator<ClassStudent> CREATOR = new Creator<ClassStudent>() {
        @Override
        public ClassStudent createFromParcel(Parcel in) {
            return new ClassStudent(in);
        }

        @Override
        public ClassStudent[] newArray(int size) {
            return new ClassStudent[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getRollNo() {
        return rollNo;
    }

    public String getPhoto() {
        return photo;
    }

    public int getClassSectionId() {
        return classSectionId;
    }

    public int getStudentSessionId() {
        return studentSessionId;
    }

    public float getMark() {
        return mark;
    }

    /**
     * Returns the same field as getMark, so both names always agree on the entered mark.
     */
    public float getMarks() {
        return mark;
    }

    public void setMark(float mark) {
        this.mark = mark;
    }

    public float getSavedMark() {
        return savedMark;
    }

    public void setSavedMark(float savedMark) {
        this.savedMark = savedMark;
    }

    public float getMaxMark() {
        return maxMark;
    }

    public int getEditMode() {
        return editMode;
    }

    /**
     * Another name for editMode; 0 still means the marks can't be changed.
     */
    public int getEditable() {
        return editMode;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added to the class must be written here and read in the Parcel constructor at
        // the same position; otherwise every field after it is read into the wrong member.
        dest.writeString(name);
        dest.writeString(rollNo);
        dest.writeString(regNo);
        dest.writeString(photo);
        dest.writeInt(classSectionId);
        dest.writeInt(studentSessionId);
        // Floats go out as they are, so a -1 mark (none entered) comes back as -1 after
        // unparcelling.
        dest.writeFloat(mark);
        dest.writeFloat(savedMark);
        dest.writeFloat(maxMark);
        dest.writeInt(editMode);
        dest.writeInt(updated ? 1 : 0);
        dest.writeString(remark);
        dest.writeString(grade);
        dest.writeInt(addRemarkFlag);
        dest.writeInt(examSkillFlag);
        dest.writeString(marksheetRemarks);
        dest.writeString(promotedRemarks);
        dest.writeString(totalAttendance);
        dest.writeString(totalWorkingDays);
    }

}
