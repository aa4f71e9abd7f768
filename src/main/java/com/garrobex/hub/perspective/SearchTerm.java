package com.garrobex.hub.perspective;

import app.query.QueryClauses;
import data.query.ContentQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A text to search for and the columns (search fields) it is looked for in.
 */
public class SearchTerm {
    private String searchValue;
    private final List<String> searchFields = new ArrayList<>();

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public List<String> getSearchFields() {
        return new ArrayList<>(searchFields);
    }

    public void clearFields() {
        searchFields.clear();
    }

    public void addAll(List<String> fields) {
        searchFields.addAll(fields);
    }

    public boolean contains(String field) {
        return searchFields.contains(field);
    }

    public void copyFrom(SearchTerm other) {
        reset();
        if (other != null) {
            searchValue = other.searchValue;
            searchFields.addAll(other.searchFields);
        }
    }

    public void reset() {
        searchValue = null;
        searchFields.clear();
    }

    /**
     * Adds a clause matching rows where any search field contains the search value. Adds nothing
     * when there is no value. No field is every column (ALL_COLUMN, the term the search's field
     * list checks when none other is).
     */
    public void buildQuery(ContentQueryBuilder builder) {
        if (searchValue == null || searchValue.isEmpty()) {
            return;
        }
        QueryClauses clause = null;
        for (String field : searchFields.isEmpty() ? Collections.singletonList("ALL_COLUMN") : searchFields) {
            QueryClauses like = QueryClauses.like(field, searchValue);
            clause = clause == null ? like : clause.or(like);
        }
        builder.where(clause);
    }
}
