/*
 * Holds the projection of the public_reading_lists table with its cursor indices. Unlike
 * QueryLists, username and profile image come right after user_id, and a featured column is added.
 * As a result, every index from 3 on differs from QueryLists, and the two cannot share constants.
 */
package com.syrelia.app.io;

public interface QueryPublicReadingLists {

    final String[] PROJECTION_SIMPLE = {
            "public_reading_lists._id",
            "public_reading_lists.id",
            "public_reading_lists.user_id",
            "public_reading_lists.username",
            "public_reading_lists.user_profile_image",
            "public_reading_lists.name",
            "public_reading_lists.date_created",
            "public_reading_lists.total_books",
            "public_reading_lists.is_public",
            "public_reading_lists.is_followed",
            "public_reading_lists.date_string",
            "public_reading_lists.featured",
            "public_reading_lists.cover",
    };

    final int _ID = 0;
    final int ID = 1;
    final int USER_ID = 2;
    final int USERNAME = 3;
    final int USER_PROFILE_IMAGE = 4;
    final int NAME = 5;
    final int DATE_CREATED = 6;
    /**
     * Index 7 reads public_reading_lists.total_books.
     */
    final int BOOKS_NUMBER = 7;
    final int IS_PUBLIC = 8;
    final int IS_FOLLOWED = 9;
    final int DATE_STRING = 10;
    final int FEATURED = 11;
    final int COVER = 12;

}
