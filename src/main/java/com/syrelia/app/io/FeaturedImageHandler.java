package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.home.featuredimages.FeaturedImagesRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Replaces the stored featured images with the ones in the response.
 */
public class FeaturedImageHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(FeaturedImageHandler.class);

    public FeaturedImageHandler() {
        super();
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            JSONObject mainObj = new JSONObject(json);
            LogUtils.LOGE(TAG, "Response: " + json);
            if (mainObj.getBoolean("success")) {
                Object object = new JSONObject(json).get("response");
                // A JSON null response returns an empty batch and leaves the stored images
                // untouched.
                if (object == JSONObject.NULL) {
                    return batch;
                }
                final JSONArray imagesArray = (JSONArray) object;
                // The batch only clears the table. The new images are written through the
                // repository in parseImagesArray, after SyncHelper has applied the batch.
                batch.add(ContentProviderOperation.newDelete(SyreliaContract.FeaturedImages.CONTENT_URI).build());
                parseImagesArray(imagesArray);
            } else {
                HandlerHelper.handleErrors(mainObj);
            }

        } catch (final JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

    /**
     * Copies the array into a list and saves it on the io scheduler. The save is subscribed from
     * the main thread's queue, so it starts after SyncHelper (on the main thread) has applied the
     * batch and its delete. Event 18 is posted only after the save completes, and not at all if it
     * fails.
     */
    private void parseImagesArray(final JSONArray imagesArray) {
        List<JSONObject> imagesList = new ArrayList<>(imagesArray.length());
        for (int i = 0; i < imagesArray.length(); i++) {
            imagesList.add(imagesArray.getJSONObject(i));
        }

        FeaturedImagesRepositoryImpl.getInstance(Utils.getContext())
                .saveFeaturedImages(imagesList)
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.computation())
                .subscribe(new ErrorHandlingObserver<Void>("parseImagesArray") {
                    @Override
                    public void onCompleted() {
                        EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_HOME_FEATURED_IMAGE));
                    }
                });
    }

}
