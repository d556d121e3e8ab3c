package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A class section. id is the class section id; a list from ClassSections.json gives id and name,
 * the login's class lists give class and section parts and the papers taught.
 */
public class Specification implements Parcelable {

    public int id;
    public String name;
    public int classId;
    public String className;
    public int sectionId;
    public String sectionName;
    public int classTeacher;
    public ArrayList<Paper> papers = new ArrayList<>();

    public Specification() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Specification(Parcel in) {
        id = in.readInt();
        name = in.readString();
        classId = in.readInt();
        className = in.readString();
        sectionId = in.readInt();
        sectionName = in.readString();
        classTeacher = in.readInt();
        papers = in.createTypedArrayList(Paper.CREATOR);
    }

    public static final Creator<Specification> CREATOR = new Creator<Specification>() {
        @Override
        public Specification createFromParcel(Parcel in) {
            return new Specification(in);
        }

        @Override
        public Specification[] newArray(int size) {
            return new Specification[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The class section id, which is the id.
     */
    public int getClassSectionId() {
        return id;
    }

    public void setClassSectionId(int classSectionId) {
        this.id = classSectionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getSection() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setClassTeacher(int classTeacher) {
        this.classTeacher = classTeacher;
    }

    public ArrayList<Paper> getPapers() {
        return papers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(classId);
        dest.writeString(className);
        dest.writeInt(sectionId);
        dest.writeString(sectionName);
        dest.writeInt(classTeacher);
        dest.writeTypedList(papers);
    }

    /**
     * The name when the list gave one; otherwise the class name, with "-section" when there is a
     * section (class "VIII", section "B" gives "VIII-B").
     */
    @Override
    public String toString() {
        if (name != null)
            return name;
        return sectionName == null || sectionName.isEmpty() ? className : className + "-" + sectionName;
    }

}
