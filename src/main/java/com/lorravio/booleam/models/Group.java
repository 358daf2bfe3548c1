package com.lorravio.booleam.models;

/**
 * A group of followers; contacts is how many members it has.
 */
public class Group {
    private int id_group;
    private String description;
    private String contacts;

    public int getId_group() {
        return id_group;
    }

    public String getDescription() {
        return description;
    }

    public String getContacts() {
        return contacts;
    }
}
