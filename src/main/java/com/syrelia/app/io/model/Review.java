/*
 * Plain holder of one review: setters store each value as given, with no range check on the rating
 * and no null checks, and getters return it unchanged.
 */
package com.syrelia.app.io.model;

import java.util.Date;

/**
 * One user review of a book. The title and the profile image may be null.
 */
public class Review {

    private String id;
    private String bookId;
    private String userName;
    private String userProfileImage;
    private String title;
    private String reviewText;
    /**
     * A primitive float, so a review whose rating is never set reads as 0 rather than null;
     * nothing here limits it to a scale.
     */
    private float rating;
    /**
     * Shared by reference: setReviewDate keeps the caller's Date and getReviewDate returns that
     * same object.
     */
    private Date reviewDate;

    public String getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public Date getReviewDate() {
        return reviewDate;
    }

    public String getReviewText() {
        return reviewText;
    }

    public String getTitle() {
        return title;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserProfileImage() {
        return userProfileImage;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setReviewDate(Date reviewDate) {
        this.reviewDate = reviewDate;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserProfileImage(String userProfileImage) {
        this.userProfileImage = userProfileImage;
    }
}
