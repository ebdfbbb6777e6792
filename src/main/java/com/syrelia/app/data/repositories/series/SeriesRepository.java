/*
 * Declares capped and full series reads, replacing stored series from JSON objects, and deleting
 * them, each returned as an Observable.
 */
package com.syrelia.app.data.repositories.series;

import com.syrelia.app.io.model.Series;

import java.util.List;

import org.json.me.JSONObject;

import rx.Observable;

public interface SeriesRepository {

    Observable<List<Series>> getSeriesWithLimit(int limit);
    Observable<List<Series>> getAllSeries();
    Observable<Void> saveSeries(List<JSONObject> seriesJSONArray);
    Observable<Void> clearSeries();
}
