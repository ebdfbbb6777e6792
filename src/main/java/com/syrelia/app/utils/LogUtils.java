/*
 * Only static helpers, since the constructor is private: a caller builds its tag once, usually
 * into a static final field, and passes it to a level method. Each level has one form with a
 * Throwable and one without.
 */
package com.syrelia.app.utils;

import android.util.Log;

import com.syrelia.app.BuildConfig;

/**
 * Wrapper around {@link Log}: tags are capped at the 23 characters Android allows,
 * debug and verbose lines only in debug builds.
 */
public class LogUtils {
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /**
     * Keeps the start of the string: a 30-character name keeps its first 23 characters, and a name
     * of 23 or fewer comes back unchanged.
     */
    public static String makeLogTag(String str) {
        return str.length() > MAX_LOG_TAG_LENGTH ? str.substring(0, MAX_LOG_TAG_LENGTH) : str;
    }

    public static String makeLogTag(Class<?> cls) {
        // Uses the simple name without the package, so ContentUtils gives the tag ContentUtils.
        return makeLogTag(cls.getSimpleName());
    }

    /**
     * The check runs inside the call, so a release build still builds the message string that the
     * caller passes in.
     */
    public static void LOGD(final String tag, String message) {
        if (BuildConfig.DEBUG) Log.d(tag, message);
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
        if (BuildConfig.DEBUG) Log.d(tag, message, cause);
    }

    public static void LOGV(final String tag, String message) {
        if (BuildConfig.DEBUG) Log.v(tag, message);
    }

    public static void LOGV(final String tag, String message, Throwable cause) {
        if (BuildConfig.DEBUG) Log.v(tag, message, cause);
    }

    /**
     * The info, warning and error levels write in every build.
     */
    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGI(final String tag, String message, Throwable cause) {
        Log.i(tag, message, cause);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
