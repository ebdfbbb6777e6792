/*
 * Holds the column projection for the booklists_similar table and the cursor index of each column.
 * Each constant equals that column's position in PROJECTION_SIMPLE, so the array and the constants
 * must change together. The layout matches QueryLists column for column.
 */
package com.syrelia.app.io;

public interface QueryBooklistSimilar {
    final String[] PROJECTION_SIMPLE = {
            "booklists_similar._id",
            "booklists_similar.id",
            "booklists_similar.user_id",
            "booklists_similar.name",
            "booklists_similar.date_created",
            "booklists_similar.total_books",
            "booklists_similar.is_public",
            "booklists_similar.is_followed",
            "booklists_similar.date_string",
            "booklists_similar.username",
            "booklists_similar.user_profile_image",
            "booklists_similar.cover",
    };

    final int _ID = 0;
    final int ID = 1;
    final int USER_ID = 2;
    final int NAME = 3;
    final int DATE_CREATED = 4;
    /**
     * Index 5 reads booklists_similar.total_books.
     */
    final int BOOKS_NUMBER = 5;
    final int IS_PUBLIC = 6;
    final int IS_FOLLOWED = 7;
    final int DATE_STRING = 8;
    final int USERNAME = 9;
    final int USER_PROFILE_IMAGE = 10;
    final int COVER = 11;
}
