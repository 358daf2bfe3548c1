package com.lorravio.booleam;

import com.lorravio.booleam.models.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper of the "categories" list the server answers with.
 */
public class Categories {
    private List<Category> categories = new ArrayList<Category>();

    public List<Category> getCategories() {
        return categories;
    }
}
