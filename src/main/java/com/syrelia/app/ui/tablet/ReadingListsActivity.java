/*
 * Lets the user add one book to an existing reading list or to a newly created one, shown as a
 * grid. A cursor loader queries the current user's lists, newest first, and fills the adapter. A
 * content observer registered while resumed restarts that loader whenever list data changes, and
 * onCreate asks the sync service to refresh lists. Adding a list inserts a blank ReadingList at
 * position 0, whose name is read back when the add button is pressed; tapping a list records its
 * id and drops that blank entry.
 */
package com.syrelia.app.ui.tablet;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.syrelia.app.R;
import com.syrelia.app.io.QueryLists;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.ReadingListsAdapter;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReadingListsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(ReadingListsActivity.class);
    private static final int LOADER_ID = 0;

    private ArrayAdapter<ReadingList> mAdapter;
    private GridView mGrid;
    private String mBookId;
    private String mListId;
    /**
     * True once a blank draft row is inserted; onLoadFinished resets it because clearing the
     * adapter removes the draft.
     */
    private boolean isAddList = false;

    /**
     * The Handler binds to the thread that constructs the activity, so onChange and the loader
     * restart run there.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            restartLoader();
        }
    };

    private View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener mAddToListListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An existing list was chosen: queue a sync adding this single book, then close.
            if (mBookId != null && mListId != null) {
                List<String> books = new ArrayList<>();
                books.add(mBookId);
                SyncServiceHelper.getInst().trySyncAddBooksToList(mListId, books);
                finish();
            } else {
                // Create path: needs a non-empty name on row 0 and isAddList; e.g. a draft named
                // "Summer" creates list "Summer" containing this book, while an empty name does
                // nothing and the screen stays open.
                String name = null;
                if (mGrid.getAdapter().getCount() > 0) {
                    name = ((ReadingList) mGrid.getAdapter().getItem(0)).getName();
                }
                if (name != null && !"".equals(name) && isAddList) {
                    LogUtils.LOGE(TAG, "[Create list with name]: "
                            + ((ReadingList) mGrid.getAdapter().getItem(0)).getName());
                    List<String> books = new ArrayList<>();
                    books.add(mBookId);
                    SyncServiceHelper.getInst().trySyncCreateList(name, books);

                    mAdapter.remove((ReadingList) mGrid.getAdapter().getItem(0));
                    finish();
                }
            }
        }
    };

    private View.OnClickListener mAddListListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Blocks a second draft when row 0 already has a null or empty name, which also
            // matches a loaded list with an empty name.
            if (mAdapter.getCount() != 0 && (mAdapter.getItem(0).getName() == null || "".equals(mAdapter.getItem(0).getName()))) {
                return;
            }
            isAddList = true;
            // Clearing the chosen id sends the next add-button press down the create path.
            mListId = null;
            ReadingList blank = new ReadingList();
            ((ReadingListsAdapter) mAdapter).setKeyboardShown(false);
            mAdapter.insert(blank, 0);
            // Insertion shifts every row down one, so earlier checked positions no longer match.
            mGrid.clearChoices();
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ReadingList list = (ReadingList) adapterView.getItemAtPosition(i);
            if (list != null) {
                mListId = list.getId();

                // A draft is recognised by its null id; removing it shifts rows up, so the check
                // moves from i to i-1, e.g. tapping position 3 highlights the same list at 2.
                ReadingList blankList = (ReadingList) adapterView.getItemAtPosition(0);
                if (blankList.getId() == null) {
                    mAdapter.remove(blankList);
                    mGrid.setItemChecked(i - 1, true);
                }

                LogUtils.LOGE(TAG, "[List Id]: " + list.getId());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBookId = getIntent().getStringExtra("bookId");

        if (mBookId == null) {
            throw new IllegalArgumentException("No book id supplied");
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.fragment_reading_lists);
        mGrid = (GridView) findViewById(R.id.reading_list);
        mAdapter = new ReadingListsAdapter(this, new ArrayList<ReadingList>());

        findViewById(R.id.image_close).setOnClickListener(mCloseListener);
        findViewById(R.id.add_to_list).setOnClickListener(mAddToListListener);
        findViewById(R.id.add_list).setOnClickListener(mAddListListener);
        findViewById(R.id.text_add_list).setOnClickListener(mAddListListener);

        TextView txt = (TextView) findViewById(R.id.text_comment);
        FontUtils.getInst().setBrandonBold(txt);

        txt = ((TextView) findViewById(R.id.text_add_list));
        FontUtils.getInst().setBrandonMed(txt);
        Button button = (Button) findViewById(R.id.add_to_list);
        FontUtils.getInst().setBrandonMed(button);

        mGrid.setOnItemClickListener(mItemClickListener);
        mGrid.setAdapter(mAdapter);

        SyncServiceHelper.getInst().trySyncLists();
        restartLoader();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getContentResolver().registerContentObserver(SyreliaContract.Lists.CONTENT_URI, true, mObserver);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Excludes the list with id "0" and keeps only the current user's lists, newest created
        // first.
        String sel = "id <> ? AND user_id=?";
        String[] selArgs = new String[]{"0", UserUtils.getUserId()};
        return new CursorLoader(Utils.getContext(), SyreliaContract.Lists.CONTENT_URI,
                QueryLists.PROJECTION_SIMPLE, sel, selArgs, "lists.date_created DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() != LOADER_ID) {
            return;
        }

        // A closed or empty cursor leaves the adapter as it was, so zero results never clear lists
        // already shown.
        if (data == null || data.isClosed() || data.getCount() == 0) {
            return;
        }
        List<ReadingList> lists = DatabaseHelper.getInst().getListsForCursor(data);
        // Replaces the whole contents, which discards any unsaved draft row.
        mAdapter.clear();
        isAddList = false;
        mAdapter.addAll(lists);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Discards any previous loader and queries again with this activity as the callbacks.
     */
    private void restartLoader() {
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }
}
