/*
 * Shows one reading list in a ReadingListFragment. It builds the fragment straight from the id,
 * name and is_others extras, or, when started with a sharedId, only after that list has been
 * synced and found in the local database. On the shared path it requests a sync and watches the
 * lists content URI while resumed, and each change restarts a CursorLoader for the row with that
 * id. When the row arrives, onLoadFinished writes its details into the activity's own intent and
 * posts a message whose handler builds the fragment from those extras through loadFragment.
 * Clearing sharedId then ends the shared path.
 */
package com.syrelia.app.ui.tablet;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.syrelia.app.R;
import com.syrelia.app.io.QueryLists;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.fragments.ReadingListFragment;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.util.List;

public class ListContainerActivity extends BaseSearchActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Registered only while resumed with a pending sharedId. This is the only caller of
     * restartLoader, so the loader first starts on a change to the lists table.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            restartLoader();
        }
    };
    private ReadingListLoadingReceiver mReadingListReceiver;
    private String sharedId;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2 builds the fragment on a later pass of the main loop, outside
            // onLoadFinished. null stands for a fresh start, so the fragment is always added.
            if (msg.what == 2) {
                loadFragment(null);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedId = getIntent().getStringExtra("sharedId");
        if (sharedId != null) {
            // With the extra removed, a later recreation takes the direct path, using the extras
            // that onLoadFinished writes into this same intent.
            getIntent().removeExtra("sharedId");
            loadSharedList();
        } else {
            loadFragment(savedInstanceState);
        }
    }

    private void loadFragment(Bundle savedInstanceState) {
        String id = getIntent().getStringExtra("id");
        if (id == null) {
            throw new IllegalArgumentException("id not supplied");
        }

        // The layout is set only here, so on the shared path the screen has no content until the
        // list row is found.
        setContentView(R.layout.activity_details);
        boolean isOthers = getIntent().getBooleanExtra("is_others", false);
        if (savedInstanceState == null) {
            // onLoadFinished does not write total_books, so the shared path uses whatever the
            // launching intent held, else 0.
            int total_books = getIntent().getIntExtra("total_books", 0);
            Fragment fragment = new ReadingListFragment();
            Bundle arguments = new Bundle();
            arguments.putString("id", id);
            arguments.putBoolean("is_others", isOthers);
            arguments.putInt("total_books", total_books);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_frame, fragment).commit();
        }
        String title = getIntent().getStringExtra("name");
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadSharedList() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
        SyncServiceHelper.getInst().trySyncListBooks(sharedId, null, null, "20");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver and observer are registered only while a shared list is still pending;
        // onPause undoes both.
        if (sharedId != null) {
            Utils.getContext().getContentResolver().registerContentObserver(
                    SyreliaContract.Lists.CONTENT_URI, false, mObserver);

            mReadingListReceiver = new ReadingListLoadingReceiver();
            Utils.registerLoadingReceiver(this, mReadingListReceiver);

            SyncServiceHelper.getInst().trySyncListBooks(sharedId, null, null, "20");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
        // The receiver may already be gone, either never created or removed by onLoadEnded.
        if (mReadingListReceiver != null) {
            unregisterReceiver(mReadingListReceiver);
            mReadingListReceiver = null;
        }
    }

    private void restartLoader() {
        Bundle args = new Bundle();
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    private class ReadingListLoadingReceiver extends LoadingReceiver {

        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onInfo(Bundle extras) {
        }

        @Override
        public void onLoadEnded(int status) {
            // The receiver unregisters itself after its first load ends, whatever the status, and
            // clears the field so onPause skips it.
            unregisterReceiver(mReadingListReceiver);
            mReadingListReceiver = null;
        }

        @Override
        public String getMethod() {
            return ApiMethod.BOOKS_LIST.getDescription();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId,
                                         Bundle args) {

        // Selects the lists row whose id equals sharedId, ordered by id.
        return new CursorLoader(Utils.getContext(), SyreliaContract.Lists.CONTENT_URI,
                QueryLists.PROJECTION_SIMPLE,
                "id=?",
                new String[]{
                        sharedId
                },
                "lists.id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (sharedId == null) {
            return;
        }
        // The observer is dropped on any result, even an empty one, so no further change restarts
        // the loader until the next onResume registers it again.
        Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
        List<ReadingList> readingLists = DatabaseHelper.getInst().getListsForCursor(data);
        if (readingLists != null && readingLists.size() > 0) {
            ReadingList readingList = readingLists.get(0);
            boolean isPublic = readingList.isPublic();
            // is_others is true when the list's owner id differs from the logged-in user's id.
            boolean isOthers = !UserUtils.getUserId().equals(readingList.getUserId());
            String name = readingList.getName();
            getIntent().putExtra("id", sharedId);
            getIntent().putExtra("is_public", isPublic);
            getIntent().putExtra("is_others", isOthers);
            getIntent().putExtra("name", name);
            handler.sendEmptyMessage(2);
            sharedId = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
