/*
 * Holds the projection of the genres table with the cursor index of each of its five columns.
 */
package com.syrelia.app.io;

public interface QueryGenres {

    final String[] PROJECTION = {
            "genres._id",
            "genres.id",
            "genres.name",
            "genres.total_books",
            "genres.icon"
    };

    final int _ID = 0;
    final int ID = 1;
    final int NAME = 2;
    final int TOTAL_BOOKS = 3;
    final int ICON = 4;

}
