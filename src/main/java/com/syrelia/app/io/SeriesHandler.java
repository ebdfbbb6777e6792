/*
 * Parses a series reply and saves each series through SeriesRepositoryImpl instead of through
 * returned operations. The save runs asynchronously. When it completes, a TYPE_HOME_SERIES event
 * is posted on the default EventBus so listeners can reload. parse itself always returns an empty
 * operations list.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;

import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.series.SeriesRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

import rx.schedulers.Schedulers;

public class SeriesHandler extends SimpleJsonHandler {

    private boolean mDelete;

    public SeriesHandler(final boolean delete) {
        mDelete = delete;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String response) {
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Logs the whole raw reply at error level on every call, before "success" is checked.
            LogUtils.LOGE(TAG, "Response: "+response);
            if(jsonObject.getBoolean("success")){
                JSONArray seriesArray = jsonObject.getJSONArray("response");
                // The series are handed to the repository here. No operations are added, so the
                // batch returned below stays empty.
                parseSeriesArray(seriesArray);
            } else {
                HandlerHelper.handleErrors(jsonObject);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }
        return operations;
    }

    /**
     * Collects the array's objects into a list that keeps their order, then starts one repository
     * save for all of them.
     */
    private void parseSeriesArray(JSONArray seriesArray) {
        List<JSONObject> series = new ArrayList<JSONObject>(seriesArray.length());
        for(int i = 0; i < seriesArray.length(); ++i){
            JSONObject serieJd = seriesArray.getJSONObject(i);
            series.add(serieJd);
        }

        // The save runs on the io scheduler and its callbacks run on the computation scheduler, so
        // parse returns before the save finishes and onCompleted fires off the calling thread.
        SeriesRepositoryImpl.getInstance(Utils.getContext())
                .saveSeries(series)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new ErrorHandlingObserver<Void>("parseSeriesArray"){
                    @Override
                    public void onCompleted() {
                        // Posted only after a completed save. The ErrorHandlingObserver base,
                        // labelled "parseSeriesArray", receives any error, and no event is posted
                        // in that case.
                        EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_HOME_SERIES));
                    }
                });
    }
}
