/*
 * Holds the projection of the calls table and the cursor index of each of its three columns.
 */
package com.syrelia.app.io;

public interface QueryCalls {

    final String[] PROJECTION = {
            "calls._id",
            "hash",
            "time",
    };

    final int _ID = 0;
    final int HASH = 1;
    final int TIME = 2;

}
