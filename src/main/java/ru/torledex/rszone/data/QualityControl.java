package ru.torledex.rszone.data;

/**
 * A mark (1..4, "0" when not rated) for speed, quality or culture of work in an ITN check list.
 */
public class QualityControl {
    private String _id;
    private String _name;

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
}
