package com.lorravio.booleam;

import com.lorravio.booleam.models.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper of the "groups" list the server answers with.
 */
public class Groups {
    private List<Group> groups = new ArrayList<Group>();

    public List<Group> getGroups() {
        return groups;
    }
}
