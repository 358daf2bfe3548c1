package com.lorravio.booleam;

import com.lorravio.booleam.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper of the "users" list the server answers with.
 */
public class Users {
    private List<User> users = new ArrayList<User>();

    public List<User> getUsers() {
        return users;
    }
}
