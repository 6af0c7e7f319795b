package ru.torledex.rszone.data;

/**
 * One row of the settings list: id picks the action, photo is an image resource id.
 */
public class SettingsItem {
    String id = "";
    String name = "";
    String description = "";
    int photo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getdescription() {
        return description;
    }

    public void setdescription(String description) {
        this.description = description;
    }

    public int getPhoto() {
        return photo;
    }

    public void setPhoto(int photo) {
        this.photo = photo;
    }
}
