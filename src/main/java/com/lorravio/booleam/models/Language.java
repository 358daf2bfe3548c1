package com.lorravio.booleam.models;

/**
 * A language the app offers, with the locale code it applies.
 */
public class Language {
    private int id;
    private String locale;
    private String name;

    public int getId() {
        return id;
    }

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
