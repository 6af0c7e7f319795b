/*
 * Models a contract with an id, a name, a status and a list of stages, and lets it pass between
 * Android components as a Parcelable. Only id and name go into the parcel, so a Contract rebuilt
 * through CREATOR has status and listStages left null.
 */
package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Contract implements Parcelable {
    private String _id;
    private String _name;
    private String _status;

    public List<Stage> getListStages() {
        return listStages;
    }

    public void setListStages(List<Stage> listStages) {
        this.listStages = listStages;
    }

    private List<Stage> listStages;

    public Contract(String id, String name){
        this._id = id;
        this._name = name;
    }

    public Contract(){}

    public Contract(String name){
        this._name = name;
    }

    public void setID(String id){
        this._id = id;
    }

    public String getID(){
        return this._id;
    }

    public void setName(String name){
        this._name = name;
    }

    public String getName(){
        return this._name;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes id and then name. The private Parcel constructor must read them in this same order,
     * because a Parcel is read back by position and not by name.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
    }

    private Contract(Parcel parcel){
        this._id = parcel.readString();
        this._name = parcel.readString();
    }

    /**
     * Android looks up this static field by the exact name CREATOR to rebuild single instances and
     * arrays from a Parcel.
     */
    public static final Creator<Contract> CREATOR = new Creator<Contract>() {
        public Contract createFromParcel(Parcel source) {
            return new Contract(source);
        }

        public Contract[] newArray(int size) {
            return new Contract[size];
        }
    };

    public String getStatus() {
        return _status;
    }

    public void setStatus(String _status) {
        this._status = _status;
    }
}
