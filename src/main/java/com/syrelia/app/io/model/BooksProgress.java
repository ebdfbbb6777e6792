/*
 * Holds one book's reading progress: its id, a double progress, and an int progress index and
 * position, the same three values Book keeps in its progress fields. The constructor sets all four
 * together, and the setters change them one at a time.
 */
package com.syrelia.app.io.model;

public class BooksProgress {
    private String bookId;
    private double progress;
    private int progressIndex;
    private int progressPosition;

    public BooksProgress(String bookId, double progress, int progressIndex, int progressPosition){
        this.bookId = bookId;
        this.progress = progress;
        this.progressIndex = progressIndex;
        this.progressPosition = progressPosition;
    }

    public String getBookId() {
        return bookId;
    }

    public double getProgress() {
        return progress;
    }

    public int getProgressIndex() {
        return progressIndex;
    }

    public int getProgressPosition() {
        return progressPosition;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setProgressIndex(int progressIndex) {
        this.progressIndex = progressIndex;
    }

    public void setProgressPosition(int progressPosition) {
        this.progressPosition = progressPosition;
    }
}
