package com.lorravio.booleam;

import com.lorravio.booleam.models.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper of the "comments" list the server answers with.
 */
public class Comments {
    private List<Comment> comments = new ArrayList<Comment>();

    public List<Comment> getComments() {
        return comments;
    }
}
