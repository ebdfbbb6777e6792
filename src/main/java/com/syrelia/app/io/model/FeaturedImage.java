/*
 * Holds one featured image entry: an image reference, its display position, the linked object's id
 * and model, a name and a link. It is filled either through the full constructor or row by row
 * from a database cursor. The fields are public and also have getters and setters, so callers can
 * read or change them either way.
 */
package com.syrelia.app.io.model;

import android.database.Cursor;

public class FeaturedImage {

    public int id;
    public String image;
    public int position;
    public int objectId;
    public String model;
    public String name;
    public String link;

    public FeaturedImage(int id, String image, int position, int objectId, String model, String name, String link) {
        this.id = id;
        this.image = image;
        this.position = position;
        this.objectId = objectId;
        this.model = model;
        this.name = name;
        this.link = link;
    }

    public FeaturedImage() {

    }

    /**
     * Builds an entry from the cursor's current row by column index, reading columns 1 through 7
     * in field order and never column 0. The caller must move the cursor onto a row first, and any
     * change to the query's column order shifts every field.
     */
    public static FeaturedImage createFeaturedImageFromCursor(Cursor cursor) {
        FeaturedImage featuredImage = new FeaturedImage();
        featuredImage.setId(cursor.getInt(1));
        featuredImage.setImage(cursor.getString(2));
        featuredImage.setPosition(cursor.getInt(3));
        featuredImage.setObjectId(cursor.getInt(4));
        featuredImage.setModel(cursor.getString(5));
        featuredImage.setName(cursor.getString(6));
        featuredImage.setLink(cursor.getString(7));
        return featuredImage;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getPosition() {
        return position;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
