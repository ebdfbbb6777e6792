/*
 * Base type for handlers that turn a raw JSON reply string into content provider operations, and
 * shares one log tag with subclasses that don't define their own.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

public abstract class SimpleJsonHandler {
    protected static final String TAG = LogUtils.makeLogTag(SimpleJsonHandler.class);
    public abstract ArrayList<ContentProviderOperation> parse(String toParse);

}
