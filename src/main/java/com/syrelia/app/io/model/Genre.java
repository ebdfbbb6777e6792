package com.syrelia.app.io.model;

import android.database.Cursor;

/**
 * A book genre. total_books is kept as the string the server sends, so it can go straight into
 * TextView.setText.
 */
public class Genre extends IdName {

    private String total_books;
    private String icon;

    /**
     * Reads the columns of QueryGenres.PROJECTION by position: 1 id, 2 name, 3 total books, 4 icon.
     */
    public static Genre createGenreFromCursor(Cursor cursor) {
        Genre genre = new Genre();
        genre.setId(cursor.getString(1));
        genre.setName(cursor.getString(2));
        genre.setTotal_books(cursor.getString(3));
        genre.setIcon(cursor.getString(4));
        return genre;
    }

    public String getIcon() {
        return icon;
    }

    public String getTotal_books() {
        return total_books;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setTotal_books(String total_books) {
        this.total_books = total_books;
    }
}
