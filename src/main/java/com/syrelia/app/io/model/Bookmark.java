/*
 * Holds one bookmark: the book id, its own id, a location given by index, position, progress and
 * zoom, its text and an int status. It implements Serializable, so instances can go through Java
 * serialization with their field values.
 */
package com.syrelia.app.io.model;

import android.database.Cursor;

import java.io.Serializable;

public class Bookmark implements Serializable {
    /**
     * Plain int status codes; setStatus accepts any int and does not check it against them.
     */
    public static int CREATE = 2;
    public static int DELETE = 1;
    public static int SYNC = 0;
    private String bookId;
    private String id;
    private int index;
    private int position;
    private double progress;
    private int status;
    private String text;
    private double zoom;

    /**
     * Lists every field on one line for logs.
     */
    @Override
    public String toString() {
        return "[BOOK_ID]: " + bookId + "[ID]: " + id + " [TEXT]: " + text + " [ZOOM]: " + zoom + " [INDEX]: " + index + " [POSITION]: " + position + " [PROGRESS]" + progress + " [STATUS]" + status;
    }


    /**
     * Reads a row by fixed column position, skipping column 0. Columns 1 to 8 hold id, book id,
     * index, position, zoom, text, progress and status in that order, so a query with another
     * column order fills the wrong fields.
     */
    public static Bookmark createBookmarkToAddFromCursor(Cursor cursor) {

        Bookmark bookmark = new Bookmark();
        bookmark.setBookId(cursor.getString(2));
        bookmark.setId(cursor.getString(1));
        bookmark.setIndex(cursor.getInt(3));
        bookmark.setPosition(cursor.getInt(4));
        bookmark.setText(cursor.getString(6));
        bookmark.setZoom(cursor.getDouble(5));
        bookmark.setProgress(cursor.getInt(7));
        bookmark.setStatus(cursor.getInt(8));

        return bookmark;
    }


    public String getBookId() {
        return bookId;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return position;
    }

    public double getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public double getZoom() {
        return zoom;
    }


    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }
}
