/*
 * Lists the sort options with the string getMethod returns for each; names and strings differ in
 * places, e.g. SORT_NEWEST gives "sort-last-added" and SORT_RELEVANCE_ORDER "sort-match".
 */
package com.syrelia.app.sync;

public enum SortingMethods {
    SORT_BY_AUTHOR("sort-by-author"),
    SORT_BY_GENRE("sort-by-genre"),
    SORT_BY_PUBLISHER("sort-by-publisher"),
    SORT_AVG_RATING("sort-avg-rating"),
    SORT_NEWEST("sort-last-added"),
    SORT_MOST_READ("sort-most-read"),
    SORT_RELEVANCE_ORDER("sort-match");

    private String method;
    SortingMethods(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
