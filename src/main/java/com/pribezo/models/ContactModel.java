package com.pribezo.models;

/**
 * Holder for a contact's name and number. Both stay null until set.
 */
public class ContactModel {

    private String _name;

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    private String _number;

    public String getNumber() {
        return this._number;
    }

    public void setNumber(String number) {
        this._number = number;
    }
}
