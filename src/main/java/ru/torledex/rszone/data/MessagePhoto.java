package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attached photo or file. localUrl is the URI on the device, externalUrl the address on the
 * server after upload; externalUrl stays null until the file is sent, and the request builders
 * skip a photo whose externalUrl is null. All four strings cross the Parcel.
 */
public class MessagePhoto implements Parcelable {
    private String name;
    private String localUrl;
    private String externalUrl;
    private String comments;

    public MessagePhoto() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private MessagePhoto(Parcel in) {
        this.name = in.readString();
        this.localUrl = in.readString();
        this.externalUrl = in.readString();
        this.comments = in.readString();
    }

    public static final Creator<MessagePhoto> CREATOR = new Creator<MessagePhoto>() {
        @Override
        public MessagePhoto createFromParcel(Parcel in) {
            return new MessagePhoto(in);
        }

        @Override
        public MessagePhoto[] newArray(int size) {
            return new MessagePhoto[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    // Комментарий к фотографии, уходит на сервер после "#"
    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(localUrl);
        dest.writeString(externalUrl);
        dest.writeString(comments);
    }
}
