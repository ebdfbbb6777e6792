/*
 * Models a reading list shown publicly, with owner details, name, cover, creation date, book
 * count, and public, followed and featured flags. Books are held twice: a map keyed by book id
 * rejects duplicates, and a list keeps the order they were added. Both start out null and are
 * created on the first addBook call.
 */
package com.syrelia.app.io.model;

import android.database.Cursor;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PublicReadingList {

    private Map<String,Book> books;
    private List<Book> booksList;
    private String id;
    private String userId;
    private String userProfileImage;
    private String userName;
    private String name;
    private String cover;
    private Date dateCreated;
    private int booksNr;
    private boolean isPublic;
    private boolean isFollowed;
    private int dateString;
    private boolean featured;

    /**
     * Skips a book whose id is already in the map, so adding ids a, b, a leaves the list as [a,
     * b]. The map is created before the check so the first call works, and a null book fails at
     * getId.
     */
    public void addBook(Book book) {
        if (books == null) {
            books = Maps.newMap();
        }

        if (books.get(book.getId()) != null) {
            return;
        }

        books.put(book.getId(), book);
        if (booksList == null) {
            booksList = Lists.newArrayList();
        }
        booksList.add(book);
    }

    /**
     * Reads the current row by fixed column index rather than in field order: name comes from
     * column 5, cover from column 12, and column 0 is never read. Column 6 is taken as
     * milliseconds for the Date. Each flag is true only when its column holds exactly 1, so 0 or 2
     * both give false. The book list stays null.
     */
    public static PublicReadingList createPublicReadingListFromCursor(Cursor cursor) {
        PublicReadingList publicReadingList = new PublicReadingList();
        publicReadingList.setId(cursor.getString(1));
        publicReadingList.setUserId(cursor.getString(2));
        publicReadingList.setUserName(cursor.getString(3));
        publicReadingList.setUserProfileImage(cursor.getString(4));
        publicReadingList.setCover(cursor.getString(12));
        publicReadingList.setDateCreated(new Date(cursor.getLong(6)));
        publicReadingList.setBooksNr(cursor.getInt(7));
        publicReadingList.setPublic(cursor.getInt(8) == 1);
        publicReadingList.setFollowed(cursor.getInt(9) == 1);
        publicReadingList.setDateString(cursor.getInt(10));
        publicReadingList.setFeatured(cursor.getInt(11) == 1);
        publicReadingList.setName(cursor.getString(5));
        return publicReadingList;
    }

    /**
     * Returns null until a book is added or setBooks is called.
     */
    public List<Book> getBooks() {
        return booksList;
    }

    public int getBooksNr() {
        return booksNr;
    }

    public String getCover() {
        return cover;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public int getDateString() {
        return dateString;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserProfileImage() {
        return userProfileImage;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Replaces only the ordered list. The id map keeps its entries, so later addBook calls check
     * only against ids added through addBook.
     */
    public void setBooks(List<Book> booksList) {
        this.booksList = booksList;
    }

    public void setBooksNr(int booksNr) {
        this.booksNr = booksNr;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateString(int dateString) {
        this.dateString = dateString;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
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
