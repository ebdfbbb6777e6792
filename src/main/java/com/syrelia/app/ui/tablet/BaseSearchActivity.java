/*
 * Adds a search action to the action bar and keeps the typed query when the activity is recreated.
 * onSaveInstanceState reads the query from the menu's SearchView, and onRestoreInstanceState keeps
 * it in mLastSearch. onCreateOptionsMenu builds the menu, wires the SearchView to this component's
 * searchable configuration, restyles it, and expands it refilled with that query.
 */
package com.syrelia.app.ui.tablet;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import com.syrelia.app.R;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.LogUtils;

public class BaseSearchActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(BaseSearchActivity.class);
    private Menu mMenu = null;
    private String mLastSearch = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mMenu is null until onCreateOptionsMenu has run, and in that case no query is saved.
        if (mMenu != null) {
            SearchView searchView = (SearchView) mMenu.findItem(R.id.menu_search)
                    .getActionView();
            String query = searchView.getQuery().toString();
            outState.putString(SearchManager.QUERY, query);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLastSearch = savedInstanceState.getString(SearchManager.QUERY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        mMenu = menu;

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) mMenu.findItem(R.id.menu_search).getActionView();
        LogUtils.LOGE(TAG, "Component name: " + this.getComponentName());
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it
        // by default

        int searchPlateId = searchView.getContext().getResources().getIdentifier(
                "android:id/search_plate",
                null, null);
        View searchPlateView = searchView.findViewById(
                searchPlateId);
        if (searchPlateView != null) {
            searchPlateView.setBackgroundResource(R.drawable.edit_text_holo_light);
        }

        int searchId = searchView.getContext().getResources().getIdentifier(
                "android:id/search_src_text",
                null, null);
        EditText textView = (EditText) searchView.findViewById(
                searchId);
        if (textView != null) {
            FontUtils.getInst().setBrandonReg(textView);
        }

        if (mLastSearch != null && mLastSearch.length() > 0) {
            mMenu.findItem(R.id.menu_search).expandActionView();
            // Passing false fills the box without submitting it, so restoring a query does not
            // start a new search.
            searchView.setQuery(mLastSearch, false);
        }

        return true;
    }
}
