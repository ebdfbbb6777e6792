/*
 * Decides at startup whether a signed-in user can skip the login screen, and if so forwards to the
 * main or deep-link screen; otherwise it shows a login fragment in a single placeholder. A
 * broadcast receiver, registered only between onResume and onPause, handles app-local login,
 * registration and password-reset actions. Each action either reruns the same forwarding check or
 * puts a login fragment back in place. mCurrentFragment records what the placeholder shows, so
 * repeated broadcasts do not rebuild a login fragment that is already visible.
 */
package com.syrelia.app.ui.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.LoginFragment;
import com.syrelia.app.utils.Constants;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(LoginActivity.class);
    /**
     * Set only in onCreate on a fresh start and in switchToFragment; after recreation from saved
     * state it stays null, so the instanceof checks below then treat the screen as not showing
     * login.
     */
    private Fragment mCurrentFragment;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reruns the signed-in check, which leaves this screen only if the user is now logged
            // in.
            if ("com.appsrise.syrelia.action.LOGIN".equals(action)) {
                doLogin();
            } else if ("com.appsrise.syrelia.action.REGISTERED".equals(action)) {
                Toast.makeText(LoginActivity.this, R.string.confirm_email, Toast.LENGTH_LONG).show();
                // The toast is shown either way, but the fragment is only replaced when something
                // other than login is current.
                if (!(mCurrentFragment instanceof LoginFragment)) {
                    Fragment login = new LoginFragment();
                    switchToFragment(login, false, false);
                }
            } else if ("com.appsrise.syrelia.action.RESET_PASSWORD".equals(action)) {
                Toast.makeText(LoginActivity.this, R.string.reset_password_msg, Toast.LENGTH_LONG).show();
                if (!(mCurrentFragment instanceof LoginFragment)) {
                    Fragment login = new LoginFragment();
                    switchToFragment(login, false, false);
                }
            } else if ("com.appsrise.syrelia.action.REGISTERED_AUTO_LOGIN".equals(action)) {
                // Shows no toast; a fresh LoginFragment gets autoLogin plus the two credential
                // constants as arguments, and nothing happens if login is already current.
                if (!(mCurrentFragment instanceof LoginFragment)) {
                    Fragment login = new LoginFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("autoLogin", true);
                    args.putString("username", Constants.REGISTER_USER);
                    args.putString("password", Constants.REGISTER_PASS);
                    login.setArguments(args);
                    switchToFragment(login, false, false);
                }
            }
        }
    };

    /**
     * True only when launched with error_code "user_is_not_logged"; the first doLogin call
     * consumes it, so later LOGIN broadcasts check the session normally.
     */
    private boolean mForcedLogout = false;
    /**
     * Read from the "deeplink" launch extra; picks DeepLinkActivity instead of MainActivity as the
     * forwarding target.
     */
    private boolean isDeepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a launcher start lands in a task that already has other activities below, this
        // instance finishes and the existing task is shown instead.
        if (!isTaskRoot()) {
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                    && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

                finish();
                return;
            }
        }

        String errorCode = getIntent().getStringExtra("error_code");
        if (getIntent().getExtras() != null) {
            isDeepLink = getIntent().getExtras().getBoolean("deeplink");
        }

        if ("user_is_not_logged".equals(errorCode)) {
            mForcedLogout = true;
        }

        // doLogin may call finish(), but onCreate still runs on through the layout setup below.
        doLogin();

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(false);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_login);
        // After recreation the fragment manager restores the earlier fragment itself, so a new one
        // is added only on a fresh start; all launch extras become its arguments.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mCurrentFragment = new LoginFragment();
            if (getIntent().getExtras() != null) {
                mCurrentFragment.setArguments(getIntent().getExtras());
            }
            transaction.replace(R.id.fragment_placeholder, mCurrentFragment);
            transaction.commit();
        }
        // Fully transparent window background (alpha 0).
        ColorDrawable cd = new ColorDrawable(0x00000000);
        getWindow().setBackgroundDrawable(cd);
    }

    /**
     * forward=true slides the new fragment in from the right, false from the left;
     * commitAllowingStateLoss does not throw after state is saved, though the change may then be
     * lost on restore, and mCurrentFragment updates before the asynchronous commit runs.
     */
    public void switchToFragment(Fragment fragment, boolean forward, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (forward) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.fragment_placeholder, fragment);
        transaction.commitAllowingStateLoss();
        mCurrentFragment = fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Up/Home behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        setProgressBarIndeterminateVisibility(false);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.appsrise.syrelia.action.LOGIN");
        filter.addAction("com.appsrise.syrelia.action.REGISTERED");
        filter.addAction("com.appsrise.syrelia.action.REGISTERED_AUTO_LOGIN");
        filter.addAction("com.appsrise.syrelia.action.RESET_PASSWORD");

        // The flags overload of registerReceiver exists from API 26; either branch is paired with
        // unregisterReceiver in onPause, so broadcasts are handled only while resumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Returns without checking when a forced logout is pending; otherwise, if logged in, it starts
     * the chosen target and finishes, and if not, it does nothing.
     */
    private void doLogin() {
        if (mForcedLogout) {
            mForcedLogout = false;
            return;
        }

        LogUtils.LOGE("UserLogin", TAG + " [Is User Logged IN]: " + UserUtils.isUserLoggedIn());
        if (UserUtils.isUserLoggedIn()) {
            Intent intent;
            if (isDeepLink) {
                intent = new Intent(this, DeepLinkActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
            }
            // Hands the launch intent's data URI to the target so a deep link survives the hop.
            intent.setData(getIntent().getData());
            startActivity(intent);
            finish();
        }
    }
}
