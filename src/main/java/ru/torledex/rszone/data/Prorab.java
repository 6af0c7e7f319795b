/*
 * Stores a foreman's id and name and passes them through a Parcel. There is no two-argument
 * constructor, so callers build an empty Prorab and fill it through setID and setName; until then
 * both getters return null.
 */
package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A foreman (прораб) picked for a check list. _id and _name cross the Parcel.
 */
public class Prorab implements Parcelable {
    private String _id;
    private String _name;

    public Prorab() {
    }

    /**
     * Reads _id then _name, matching writeToParcel.
     */
    private Prorab(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
    }

    /**
     * Used by Android to recreate Prorab objects and arrays when the Parcel is unpacked.
     */
    public static final Creator<Prorab> CREATOR = new Creator<Prorab>() {
        @Override
        public Prorab createFromParcel(Parcel in) {
            return new Prorab(in);
        }

        @Override
        public Prorab[] newArray(int size) {
            return new Prorab[size];
        }
    };

    public void setID(String id) {
        this._id = id;
    }

    public String getID() {
        return _id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order of the private Parcel constructor; both must change
        // together.
        dest.writeString(_id);
        dest.writeString(_name);
    }
}
