/*
 * Loads and stores featured home images in one table reached through DatabaseOperations, with a
 * single shared instance bound to the featured images content URI. Reading queries every row with
 * the simple projection and emits them as one list. Saving turns a list of JSON objects into a
 * stream, maps each object to a set of columns and inserts it. The returned Observable emits one
 * null per inserted row and then completes. No work happens until something subscribes.
 */
package com.syrelia.app.data.repositories.home.featuredimages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syrelia.app.data.BaseRepository;
import com.syrelia.app.data.DatabaseOperations;
import com.syrelia.app.data.DatabaseOperationsImpl;
import com.syrelia.app.io.QueryFeaturedImages;
import com.syrelia.app.io.model.FeaturedImage;
import com.syrelia.app.provider.SyreliaContract;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class FeaturedImagesRepositoryImpl extends BaseRepository implements FeaturedImagesRepository {

    private static FeaturedImagesRepositoryImpl mInstance = null;

    /**
     * The first call fixes the instance to this Context's database operations; later calls reuse
     * it.
     */
    public static FeaturedImagesRepository getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new FeaturedImagesRepositoryImpl(DatabaseOperationsImpl.getInstance(context), SyreliaContract.FeaturedImages.CONTENT_URI);
        }

        return mInstance;
    }

    public FeaturedImagesRepositoryImpl(DatabaseOperations databaseOperations, Uri uri) {
        super(databaseOperations, uri);
    }

    @Override
    public Observable<List<FeaturedImage>> getFeaturedImages() {
        return Observable.create(new Observable.OnSubscribe<List<FeaturedImage>>() {

            @Override
            public void call(Subscriber<? super List<FeaturedImage>> subscriber) {
                // Stays null when no cursor comes back; an empty table yields an empty list
                // instead.
                List<FeaturedImage> images = null;
                Cursor cursor = mDatabaseOperations.query(mUri, QueryFeaturedImages.PROJECTION_SIMPLE, null, null, null);

                if (cursor != null) {
                    // The capacity equals the row count, so filling the list never resizes it.
                    images = new ArrayList<FeaturedImage>(cursor.getCount());

                    while (cursor.moveToNext()) {
                        images.add(FeaturedImage.createFeaturedImageFromCursor(cursor));
                    }

                    cursor.close();
                }

                subscriber.onNext(images);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Void> saveFeaturedImages(final List<JSONObject> featuredImagesJSONArray) {
        // Wraps the list so flatMapIterable can emit its objects one at a time, and flatMap then
        // subscribes to one save per object; for example, three objects give three inserts and
        // three null emissions.
        return Observable.just(featuredImagesJSONArray)
                .flatMapIterable(new Func1<List<JSONObject>, Iterable<JSONObject>>() {

                    @Override
                    public Iterable<JSONObject> call(List<JSONObject> jsonObjects) {
                        return featuredImagesJSONArray;
                    }
                })
                .flatMap(new Func1<JSONObject, Observable<Void>>() {

                    @Override
                    public Observable<Void> call(JSONObject jsonObject) {
                        return saveFeaturedImage(jsonObject);
                    }
                });
    }

    /**
     * Saves a single image on its own; the insert runs only when this Observable is subscribed.
     */
    public Observable<Void> saveFeaturedImage(final JSONObject featuredImageJSONObject) {
        return Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                ContentValues values = new ContentValues(6);
                // The JSON holds id and position as strings; parseInt turns them into ints before
                // they are stored, and a non-numeric value makes it throw before any insert.
                int id = Integer.parseInt(featuredImageJSONObject.getString("id"));
                int position = Integer.parseInt(featuredImageJSONObject.getString("position"));

                values.put("id", id);
                values.put("hero_image", featuredImageJSONObject.getString("hero_image"));
                values.put("position", position);
                values.put("object_id", featuredImageJSONObject.getString("object_id"));
                values.put("model", featuredImageJSONObject.getString("model"));
                values.put("name", featuredImageJSONObject.getString("name"));
                values.put("link", featuredImageJSONObject.getString("link"));

                // Inserts one row per call; existing rows are not deleted first.
                mDatabaseOperations.insert(mUri, values);

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }
}
