/*
 * Carries a crew leader's id, name and phone between screens as a Parcelable. writeToParcel writes
 * the three strings, and CREATOR rebuilds the object through the private Parcel constructor, which
 * must read them back in the same order. Elsewhere, the no-argument constructor and the setters
 * fill it.
 */
package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A crew leader (бригадир) with his phone. _id, _name and _phone cross the Parcel.
 */
public class Brigadir implements Parcelable {
    private String _id;
    private String _name;
    private String _phone;

    public Brigadir() {
    }

    /**
     * Reads _id, _name, _phone, matching writeToParcel.
     */
    private Brigadir(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
        this._phone = in.readString();
    }

    public static final Creator<Brigadir> CREATOR = new Creator<Brigadir>() {
        @Override
        public Brigadir createFromParcel(Parcel in) {
            return new Brigadir(in);
        }

        @Override
        public Brigadir[] newArray(int size) {
            return new Brigadir[size];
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

    public void setPhone(String phone) {
        this._phone = phone;
    }

    public String getPhone() {
        return _phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read at the same place in Brigadir(Parcel); a
        // mismatch shifts every later string.
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_phone);
    }
}
