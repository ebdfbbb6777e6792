package com.syrelia.app.ui.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Should be extended to receive callsbacks from the API through broadcast receivers.
 */
public abstract class CallbackReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVED = "com.appsrise.syrelia.action.ACTION_RECEIVED";

    public static final String EXTRA_STATUS = "status";

    public static final String EXTRA_MESSAGE = "message";

    public static final String EXTRA_CODE = "code";

    /**
     * Values carried in EXTRA_STATUS.
     */
    public static final int STATUS_ERROR = 1;

    public static final int STATUS_SUCCESS = 2;

    /**
     * Only ACTION_RECEIVED intents are dispatched. A missing status reads as 0, which matches
     * neither constant, so neither callback runs.
     */
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVED.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            int status = extras.getInt(EXTRA_STATUS);
            String message = extras.getString(EXTRA_MESSAGE);
            String code = extras.getString(EXTRA_CODE);

            switch (status) {
                case STATUS_ERROR:
                    onError(code, message);
                    break;
                case STATUS_SUCCESS:
                    onSuccess();
                    break;
            }
        }
    }

    // over ride this to know the SUCCESS status.
    abstract public void onSuccess();

    // over ride this to know the ERROR status
    abstract public void onError(String code, String message);
}
