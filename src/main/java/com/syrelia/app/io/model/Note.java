/*
 * Plain holder for a note tied to a span of a book: its id, text, owning book and user, start and
 * end positions, an index and a progress value. There is no constructor besides the default one,
 * so every value is set one at a time through the setters.
 */
package com.syrelia.app.io.model;

public class Note {

    private String id;
    private String note;
    private String bookId;
    private String userId;
    private int startPosition;
    private int endPosition;
    private int index;
    private double progress;

    /**
     * The debug text covers the id, text, book, user and both positions, but not index or
     * progress. Null fields print as the word null.
     */
    @Override
    public String toString() {
        return "[ID]: " + id + " [note]: " + note + " [bookId]: " + bookId + " [userId]: " + userId + " [startPosition]: "
                + startPosition + " [endPosition] " + endPosition;
    }

    public String getBookId() {
        return bookId;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getNote() {
        return note;
    }

    public double getProgress() {
        return progress;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public String getUserId() {
        return userId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
