package com.syrelia.app.pageturner.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syrelia.app.R;

/**
 * The reader's settings screen. It writes the default shared preferences under the keys that
 * Configuration reads; the reader applies them when it regains focus.
 */
public class PageTurnerPrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.reader_preferences);
    }
}
