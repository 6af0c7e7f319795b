/*
 * Holds a business unit's id and name and passes them between screens as a Parcelable.
 * writeToParcel writes the two strings, and CREATOR rebuilds the object through the private Parcel
 * constructor in the same order.
 */
package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A business unit (бизнес-юнит) picked for an ITN check list. _id and _name cross the Parcel.
 */
public class BusinesUnit implements Parcelable {
    private String _id;
    private String _name;

    public BusinesUnit() {
    }

    /**
     * Reads _id then _name, matching writeToParcel.
     */
    private BusinesUnit(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
    }

    public static final Creator<BusinesUnit> CREATOR = new Creator<BusinesUnit>() {
        @Override
        public BusinesUnit createFromParcel(Parcel in) {
            return new BusinesUnit(in);
        }

        @Override
        public BusinesUnit[] newArray(int size) {
            return new BusinesUnit[size];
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
        // Parcel.writeString accepts null, so an unset id or name arrives as null on the other
        // side. The order must stay id then name to match the reading constructor.
        dest.writeString(_id);
        dest.writeString(_name);
    }
}
