/*
 * Models a user's reading list with owner details, name, cover, creation date, book count, public
 * and followed flags, and a date-added value. Books are kept in a map keyed by id for duplicate
 * checks and in an ordered list for display. Both collections are created lazily by addBook.
 */
package com.syrelia.app.io.model;

import android.database.Cursor;

import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReadingList {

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
    /**
     * The cursor factory does not set this, so it stays 0 unless setDateAdded is called.
     */
    private long dateAdded;

    /**
     * Adds a book only if its id is not yet in the map, so ids x, y, x leave the list as [x, y] in
     * insertion order.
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
     * Maps the current cursor row by fixed index. Columns 1 to 5 fill id, owner, name, creation
     * date in milliseconds and count, and columns 8 to 11 fill the date string, user name, profile
     * image and cover. Columns 0, 6 and 7 are not read. Public and followed are always set to
     * true, whatever the row holds.
     */
    public static ReadingList createReadingListFromCrusor(Cursor cursor) {
        ReadingList readingList = new ReadingList();
        readingList.setId(cursor.getString(1));
        readingList.setUserId(cursor.getString(2));
        readingList.setName(cursor.getString(3));
        readingList.setDateCreated(new Date(cursor.getLong(4)));
        readingList.setBooksNr(cursor.getInt(5));
        readingList.setPublic(true);
        readingList.setFollowed(true);
        readingList.setDateString(cursor.getInt(8));
        readingList.setUserName(cursor.getString(9));
        readingList.setUserProfileImage(cursor.getString(10));
        readingList.setCover(cursor.getString(11));
        return readingList;
    }

    /**
     * Null until addBook or setBooks has run.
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

    public long getDateAdded() {
        return dateAdded;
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

    public boolean isFollowed() {
        return isFollowed;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Swaps in a list without updating the id map that addBook uses.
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

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateString(int dateString) {
        this.dateString = dateString;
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
