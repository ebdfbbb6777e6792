/*
 * Holds the projection of the bookmarks_to_add table with matching cursor indices. Its column
 * order differs from QueryBookmarks (for example, the id comes at 1 here and at 5 there), so the
 * index constants of the two cannot be swapped.
 */
package com.syrelia.app.io;

public interface QueryBookmarksToAdd {

    final String[] PROJECTION_SIMPLE = {
            "bookmarks_to_add._id",
            "bookmarks_to_add.id",
            "bookmarks_to_add.id_book",
            "bookmarks_to_add.bookmark_index",
            "bookmarks_to_add.position",
            "bookmarks_to_add.zoom",
            "bookmarks_to_add.text",
            "bookmarks_to_add.progress",
            "bookmarks_to_add.status",
    };

    final int _ID = 0;
    final int BOOKMARK_ID = 1;
    final int ID_BOOK = 2;
    final int INDEX = 3;
    final int POSITION = 4;
    final int ZOOM = 5;
    final int TEXT = 6;
    final int PROGRESS = 7;
    final int STATUS = 8;

}
