/*
 * Holds the projection of the notes table with its cursor indices. Here the note text sits at 1
 * and the note id at 2, the reverse of the note columns in QueryBooks.
 */
package com.syrelia.app.io;

public interface QueryNotes {

    final String[] PROJECTION_SIMPLE = {
            "notes._id",
            "notes.note",
            "notes.id",
            "notes.book_id",
            "notes.user_id",
            "notes.start_position",
            "notes.end_position",
            "notes.progress",
            "notes.book_index"
    };

    final int _ID = 0;
    final int NOTE = 1;
    final int ID_NOTE = 2;
    final int ID_BOOK = 3;
    final int USER_ID = 4;
    final int START_POSITION = 5;
    final int END_POSITION = 6;
    final int PROGRESS = 7;
    final int INDEX = 8;

}
