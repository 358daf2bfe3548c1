package com.lorravio.booleam.models;

/**
 * A comment on a poll; reported is null or "null" when the logged-in user has not reported it.
 */
public class Comment {
    private String id;
    private String user;
    private String name;
    private String comment;
    private String date;
    private String image;
    private String reported;

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public String getReported() {
        return reported;
    }
}
