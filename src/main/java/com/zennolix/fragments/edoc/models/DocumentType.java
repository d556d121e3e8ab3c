/*
 * Holds a document type as an id and a display name, and can be written to and rebuilt from a
 * Parcel; toString returns the name, so a text list of these objects shows each name.
 */
package com.zennolix.fragments.edoc.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentType implements Parcelable {

    public int id;
    public String name;

    public DocumentType() {
    }

    public DocumentType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Fields are read in the order writeToParcel writes them, id then name; changing one order
     * without the other misreads the parcel.
     */
    protected DocumentType(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public static final Creator<DocumentType> CREATOR = new Creator<DocumentType>() {
        @Override
        public DocumentType createFromParcel(Parcel in) {
            return new DocumentType(in);
        }

        @Override
        public DocumentType[] newArray(int size) {
            return new DocumentType[size];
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
    }

    @Override
    public String toString() {
        return name;
    }

}
