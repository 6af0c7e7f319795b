package ru.torledex.rszone.data;

/**
 * One row of the client's object / contract / stage tree. type is 0 for an object, 1 for a
 * contract and 2 for a stage; parent is the id of the row above. setID and getId read and write
 * the same field.
 */
public class KDE {
    private String _id;
    private String _name;
    private String _status;
    private int _type;
    private String _parent;

    public void setID(String id) {
        this._id = id;
    }

    public String getId() {
        return _id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getName() {
        return _name;
    }

    public void setStatus(String status) {
        this._status = status;
    }

    public String getStatus() {
        return _status;
    }

    public void setType(int type) {
        this._type = type;
    }

    public int getType() {
        return _type;
    }

    public void setParent(String parent) {
        this._parent = parent;
    }

    public String getParent() {
        return _parent;
    }
}
