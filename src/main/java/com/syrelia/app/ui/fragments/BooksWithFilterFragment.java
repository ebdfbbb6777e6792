/*
 * Shows a list of books related to one book: same author, same genre or same publisher, chosen
 * with a radio group. The list grows in pages of 20. doSync asks SyncServiceHelper for more rows
 * from the server. Changes to the books tables reach the content observer, which restarts the
 * loader. onCreateLoader then reads up to mOffset distinct books from the local database, and
 * onLoadFinished sorts them and refills the adapter. Scrolling near the end raises mOffset and
 * reloads. When a larger reload returns no new books, onLoadFinished triggers another sync.
 * mOffset, previousCount, previousOffset and lastLoaded carry the paging state between these
 * steps.
 */
package com.syrelia.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.R;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.provider.SyreliaDatabase;
import androidx.loader.content.CursorLoader;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.BooksAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.syrelia.app.utils.LogUtils.LOGE;

/**
 * Broadcast receivers are registered in onAttach and released in onDetach, while the content
 * observer is registered only between onResume and onPause, so database changes made while paused
 * do not reload the list.
 */
public class BooksWithFilterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(BooksWithFilterFragment.class);

    private SwipeListView mListView;
    private BooksAdapter mAdapter;
    private EmptyView mEmpty;

    /**
     * Author is the filter used by the first doSync until the user picks another radio button.
     */
    private int mCheckedRadio = R.id.filter_author;
    /**
     * These three ids come from the fragment arguments, and only the one matching mCheckedRadio is
     * used by doSync and onCreateLoader.
     */
    private String mAuthorId;
    private String mPublisherId;
    private String mGenreId;

    private TextView mHeaderTextView;
    /**
     * Inserted with the total count into the header text once the total books broadcast arrives.
     */
    private String mBookTitle;

    /**
     * Id of the last adapter item that already started a page load, so repeated scroll callbacks
     * at the same list end do not grow mOffset twice; null after a filter change.
     */
    private String lastLoaded = null;
    /**
     * Acts as the LIMIT of the local query and grows by 20 per page: doSync and the scroll
     * listener add 20, and onLoadFinished can subtract 20 before syncing again.
     */
    private int mOffset = 0;
    /**
     * Number of books the previous load produced, compared with the next load to detect that the
     * local rows ran out.
     */
    private int previousCount;
    /**
     * LIMIT used by the previous load, so that a reload without a larger LIMIT does not sync.
     */
    private int previousOffset;

    /**
     * Created lazily by getDatabase and reused by every loader.
     */
    private SyreliaDatabase mDatabase;

    /**
     * Synchronized because the loaders call this from their background threads, and it must not
     * create two database objects at once.
     */
    private synchronized SyreliaDatabase getDatabase() {
        if (mDatabase == null)
            mDatabase = new SyreliaDatabase(Utils.getContext());
        return mDatabase;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment cannot work without its ids, so missing arguments fail fast here instead of
        // in a later query.
        final Bundle args = getArguments();
        if (args == null)
            throw new IllegalArgumentException("No arguments specified");

        LOGE(TAG, "onCreateView");

        mAuthorId = args.getString("authorId");
        mPublisherId = args.getString("publisherId");
        mGenreId = args.getString("genreId");
        mBookTitle = args.getString("book_title");

        // Created here so that onViewCreated can attach it below the sorting bar and use it as the
        // list's empty view.
        mEmpty = new EmptyView(getActivity(), R.string.empty_filter_title, 0, 0, null);

        // Sets the activity title while the view is being created, before the header shows any
        // count.
        Utils.changeActivityTitle(getActivity(), getString(R.string.related_books));
        return inflater.inflate(R.layout.fragment_list_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RadioGroup radioGroup = view.findViewById(R.id.filter_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Storing the new filter first matters because startOverWithFiltering, doSync and
                // the next onCreateLoader all read mCheckedRadio.
                mCheckedRadio = checkedId;
                startOverWithFiltering();
            }
        });

        mListView = view.findViewById(R.id.swipe_listview);
        // The adapter starts empty and is filled only in onLoadFinished.
        mAdapter = new BooksAdapter(getActivity(), new ArrayList<Book>(), mListView);

        // mEmpty is created in onCreateView, so this block runs on each normal view creation.
        if (mEmpty != null) {
            mEmpty.showProgress();
            ((ViewGroup)mListView.getParent()).addView(mEmpty);
            // The cast requires the list's parent to be a RelativeLayout, so that the progress
            // view can sit below the sorting bar.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mEmpty.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.sorting_linearlayout_view);
            mEmpty.setLayoutParams(params);
            // The list shows this view, with its progress indicator, while the adapter has no
            // rows.
            mListView.setEmptyView(mEmpty);
        }

        // The adapter and scroll listener are set before the first sync, so the results from that
        // sync have a list to fill.
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mEndlessScrollListener);
        // Starts the first page; mOffset goes from 0 to 20 and the server is also asked for the
        // total count.
        doSync(null);

        mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {}

            @Override
            public void onClosed(int position, boolean fromRight) {}

            @Override
            public void onListChanged() {}

            @Override
            public void onMove(int position, float x) {}

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                LogUtils.LOGE("swipe", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                LogUtils.LOGE("swipe", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                LogUtils.LOGE("swipe", String.format("onClickFrontView %d", position));
                // A click can arrive after the fragment has left its activity, and no intent can
                // be started then.
                if (getActivity() == null)
                    return;

                // The position indexes the adapter's sorted books, so the detail screen opens the
                // book the user saw at that row.
                String bookId = mAdapter.getItem(position).getId();
                Intent detailIntent = new Intent(getActivity(), BookActivity.class);
                detailIntent.putExtra("bookId", bookId);
                getActivity().startActivity(detailIntent);
            }

            @Override
            public void onClickBackView(int position) {
                LogUtils.LOGE("swipe", String.format("onClickBackView %d", position));
                // A click on the back view only closes the swiped row again.
                mListView.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {}
        });

        mHeaderTextView = view.findViewById(R.id.headerTextView);
        FontUtils.getInst().setBrandonMed(mHeaderTextView);
        FontUtils.getInst().setBrandonMed((RadioButton)view.findViewById(R.id.filter_author));
        FontUtils.getInst().setBrandonMed((RadioButton)view.findViewById(R.id.filter_genre));
        FontUtils.getInst().setBrandonMed((RadioButton)view.findViewById(R.id.filter_publisher));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // New receiver objects are created on each attach, so onDetach always unregisters the same
        // instances.
        mSameAuthorLoadingReceiver = new SameAuthorLoadingReceiver();
        mSameGenreLoadingReceiver = new SameGenreLoadingReceiver();
        mSamePublisherLoadingReceiver = new SamePublisherLoadingReceiver();
        mTotalBooksReceiver = new TotalBooksReceiver();
        // Each loading receiver handles broadcasts for one sync method, so all three are
        // registered whatever filter is current.
        Utils.registerLoadingReceiver(getActivity(), mSameAuthorLoadingReceiver);
        Utils.registerLoadingReceiver(getActivity(), mSameGenreLoadingReceiver);
        Utils.registerLoadingReceiver(getActivity(), mSamePublisherLoadingReceiver);
        // The total count arrives as a local broadcast with this action and updates the header.
        LocalBroadcastManager.getInstance(Utils.getContext()).registerReceiver(mTotalBooksReceiver, new IntentFilter("com.syrelia.app.TOTAL_BOOKS"));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Mirrors onAttach; the action of each receiver is tied to this fragment's activity, so
        // none should outlive the attachment.
        getActivity().unregisterReceiver(mSameAuthorLoadingReceiver);
        getActivity().unregisterReceiver(mSameGenreLoadingReceiver);
        getActivity().unregisterReceiver(mSamePublisherLoadingReceiver);
        LocalBroadcastManager.getInstance(Utils.getContext()).unregisterReceiver(mTotalBooksReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With notifyForDescendants false, only changes to these exact URIs reload the list.
        Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.Books.CONTENT_URI, false, mObserver);
        Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.BooksLists.CONTENT_URI, false, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // One call removes the observer from both URIs.
        Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    // do next sync for data continuation from server
    private void doSync(String lastId) {

        // Adds 20 to mOffset before the request; needCount is true only when mOffset was 0, which
        // is the first page after a reset. Example: 0 becomes 20 and asks for the count, and 20
        // becomes 40 and does not.
        boolean needCount = (mOffset += 20) == 20;
        // Each branch requests 20 more books after lastId for the current filter; an unmatched id
        // still raises mOffset but sends nothing.
        switch (mCheckedRadio) {
            case R.id.filter_author:
                SyncServiceHelper.getInst().trySyncSameAuthor(mAuthorId, "20", lastId, needCount);
                break;
            case R.id.filter_genre:
                SyncServiceHelper.getInst().trySyncSameGenre(mGenreId, "20", lastId, needCount);
                break;
            case R.id.filter_publisher:
                SyncServiceHelper.getInst().trySyncSamePublisher(mPublisherId, "20", lastId, needCount);
                break;
        }
    }

    private class TotalBooksReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getString and the header view need an attached fragment.
            if (getActivity() == null)
                return;

            // Checks that the action is the one in the registered filter before it reads the
            // extra.
            if (intent.getAction() != null && intent.getAction().equals("com.syrelia.app.TOTAL_BOOKS")) {

                String totalNumber = intent.getStringExtra("total_books");
                // Both the total from the extra and the book title are passed as format arguments
                // to the string resource.
                String labelText = getString(R.string.total_books_filter, totalNumber, mBookTitle);
                mHeaderTextView.setText(labelText);
                mHeaderTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SameAuthorLoadingReceiver extends LoadingReceiver {

        /**
         * The three loading receivers differ only in the ApiMethod returned here.
         */
        @Override
        public String getMethod() {
            return ApiMethod.SAME_AUTHOR.getDescription();
        }

        @Override
        public void onLoadStarted() {}

        @Override
        public void onLoadEnded(int batchSize) {

            // A batch of 0 books stops the spinner, and the empty view is then left with its empty
            // text; a batch with rows reaches the list through the content observer.
            if (mEmpty != null && batchSize == 0) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle extras) {
            // Any info broadcast for this method stops the spinner too.
            if (mEmpty != null)
                mEmpty.hideProgress();
        }
    }

    private class SameGenreLoadingReceiver extends LoadingReceiver {

        /**
         * Same handling as the author receiver, for genre syncs.
         */
        @Override
        public String getMethod() {
            return ApiMethod.SAME_GENRE.getDescription();
        }

        @Override
        public void onLoadStarted() {}

        @Override
        public void onLoadEnded(int batchSize) {

            if (mEmpty != null && batchSize == 0) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle extras) {
            if (mEmpty != null)
                mEmpty.hideProgress();
        }
    }

    private class SamePublisherLoadingReceiver extends LoadingReceiver {

        /**
         * Same handling as the author receiver, for publisher syncs.
         */
        @Override
        public String getMethod() {
            return ApiMethod.SAME_PUBLISHER.getDescription();
        }

        @Override
        public void onLoadStarted() {}

        @Override
        public void onLoadEnded(int batchSize) {

            if (mEmpty != null && batchSize == 0) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle extras) {
            if (mEmpty != null)
                mEmpty.hideProgress();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The loader is built for the filter current at creation. It stays null if mCheckedRadio
        // matches none of the three radio ids.
        CursorLoader loader = null;

        switch (mCheckedRadio) {
            case R.id.filter_author:
                // The arguments bind in the order of the placeholders in the table string: content
                // and author id inside the subquery, then content again in the outer join.
                final String[] sarg0 = { "20", mAuthorId, "20" };
                loader = new CursorLoader(Utils.getContext()) {

                    // mOffset is read when the background load runs, not when the loader is made,
                    // so the LIMIT follows the latest page count.
                    @Override
                    public Cursor loadInBackground() {

                        // paged distinct books are wrapped as a subquery and joined again for the full projection
                        String bookViewRows = "(" + SQLiteQueryBuilder.buildQueryString(
                                true,
                                "books LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?) books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id INNER JOIN (SELECT * FROM books_authors WHERE id_author=?) books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id",
                                new String[] {
                                    "books._id",
                                    "books.id",
                                    "books.id_publisher",
                                    "books.cover",
                                    "books.rating",
                                    "books.title",
                                    "books.date_rated",
                                    "books.total_readers",
                                    "books.total_pages",
                                    "books.most_read",
                                    "books.featured_pos",
                                    "books.relevance_order",
                                    "books.last_review_id",
                                    "books.first_author_name",
                                    "books.last_author_name",
                                    "books.id_provider",
                                    "books.ePub",
                                    "books.description",
                                    "books.isbn",
                                    "books.nr_ratings",
                                    "books.nr_pages",
                                    "books.size",
                                    "books.language",
                                    "books.date_published",
                                    "books.has_bookmarks",
                                    "books.offline_path",
                                    "books.position",
                                    "books.date_read",
                                    "books.unavailable",
                                    "books.pricetier",
                                    "books.start_date",
                                    "books.start_date_string",
                                    "books.expiration_date",
                                    "books.expiration_date_string",
                                    "books.score",
                                    "books.progress",
                                    "books.a_index",
                                    "books.a_position",
                                },
                                null,
                                null,
                                null,
                                "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC",
                                mOffset + "")
                                + ") books LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?)books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id";

                        // The selection is null, so the argument array binds only to the
                        // placeholders in the table string. The outer joins restore author, genre,
                        // publisher and provider columns, and a book can appear in several rows.
                        // The same ORDER BY keeps these rows in subquery order.
                        Cursor cursor = getDatabase().getReadableDatabase().query(
                                bookViewRows,
                                QueryBooks.PROJECTION_WITH_ALL,
                                null,
                                sarg0,
                                null,
                                null,
                                "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC",
                                null
                        );

                        // The cursor goes to onLoadFinished, where DatabaseHelper turns it into
                        // Book objects.
                        return cursor;
                    }
                };
                break;
            case R.id.filter_genre:
                // Genre id and content value, once for the inner subquery and once for the outer
                // join, match the four placeholders in order.
                final String[] sarg1 = { mGenreId, "21", mGenreId, "21" };
                // Same two-level query as the author case, but the genre filter is also an inner
                // join in the outer query, so only rows for that genre come back.
                loader = new CursorLoader(Utils.getContext()) {

                    @Override
                    public Cursor loadInBackground() {

                        String bookViewRows = "(" + SQLiteQueryBuilder.buildQueryString(
                                true,
                                "books INNER JOIN (SELECT * FROM books_genres WHERE books_genres.id_genre=?) books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?)books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id",
                                new String[] {
                                        "books._id",
                                        "books.id",
                                        "books.id_publisher",
                                        "books.cover",
                                        "books.rating",
                                        "books.title",
                                        "books.date_rated",
                                        "books.total_readers",
                                        "books.total_pages",
                                        "books.most_read",
                                        "books.featured_pos",
                                        "books.relevance_order",
                                        "books.last_review_id",
                                        "books.first_author_name",
                                        "books.last_author_name",
                                        "books.id_provider",
                                        "books.ePub",
                                        "books.description",
                                        "books.isbn",
                                        "books.nr_ratings",
                                        "books.nr_pages",
                                        "books.size",
                                        "books.language",
                                        "books.date_published",
                                        "books.has_bookmarks",
                                        "books.offline_path",
                                        "books.position",
                                        "books.date_read",
                                        "books.unavailable",
                                        "books.pricetier",
                                        "books.start_date",
                                        "books.start_date_string",
                                        "books.expiration_date",
                                        "books.expiration_date_string",
                                        "books.score",
                                        "books.progress",
                                        "books.a_index",
                                        "books.a_position",
                                },
                                null, null, null,
                                "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC",
                                mOffset + "")
                                + ") books INNER JOIN (SELECT * FROM books_genres WHERE books_genres.id_genre=?) books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?)books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id";

                        Cursor cursor = getDatabase().getReadableDatabase().query(
                                bookViewRows,
                                QueryBooks.PROJECTION_WITH_ALL,
                                null,
                                sarg1,
                                null,
                                null,
                                "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC",
                                null
                        );

                        return cursor;
                    }
                };
                break;
            case R.id.filter_publisher:
                // Content value and publisher id, once inside the subquery and once outside, match
                // the four placeholders in order.
                final String[] sarg2 = { "22", mPublisherId, "22", mPublisherId };
                // Same two-level query as the author case, but the publisher restriction is an
                // inner join in both the subquery and the outer query.
                loader = new CursorLoader(Utils.getContext()) {

                    @Override
                    public Cursor loadInBackground() {

                        String bookViewRows = "(" + SQLiteQueryBuilder.buildQueryString(
                                true,
                                "books LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?) books_content ON books.id=books_content.id_book INNER JOIN (SELECT * FROM publishers WHERE publishers.id=?) publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id",
                                new String[] {
                                        "books._id",
                                        "books.id",
                                        "books.id_publisher",
                                        "books.cover",
                                        "books.rating",
                                        "books.title",
                                        "books.date_rated",
                                        "books.total_readers",
                                        "books.total_pages",
                                        "books.most_read",
                                        "books.featured_pos",
                                        "books.relevance_order",
                                        "books.last_review_id",
                                        "books.first_author_name",
                                        "books.last_author_name",
                                        "books.id_provider",
                                        "books.ePub",
                                        "books.description",
                                        "books.isbn",
                                        "books.nr_ratings",
                                        "books.nr_pages",
                                        "books.size",
                                        "books.language",
                                        "books.date_published",
                                        "books.has_bookmarks",
                                        "books.offline_path",
                                        "books.position",
                                        "books.date_read",
                                        "books.unavailable",
                                        "books.pricetier",
                                        "books.start_date",
                                        "books.start_date_string",
                                        "books.expiration_date",
                                        "books.expiration_date_string",
                                        "books.score",
                                        "books.progress",
                                        "books.a_index",
                                        "books.a_position",
                                },
                                null, null, null,
                                "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC",
                                mOffset + "")
                                + ") books LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?) books_content ON books.id=books_content.id_book INNER JOIN (SELECT * FROM publishers WHERE publishers.id=?) publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id";

                        Cursor cursor = getDatabase().getReadableDatabase().query(
                                bookViewRows,
                                QueryBooks.PROJECTION_WITH_ALL,
                                null,
                                sarg2,
                                null,
                                null,
                                "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC",
                                null
                        );

                        return cursor;
                    }
                };
                break;
        }

        // LoaderManager delivers this loader's cursor to onLoadFinished.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A load can finish after the fragment has left its activity; then the result is dropped
        // and no sync starts.
        if (getActivity() == null)
            return;

        LOGE(TAG, "[Cursor count]: " + cursor.getCount());

        boolean needSync = false;
        String lastId = null;

        // Conversion runs only when the cursor is open, and both needSync and previousCount stay
        // as they were when it is closed.
        if (!cursor.isClosed()) {
            // Turns the possibly repeated rows into a list of Book objects, which is sorted again
            // below.
            List<Book> books = DatabaseHelper.getInst().getBooksForCursor(cursor);

            if (books != null) {
                // Books are ordered by rating, highest first, and books whose ratings differ by
                // less than 0.01 go by numeric id, highest first. Example: ratings 4.5 and 4.2
                // give a diff of -0.3, so -30, and the 4.5 book comes first.
                Collections.sort(books, new Comparator<Book>() {
                    @Override
                    public int compare(Book lhs, Book rhs) {

                        float ratingLHS = lhs.getRating();
                        float ratingRHS = rhs.getRating();

                        float diff = ratingRHS - ratingLHS;

                        if (Math.abs(diff) < 0.01) {
                            // Ids must be decimal integer strings, or parseInt throws and the load
                            // fails.
                            int idLHS = Integer.parseInt(lhs.getId());
                            int idRHS = Integer.parseInt(rhs.getId());
                            return idRHS - idLHS;
                        } else
                            return (int)(100 * diff);
                    }
                });

                LOGE(TAG, "books count after sort: " + books.size());

                // Replaces the whole list because each load returns all pages so far, from the
                // first book to the current LIMIT.
                mAdapter.clear();
                mAdapter.addAll(books);
                mAdapter.notifyDataSetChanged();
                mAdapter.setNotifyOnChange(false);

                // A reload with a larger LIMIT that returned as many books as the previous one
                // means the local rows ran out. The offset steps back 20 because doSync adds 20
                // again, so the LIMIT stays the same while more rows are fetched from the server.
                // The previous row count is passed as lastId. Example: mOffset 60 with 40 books
                // twice drops to 40, then doSync sets it back to 60.
                int lastOffset = previousOffset;
                previousOffset = mOffset;
                // Example: an empty first load (mOffset 20, previousCount 0 and previousOffset 0)
                // also matches, so mOffset falls to 0 and doSync raises it to 20 with lastId "0"
                // and asks for the count again.
                if (previousCount == books.size() && mOffset != lastOffset) {

                    needSync = true;
                    mOffset -= 20;
                    lastId = previousCount + "";
                }

                // Saved on every load with books, including one that starts a sync, so the next
                // reload compares against this count.
                previousCount = books.size();
            }
        }

        // Runs after the adapter update, so the sync uses the mOffset value that was reduced
        // above.
        if (needSync)
            doSync(lastId);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void startOverWithFiltering() {

        // Empties the list at once so that books from the old filter are not shown while the new
        // filter loads.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mAdapter.setNotifyOnChange(false);
        lastLoaded = null;
        // Resetting mOffset to 0 makes the next doSync treat the request as a first page, with the
        // count.
        mOffset = 0;
        // The scroll listener keeps its own count of the previous total, which must start over
        // with the emptied adapter.
        mEndlessScrollListener.resetPreviousTotal();
        previousCount = 0;
        previousOffset = 0;
        // The new rows reach the list through the content observer, which restarts the loader with
        // the new filter.
        doSync(null);

        // Shows the spinner again in the empty view until a loading receiver hides it.
        mEmpty.showProgress();
    }

    /**
     * Calls onLoad when the user scrolls near the end of the list; the argument is passed to
     * EndlessScrollListener as given.
     */
    private EndlessScrollListener mEndlessScrollListener = new EndlessScrollListener(3) {

        @Override
        public boolean onLoad() {
            // load more...

            LOGE(TAG, "onLoad!!!");
            // An empty list has no last id to page from, so nothing loads until the first results
            // arrive.
            if (mAdapter.getCount() == 0)
                return false;

            // The current last book tells whether this end of the list has already asked for the
            // next page.
            String lastId = mAdapter.getItem(mAdapter.getCount() - 1).getId();
            // The same last id means the previous page request has not yet added any books, so the
            // call is ignored and returns false.
            if (!lastId.equals(lastLoaded)) {
                lastLoaded = lastId;
                // Raises the local LIMIT by one page; onLoadFinished fetches from the server only
                // if this reload finds no extra rows.
                mOffset += 20;
                restartLoader();
                return true;
            }

            return false;
        }
    };

    /**
     * Receivers listening for related books loading and the total books count.
     */
    private SameAuthorLoadingReceiver mSameAuthorLoadingReceiver;
    private SameGenreLoadingReceiver mSameGenreLoadingReceiver;
    private SamePublisherLoadingReceiver mSamePublisherLoadingReceiver;
    private TotalBooksReceiver mTotalBooksReceiver;

    // watcher for books uris
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        // Change notifications from either books URI reload the current filter from the database,
        // which is how newly synced books reach the list.
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null)
                return;

            // Restarting the loader recreates it, so the current filter and mOffset are read
            // again.
            restartLoader();
        }
    };

    private void restartLoader() {
        // Restarting with loader id 1 drops the previous loader and calls onCreateLoader again,
        // which builds the query from the fields mCheckedRadio and mOffset.
        Bundle bundle = new Bundle();
        bundle.putString("id", lastLoaded);
        bundle.putInt("filter", mCheckedRadio);
        getLoaderManager().restartLoader(1, bundle, this);
    }
}
