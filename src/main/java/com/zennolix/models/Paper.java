/*
 * Holds a paper's id and name and carries them across Android Parcels: writeToParcel writes the id
 * and then the name, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subject paper ({"id","name"}), also read by Gson from paper/papersList. Parcelable because it
 * travels inside a Specification.
 */
public class Paper implements Parcelable {

    public int id;
    public String name;

    public Paper() {
    }

    public Paper(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Must read in the order writeToParcel writes, an int and then a string; swapping the two
     * would misread every Paper unparcelled inside a Specification.
     */
    protected Paper(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public static final Creator<Paper> CREATOR = new Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only an int and a string, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    /**
     * The name, as list adapters show it.
     */
    @Override
    public String toString() {
        return name;
    }

}
