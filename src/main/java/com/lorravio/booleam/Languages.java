package com.lorravio.booleam;

import com.lorravio.booleam.models.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper of the "languages" list the server answers with.
 */
public class Languages {
    private List<Language> languages = new ArrayList<Language>();

    public List<Language> getLanguages() {
        return languages;
    }
}
