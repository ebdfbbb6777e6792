/*
 * Column list for topic list queries, with index constants that give each column's position in
 * PROJECTION_SIMPLE.
 */
package com.syrelia.app.io;

public interface QueryTopicLists {

    String[] PROJECTION_SIMPLE = {"topic_lists._id",
            "topic_lists.id",
            "topic_lists.user_id",
            "topic_lists.username",
            "topic_lists.user_profile_image",
            "topic_lists.name",
            "topic_lists.total_books",
            "topic_lists.cover",
            "topic_lists.is_public",
            "topic_lists.is_followed",
            "topic_lists.position",
            "topic_lists.date_added"
    };

    /**
     * Indexes run 0 to 11 in the same order as PROJECTION_SIMPLE; adding or moving a column means
     * shifting every later constant.
     */
    int _ID = 0;
    int ID = 1;
    int USER_ID = 2;
    int USERNAME = 3;
    int USER_PROFILE_IMAGE = 4;
    int NAME = 5;
    int TOTAL_BOOKS = 6;
    int COVER = 7;
    int IS_PUBLIC = 8;
    int IS_FOLLOWED = 9;
    int POSITION = 10;
    int DATE_ADDED = 11;

}
