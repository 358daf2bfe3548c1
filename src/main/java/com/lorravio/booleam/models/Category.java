/*
 * Holds a category's id and name, fixed when it is built, and carries them between screens as a
 * Parcelable. toString gives the name, which is what an ArrayAdapter shows for each row.
 */
package com.lorravio.booleam.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Poll category; id 999 stands for all categories in the search panels.
 */
public class Category implements Parcelable {
    private int id;
    private String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
    }

    /**
     * Reads the id and then the name, the order writeToParcel writes them. The int and the string
     * must stay in step, or unparcelling reads the wrong types.
     */
    public Category(Parcel in){
        id = in.readInt();
        name = in.readString();
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>(){

        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
