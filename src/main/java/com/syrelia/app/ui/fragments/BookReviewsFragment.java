/*
 * Shows a book's reviews or comments in a grid, newest first, paged by 20, reading rows from the
 * local content provider through a CursorLoader and asking the sync service to fetch matching
 * pages from the server. The arguments fix the book and the type, and the type picks the adapter,
 * the loader id and the empty text. restartLoader hands the paging anchors lastLoaded and
 * firstLoaded to onCreateLoader, which turns them into a date filter. onLoadFinished merges the
 * rows into the adapter and may start a sync. When the synced rows are stored, the content
 * observer restarts the loader, which closes the loop.
 */
package com.syrelia.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import com.syrelia.app.R;
import com.syrelia.app.io.QueryComments;
import com.syrelia.app.io.QueryReviews;
import com.syrelia.app.io.model.Comment;
import com.syrelia.app.io.model.Review;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.CommentsAdapter;
import com.syrelia.app.ui.adapters.ReviewsAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing comments and reviews for a certain book
 */
public class BookReviewsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag used when a post broadcast is handled.
     */
    private static final String TAG = LogUtils.makeLogTag(BookReviewsFragment.class);

    // Sources for the fragment
    public static final int TYPE_REVIEW = 100;
    /**
     * Passed in the "fragment_type" argument. Both values are nonzero because onCreateView treats
     * 0 as missing.
     */
    public static final int TYPE_COMMENT = 101;

    /**
     * The loader id is picked from the fragment type and decides which query onCreateLoader builds
     * and which sync onLoadFinished starts.
     */
    private static final int LOADER_REVIEWS = 1;
    private static final int LOADER_COMMENT = 2;

    /**
     * A raw adapter that holds Review objects or Comment objects, never both, so the casts in the
     * scroll listener, isShown and the post receiver depend on the fragment type.
     */
    private ArrayAdapter mAdapter;
    private GridView mGridView;

    private String mBookId = null;
    private int mFragmentType = -1; // Expects one of the static constants above

    private int mLoaderId = -1;

    /**
     * lastLoaded is the id of the oldest shown row that an older page was asked for. firstLoaded
     * is the id of the newest shown row while newer rows are awaited. Both reach the loader only
     * through restartLoader.
     */
    private String lastLoaded = null;
    private String firstLoaded = null;

    private EmptyView mEmptyView;

    private ReviewsReceiver mReviewsReceiver;
    private CommentsReceiver mCommentsReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "bookId" argument is required, so a fragment built without arguments fails at once.
        if (getArguments() == null) {
            throw new IllegalArgumentException("no book id supplied");
        }

        mBookId = getArguments().getString("bookId");
        if (mBookId == null) {
            throw new IllegalArgumentException("no book id supplied");
        }

        // getInt returns 0 for an absent key, so 0 is read as no type given.
        mFragmentType = getArguments().getInt("fragment_type");
        if (mFragmentType == 0)
            throw new IllegalArgumentException("no fragment type specified");

        return inflater.inflate(R.layout.fragment_grid, null, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridView = view.findViewById(R.id.grid);

        // The type picks the adapter class, the loader and the empty-state title together.
        if (mFragmentType == TYPE_REVIEW) {
            mAdapter = new ReviewsAdapter(getActivity(), new ArrayList<>());
            mLoaderId = LOADER_REVIEWS;
            mEmptyView = new EmptyView(getActivity(), R.string.empty_reviews_title, 0, 0, null);
        } else if (mFragmentType == TYPE_COMMENT) {
            mAdapter = new CommentsAdapter(getActivity(), new ArrayList<>());
            mEmptyView = new EmptyView(getActivity(), R.string.empty_comments_title, 0, 0, null);
            mLoaderId = LOADER_COMMENT;
        }

        if (mEmptyView != null) {

            // The empty view is added as a sibling of the grid in the same parent and shows
            // progress until a loading receiver hides it.
            mEmptyView.showProgress();
            ((ViewGroup)mGridView.getParent()).addView(mEmptyView);
            mGridView.setEmptyView(mEmptyView);
        }
        mGridView.setAdapter(mAdapter);
        // When the scroll listener asks for more, the id of the last adapter row becomes the
        // anchor for the next older page.
        mGridView.setOnScrollListener(new EndlessScrollListener(3) {
            @Override
            public boolean onLoad() {
                String lastId = null;
                if (mFragmentType == TYPE_REVIEW)
                    lastId = ((ReviewsAdapter) mAdapter).getItem(mAdapter.getCount() - 1).getId();
                else if (mFragmentType == TYPE_COMMENT)
                    lastId = ((CommentsAdapter) mAdapter).getItem(mAdapter.getCount() - 1).getId();

                // If the anchor was already requested, false is returned, so repeated scroll
                // callbacks at the same bottom row start only one load. For example, with a last
                // row "r20" and lastLoaded null, the loader restarts with "r20". The next call
                // with "r20" returns false.
                if (lastId != null && !lastId.equals(lastLoaded)) {
                    // Detaching the empty view keeps it from covering the grid while an older page
                    // is loading.
                    mGridView.setEmptyView(null);
                    lastLoaded = lastId;
                    // Clearing firstLoaded makes onCreateLoader use the older-than filter and
                    // makes onLoadFinished append rather than insert at the top.
                    firstLoaded = null;
                    restartLoader();
                    return true;
                }
                return false;
            }
        });


        // The first load runs with both anchors null, which gives the newest 20 rows for the book.
        restartLoader();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);



        // Both URIs are watched with descendants whatever the type, so any review or comment
        // change restarts the loader with the current anchors.
        getActivity().getContentResolver().registerContentObserver(SyreliaContract.Reviews.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(SyreliaContract.Comments.CONTENT_URI, true, mObserver);

        // This action is broadcast after a local post; mDataReceiver listens for it.
        IntentFilter filter = new IntentFilter("com.syrelia.app.sync.postdatahelper.POST_DATA");

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(mDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mDataReceiver, filter);
        }


        // New receiver objects are made on every attach. One follows the review API method and one
        // the comment method, and both are registered whatever the type.
        mCommentsReceiver = new CommentsReceiver();
        mReviewsReceiver = new ReviewsReceiver();
        Utils.registerLoadingReceiver(getActivity(), mCommentsReceiver);
        Utils.registerLoadingReceiver(getActivity(), mReviewsReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes each registration made in onAttach, while the activity is still reachable.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().unregisterReceiver(mDataReceiver);
        getActivity().unregisterReceiver(mCommentsReceiver);
        getActivity().unregisterReceiver(mReviewsReceiver);
    }

    /**
     * The Handler is bound to the looper of the thread that builds the fragment, so onChange runs
     * there.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Changes that arrive after detach are ignored, because the loader manager needs a
            // host.
            if (getActivity() == null) {
                return;
            }

            restartLoader();
        }
    };

    /**
     * Restarting discards the running loader and builds a new one from these args, so the anchors
     * in force at call time decide the query.
     */
    private void restartLoader() {
        Bundle args = new Bundle();
        args.putString("id", lastLoaded); // last element loaded
        args.putString("first_id", firstLoaded);
        getLoaderManager().restartLoader(mLoaderId, args, this);
    }

    /**
     * Scans every shown row, so merging a page of 20 into n shown rows costs about 20·n
     * comparisons. A null id never matches.
     */
    private boolean isShown(String id) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object item = mAdapter.getItem(i);
            // Any row that is not a Review is cast to Comment.
            String shownId = item instanceof Review ? ((Review) item).getId() : ((Comment) item).getId();
            if (id != null && id.equals(shownId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // firstId takes precedence over cursorId: a newer-than query wins over an older-than
        // query.
        String cursorId = args.getString("id");
        String firstId = args.getString("first_id");

        Uri uri = null;
        String[] proj = null;
        String sortOrder = null;
        String selection = null;
        String selectionArgs[] = null;

        switch (id) {

            case LOADER_COMMENT:
                uri = SyreliaContract.Comments.CONTENT_URI;
                proj = QueryComments.PROJECTION_SIMPLE;
                // The limit is written into the sort order because CursorLoader has no separate
                // limit argument. The 20 matches the page size sent to the sync calls.
                sortOrder = "comments.date_comment DESC LIMIT 20";
                selection = "comments.book_id=?";
                selectionArgs = new String[] {mBookId};

                if (firstId != null) {
                    // If the anchor row is not stored locally or has no date, the plain book
                    // filter stays, which returns the newest 20 rows.
                    Comment firstComment = DatabaseHelper.getInst().getCommentById(firstId);

                    if (firstComment != null && firstComment.getCommentDate() != null && mBookId != null) {
                        // The date is compared as epoch milliseconds in string form. For an anchor
                        // stored with time T, only comments with date_comment greater than T, that
                        // is, newer ones, are selected.
                        selectionArgs = new String[] {mBookId, firstComment.getCommentDate().getTime() + ""};
                        selection = "comments.book_id=? AND comments.date_comment>?";
                    }
                } else if (cursorId != null) {
                    Comment lastComment = DatabaseHelper.getInst().getCommentById(cursorId);

                    if (lastComment != null && lastComment.getCommentDate() != null && mBookId != null) {
                        selectionArgs = new String[] {mBookId, lastComment.getCommentDate().getTime() + ""};
                        // Older-than paging: rows strictly before the last shown row's time, still
                        // newest first, so the page continues just below the bottom of the grid.
                        selection = "comments.book_id=? AND comments.date_comment<?";
                    }

                }
                break;

            case LOADER_REVIEWS:
                // Same three query shapes as for comments, applied to the reviews table and
                // date_review.
                uri = SyreliaContract.Reviews.CONTENT_URI;
                proj = QueryReviews.PROJECTION_SIMPLE;
                sortOrder = "reviews.date_review DESC LIMIT 20";
                selection = "reviews.book_id=?";
                selectionArgs = new String[] {mBookId};

                if (firstId != null) {
                    Review firstReview = DatabaseHelper.getInst().getReviewById(firstId);

                    if (firstReview != null && firstReview.getReviewDate() != null && mBookId != null) {
                        selectionArgs = new String[] {mBookId, firstReview.getReviewDate().getTime() + ""};
                        selection = "reviews.book_id=? AND reviews.date_review>?";
                    }
                } else if (cursorId != null) {
                    Review lastReview = DatabaseHelper.getInst().getReviewById(cursorId);

                    if (lastReview != null && lastReview.getReviewDate() != null && mBookId != null) {
                        selectionArgs = new String[] {mBookId, lastReview.getReviewDate().getTime() + ""};
                        selection = "reviews.book_id=? AND reviews.date_review<?";
                    }

                }
                break;

            default:
                // An unknown loader id gets no loader.
                return null;
        }
        return new CursorLoader(Utils.getContext(), uri, proj, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        // Results that arrive after detach are dropped.
        if (getActivity() == null) {return;}

        String cursorId = null;
        String order = null;
        boolean needRequest = false;

        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            // An empty newer-than query is not sent to the server again. The sync started by the
            // post receiver stores the rows, and the observer reloads.
            if (firstLoaded != null) {
                // The newer rows' sync notifies again once they are stored.
                return;
            }
            needRequest = true;
            // An empty page asks the server for more: with lastLoaded, rows older than it
            // ("lastseen"); with no anchor, a plain first fetch with a null order.
            cursorId = lastLoaded;
            if (cursorId != null) {
                order = "lastseen";
            }

        } else {
            if (mFragmentType == TYPE_REVIEW) {
                List<Review> reviews = DatabaseHelper.getInst().getReviewsForCursor(cursor);

                if (reviews == null) {
                    return;
                }

                // On the first fill, the server is also asked for rows newer than the top cached
                // row, so a stale local cache is refreshed.
                if (mAdapter.getCount() == 0) {
                    cursorId = reviews.get(0).getId();
                    order = "firstseen";
                    needRequest = true;
                }

                // Newer rows are inserted at the top in DESC order; rows already shown are
                // skipped.
                if (firstLoaded != null) { // need to insert at beginning of the list
                    // pos advances only on real inserts, so newer rows keep descending order above
                    // the old top. For example, with [r5, r4] shown and a cursor of [r7, r6], r7
                    // goes to 0 and r6 to 1, giving [r7, r6, r5, r4].
                    int pos = 0;
                    for (Review review : reviews) {
                        if (!isShown(review.getId())) {
                            mAdapter.insert(review, pos++);
                        }
                    }
                    // Cleared once the insert has run, so later loads append again.
                    firstLoaded = null;
                } else {
                    // Observer restarts re-run the same query, so the returned rows often overlap
                    // the shown ones. isShown keeps them from being added twice.
                    for (Review review : reviews) {
                        if (!isShown(review.getId())) {
                            mAdapter.add(review);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();

            } else if (mFragmentType == TYPE_COMMENT) {
                // Same merge as for reviews, with Comment rows.
                List<Comment> comments = DatabaseHelper.getInst().getCommentsForCursor(cursor);

                if (comments == null) {
                    return;
                }

                if (mAdapter.getCount() == 0) {
                    cursorId = comments.get(0).getId();
                    order = "firstseen";
                    needRequest = true;
                }

                if (firstLoaded != null) { // need to insert at beginning of the list
                    int pos = 0;
                    for (Comment comment : comments) {
                        if (!isShown(comment.getId())) {
                            mAdapter.insert(comment, pos++);
                        }
                    }
                    firstLoaded = null;
                } else {
                    for (Comment comment : comments) {
                        if (!isShown(comment.getId())) {
                            mAdapter.add(comment);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        // The sync page size "20" matches the LIMIT 20 in the local queries.
        if (needRequest) {
            switch (loader.getId()) {
                case LOADER_REVIEWS: {
                    SyncServiceHelper.getInst().trySyncBookReviews(order, mBookId, cursorId, "20");
                    break;
                }
                case LOADER_COMMENT: {
                    SyncServiceHelper.getInst().trySyncBookComments(order, mBookId, cursorId, "20");
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Empties the shown list when the loader manager resets this loader.
        mAdapter.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hides the empty-view progress when the review sync reports back. getMethod names the API
     * call this receiver follows.
     */
    private class ReviewsReceiver extends LoadingReceiver {
        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadEnded(int resultCode) {
            // Only result code 0 hides progress when a load ends. Other codes leave the spinner
            // showing.
            if (mEmptyView != null && resultCode == 0) {
                mEmptyView.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle extras) {
            // Any info callback hides progress, whatever its extras.
            if (mEmptyView != null) {
                mEmptyView.hideProgress();
            }
        }

        @Override
        public String getMethod() {
            return ApiMethod.GET_REVIEWS_FOR_BOOK.getDescription();
        }
    }

    private class CommentsReceiver extends LoadingReceiver {
        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadEnded(int resultCode) {
            // Same result-code rule as the review receiver, applied to the comment sync.
            if (mEmptyView != null && resultCode == 0) {
                mEmptyView.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle extras) {
            if (mEmptyView != null) {
                mEmptyView.hideProgress();
            }
        }

        @Override
        public String getMethod() {
            return ApiMethod.GET_COMMENTS_FOR_BOOK.getDescription();
        }
    }


    /**
     * After a local post, fetches newer rows from the server and arms firstLoaded so the next load
     * inserts the new rows at the top.
     */
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops intents whose action differs from the filter's, ignoring case.
            if (!intent.getAction().equalsIgnoreCase("com.syrelia.app.sync.postdatahelper.POST_DATA")) {
                return;
            }
            String method = intent.getStringExtra("method");

            if (method == null) {
                return;
            }

            // Picks the sync anchor. With an empty list it is lastLoaded, with "lastseen" only if
            // lastLoaded is set. Otherwise it is the top row's id with "firstseen", which asks for
            // rows newer than the newest one shown.
            int adapterSize = mAdapter.getCount();
            String cursorId = null;
            String lastSeen = null;

            if (adapterSize == 0) {
                cursorId = lastLoaded;
                if (lastLoaded != null) {
                    lastSeen = "lastseen";
                }
            } else if (mFragmentType == TYPE_REVIEW) {
                cursorId = ((Review) mAdapter.getItem(0)).getId();
                lastSeen = "firstseen";
            } else if (mFragmentType == TYPE_COMMENT) {
                cursorId = ((Comment) mAdapter.getItem(0)).getId();
                lastSeen = "firstseen";
            }

            // Only a post that matches this fragment's type starts a sync. Arming firstLoaded
            // before the sync means the load after the observer fires inserts the new rows at the
            // top.
            if (method.equals(ApiMethod.CREATE_COMMENT.getDescription()) && mFragmentType == TYPE_COMMENT) {
                LogUtils.LOGW(TAG, "[On Post data received][Method COMMENTS]");
                firstLoaded = cursorId;
                SyncServiceHelper.getInst().trySyncBookComments(lastSeen, mBookId, cursorId, "20");
            } else if (method.equals(ApiMethod.CREATE_REVIEW.getDescription()) && mFragmentType == TYPE_REVIEW) {
                LogUtils.LOGW(TAG, "[On Post data received][Method REVIEWS]");
                firstLoaded = cursorId;
                SyncServiceHelper.getInst().trySyncBookReviews(lastSeen, mBookId, cursorId, "20");
            }
        }

    };
}
