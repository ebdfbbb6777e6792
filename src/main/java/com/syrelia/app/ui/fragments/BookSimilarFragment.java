/*
 * Shows three horizontal rows for one book: other books in its series, books by the same author,
 * and reading lists that contain it. The book id comes from the fragment arguments, and a sync is
 * started for it. onAttach clears the old similar data and registers content observers and the
 * EventBus. Each of the three load methods reads its repository on a background thread and fills
 * its adapter on the main thread. Any observed database change reloads all three rows. EventBus
 * events supply the series id and name used by the series "see all" link, and an empty signal
 * shows the empty message.
 */
package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.syrelia.app.R;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.books.BooksRepositoryImpl;
import com.syrelia.app.data.repositories.similar.series.SimilarReadingListRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.BookItemSimilarAdapter;
import com.syrelia.app.ui.adapters.BooklistSimilarAdapter;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.DetailsActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.me.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The book similar fragment for similar books.
 */
public class BookSimilarFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(BookSimilarFragment.class);
    /**
     * Set from the "bookId" argument in onCreateView; it is passed to the sync and to the author
     * and booklist "see all" screens.
     */
    private String mBookId = null;

    private HorizontalListView mListSameSeries;
    private HorizontalListView mListSameAuthor;
    private HorizontalListView mListBooklists;

    private View mMoreSameSeries = null;
    private View mMoreSameAuthor = null;
    private View mMoreBooklists = null;

    private View mMoreSameSeriesLine = null;
    private View mMoreSameAuthorLine = null;
    private View mMoreSameBooklistLine = null;

    private BookItemSimilarAdapter mSameSeriesAdapter;
    private BookItemSimilarAdapter mSameAuthorAdapter;
    private BooklistSimilarAdapter mBooklistsAdapter;

    private TextView mEmptyLists = null;
    private ProgressBar mProgress;
    /**
     * Stays -1 and "" until a TYPE_SIMILAR_SERIES_INFO event arrives, so a series "see all" tap
     * before that sends id "-1" and an empty name.
     */
    private int mSeriesId = -1;
    private String mSeriesName = "";
    private LinearLayout mLinearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mBookId = getArguments().getString("bookId");
        }

        // Neither the sync nor the "see all" screens can work without a book, so a missing or null
        // argument fails at once instead of showing an empty screen.
        if (mBookId == null)
            throw new IllegalArgumentException("no book id supplied");

        //start sync
        SyncServiceHelper.getInst().trySyncSimilarBooks(mBookId);
        // Inflating with a null parent means the layout's root layout params are not applied from
        // a container; the view is attached by the fragment manager.
        return inflater.inflate(R.layout.fragment_book_similar, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListSameSeries = (HorizontalListView) view.findViewById(R.id.list_same_series);
        mListSameAuthor = (HorizontalListView) view.findViewById(R.id.list_same_author);
        mListBooklists = (HorizontalListView) view.findViewById(R.id.list_booklists);

        // The adapters start with empty lists; the load methods called at the end of this method
        // clear them and fill them once repository data arrives.
        mSameSeriesAdapter = new BookItemSimilarAdapter(getActivity(), new ArrayList<>(), true);
        mSameAuthorAdapter = new BookItemSimilarAdapter(getActivity(), new ArrayList<>(), false);
        mBooklistsAdapter = new BooklistSimilarAdapter(getActivity(), new ArrayList<>());

        mListSameSeries.setAdapter(mSameSeriesAdapter);
        mListSameAuthor.setAdapter(mSameAuthorAdapter);
        mListBooklists.setAdapter(mBooklistsAdapter);

        TextView seeAllSameSeries = (TextView) view.findViewById(R.id.text_see_all_same_series);
        TextView seeAllSameAuthor = (TextView) view.findViewById(R.id.text_see_all_same_author);
        TextView seeAllBooklists = (TextView) view.findViewById(R.id.text_see_all_booklists);
        mEmptyLists = (TextView) view.findViewById(R.id.text_book_similar_empty);
        FontUtils fontUtils = FontUtils.getInst();
        fontUtils.setBrandonMed(seeAllSameSeries);
        fontUtils.setBrandonMed(seeAllSameAuthor);
        fontUtils.setBrandonMed(seeAllBooklists);
        fontUtils.setBrandonMed(mEmptyLists);

        // The content is hidden and the spinner shown until the first non-empty result from any of
        // the three loads makes the container visible and hides the spinner.
        mLinearLayout = (LinearLayout)view.findViewById(R.id.linear_layout_similar);
        mLinearLayout.setVisibility(View.GONE);

        mProgress = (ProgressBar) view.findViewById(R.id.empty_progress);
        mProgress.setVisibility(View.VISIBLE);

        mMoreSameSeriesLine = view.findViewById(R.id.list_same_series_line);
        mMoreSameAuthorLine = view.findViewById(R.id.list_same_author_line);
        mMoreSameBooklistLine = view.findViewById(R.id.list_same_booklist_line);

         /*
            Set click listeners for list items and see more buttons
         */
        mListSameAuthor.setOnItemClickListener(itemClick);
        // The series and author rows share one listener, because both adapters hold Book items and
        // clicking either opens the book screen.
        mListSameSeries.setOnItemClickListener(itemClick);
        mListBooklists.setOnItemClickListener(listClick);

        mMoreSameSeries = view.findViewById(R.id.layout_same_series);
        // Each section header gets its own listener instance holding its layout id, and onClick
        // switches on that id to build the right intent.
        mMoreSameSeries.setOnClickListener(new MoreClickListener(R.id.layout_same_series));
        mMoreSameAuthor = view.findViewById(R.id.layout_same_author);
        mMoreSameAuthor.setOnClickListener(new MoreClickListener(R.id.layout_same_author));
        mMoreBooklists = view.findViewById(R.id.layout_booklists);
        mMoreBooklists.setOnClickListener(new MoreClickListener(R.id.layout_booklists));

        // The three loads run at the same time and can finish in any order; each one shows or
        // hides only its own row and the shared container and spinner.
        getBookSimilar();
        getSimilarReadingList();
        getBookSimilarAuthor();
    }

    /**
     * Listener class to handle see more clicks
     */
    private class MoreClickListener implements View.OnClickListener {
        /**
         * The layout id of the tapped header; zero is treated as no target.
         */
        private int id;

        /**
         * Constructor
         *
         * @param id the id of the view pressed
         */
        public MoreClickListener(int id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Also skips taps that come in after the fragment has left its activity, since the
            // intent needs a context.
            if (id == 0 || getActivity() == null) return;

            Intent intent = new Intent(getActivity(), DetailsActivity.class);

            switch (id) {
                case R.id.layout_same_author:
                    intent.putExtra("id", mBookId);
                    intent.putExtra("type", BooksSimilarMoreFragment.TYPE_SAME_AUTHOR);
                    // The author and booklist screens get their items as a sticky event, so the
                    // next screen can read the already loaded adapter data when it registers. The
                    // series screen gets only the id, name and count.
                    EventBus.getDefault().postSticky(new BaseEvent(BaseEvent.TYPE_SIMILAR_AUTHOR, mSameAuthorAdapter.getData()));
                    break;
                case R.id.layout_same_series:
                    intent.putExtra("id", "" + mSeriesId);
                    intent.putExtra("name", mSeriesName);
                    intent.putExtra("type", BooksFragment.TYPE_SERIES);
                    // The count comes from the adapter, so it is the number of distinct series
                    // books shown, not a total from the server.
                    intent.putExtra("total_books", mSameSeriesAdapter.getCount());
                    break;
                case R.id.layout_booklists:
                    intent.putExtra("id", mBookId);
                    intent.putExtra("type", BooklistSimilarFragment.TYPE_SAME_BOOKLIST);
                    EventBus.getDefault().postSticky(new BaseEvent(BaseEvent.TYPE_SIMILAR_BOOKLIST, mBooklistsAdapter.getData()));
                    break;
            }

            // An id that matches no case still starts the details screen, with no extras.
            getActivity().startActivity(intent);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by EventBus for each BaseEvent posted while this fragment is registered, that is
     * between onAttach and onDetach. Only the two types below are handled; others are ignored.
     */
    public void onEvent(BaseEvent event) {
        if (event == null) return;

        if (event.getType() == BaseEvent.TYPE_SIMILAR_EMPTY) {
            // Only this event shows the empty message. Empty results in the load methods just hide
            // their own row and the spinner.
            mEmptyLists.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }

        if (event.getType() == BaseEvent.TYPE_SIMILAR_SERIES_INFO) {
            JSONObject seriesInfo = (JSONObject) event.getData();
            // Stores the series id and name for the series "see all" intent. The event data must
            // be a JSONObject with "id" and "name" keys.
            mSeriesId = seriesInfo.getInt("id");
            mSeriesName = seriesInfo.getString("name");
            LogUtils.LOGE(TAG, "[onEvent]: series: id: " + mSeriesId + " - name: " + mSeriesName);
        }
    }

    /**
     * The listener for book item clicks
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //get clicked book
            Book book = (Book) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), BookActivity.class);
            intent.putExtra("bookId", book.getId());
            startActivity(intent);
        }
    };

    /**
     * The listener for booklist clicks
     */
    private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opening a reading list needs a connection; when offline only an alert is shown and
            // nothing is started.
            if (Utils.isOnline()) {
                //get clicked reading list
                ReadingList readingList = (ReadingList) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), ListContainerActivity.class);
                intent.putExtra("id", readingList.getId());
                // Lists owned by the signed-in user are opened as their own; any other owner id
                // marks them as someone else's.
                intent.putExtra("is_others", !readingList.getUserId().equals(UserUtils.getUserId()));
                intent.putExtra("name", readingList.getName());
                intent.putExtra("total_books", mBooklistsAdapter.getItem(position).getBooksNr());
                startActivity(intent);
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    };

    /**
     * Each Handler is created when the fragment object is built, so onChange runs on the thread
     * that built the fragment.
     */
    private HomeContentObserver mObserverSeries = new HomeContentObserver(
            new Handler());
    private HomeContentObserver mObserverAuthors = new HomeContentObserver(
            new Handler());
    private HomeContentObserver mObserveBooklistSimilar = new HomeContentObserver(
            new Handler());

    /**
     * Reacts to any change in the observed tables by reloading all three rows, whichever table
     * changed.
     */
    class HomeContentObserver extends ContentObserver {

        public HomeContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A change can be delivered after the fragment has detached; the repositories need the
            // activity as context, so nothing is reloaded then.
            if (getActivity() == null) {
                return;
            }
        /*
        Update view for changed list
		 */

            getSimilarReadingList();
            getBookSimilarAuthor();
            getBookSimilar();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
		/*
        Cleanup for old sync data
		 */
        DatabaseHelper.getInst().deleteBookByContent(27);
        DatabaseHelper.getInst().deleteBookByContent(26);
        DatabaseHelper.getInst().deleteBookListSimilar();
        // Registered with notifyForDescendants set to true, so changes to child URIs also notify.
        // The series and booklist observers both watch the same URI, so one change there calls
        // onChange on both.
        getActivity().getContentResolver().registerContentObserver(
                SyreliaContract.BooklistsSimilar.CONTENT_URI, true, mObserverSeries);

        getActivity().getContentResolver().registerContentObserver(
                SyreliaContract.Books.CONTENT_URI, true, mObserverAuthors);

        getActivity().getContentResolver().registerContentObserver(
                SyreliaContract.BooklistsSimilar.CONTENT_URI, true, mObserveBooklistSimilar);

        // Registration must come after the observers are in place and before the sync posts its
        // events, or the series info and empty signals would be missed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // EventBus is unregistered first so no event reaches views that are being torn down; the
        // same cleanup as onAttach then deletes the similar data this screen used.
        EventBus.getDefault().unregister(this);
		/*
        Cleanup for old sync data
		 */
        DatabaseHelper.getInst().deleteBookByContent(27);
        DatabaseHelper.getInst().deleteBookByContent(26);
        DatabaseHelper.getInst().deleteBookListSimilar();
        getActivity().getContentResolver().unregisterContentObserver(mObserverSeries);
        getActivity().getContentResolver().unregisterContentObserver(mObserverAuthors);
        getActivity().getContentResolver().unregisterContentObserver(mObserveBooklistSimilar);
    }

    /**
     * Loads the similar author books into the same author list
     *
     */
    public void getBookSimilarAuthor() {
        // Reads the same-author books on the io scheduler and delivers them on the main thread,
        // where views and the adapter may be changed.
        BooksRepositoryImpl.getInstance(getActivity()).getSimilarAuthor()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<Book>>("BookSimilarAuthor") {
                    @Override
                    public void onNext(List<Book> similarAuthors) {
                        // A null or empty list hides only this row; other rows and the empty
                        // message are left alone.
                        if (similarAuthors != null && similarAuthors.size() > 0) {
                            mLinearLayout.setVisibility(View.VISIBLE);
                            mListSameAuthor.setVisibility(View.VISIBLE);
                            mMoreSameAuthor.setVisibility(View.VISIBLE);
                            mMoreSameAuthorLine.setVisibility(View.VISIBLE);
                            mEmptyLists.setVisibility(View.GONE);
                            mProgress.setVisibility(View.GONE);

                            //filter duplicates
                            Set<Book> filterSet = new HashSet<>(similarAuthors);
                            //clear adapter and add results
                            mSameAuthorAdapter.clear();
                            mSameAuthorAdapter.addAll(filterSet);
                        } else {
                            mProgress.setVisibility(View.GONE);
                            mListSameAuthor.setVisibility(View.GONE);
                            mMoreSameAuthor.setVisibility(View.GONE);
                            mMoreSameAuthorLine.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Get books which are in the same series as the given book
     *
     */
    public void getBookSimilar() {
        // Reads the series books on io, sorts them on the computation scheduler so the main thread
        // is not blocked, then delivers the list on the main thread.
        BooksRepositoryImpl.getInstance(getActivity()).getSimilarSeries()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(new Func1<List<Book>, List<Book>>() {
                    @Override
                    public List<Book> call(List<Book> books) {
                        // Sorts the list in place and returns the same list. It sorts by series
                        // position from high to low, then by date added.
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book lhs, Book rhs) {
                                // Positions are strings; null or empty ones count as 0. A
                                // non-numeric position makes parseInt throw, and RxJava then sends
                                // the error to the observer instead of onNext.
                                int position1 = (lhs.getPosition()!=null && !lhs.getPosition().isEmpty())?Integer.parseInt(lhs.getPosition()):0;
                                int position2 = (rhs.getPosition()!=null && !rhs.getPosition().isEmpty())?Integer.parseInt(rhs.getPosition()):0;

                                // Subtracting lhs from rhs puts higher positions first: for lhs
                                // "3" and rhs "1" the result is 1 - 3 = -2, so position 3 sorts
                                // before position 1.
                                int compare = position2 - position1;

                                if (compare == 0) {
                                    // Same
                                    if (rhs.getDateAdded() != null && lhs.getDateAdded() == null) {
                                        compare = -1;
                                    } else if (rhs.getDateAdded() != null || lhs.getDateAdded() != null) {
                                        if (rhs.getDateAdded() == null && lhs.getDateAdded() != null) {
                                            compare = 1;
                                        } else {
                                            // This branch is reached only when both dates are
                                            // non-null, since the earlier checks handle every case
                                            // where one of them is null.
                                            compare = rhs.getDateAdded().compareTo(lhs.getDateAdded());
                                        }
                                    }
                                }
                                return compare;
                            }
                        });
                        return books;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<Book>>("BookSimilarSeries") {
                    @Override
                    public void onNext(List<Book> similarSeries) {
                        if (similarSeries != null && similarSeries.size() > 0) {
                            mLinearLayout.setVisibility(View.VISIBLE);
                            mListSameSeries.setVisibility(View.VISIBLE);
                            mMoreSameSeries.setVisibility(View.VISIBLE);
                            mMoreSameSeriesLine.setVisibility(View.VISIBLE);
                            mEmptyLists.setVisibility(View.GONE);
                            mProgress.setVisibility(View.GONE);

                            //filter duplicates, keeping the sorted order
                            Set<Book> filterSet = new LinkedHashSet<Book>(similarSeries);
                            //clear adapter and add results
                            mSameSeriesAdapter.clear();
                            mSameSeriesAdapter.addAll(filterSet);
                        } else {
                            mProgress.setVisibility(View.GONE);
                            mListSameSeries.setVisibility(View.GONE);
                            mMoreSameSeries.setVisibility(View.GONE);
                            mMoreSameSeriesLine.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Loads up to 10 similar reading lists into the booklists list
     *
     */
    public void getSimilarReadingList() {
        // Asks for at most 10 reading lists, so the booklist row and the sticky event for its "see
        // all" screen hold at most 10 lists.
        SimilarReadingListRepositoryImpl.getInstance(getActivity()).getSimilarReadingListWithLimit(10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<ReadingList>>("SimilarSeries") {
                    @Override
                    public void onNext(List<ReadingList> similarReadingList) {
                        if (similarReadingList != null && similarReadingList.size() > 0) {
                            mLinearLayout.setVisibility(View.VISIBLE);
                            mListBooklists.setVisibility(View.VISIBLE);
                            mMoreBooklists.setVisibility(View.VISIBLE);
                            mMoreSameBooklistLine.setVisibility(View.VISIBLE);
                            mEmptyLists.setVisibility(View.GONE);
                            mProgress.setVisibility(View.GONE);

                            //filter duplicates
                            Set<ReadingList> filterSet = new HashSet<>(similarReadingList);
                            //clear adapter and add results
                            mBooklistsAdapter.clear();
                            mBooklistsAdapter.addAll(filterSet);
                        } else {
                            mProgress.setVisibility(View.GONE);
                            mListBooklists.setVisibility(View.GONE);
                            mMoreBooklists.setVisibility(View.GONE);
                            mMoreSameBooklistLine.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
