/*
 * Holds the projection of the comments table with matching cursor indices. Here date_comment sits
 * before comment_text, which is the reverse of the comment columns in QueryBooks.
 */
package com.syrelia.app.io;

public interface QueryComments {

    final String[] PROJECTION_SIMPLE = {
            "comments._id",
            "comments.id",
            "comments.username",
            "comments.date_comment",
            "comments.comment_text",
            "comments.book_id",
            "comments.user_profile_image"
    };

    final int _ID = 0;
    final int ID = 1;
    final int USER_NAME = 2;
    final int DATE_COMMENT = 3;
    final int COMMENT_TEXT = 4;
    final int ID_BOOK = 5;
    final int USER_PROFILE_IMAGE = 6;

}
