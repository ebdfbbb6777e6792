/*
 * Carries a single event: an int type chosen from the constants below, plus an optional data
 * object and an optional int id. Receivers read getType() and decide what getData() holds, because
 * the class itself never checks the type or the data.
 */
package com.syrelia.app.io.events;

public class BaseEvent {
    /**
     * Type codes run from 0 to 22 with no gaps and no duplicates, so a new code needs a value none
     * of these uses.
     */
    public static final int TYPE_SIMILAR_AUTHOR = 0;
    public static final int TYPE_SIMILAR_BOOKLIST = 1;
    public static final int TYPE_SIMILAR_EMPTY = 2;
    public static final int TYPE_SIMILAR_SERIES_INFO = 3;
    public static final int TYPE_SERIES_LIST_CLICK = 4;
    public static final int TYPE_READING_LIST_CLICK = 5;
    public static final int TYPE_READING_BANNERS = 6;
    public static final int TYPE_READING_INTERSTITIALS = 7;
    public static final int TYPE_HOME_BOOKS = 8;
    public static final int TYPE_HOME_NEW_BOOKS = 9;
    public static final int TYPE_HOME_LAST_RATED_BOOKS = 10;
    public static final int TYPE_HOME_MOST_READ_BOOKS = 11;
    public static final int TYPE_HOME_HISTORY_LIST = 12;
    public static final int TYPE_HOME_MY_RECOMMENDATIONS = 13;
    public static final int TYPE_HOME_CURRENTLY_READING = 14;
    public static final int TYPE_HOME_SERIES = 15;
    public static final int TYPE_HOME_PUBLIC_READING_LIST = 16;
    public static final int TYPE_HOME_TOPICS = 17;
    public static final int TYPE_HOME_FEATURED_IMAGE = 18;
    public static final int TYPE_GENRES = 19;
    public static final int TYPE_INTERNET_CHANGE = 20;
    public static final int TYPE_NO_INTERNET_IN_READER = 21;
    public static final int TYPE_SLOW_INTERNET = 22;
    private int type;
    /**
     * Stays null, and id stays 0, when a shorter constructor is used, so an id of 0 cannot tell an
     * absent id from a real id of 0.
     */
    private Object data;
    private int id;

    public BaseEvent(int type) {
        this.type = type;
    }

    public BaseEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public BaseEvent(int type, Object data, int id) {
        this.type = type;
        this.data = data;
        this.id = id;
    }

    public Object getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
