package com.lorravio.booleam;

import com.lorravio.booleam.models.Poll;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper of the "polls" list the server answers with.
 */
public class Polls {
    private List<Poll> polls = new ArrayList<Poll>();

    public List<Poll> getPolls() {
        return polls;
    }
}
