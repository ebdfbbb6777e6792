/*
 * Base activity for the tablet screens. It shows the results of API calls broadcast as
 * ACTION_RECEIVED through a receiver that lives from onCreate to onDestroy, and it tracks whether
 * the whole app has gone to the background. Three static flags are shared by every instance.
 * onWindowFocusChanged and onBackPressed set them, and onStop reads them to decide whether
 * stopping means leaving the app; if it does, the per-session page count is logged and reset.
 * onStart clears the background flag again.
 */
package com.syrelia.app.ui.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.syrelia.app.R;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import roboguice.activity.RoboFragmentActivity;

public class BaseActivity extends RoboFragmentActivity {

    public static boolean isWindowFocused;
    public static boolean isBackPressed;
    public static boolean isAppWentToBg = false;

    /**
     * On success a confirmation crouton is shown. An error with code user_is_not_logged closes
     * this activity, and the invalid_login and email codes show nothing here. Any other code shows
     * the server message as an alert.
     */
    private BroadcastReceiver mCallbackReceiver = new CallbackReceiver() {
        @Override
        public void onSuccess() {
            Crouton.makeText(BaseActivity.this, getString(R.string.success), Style.CONFIRM).show();
        }

        @Override
        public void onError(String code, String message) {
            if ("user_is_not_logged".equals(code)) {
                finish();
            } else if (!("invalid_login".equals(code) || "email_invalid".equals(code) || "email_not_exists".equals(code))) {
                Crouton.makeText(BaseActivity.this, message, Style.ALERT).show();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (getActionBar() != null && getActionBar().getTitle() != null) {
            Utils.changeActivityTitle(this, getActionBar().getTitle().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is not exported, so broadcasts from other apps do not reach it: before
        // Android 13, which ignores the flag, through the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiModelHelper.registerReceiver(this, mCallbackReceiver,
                    new IntentFilter(CallbackReceiver.ACTION_RECEIVED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCallbackReceiver, new IntentFilter(CallbackReceiver.ACTION_RECEIVED),
                    getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCallbackReceiver);
        super.onDestroy();
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onStart() {
        // Skipped on configuration changes such as rotation, where the activity is stopped and
        // rebuilt without the app leaving the screen. LoginActivity and BookActivity never clear
        // the background flag.
        if (!(this instanceof LoginActivity) && !(this instanceof BookActivity) && !isChangingConfigurations()) {
            applicationWillEnterForeground();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) {
            applicationDidEnterBackground();
        }
    }

    public void applicationDidEnterBackground() {
        // A stop while the window still counts as focused is treated as navigation inside the app,
        // so nothing is reset.
        if (!isWindowFocused) {
            isAppWentToBg = true;
            if (!(this instanceof LoginActivity) && !(this instanceof BookActivity)) {
                // Reset
            	LogUtils.LOGE("base", "[MainACtivity][On Destroy][Pages read per session]: " + SyreliaApplication.getPagesReadPerSession());
                SyreliaApplication.setPagesReadPerSession(0.0);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;
        // After a back press, the next focus loss comes from going back to the previous activity.
        // It is recorded as still focused, so the coming onStop does not count as going to the
        // background.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is excluded, so its back press keeps the normal focus loss and its stop can
        // count as leaving the app.
        if (!(this instanceof MainActivity)) {
            isBackPressed = true;
        }
        super.onBackPressed();
    }

    private void applicationWillEnterForeground() {
        if (isAppWentToBg) {
            isAppWentToBg = false;
        }
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }


}
