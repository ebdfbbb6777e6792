package com.syrelia.app.pageturner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PlatformUtil {

    /**
     * True when some installed activity can handle the intent. From API 30 the intent's action
     * must be listed under queries in the manifest to be visible here.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
