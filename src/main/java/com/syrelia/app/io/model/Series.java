/*
 * Describes a book series with its name, total book count, cover, a book id and its categories.
 * addCategory updates three things together: a map keyed by category id that drops duplicates, an
 * ordered list, and a comma-separated string of category names.
 */
package com.syrelia.app.io.model;

import android.database.Cursor;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.Maps;

import java.util.ArrayList;
import java.util.Map;

public class Series {

    private String id;
    private String name;
    private int totalBooks;
    private Map<String,Category> categories;
    private ArrayList<Category> categoriesList;
    /**
     * Starts as an empty string rather than null so addCategory can append to it directly.
     */
    private String categoriesString="";
    private String bookId;
    private String cover;

    public void addCategory(Category category) {
        if (categories == null) {
            categories = Maps.newMap();
        }

        if (categories.get(category.getId()) != null) {
            return;
        }
        // The separator goes only before the second and later names, so adding Drama then Mystery
        // yields "Drama, Mystery". A duplicate id returns earlier and leaves the string unchanged.
        if (!"".equals(categoriesString))
            categoriesString += ", ";
        categoriesString += category.getName();
        categories.put(category.getId(), category);
        if (categoriesList == null) {
            categoriesList = Lists.newArrayList();
        }
        categoriesList.add(category);
    }

    /**
     * Reads columns 1 to 4 and column 6 of the current row, skipping 0 and 5. Columns 7 and 8
     * become the series' single category.
     */
    public static Series createSeriesFromCursor(Cursor cursor) {
        Series series = new Series();
        series.setId(cursor.getString(1));
        series.setName(cursor.getString(2));
        series.setTotalBooks(cursor.getInt(3));
        series.setCover(cursor.getString(4));
        series.setBookId(cursor.getString(6));
        Category category = new Category();
        category.setId(cursor.getString(7));
        category.setName(cursor.getString(8));
        series.addCategory(category);
        return series;
    }

    public String getBookId() {
        return bookId;
    }

    public ArrayList<Category> getCategoriesList() {
        return categoriesList;
    }

    public String getCover() {
        return cover;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTotalBooks() {
        return totalBooks;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotalBooks(int totalBooks) {
        this.totalBooks = totalBooks;
    }
}
