/*
 * Keeps the series table and its category links in the local database and serves series lists
 * sorted by recently_read, highest first. Reads go through querySeries using the with-all URI the
 * single instance is built with. Writes and deletes use the plain series, categories and
 * series-categories URIs. Saving a JSON list first deletes every series row and then inserts each
 * object with its categories, so the series rows are replaced rather than merged. All work runs
 * only when the returned Observables are subscribed.
 */
package com.syrelia.app.data.repositories.series;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QuerySeries;
import com.syrelia.app.io.model.Series;
import com.syrelia.app.provider.SyreliaContract;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SeriesRepositoryImpl extends BaseRepository implements SeriesRepository {

    private static SeriesRepository mInstance = null;

    /**
     * The first call binds the instance to this Context's database operations and the with-all
     * series URI; later calls reuse it.
     */
    public static SeriesRepository getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SeriesRepositoryImpl(DatabaseOperationsImpl.getInstance(context), SyreliaContract.Series.buildWithAllUri());
        }

        return mInstance;
    }

    public SeriesRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<List<Series>> getSeriesWithLimit(final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<Series>>() {

            @Override
            public void call(Subscriber<? super List<Series>> subscriber) {

                // The limit is appended to the sort order; for example, limit 10 gives
                // "series.recently_read DESC LIMIT 10", which returns the ten rows with the
                // highest recently_read values.
                List<Series> seriesList = querySeries("series.recently_read DESC LIMIT " + limit);

                subscriber.onNext(seriesList);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Void> saveSeries(final List<JSONObject> seriesJSONArray) {
        // clearSeries runs on the io scheduler and its single null is observed on computation. The
        // JSON objects are emitted only after that null arrives, so the deletion precedes every
        // insert. The result emits one null per saved series and then completes.
        return clearSeries().subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).flatMap(new Func1<Void, Observable<List<JSONObject>>>() {

            @Override
            public Observable<List<JSONObject>> call(Void aVoid) {
                return Observable.just(seriesJSONArray);
            }
        }).flatMapIterable(new Func1<List<JSONObject>, Iterable<JSONObject>>() {

            @Override
            public Iterable<JSONObject> call(List<JSONObject> jsonObjects) {
                return seriesJSONArray;
            }
        }).flatMap(new Func1<JSONObject, Observable<Void>>() {

            @Override
            public Observable<Void> call(JSONObject jsonObject) {
                return saveSeries(jsonObject);
            }
        });
    }

    /**
     * Writes one series row and, when categories are present, rebuilds that series' category
     * links.
     */
    public Observable<Void> saveSeries(final JSONObject seriesJSONObject) {
        return Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                ContentValues values = new ContentValues(6);
                String id = seriesJSONObject.getString("id");
                // total_books and recently_read arrive as strings and are parsed to ints; a
                // non-numeric value makes parseInt throw before anything is written.
                int totalBooks = Integer.parseInt(seriesJSONObject.getString("total_books"));
                int recentlyRead = Integer.parseInt(seriesJSONObject.getString("recently_read"));

                values.put("id", id);
                values.put("name", seriesJSONObject.getString("name"));
                values.put("total_books", totalBooks);
                values.put("cover", seriesJSONObject.getString("cover"));
                values.put("recently_read", recentlyRead);
                values.put("book_id", seriesJSONObject.getString("book_id"));

                // Categories are handled only when the key exists with a non-null value; otherwise
                // the existing links for this series stay as they are.
                if(!seriesJSONObject.isNull("categories") && seriesJSONObject.has("categories")) {
                    // Removes this series' earlier category links, so saving the same id again
                    // does not keep pairs from a previous list.
                    mDatabaseOperations.delete(SyreliaContract.SeriesCategories.CONTENT_URI, "id_series=? ", new String[]{id});

                    JSONArray categoriesJSONArray = seriesJSONObject.getJSONArray("categories");

                    for (int i = 0; i < categoriesJSONArray.length(); i++) {
                        ContentValues categoryValues = new ContentValues(2);
                        JSONObject categoryJSONObject = categoriesJSONArray.getJSONObject(i);
                        String categoryId = categoryJSONObject.getString("id");

                        categoryValues.put("id", categoryId);
                        categoryValues.put("name", categoryJSONObject.getString("name"));

                        // Each category row is inserted by id and name, and then a link row pairs
                        // the series id with that category id; for example, two categories give
                        // two category inserts and two link inserts.
                        mDatabaseOperations.insert(SyreliaContract.Categories.CONTENT_URI, categoryValues);

                        ContentValues seriesCategories = new ContentValues(2);

                        seriesCategories.put("id_series", id);
                        seriesCategories.put("id_category", categoryId);

                        mDatabaseOperations.insert(SyreliaContract.SeriesCategories.CONTENT_URI, seriesCategories);
                    }
                }

                // The series row is inserted after all of its category links.
                mDatabaseOperations.insert(SyreliaContract.Series.CONTENT_URI, values);

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<List<Series>> getAllSeries() {
        return Observable.create(new Observable.OnSubscribe<List<Series>>() {

            @Override
            public void call(Subscriber<? super List<Series>> subscriber) {
                List<Series> seriesList = querySeries("series.recently_read DESC");

                subscriber.onNext(seriesList);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Void> clearSeries() {
        return Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // A null selection and null arguments delete every row under the series URI.
                mDatabaseOperations.delete(SyreliaContract.Series.CONTENT_URI, null, null);

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Both reads use this helper and differ only in the sort order and any LIMIT appended to it.
     * It returns null when there is no cursor and an empty list when there are no rows, and it
     * closes the cursor once all rows are copied.
     */
    private List<Series> querySeries(final String sortOrder) {
        List<Series> seriesList = null;
        Cursor cursor = mDatabaseOperations.query(mUri, QuerySeries.PROJECTION_WITH_ALL, null, null, sortOrder);

        if (cursor != null) {
            seriesList = new ArrayList<Series>(cursor.getCount());

            while (cursor.moveToNext()) {
                seriesList.add(Series.createSeriesFromCursor(cursor));
            }

            cursor.close();
        }

        return seriesList;
    }
}
