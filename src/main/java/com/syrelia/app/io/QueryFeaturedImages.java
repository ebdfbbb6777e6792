/*
 * Holds the projection of the featured_images table and the cursor index of each column. The
 * constants follow the order of the array.
 */
package com.syrelia.app.io;

public interface QueryFeaturedImages {

    final String[] PROJECTION_SIMPLE = {
            "featured_images._id",
            "featured_images.id",
            "featured_images.hero_image",
            "featured_images.position",
            "featured_images.object_id",
            "featured_images.model",
            "featured_images.name",
            "featured_images.link"
    };

    final int _ID = 0;
    /**
     * Index 1 reads featured_images.id, and IMAGE at 2 reads hero_image.
     */
    final int ID_FEATURED_IMAGE = 1;
    final int IMAGE = 2;
    final int POSITION = 3;
    final int OBJECT_ID = 4;
    final int MODEL = 5;
    final int NAME = 6;
    final int LINK = 7;

}
