/*
 * Declares reads of public reading lists, either capped at a row count or unbounded, each as an
 * Observable list.
 */
package com.syrelia.app.data.repositories.home.publiclists;

import com.syrelia.app.io.model.PublicReadingList;

import java.util.List;

import rx.Observable;

public interface PublicReadingListsRepository {

    Observable<List<PublicReadingList>> getPublicReadingListWithLimit(final int limit);
    Observable<List<PublicReadingList>> getAllPublicReadingList();
}
