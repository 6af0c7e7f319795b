/*
 * Carries one check list type, with an ID, a name, a parent value and a materials-economy display
 * setting, and implements Parcelable so it can travel in an Android Parcel or Bundle.
 */
package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckListTypeITN implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name when unparcelling; it rebuilds each
     * instance through the private Parcel constructor.
     */
    public static final Creator<CheckListTypeITN> CREATOR = new Creator<CheckListTypeITN>() {
        @Override
        public CheckListTypeITN createFromParcel(Parcel in) {
            return new CheckListTypeITN(in);
        }

        @Override
        public CheckListTypeITN[] newArray(int size) {
            return new CheckListTypeITN[size];
        }
    };
    private String _id;
    private String _name;
    private String _parent;
    /**
     * Defaults to the string "false", not a boolean. A parcel round trip restores whatever string,
     * including null, was written.
     */
    private String showMaterialsEconomy = "false";

    public CheckListTypeITN(){

    }

    /**
     * Must read in exactly the order writeToParcel writes: id, name, parent, showMaterialsEconomy.
     * Adding a field means changing both methods together.
     */
    private CheckListTypeITN(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
        this._parent = in.readString();
        this.showMaterialsEconomy = in.readString();
    }

    public void setID(String id) {
        _id = id;
    }

    public String getID() {
        return _id;
    }

    public void setParent(String parent) {
        _parent = parent;
    }

    public String getParent() {
        return _parent;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public String getShowMaterialsEconomy() {
        return showMaterialsEconomy;
    }

    public void setShowMaterialsEconomy(String showMaterialsEconomy) {
        this.showMaterialsEconomy = showMaterialsEconomy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this._name);
        dest.writeString(this._parent);
        dest.writeString(this.showMaterialsEconomy);
    }
}
