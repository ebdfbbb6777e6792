/*
 * Holds the projection of the books_progress table. Each index constant equals its column's
 * position in PROJECTION_SIMPLE.
 */
package com.syrelia.app.io;

public interface QueryBooksProgress {

    final String[] PROJECTION_SIMPLE = {
            "books_progress._id",
            "books_progress.book_id",
            "books_progress.progress",
            "books_progress.progress_index",
            "books_progress.progress_position",
    };

    final int _ID = 0;
    final int BOOK_ID = 1;
    final int PROGRESS = 2;
    final int PROGRESS_INDEX = 3;
    final int PROGRESS_POSITION = 4;


}
