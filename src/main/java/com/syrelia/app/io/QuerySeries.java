/*
 * Two column lists for series queries, with index constants giving each column's position in them.
 */
package com.syrelia.app.io;

public interface QuerySeries {

    String[] PROJECTION_SIMPLE = {"series._id",
            "series.id",
            "series.name",
            "series.total_books",
            "series.cover",
            "series.recently_read",
            "series.book_id"
    };
    /**
     * Same first seven columns as PROJECTION_SIMPLE, plus the category id and name from a joined
     * categories table.
     */
    String[] PROJECTION_WITH_ALL = {"series._id",
            "series.id",
            "series.name",
            "series.total_books",
            "series.cover",
            "series.recently_read",
            "series.book_id",
            "categories.id",
            "categories.name"
    };

    int _ID = 0;
    int ID = 1;
    int NAME = 2;
    int TOTAL_BOOKS = 3;
    int COVER = 4;
    int RECENTLY_READ = 5;
    int BOOK_ID = 6;
    /**
     * CATEGORY_ID and CATEGORY_Name (7 and 8) are only valid on cursors built from
     * PROJECTION_WITH_ALL; PROJECTION_SIMPLE has only indexes 0 to 6.
     */
    int CATEGORY_ID = 7;
    int CATEGORY_Name = 8;

}
