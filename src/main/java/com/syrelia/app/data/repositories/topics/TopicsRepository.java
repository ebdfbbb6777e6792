/*
 * Declares reactive sources that emit topics, either a limited number or all of them.
 */
package com.syrelia.app.data.repositories.topics;

import com.syrelia.app.io.model.Topic;

import java.util.List;

import rx.Observable;

public interface TopicsRepository {
    Observable<List<Topic>> getTopicsWithLimit(int limit);

    Observable<List<Topic>> getAllTopics();
}
