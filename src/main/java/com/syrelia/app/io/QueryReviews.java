/*
 * Column list for review queries, paired with index constants so cursor values are read by
 * position; each index must match its column's place in PROJECTION_SIMPLE, so reordering one means
 * reordering the other.
 */
package com.syrelia.app.io;

public interface QueryReviews {

    String[] PROJECTION_SIMPLE = {"reviews._id",
            "reviews.id",
            "reviews.username",
            "reviews.date_review",
            "reviews.title",
            "reviews.review_text",
            "reviews.rating_value",
            "reviews.book_id",
            "reviews.user_profile_image"
    };

    int _ID = 0;
    int ID = 1;
    int USER_NAME = 2;
    int DATE_REVIEW = 3;
    int TITLE = 4;
    int REVIEW_TEXT = 5;
    int RATING_VALUE = 6;
    int ID_BOOK = 7;
    int USER_PROFILE_IMAGE = 8;

}
