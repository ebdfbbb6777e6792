package com.syrelia.app.utils.cache;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the process-wide Volley queue for image requests. API calls use ApiHelper's own queue.
 */
public class RequestManager {

    private static RequestQueue mRequestQueue;

    /**
     * Creates the queue once; later calls keep the existing one.
     */
    public static void init(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new OkHttpStack());
        }
    }
}
