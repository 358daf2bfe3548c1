/*
 * Carries a poll question's id and text through a Parcel, written and read as two strings, id
 * first.
 */
package com.lorravio.booleam.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A poll question, parcelled inside Poll.
 */
public class Question implements Parcelable {
    private String id_question;
    private String question;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id_question);
        parcel.writeString(question);
    }

    /**
     * This is the only constructor, so a Question gets its fields only by being unparcelled.
     */
    public Question(Parcel in){
        id_question = in.readString();
        question = in.readString();
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>(){

        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
