package ru.torledex.rszone.data;

/**
 * An employee in the phone book, or a recipient of a feed message with its read mark ("true" or
 * "false" as text).
 */
public class Person {
    String id = "";
    String name = "";
    String photo = "";
    String function = "";
    String date = "";
    String read = "";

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

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }
}
