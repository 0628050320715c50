package com.pribezo.models;

import java.util.Objects;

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

    /**
     * Two models for the same number are equal, so a selection made before the list is rebuilt
     * still matches the new rows.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ContactModel && Objects.equals(_number, ((ContactModel) other)._number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_number);
    }
}
