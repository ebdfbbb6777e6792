package com.syrelia.app.io.model;

import android.database.Cursor;

import java.util.Objects;

/**
 * A topic, a themed group of reading lists. Image fields are absolute URLs.
 */
public class Topic extends IdName {

    private String icon_image;
    private String cover_image;

    /**
     * Reads the columns of QueryTopics.PROJECTION by position: 1 id, 2 name, 4 icon, 5 cover.
     */
    public static Topic createTopicFromCursor(Cursor cursor) {
        Topic topic = new Topic();
        topic.setId(cursor.getString(1));
        topic.setName(cursor.getString(2));
        topic.setIcon_image(cursor.getString(4));
        topic.setCover_image(cursor.getString(5));
        return topic;
    }

    /**
     * Equal when all fields match, so HomeFragment can skip rebuilding an unchanged topics row.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Topic topic = (Topic) o;
        return Objects.equals(getId(), topic.getId()) && Objects.equals(getName(), topic.getName())
                && Objects.equals(icon_image, topic.icon_image) && Objects.equals(cover_image, topic.cover_image);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getName(), icon_image, cover_image);
    }

    public String getCover_image() {
        return cover_image;
    }

    public String getIcon_image() {
        return icon_image;
    }

    public void setCover_image(String cover_image) {
        this.cover_image = cover_image;
    }

    public void setIcon_image(String icon_image) {
        this.icon_image = icon_image;
    }
}
