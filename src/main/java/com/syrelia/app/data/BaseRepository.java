/*
 * Base for repositories: keeps the database operations and content URI that subclasses work
 * through.
 */
package com.syrelia.app.data;

import android.net.Uri;

public abstract class BaseRepository {
    protected final DatabaseOperations mDatabaseOperations;
    protected final Uri mUri;

    public BaseRepository(DatabaseOperations databaseOperations, Uri uri) {
        mDatabaseOperations = databaseOperations;
        mUri = uri;
    }
}
