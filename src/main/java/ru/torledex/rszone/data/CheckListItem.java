package ru.torledex.rszone.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One position of a check list: a group or an item. An item with an empty parentId is not in any
 * group. using/checked/qty/comment hold what the user entered; the strings start empty, so they
 * are never null for the view and the request builders.
 */
public class CheckListItem implements Parcelable {
    private String id = "";
    private String parentId = "";
    private boolean group = false;
    private String name = "";
    private boolean using = false;
    private boolean checked = false;
    private int qty = 0;
    private String comment = "";

    /**
     * Children of a group, filled by the check list views from the flat list. The flat list (with
     * the children in it) is what gets saved and bundled, so this list is neither parcelled nor
     * written by Gson; otherwise children would appear twice after a reload.
     */
    public transient List<CheckListItem> children = new ArrayList<>();

    public CheckListItem() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private CheckListItem(Parcel in) {
        this.id = in.readString();
        this.parentId = in.readString();
        this.group = in.readByte() != 0;
        this.name = in.readString();
        this.using = in.readByte() != 0;
        this.checked = in.readByte() != 0;
        this.qty = in.readInt();
        this.comment = in.readString();
    }

    public static final Creator<CheckListItem> CREATOR = new Creator<CheckListItem>() {
        @Override
        public CheckListItem createFromParcel(Parcel in) {
            return new CheckListItem(in);
        }

        @Override
        public CheckListItem[] newArray(int size) {
            return new CheckListItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Позиция включена (отмечено "Да" или "Нет")
    public boolean isUsing() {
        return using;
    }

    public void setUsing(boolean using) {
        this.using = using;
    }

    // Отмечено "Да"
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeByte((byte) (group ? 1 : 0));
        dest.writeString(name);
        dest.writeByte((byte) (using ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeInt(qty);
        dest.writeString(comment);
    }
}
