/*
 * Collects a table, column mappings and AND-joined conditions, then passes them to SQLiteDatabase
 * through query, update or delete. Nothing is reset after a call, so conditions added later extend
 * those that the next call on the same builder uses.
 */
package com.syrelia.app.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Builds the table, selection and arguments of a content provider call step by step;
 * each {@link #where} is joined to the others with AND, and its values stay parameters.
 */
public class SelectionBuilder {
    /**
     * Stays null until table is called; query, update and delete pass it on as it is.
     */
    private String mTable = null;
    /**
     * Keyed by the bare column name; mapColumns rewrites only the columns listed here.
     */
    private final Map<String, String> mProjectionMap = Maps.newMap();
    private final StringBuilder mSelection = new StringBuilder();
    /**
     * Kept in the order of the where calls, so they match the ? placeholders in mSelection from
     * left to right.
     */
    private final ArrayList<String> mSelectionArgs = Lists.newArrayList();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /** Qualifies a projected column with its table, for joins where several tables share it. */
    public SelectionBuilder mapToTable(String column, String table) {
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    public SelectionBuilder where(String selection, String... selectionArgs) {
        // An empty or null selection is skipped together with any args given with it, so arguments
        // never outnumber placeholders.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses stop an OR from binding across the AND: where("a=? OR b=?") then
        // where("c=?") gives (a=? OR b=?) AND (c=?).
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[0]);
    }

    private String[] mapColumns(String[] columns) {
        // A null projection stays null, which SQLiteDatabase reads as all columns.
        if (columns == null) return null;
        // Works on a copy, so the caller's array is unchanged; after mapToTable("_id", "books"),
        // {"_id", "title"} becomes {"books._id", "title"}.
        final String[] mapped = columns.clone();
        for (int i = 0; i < mapped.length; i++) {
            final String target = mProjectionMap.get(mapped[i]);
            if (target != null) {
                mapped[i] = target;
            }
        }
        return mapped;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        columns = mapColumns(columns);
        // When no where was added, the selection is an empty string; groupBy, having and limit are
        // always null.
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy, null);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
