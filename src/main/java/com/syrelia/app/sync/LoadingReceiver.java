package com.syrelia.app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrelia.app.utils.LogUtils;

/**
 * Receiver that listens to load events (started and ended) and calls
 * its subclass methods when those events happen.
 */
public abstract class LoadingReceiver extends BroadcastReceiver {
    /** The load started event */
    public static final String ACTION_STARTED = "com.appsrise.syrelia.action.started";

    /** The load ended event */
    public static final String ACTION_ENDED = "com.appsrise.syrelia.action.ended";

    /** Information about the load */
    public static final String ACTION_INFO = "com.appsrise.syrelia.action.info";

    /** The method whose loading we are interested in */
    public static final String EXTRA_METHOD = "com.appsrise.syrelia.extra.method";

    /**
     * Events without an action or a method extra are dropped, and so are events for other methods.
     * Actions other than the three constants are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String method = intent.getStringExtra(EXTRA_METHOD);

        // Logs before the null check, so a missing extra prints as "null".
        LogUtils.LOGI("LoadingReceiver", method + " received: " + action);

        if (action == null || method == null) {
            return;
        }

        // Only handle the method we are interested in
        if(!method.equals(getMethod())) {
            // If getMethod() returns null, the comparison is always false and every event is
            // ignored.
            return;
        }

        if (ACTION_STARTED.equals(action)) {
            onLoadStarted();
        } else if (ACTION_ENDED.equals(action)) {
            // -1 stands for a missing "batch_size" extra.
            onLoadEnded(intent.getIntExtra("batch_size", -1));
        } else if (ACTION_INFO.equals(action)) {
            // Passes the whole extras bundle, which includes EXTRA_METHOD.
            onInfo(intent.getExtras());
        }
    }

    /**
     * Returns the method whose received events this receiver listens to.
     * @return The method whose received events this receiver listens to
     */
    public abstract String getMethod();

    /**
     * Method called when a load is started.
     */
    public abstract void onLoadStarted();

    /**
     * Method called when a load ends.
     * @param batchSize the batch size sent with the event, or -1 if none was sent
     */
    public abstract void onLoadEnded(int batchSize);

    /**
     * Method called when additional loading information is received.
     * @param info information about the loading
     */
    public abstract void onInfo(Bundle info);
}
