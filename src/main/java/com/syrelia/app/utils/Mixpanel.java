package com.syrelia.app.utils;

/**
 * Reading analytics. No analytics SDK is bundled, so the events are only logged.
 */
public class Mixpanel {

    private static final String TAG = LogUtils.makeLogTag(Mixpanel.class);

    /**
     * One finished reading session of a book.
     */
    public static void logBook(double pagesEstimated, double pagesReadRounded, int charactersRead, String bookId,
                               String title, String providerName, int totalBookPages, int textSize,
                               int lineSpacing, long seconds) {
        LogUtils.LOGI(TAG, "[Book read] id: " + bookId + " title: " + title + " provider: " + providerName
                + " pages estimated: " + pagesEstimated + " pages read: " + pagesReadRounded + " characters: "
                + charactersRead + " total pages: " + totalBookPages + " text size: " + textSize
                + " line spacing: " + lineSpacing + " seconds: " + seconds);
    }

    /**
     * A book that failed to open.
     */
    public static void logBookError(String bookId) {
        LogUtils.LOGI(TAG, "[Book error] id: " + bookId);
    }
}
