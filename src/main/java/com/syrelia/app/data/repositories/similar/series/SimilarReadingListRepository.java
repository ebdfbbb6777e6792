/*
 * Declares a reactive source that emits up to a given number of similar reading lists.
 */
package com.syrelia.app.data.repositories.similar.series;

import com.syrelia.app.io.model.ReadingList;

import java.util.List;

import rx.Observable;

public interface SimilarReadingListRepository {
    Observable<List<ReadingList>> getSimilarReadingListWithLimit(int limit);
}
