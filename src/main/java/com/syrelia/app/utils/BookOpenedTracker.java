package com.syrelia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers per book when the Legimi interstitial and the rewarded-ad read dialog were last shown,
 * so each is shown at most once per book in 24 hours. A time never stored counts as older.
 */
public class BookOpenedTracker {

    private static final String PREFS = "book_opened_tracker";
    private static final String LEGIMI_INTERSTITIAL = "legimi_interstitial_";
    private static final String REWARDED_AD_DIALOG = "rewarded_ad_dialog_";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final SharedPreferences mPrefs;

    public BookOpenedTracker(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLegimiInterstitialDisplayedTimestampOlderThan24Hours(String bookId) {
        return isOlderThan24Hours(LEGIMI_INTERSTITIAL + bookId);
    }

    public void setLegimiInterstitialDisplayedTimestamp(String bookId) {
        mPrefs.edit().putLong(LEGIMI_INTERSTITIAL + bookId, System.currentTimeMillis()).apply();
    }

    public boolean isRewardedAdDialogDisplayedTimestampOlderThan24Hours(String bookId) {
        return isOlderThan24Hours(REWARDED_AD_DIALOG + bookId);
    }

    public void setRewardedAdDialogDisplayedTimestamp(String bookId) {
        mPrefs.edit().putLong(REWARDED_AD_DIALOG + bookId, System.currentTimeMillis()).apply();
    }

    private boolean isOlderThan24Hours(String key) {
        return System.currentTimeMillis() - mPrefs.getLong(key, 0) > DAY_MILLIS;
    }
}
