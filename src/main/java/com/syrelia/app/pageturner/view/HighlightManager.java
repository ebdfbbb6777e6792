package com.syrelia.app.pageturner.view;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.syrelia.app.pageturner.dto.HighLight;
import com.syrelia.app.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Highlights per book file. Each file's list is kept as JSON in its own shared preferences and
 * loaded on first use; the in-memory lists are only a cache, which clearHighlights() drops so the
 * next use reads the stored state again. A range is registered at most once per file, so notes
 * registered again keep their stored colour and note text.
 */
@Singleton
public class HighlightManager {

    private static final String TAG = LogUtils.makeLogTag(HighlightManager.class);

    private final SharedPreferences store;
    private final Map<String, List<HighLight>> highlights = new HashMap<>();

    @Inject
    public HighlightManager(Context context) {
        store = context.getApplicationContext().getSharedPreferences("highlights", Context.MODE_PRIVATE);
    }

    public void registerHighlight(String fileName, String displayText, int index, int start, int end, int color) {
        List<HighLight> list = getHighLights(fileName);
        for (HighLight highLight : list) {
            if (highLight.isSameRange(fileName, index, start, end)) {
                return;
            }
        }
        list.add(new HighLight(fileName, displayText, index, start, end, color));
        save(fileName);
    }

    /**
     * The live list for the file (changes to its items are kept by saveHighLights()); never null.
     */
    public List<HighLight> getHighLights(String fileName) {
        if (fileName == null) {
            return new ArrayList<>();
        }
        List<HighLight> list = highlights.get(fileName);
        if (list == null) {
            list = load(fileName);
            highlights.put(fileName, list);
        }
        return list;
    }

    public void removeHighLight(HighLight highLight) {
        List<HighLight> list = getHighLights(highLight.getFileName());
        if (list.remove(highLight)) {
            save(highLight.getFileName());
        }
    }

    public void saveHighLights() {
        for (String fileName : highlights.keySet()) {
            save(fileName);
        }
    }

    public void clearHighlights() {
        highlights.clear();
    }

    private List<HighLight> load(String fileName) {
        List<HighLight> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(store.getString(fileName, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(HighLight.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "Could not read highlights of " + fileName, e);
        }
        return list;
    }

    private void save(String fileName) {
        if (fileName == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (HighLight highLight : highlights.get(fileName)) {
                array.put(highLight.toJSON());
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "Could not store highlights of " + fileName, e);
            return;
        }
        store.edit().putString(fileName, array.toString()).apply();
    }
}
