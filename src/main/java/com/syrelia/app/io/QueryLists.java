/*
 * Holds the projection of the lists table with its cursor indices. The layout matches
 * QueryBooklistSimilar column for column, so the same index values work for both.
 * QueryPublicReadingLists orders its columns differently.
 */
package com.syrelia.app.io;

public interface QueryLists {

    final String[] PROJECTION_SIMPLE = {
            "lists._id",
            "lists.id",
            "lists.user_id",
            "lists.name",
            "lists.date_created",
            "lists.total_books",
            "lists.is_public",
            "lists.is_followed",
            "lists.date_string",
            "lists.username",
            "lists.user_profile_image",
            "lists.cover",
    };

    final int _ID = 0;
    final int ID = 1;
    final int USER_ID = 2;
    final int NAME = 3;
    final int DATE_CREATED = 4;
    final int BOOKS_NUMBER = 5;
    final int IS_PUBLIC = 6;
    final int IS_FOLLOWED = 7;
    final int DATE_STRING = 8;
    final int USERNAME = 9;
    final int USER_PROFILE_IMAGE = 10;
    final int COVER = 11;
}
