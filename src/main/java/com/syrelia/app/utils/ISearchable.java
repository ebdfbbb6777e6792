/*
 * Contract for screens that can run a search for a query string.
 */
package com.syrelia.app.utils;

public interface ISearchable {

    public void doSearch(String query);
}
