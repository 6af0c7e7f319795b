/*
 * Holds a client's id and name as plain strings and carries them between Android components as a
 * Parcelable: writeToParcel writes _id then _name, and CREATOR rebuilds an instance through the
 * private Parcel constructor, which reads them back in that same order.
 */
package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The client a message belongs to. _id and _name cross the Parcel.
 */
public class Client implements Parcelable {
    private String _id;
    private String _name;

    public Client() {
    }

    public Client(String id, String name) {
        this._id = id;
        this._name = name;
    }

    /**
     * Reads _id then _name, matching writeToParcel.
     */
    private Client(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
    }

    /**
     * Android calls this to rebuild clients, one by one or as arrays, from a Parcel.
     */
    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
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
        // Reordering these writes, or adding a field without reading it at the same place in the
        // Parcel constructor, would shift values on the reading side.
        dest.writeString(_id);
        dest.writeString(_name);
    }
}
