/*
 * Column list for topic queries, with index constants matching each column's position in
 * PROJECTION.
 */
package com.syrelia.app.io;

public interface QueryTopics {

    String[] PROJECTION = {"topics._id",
            "topics.id",
            "topics.name",
            "topics.hero_image",
            "topics.icon_image",
            "topics.cover_image",
            "topics.position"
    };

    int _ID = 0;
    int ID = 1;
    int NAME = 2;
    int HERO_IMAGE = 3;
    int ICON_IMAGE = 4;
    int COVER_IMAGE = 5;
    int POSITION = 6;

}
