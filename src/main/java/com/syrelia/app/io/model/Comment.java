/*
 * Plain holder of one comment: setters store each value as given, with no checks, and getters
 * return it unchanged.
 */
package com.syrelia.app.io.model;

import java.util.Date;

/**
 * One user comment on a book. The profile image may be null; the adapters then show a
 * placeholder.
 */
public class Comment {

    /**
     * Kept as a string like the other ids; nothing here parses or compares it.
     */
    private String id;
    private String bookId;
    private String userId;
    private String userName;
    private String userProfileImage;
    private String commentText;
    /**
     * The setter keeps the caller's Date object and the getter returns that same object, so
     * changing it elsewhere changes this comment's date.
     */
    private Date commentDate;

    public Date getCommentDate() {
        return commentDate;
    }

    public String getCommentText() {
        return commentText;
    }

    public String getId() {
        return id;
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

    public void setCommentDate(Date commentDate) {
        this.commentDate = commentDate;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserProfileImage(String userProfileImage) {
        this.userProfileImage = userProfileImage;
    }
}
