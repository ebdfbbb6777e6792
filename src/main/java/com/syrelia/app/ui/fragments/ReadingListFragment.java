/*
 * Shows the books of one reading list in a swipeable list, with a header holding the list's owner,
 * creation date and three checkboxes, and pages through both the local database and the server.
 * onViewCreated builds the list and header, asks the sync service for the first page and starts a
 * CursorLoader. Synced rows land in the database, the ContentObserver restarts the loader, and
 * onLoadFinished refills the adapter and fills in the header. Scrolling near the end raises
 * mOffset, which is the query's LIMIT, and reloads. When a reload brings no new rows, another
 * server page is requested after lastLoaded.
 */
package com.syrelia.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.R;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.QueryLists;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.sync.download.DownloadServiceHelper;
import com.syrelia.app.ui.adapters.ReadingBooksAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ISearchable;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also serves as the listener for the header checkboxes and as the search target for the hosting
 * screen.
 */
public class ReadingListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearchable, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = LogUtils.makeLogTag(ReadingListFragment.class);

    private SwipeListView mListView;

    private ReadingBooksAdapter mAdapter;

    private View listHeader;

    /**
     * Stays -1 until onCreateView sets it to LOADER_READING_LIST; restartLoader and doSync both
     * key off this value.
     */
    private int mLoaderId = -1;

    private static final int LOADER_READING_LIST = 1;

    private String mId;
    private boolean mIsOthers;

    private EmptyView mEmpty;

    private ReadingListLoadingReceiver mReadingListReceiver;
    /**
     * A row cap rather than a skip count: onCreateLoader appends it as LIMIT, so each sync request
     * and each scroll load grows it by 50.
     */
    private int mOffset = 0;

    private CheckBox offlineReadingCheckBox, publicCheckBox, followCheckBox;
    /**
     * The last loaded and sorted books, kept so downloadList can queue each one; null until the
     * first load finishes.
     */
    private List<Book> books;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so an empty first result (0 rows) already counts as "no
        // new rows" in onLoadFinished.
        previousCount = 0;
        Bundle bundle = getArguments();

        // The arguments must carry an "id"; "is_others" defaults to true and "total_books" to 0
        // when absent.
        if (bundle == null) {
            throw new IllegalArgumentException("No arguments specified");
        }
        mId = bundle.getString("id");
        mIsOthers = bundle.getBoolean("is_others", true);
        mBookNo = bundle.getInt("total_books");
        mLoaderId = LOADER_READING_LIST;
        // Built before any view exists so onViewCreated can attach it beside the list.
        mEmpty = new EmptyView(getActivity(), R.string.empty_reading_list_title, 0, 0, null);
        if (mId == null) {
            throw new IllegalArgumentException("No reading list id specified");
        }
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = view.findViewById(R.id.swipe_listview);

        mAdapter = new ReadingBooksAdapter(getActivity(), new ArrayList<>(), mId, mIsOthers, mListView);

        // ListView.setEmptyView only toggles the visibility of a view that is already in the
        // layout, so the empty view is first added to the list's parent; it shows progress until
        // the sync receiver reports.
        if (mEmpty != null) {
            mEmpty.showProgress();
            ((ViewGroup) mListView.getParent()).addView(mEmpty);
            mListView.setEmptyView(mEmpty);
        }

        listHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_reading_list, mListView, false);

        offlineReadingCheckBox = listHeader.findViewById(R.id.reading_list_offline_checkbox);
        publicCheckBox = listHeader.findViewById(R.id.reading_list_public_checkbox);
        followCheckBox = listHeader.findViewById(R.id.reading_list_follow_checkbox);

        FontUtils.getInst().setBrandonMed(((TextView) listHeader.findViewById(R.id.reading_list_offline_text)));
        FontUtils.getInst().setBrandonMed(((TextView) listHeader.findViewById(R.id.reading_list_public_text)));
        FontUtils.getInst().setBrandonMed(((TextView) listHeader.findViewById(R.id.reading_list_follow_text)));

        ((SimpleDraweeView) listHeader.findViewById(R.id.image_user_profile)).setImageResource(R.drawable.syrelia_profile_placeholder);
        TextView userName = listHeader.findViewById(R.id.user_name);
        TextView dateCreated = listHeader.findViewById(R.id.date_created);
        FontUtils.getInst().setBrandonMed(userName);
        FontUtils.getInst().setBrandonReg(dateCreated);

        // The header occupies list position 0, so the adapter is told its items start at offset 1;
        // addHeaderView runs before setAdapter.
        mListView.addHeaderView(listHeader);
        mAdapter.setItemOffset(1);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new EndlessScrollListener(3) {
            // Compares the adapter's last book id with lastLoaded, so reaching the same end of the
            // list starts only one extra load; returns true only when it started one.
            @Override
            public boolean onLoad() {
                LogUtils.LOGE(TAG, "onLoad!!!");
                if (mAdapter.getCount() == 0) {
                    return false;
                }
                String lastId = mAdapter.getItem(mAdapter.getCount() - 1).getId();

                boolean viewMore = false;

                if (!lastId.equals(lastLoaded)) {
                    LogUtils.LOGE(TAG, "[LOAD MORE WITH RESTART LOADER]");
                    // Detaches the empty view so the list is not swapped for it while the larger
                    // query runs.
                    mListView.setEmptyView(null);

                    viewMore = true;

                    lastLoaded = lastId;
                    // Example: after the first sync mOffset is 50, so this raises the LIMIT to 100
                    // before the loader restarts.
                    mOffset += 50;
                    restartLoader();
                }
                return viewMore;
            }
        });

        // Asks the server for the first page before the loader reads what is already stored; this
        // also raises mOffset from 0 to 50.
        doSync(mLoaderId, null, null);

        mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }


            @Override
            public void onClickFrontView(int position) {
                LogUtils.LOGE("ReadingListFragment", "swipe" + String.format("onClickFrontView %d", position));
                // ListView.addHeaderView(view) registers the header with null data, so a tap on
                // the header yields null here and opens nothing.
                Book book = (Book) mListView.getItemAtPosition(position);

                if (book == null) {
                    return;
                }
                String itemId = book.getId();

                Intent intent = new Intent(getActivity(), BookActivity.class);
                intent.putExtra("bookId", itemId);
                getActivity().startActivity(intent);

            }

            @Override
            public void onClickBackView(int position) {
                LogUtils.LOGE("ReadingListFragment", "swipe" + String.format("onClickBackView %d", position));
                // A tap on the back view only slides that row closed again.
                mListView.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }
        });

        restartLoader();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A new receiver is made on each attach and registered only when the context is an
        // Activity; onDetach unregisters it through getActivity().
        mReadingListReceiver = new ReadingListLoadingReceiver();
        if (context instanceof Activity) {
            Utils.registerLoadingReceiver(((Activity) context), mReadingListReceiver);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        getActivity().unregisterReceiver(mReadingListReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observed only while resumed; any notification on the books or book-lists URI restarts
        // the loader. Passing false means child URIs of these do not notify.
        Utils.getContext().getContentResolver().
                registerContentObserver(SyreliaContract.Books.CONTENT_URI, false, mObserver);
        Utils.getContext().getContentResolver().
                registerContentObserver(SyreliaContract.BooksLists.CONTENT_URI, false, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    public String mQuery = null;

    @Override
    public void doSearch(String query) {
        // A new query drops lastLoaded and the shown rows before asking the sync service with no
        // token, source or last id.
        mQuery = query;
        lastLoaded = null;
        if (mAdapter != null)
            mAdapter.clear();
        doSearch(null, null, null);
    }

    private int previousCount = 0;

    /**
     * Only sends the request; results reach the screen through the database and the observer, not
     * through a return value.
     */
    public void doSearch(String previousToken, String source, String lastId) {
        SyncServiceHelper.getInst().trySyncSearch(mQuery, previousToken, source, lastId);
    }

    private int mBookNo;


    private void restartLoader() {
        Bundle b = new Bundle();
        b.putString("id", lastLoaded);
        // restartLoader drops any running load and calls onCreateLoader again, which is how a
        // changed mOffset takes effect.
        getLoaderManager().restartLoader(mLoaderId, b, this);
    }

    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive after the fragment has left its activity; reloading then is
            // skipped.
            if (getActivity() == null) {
                return;
            }
            restartLoader();
        }
    };
    private String lastLoaded = null;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_READING_LIST: {
                // Rows belong to this list and are filtered on a fixed content value.
                String[] selectionArgs = new String[]{mId, "9"};
                String selection = "books_lists.id_list=?" + " AND " + "books_content.content=?";
                String order = "books_lists.date_string" + " ASC";

                // CursorLoader has no limit parameter, so the clause rides on the sort order.
                // Example: mOffset 100 gives "books_lists.date_string ASC LIMIT 100".
                order += " LIMIT " + mOffset;

                return new CursorLoader(Utils.getContext(),
                        SyreliaContract.Lists.buildWithAllUri(),
                        QueryBooks.PROJECTION_WITH_ALL_FOR_LIST,
                        selection,
                        selectionArgs,
                        order);
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loads finishing after detach are ignored, since the header code below needs the
        // activity.
        if (getActivity() == null) {
            return;
        }

        LogUtils.LOGE(TAG, "[Cursor count]: " + data.getCount());

        boolean doSync = false;
        String previousToken = null;

        if (!data.isClosed()) {
            books = DatabaseHelper.getInst().getBooksForCursor(data);
            if (books != null) {
                // Stores one less than the row count; the empty-view checks compare mBookNo with
                // 0.
                mBookNo = books.size() - 1;

                // sort books by their date string
                Collections.sort(books, new Comparator<Book>() {
                    @Override
                    public int compare(Book b1, Book b2) {
                        try {
                            return (b1.getDateString() - b2.getDateString());
                        } catch (NumberFormatException e) {
                            return 0;
                        }
                    }
                });

                // The query returns every row up to LIMIT, not just the new page, so the adapter
                // is replaced rather than appended to.
                mAdapter.clear();
                mAdapter.addAll(books);

                // An unchanged count means the table held no more rows. mOffset drops by 50 so the
                // increment in doSync restores it, and the server is asked for the page after
                // lastLoaded. Example: previousCount 50, LIMIT 100 returns 50, mOffset goes 100 to
                // 50, then doSync brings it back to 100.
                if (previousCount == books.size()) {
                    //no changes loads more from the last loaded;
                    mOffset -= 50;
                    doSync = true;
                    previousToken = lastLoaded != null ? "lastseen" : null;
                }
                previousCount = books.size();

                // The header is filled only while at most 20 books are loaded, so later scroll
                // loads do not repeat this query.
                if (previousCount <= 20) {
                    Cursor cursor = getActivity().getContentResolver().query(SyreliaContract.Lists.CONTENT_URI, QueryLists.PROJECTION_SIMPLE, "id=?", new String[]{mId}, null);
                    List<ReadingList> lists = DatabaseHelper.getInst().getListsForCursor(cursor);
                    if (lists != null) {
                        // The list is looked up by id; the first row supplies the title and header
                        // data.
                        ReadingList readingList = lists.get(0);
                        Utils.changeActivityTitle(getActivity(), readingList.getName());
                        TextView userName = listHeader.findViewById(R.id.user_name);
                        TextView dateCreated = listHeader.findViewById(R.id.date_created);
                        SimpleDraweeView mImageUserProfile = listHeader.findViewById(R.id.image_user_profile);
                        mImageUserProfile.setImageResource(R.drawable.syrelia_profile_placeholder);
                        String imageUri = readingList.getUserProfileImage();
                        // Falls back to the signed-in user's image and username when the list
                        // carries none.
                        if (imageUri == null || TextUtils.isEmpty(imageUri)) {
                            imageUri = UserUtils.getUserProfileImg();
                        }
                        mImageUserProfile.setImageURI(ImageUtils.getImageUri(imageUri));
                        String username = readingList.getUserName();
                        if (username == null || TextUtils.isEmpty(username)) {
                            username = UserUtils.getUserUsername();
                        }
                        userName.setText(getString(R.string.list_of_username, username));
                        dateCreated.setText(getString(R.string.list_date_created_at, Utils.sdfDMY.format(readingList.getDateCreated())));
                        publicCheckBox.setChecked(readingList.isPublic());
                        followCheckBox.setChecked(readingList.isFollowed());
                        // The listeners are set after the setChecked calls above, so the first
                        // fill of the header does not trigger syncs.
                        offlineReadingCheckBox.setOnCheckedChangeListener(this);
                        publicCheckBox.setOnCheckedChangeListener(this);
                        followCheckBox.setOnCheckedChangeListener(this);
                        // A list owned by another user hides the public toggle and shows the
                        // follow toggle.
                        mIsOthers = !readingList.getUserId().equals(UserUtils.getUserId());
                        if (mIsOthers) {
                            listHeader.findViewById(R.id.reading_list_public_layout).setVisibility(View.GONE);
                            listHeader.findViewById(R.id.reading_list_follow_layout).setVisibility(View.VISIBLE);

                        }
                    }
                }
            } else {
                // No books could be read: the empty view comes back and stops its progress only
                // when mBookNo is 0.
                mAdapter.clear();
                if (mEmpty != null && mBookNo == 0) {
                    mListView.setEmptyView(mEmpty);
                    mEmpty.hideProgress();
                }
            }
        }

        // Runs after the adapter update, using lastLoaded as the source id for the next server
        // page.
        if (doSync)
            doSync(loader.getId(), previousToken, lastLoaded);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatched by view id. The offline box starts downloads whatever its new state; the
        // other two send their current checked state.
        if (buttonView.getId() == R.id.reading_list_offline_checkbox) {
            downloadList();
        } else if (buttonView.getId() == R.id.reading_list_public_checkbox) {
            SyncServiceHelper.getInst().trySyncPrivacyBookList(mId, publicCheckBox.isChecked());
        } else if (buttonView.getId() == R.id.reading_list_follow_checkbox) {
            SyncServiceHelper.getInst().trySyncFollowPublicList(mId, followCheckBox.isChecked());
        }

    }

    /**
     * Queues every loaded book without forcing a re-download; does nothing before the first load
     * finishes.
     */
    private void downloadList() {
        if (books != null) {
            for (Book book : books) {
                boolean forceDownload = false;
                DownloadServiceHelper.downloadItem(book.getId(), forceDownload);
            }
        }
    }

    private void doSync(int loaderId, String previousToken, String source) {
        // Every server request first widens the query's LIMIT by 50, and each request asks for
        // pages of "20" books.
        mOffset += 50;
        LogUtils.LOGE(TAG, "[loaderId]: " + loaderId);
        switch (loaderId) {
            case LOADER_READING_LIST: {
                SyncServiceHelper.getInst().trySyncListBooks(mId, previousToken, source, "20");
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Listen for loading events to keep the user informed of changes/updates.
     */
    private class ReadingListLoadingReceiver extends LoadingReceiver {
        @Override
        public String getMethod() {
            return ApiMethod.BOOKS_LIST.getDescription();
        }

        @Override
        public void onInfo(Bundle fullData) {
            if (mEmpty != null) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onLoadEnded(int operations) {
            if (mEmpty != null && operations == 0 && mBookNo == 0)
                mEmpty.hideProgress();
        }
    }

}
