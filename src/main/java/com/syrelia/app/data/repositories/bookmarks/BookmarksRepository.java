/*
 * Declares a bookmark store as rx Observables. Three queries emit lists of Bookmark, selected by
 * book id or by an int status, and three calls take one Bookmark and emit Void.
 */
package com.syrelia.app.data.repositories.bookmarks;

import com.syrelia.app.io.model.Bookmark;

import java.util.List;

import rx.Observable;

public interface BookmarksRepository {
    Observable<List<Bookmark>> getBookmarksToCreateForBookById(String bookId);

    Observable<List<Bookmark>> getBookmarksToDeleteForBookById(String bookId);

    Observable<List<Bookmark>> getBookmarksToSync(int status);

    Observable<Void> addBookmarkToDelete(Bookmark bookmark);

    Observable<Void> addBookmarkToCreate(Bookmark bookmark);

    Observable<Void> removeBookmark(Bookmark bookmark);
}
