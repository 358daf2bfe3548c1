package com.lorravio.booleam;

import com.lorravio.booleam.models.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper of the "countries" list the server answers with.
 */
public class Countries {
    private List<Country> countries = new ArrayList<Country>();

    public List<Country> getCountries() {
        return countries;
    }
}
