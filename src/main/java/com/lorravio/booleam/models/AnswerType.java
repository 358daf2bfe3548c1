/*
 * Holds an answer type's id and text as two strings and flattens them into an Android Parcel and
 * back, so instances can travel wherever a Parcelable is accepted.
 */
package com.lorravio.booleam.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AnswerType implements Parcelable{
    private String id_type_answer;
    private String type_answer;

    public String getId_type_answer() {
        return id_type_answer;
    }

    public void setId_type_answer(String id_type_answer) {
        this.id_type_answer = id_type_answer;
    }

    public String getType_answer() {
        return type_answer;
    }

    public void setType_answer(String type_answer) {
        this.type_answer = type_answer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id_type_answer);
        parcel.writeString(type_answer);
    }
    /**
     * This is the only constructor, so a new instance can only be built from a Parcel.
     */
    public AnswerType(Parcel in){
        id_type_answer = in.readString();
        type_answer = in.readString();
    }
    /**
     * CREATOR is the static field Android looks up to rebuild instances; newArray only allocates
     * an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<AnswerType> CREATOR = new Parcelable.Creator<AnswerType>(){

        @Override
        public AnswerType createFromParcel(Parcel source) {
            return new AnswerType(source);
        }

        @Override
        public AnswerType[] newArray(int size) {
            return new AnswerType[size];
        }
    };
}
