package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message type (template). isValid is the text "true" or "false"; only "false" marks a type that
 * can no longer be used. All three fields cross the Parcel.
 */
public class Type implements Parcelable {
    private String _id;
    private String _name;
    private String _isValid;

    public Type() {
    }

    /**
     * Type made from a name only (drafts saved before a type is chosen). ID and isValid are empty
     * strings rather than null, because the drafts list compares both.
     */
    public Type(String name) {
        this("", name, "");
    }

    public Type(String id, String name, String isValid) {
        this._id = id;
        this._name = name;
        this._isValid = isValid;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Type(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
        this._isValid = in.readString();
    }

    public static final Creator<Type> CREATOR = new Creator<Type>() {
        @Override
        public Type createFromParcel(Parcel in) {
            return new Type(in);
        }

        @Override
        public Type[] newArray(int size) {
            return new Type[size];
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

    public void setIsValid(String isValid) {
        this._isValid = isValid;
    }

    public String getIsValid() {
        return _isValid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_isValid);
    }
}
