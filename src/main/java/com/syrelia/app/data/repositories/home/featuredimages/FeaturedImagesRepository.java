/*
 * Declares reading featured images as one list and storing them from JSON objects, each as an
 * Observable.
 */
package com.syrelia.app.data.repositories.home.featuredimages;

import com.syrelia.app.io.model.FeaturedImage;

import java.util.List;

import org.json.me.JSONObject;

import rx.Observable;

public interface FeaturedImagesRepository {

    Observable<List<FeaturedImage>> getFeaturedImages();

    Observable<Void> saveFeaturedImages(List<JSONObject> featuredImagesJSONArray);
}
