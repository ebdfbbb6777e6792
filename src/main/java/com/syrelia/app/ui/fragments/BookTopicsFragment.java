/*
 * Shows the reading lists of one topic, chosen by the "topicId" argument, and pages through them
 * as the user scrolls. doSync asks the sync service for a page at mOffset, and each
 * scroll-triggered load raises mOffset by 20. When rows land in the local TopicLists table, its
 * change notification restarts a CursorLoader that reads them back into the adapter. A broadcast
 * receiver, registered from attach to detach, hides the progress indicator when the sync reports
 * info or ends with result 0. mOffset, lastLoaded and previousCount are shared by the scroll
 * listener, the loader callbacks and the search path.
 */
package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.QueryTopicLists;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.TopicsListAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.utils.ISearchable;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the reading lists of a particular topic
 */
public class BookTopicsFragment extends Fragment implements
        ISearchable, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "BookTopicsFragment";
    private static final int LOADER_TOPICS_LIST = 1;
    /**
     * Stays -1 until onCreateView sets it, and -1 matches no case in doSync or onCreateLoader.
     */
    private int mLoaderId = -1;
    private SimpleDraweeView listHeader;
    private TopicsListAdapter mAdapter;
    /**
     * Row count applied by the last accepted load: 0 marks the first load, which also sets the
     * header image, and once it passes 20 onLoadFinished applies no further cursors.
     */
    private int previousCount=0;
    /**
     * Last submitted search text, passed on to trySyncSearch.
     */
    public String mQuery = null;
    private EmptyView mEmpty;
    private ListView mListView;
    private String mId;
    private ReadingListLoadingReceiver mReadingListReceiver;
    /**
     * Rows already requested, starting at 0 and rising by 20 per scroll load; it is both the sync
     * offset and the loader's LIMIT.
     */
    private int mOffset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resetting here makes a recreated view treat its next cursor as the first load, so the
        // header image is set again.
        previousCount = 0;
        Bundle arguments = getArguments();
        if (arguments == null)
            throw new IllegalArgumentException("No arguments specified");

        mLoaderId = LOADER_TOPICS_LIST;
        mId = arguments.getString("topicId");
        String name = arguments.getString("name");
        if (!TextUtils.isEmpty(name)) {
            Utils.changeActivityTitle(getActivity(), name);
        }
        mEmpty = new EmptyView(getActivity(), R.string.empty_topic_list_title, 0, 0, null);
        // The topic id is required because it is sent with every sync request and selects the
        // header image.
        if (mId == null)
            throw new IllegalArgumentException("No reading list id specified");
        return inflater.inflate(R.layout.fragment_topics_list, container, false);

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.topics_list_listview);
        mAdapter = new TopicsListAdapter(getActivity(), new ArrayList<ReadingList>());
        // The empty view is added to the list's parent because ListView.setEmptyView only toggles
        // visibility and needs the view to be in the hierarchy already.
        if (mEmpty != null) {
            mEmpty.showProgress();
            ((ViewGroup) mListView.getParent()).addView(mEmpty);
            mListView.setEmptyView(mEmpty);
        }
        listHeader = (SimpleDraweeView) view.findViewById(R.id.topics_list_header_image);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(
                new EndlessScrollListener(3) {
                    @Override
                    public boolean onLoad() {
                        LogUtils.LOGE(TAG, "onLoad!!!");
                        int mAdapterCount = mAdapter.getCount();
                        // With no rows there is no last id to page from, so no load is started.
                        if (mAdapterCount == 0)
                            return false;
                        String newId = mAdapter.getItem(mAdapterCount - 1).getId();
                        // lastLoaded stops repeated scroll callbacks from requesting the same page
                        // again before new rows arrive.
                        if (!newId.equals(lastLoaded)) {
                            LogUtils.LOGE(TAG, "[LOAD MORE WITH RESTART LOADER]");
                            mListView.setEmptyView(null);
                            lastLoaded = newId;
                            // For example, the first scroll load moves mOffset from 0 to 20 and
                            // syncs rows from offset 20 with a page size of 20.
                            mOffset += 20;
                            doSync(mLoaderId);
                            return true;
                        }
                        return false;
                    }
                }
        );
        // First request, with mOffset 0.
        doSync(mLoaderId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mReadingListReceiver = new ReadingListLoadingReceiver();
        Utils.registerLoadingReceiver(getActivity(), mReadingListReceiver);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mReadingListReceiver);
    }
    private class ReadingListLoadingReceiver extends LoadingReceiver {
        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onInfo(Bundle extra) {
            // Any info broadcast ends the progress display.
            if (mEmpty != null)
                mEmpty.hideProgress();
        }

        @Override
        public void onLoadEnded(int result) {
            // Results other than 0 leave the progress indicator showing.
            if (mEmpty != null && result == 0)
                mEmpty.hideProgress();
        }

        @Override
        public String getMethod() {
            return ApiMethod.TOPICS.getDescription();
        }
    };



    @Override
    public void onResume() {
        super.onResume();
        // The observer is only registered while the fragment is resumed, so table changes made
        // while paused cause no reload.
        Utils.getContext().getContentResolver().registerContentObserver(
                SyreliaContract.TopicLists.CONTENT_URI, false, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Called on search query submitted.
     */
    @Override
    public void doSearch(String query) {
        mQuery = query;
        // Clearing lastLoaded lets the next scroll load proceed even if the last id matches an
        // earlier one.
        lastLoaded = null;
        if (mAdapter != null)
            mAdapter.clear();
        doSearch(null, null, null);
    }
    public void doSearch(String authorId, String seriesId, String isbn) {
        SyncServiceHelper.getInst().trySyncSearch(mQuery, authorId, seriesId, isbn);
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so onChange runs
     * on that thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {
            // Changes that arrive after the fragment has left its activity are ignored.
            if (getActivity() == null)
                return;
            restartLoader();
        }
    };

    private void restartLoader() {
        Bundle args = new Bundle();
        args.putString("id", lastLoaded);
        // restartLoader discards the old loader and calls onCreateLoader again, so the current
        // mOffset becomes the new LIMIT.
        getLoaderManager().restartLoader(mLoaderId, args, this);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        CursorLoader loader = null;
        switch (id) {
            case LOADER_TOPICS_LIST:
                String whereClause = null;
                uri = SyreliaContract.TopicLists.CONTENT_URI;
                // There is no selection, so rows from the whole table are returned in position
                // order; the LIMIT is 20 while mOffset is 0 or 20, then 40 at mOffset 40.
                loader = new CursorLoader(Utils.getContext(), uri, QueryTopicLists.PROJECTION_SIMPLE, whereClause, null, "topic_lists.position ASC LIMIT " + (mOffset <= 0 ? 20 : mOffset));
                break;
        }
        return loader;
    }
    private String lastLoaded = null;
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) {
            return;
        }
        LogUtils.LOGE(TAG, "[Cursor count]: " + cursor.getCount());
        if (cursor.isClosed()) {
            return;
        }
        // Only the first loads are applied, up to the point where more than 20 rows are shown.
        if (previousCount <= 20) {
            List<ReadingList> topicsListForCursor = DatabaseHelper.getInst().getTopicsListForCursor(cursor);
            if (topicsListForCursor != null) {
                if (previousCount == 0) {
                    String headerImage = DatabaseHelper.getInst().getTopicsListHeaderImage(mId);
                    listHeader.setImageURI(Uri.parse(headerImage));
                }
                // The adapter is replaced rather than appended to, because the cursor already
                // holds every row up to the LIMIT.
                mAdapter.clear();
                mAdapter.addAll(topicsListForCursor);
                previousCount = topicsListForCursor.size();
            }
            else {
                // A null list means no rows, so the empty view is reattached (paging detaches it)
                // and its progress is stopped.
                mAdapter.clear();
                if (mEmpty != null) {
                    mListView.setEmptyView(mEmpty);
                    mEmpty.hideProgress();
                }
            }
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }
    private void doSync(int id) {
        LogUtils.LOGE(TAG, "[loaderId]: " + id);
        switch (id) {
            case LOADER_TOPICS_LIST:
                // The offset and the page size are passed as strings.
                SyncServiceHelper.getInst().trySyncTopicLists(mOffset + "", "20", mId);
                break;
        }

    }

}
