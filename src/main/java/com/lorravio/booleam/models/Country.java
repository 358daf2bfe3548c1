/*
 * Holds a country's id and name, both set through setters, and passes them between screens as a
 * Parcelable, writing and reading both as strings, id first.
 */
package com.lorravio.booleam.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Country; the id is the country code sent as code_country.
 */
public class Country implements Parcelable {
    private String id;
    private String name;

    public Country(){

    }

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
    }

    /**
     * Both fields are strings, so if this order drifted from writeToParcel nothing would fail; the
     * id and the name would silently trade places.
     */
    public Country(Parcel in){
        id = in.readString();
        name = in.readString();
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>(){

        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
