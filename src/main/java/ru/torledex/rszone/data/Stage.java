package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stage of a contract. All four fields cross the Parcel: _id, _name, _status, _brigadir.
 */
public class Stage implements Parcelable {
    private String _id;
    private String _name;
    private String _status;
    private String _brigadir;

    public Stage() {
    }

    /**
     * Sets only the name, like Contract(String name).
     */
    public Stage(String name) {
        this._name = name;
    }

    public Stage(String id, String name) {
        this._id = id;
        this._name = name;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Stage(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
        this._status = in.readString();
        this._brigadir = in.readString();
    }

    public static final Creator<Stage> CREATOR = new Creator<Stage>() {
        @Override
        public Stage createFromParcel(Parcel in) {
            return new Stage(in);
        }

        @Override
        public Stage[] newArray(int size) {
            return new Stage[size];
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

    // Состояние этапа: "Не начат", "В работе", "Закрыт" ...
    public void setStatus(String status) {
        this._status = status;
    }

    public String getStatus() {
        return _status;
    }

    public void setBrigadir(String brigadir) {
        this._brigadir = brigadir;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_status);
        dest.writeString(_brigadir);
    }
}
