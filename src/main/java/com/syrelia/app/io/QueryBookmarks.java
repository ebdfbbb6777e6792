/*
 * Holds the projection of the bookmarks table with the cursor index of each column. These indices
 * hold only while the order of the array is kept.
 */
package com.syrelia.app.io;

public interface QueryBookmarks {

    final String[] PROJECTION_SIMPLE = {
            "bookmarks._id",
            "bookmarks.id_book",
            "bookmarks.text",
            "bookmarks.bookmark_index",
            "bookmarks.zoom",
            "bookmarks.id",
            "bookmarks.position",
            "bookmarks.progress",
    };

    final int _ID = 0;
    final int ID_BOOK = 1;
    final int TEXT = 2;
    final int INDEX = 3;
    final int ZOOM = 4;
    /**
     * Index 5 reads bookmarks.id.
     */
    final int ID_BOOKMARK = 5;
    final int POSITION = 6;
    final int PROGRESS = 7;

}
