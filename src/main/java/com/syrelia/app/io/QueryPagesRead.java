/*
 * Holds the projection of the pages_read table and the cursor index of each column. The columns
 * cover reading statistics such as page and percent ranges, start and end datetimes, forward and
 * backward page switches and counts of banners and interstitials shown, plus a status. Only _id is
 * qualified with the table name, so the other column names must stay unambiguous in any joined
 * query that uses this projection.
 */
package com.syrelia.app.io;

public interface QueryPagesRead {

    final String[] PROJECTION = {
            "pages_read._id",
            "hash",
            "book_id",

            "pages_read",
            "device_class",
            "device_os",

            "percent_start",
            "percent_end",

            "datetime_start",
            "datetime_end",

            "page_start",
            "page_end",

            "pageswitches_forward",
            "pageswitches_backwards",

            "banners_shown",
            "interstitials_shown",

            "status",
    };

    final int _ID = 0;
    final int HASH = 1;
    final int BOOK_ID = 2;

    final int PAGES_READ = 3;
    final int DEVICE_CLASS = 4;
    final int DEVICE_OS = 5;

    final int PERCENT_START = 6;
    final int PERCENT_END = 7;

    final int DATETIME_START = 8;
    final int DATETIME_END = 9;

    final int PAGE_START = 10;
    final int PAGE_END = 11;

    final int PAGESWITCHES_FORWARD = 12;
    final int PAGESWITCHES_BACKWARDS = 13;
    final int BANNERS_SHOWN = 14;
    final int INTERSTITIALS_SHOWN = 15;

    /**
     * Status is the last column, at index 16.
     */
    final int STATUS = 16;
}
