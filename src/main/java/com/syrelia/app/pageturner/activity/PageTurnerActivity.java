package com.syrelia.app.pageturner.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.pageturner.Configuration;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the reader's activities: applies the configured theme and language, then sets the
 * layout of the subclass and hands over to onCreatePageTurnerActivity.
 */
public abstract class PageTurnerActivity extends RoboFragmentActivity {

    @Inject
    private Configuration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injects config.
        super.onCreate(savedInstanceState);
        setTheme(getTheme(config));
        SyreliaApplication.changeLanguageSetting(this, config);
        // Injects the views and fragments of the layout.
        setContentView(getMainLayoutResource());
        onCreatePageTurnerActivity(savedInstanceState);
    }

    protected abstract int getMainLayoutResource();

    protected abstract void onCreatePageTurnerActivity(Bundle savedInstanceState);

    protected int getTheme(Configuration config) {
        return config.getTheme();
    }

    /**
     * Entries of a navigation menu; this activity shows none.
     */
    protected String[] getMenuItems(Configuration config) {
        return new String[0];
    }

    /**
     * Called before another activity is launched from the navigation menu.
     */
    protected void beforeLaunchActivity() {
    }
}
