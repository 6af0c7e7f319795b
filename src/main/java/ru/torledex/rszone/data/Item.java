package ru.torledex.rszone.data;

/**
 * A server answer of three parts: id, name and error (error is empty when the call succeeded).
 * Profile recognition puts the score into id and the link into name.
 */
public class Item {
    String id = "";
    String name = "";
    String error = "";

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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
