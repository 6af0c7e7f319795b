package ru.torledex.rszone.data;

import java.util.List;

/**
 * A construction object with its contracts (each contract holds its stages). The name shadows
 * java.lang.Object inside this package, so code elsewhere names it in full.
 */
public class Object {
    private String _id;
    private String _name;
    private List<Contract> listContracts;

    public void setID(String id) {
        this._id = id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setListContracts(List<Contract> listContracts) {
        this.listContracts = listContracts;
    }
}
