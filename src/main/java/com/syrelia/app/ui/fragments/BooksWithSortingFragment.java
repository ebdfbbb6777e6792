/*
 * Shows a swipeable list of books for either one genre or one search query, with a bar of sort
 * buttons above it. Each new sort or search asks the sync service for a page of 20 books. Changes
 * to the books tables, reported through a content observer, restart a CursorLoader. The loader
 * reads up to mOffset distinct books from the local SQLite database in SQL order, and
 * onLoadFinished sorts them again in Java before filling the adapter. Scrolling near the end
 * raises mOffset to show more local rows; when a reload brings no new rows, the next server page
 * is requested, while broadcast receivers update the total-count header and stop the empty view's
 * spinner.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.syrelia.app.R;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Genre;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.provider.SyreliaDatabase;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SortingMethods;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.BookWithAdsAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.widgets.TriRadioButton;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ISearchable;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Needs an argument bundle with an int "fragment_type" of TYPE_GENRE or TYPE_SEARCH; genre mode
 * also needs a string "id" for the genre. In search mode the query arrives later through
 * doSearch(String).
 */
public class BooksWithSortingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearchable {

    private static final String TAG = LogUtils.makeLogTag(BooksWithSortingFragment.class);
	private static final int LOADER_GENRES = 1;
    private static final int LOADER_SEARCH = 2;
    /**
     * Values of the "fragment_type" argument. Each one selects a loader id, an empty-view title
     * and a default sort in onCreateView.
     */
    public static final int TYPE_GENRE = 101;
    public static final int TYPE_SEARCH = 102;

	private BookWithAdsAdapter mAdapter;
    /**
     * Set to LOADER_GENRES or LOADER_SEARCH in onCreateView and then used for every restartLoader
     * and doSync call, so one fragment runs one kind of query for its whole life.
     */
    private int mLoaderId = -1;
    private String mId;
	/**
	 * Serves both as the LIMIT of the local query and as the running page counter. It moves in
	 * steps of 20: doSync and onLoad add 20, onLoadFinished may take 20 back, and
	 * startOverWithNewSorting resets it to 0.
	 */
	private int mOffset = 0;
	private EmptyView mEmpty;
	private SwipeListView mListView;
	private String lastLoaded = null;
	/**
	 * mSortMethod and mSortingOrder are read both when the SQL ORDER BY is built and by the Java
	 * comparators in onLoadFinished, so they must be set before a sort restarts. mSortingOrder
	 * holds "ASC" or "DESC" and is compared by string equality.
	 */
	private SortingMethods mSortMethod;
	private String mSortingOrder = "DESC";
	private GenreLoadingReceiver mGenreReceiver;
	private SearchLoadingReceiver mSearchReceiver;
	private TotalBooksReceiver mTotalBooksReceiver;
	private TextView mHeaderTextView;
    /**
     * Set by doSearch(String); it is the query sent to the search sync and the one shown in the
     * search header text.
     */
    public String mQuery = null;
    private int mFragmentType;

	/**
	 * Runs when the list is scrolled close to its end. The returned boolean tells the listener
	 * whether a load was started.
	 */
	private EndlessScrollListener mEndlessScrollListener = new EndlessScrollListener(3) {
		@Override
        public boolean onLoad() {
            //CALLED WHEN WE START GETTING TO THE END OF THE LIST
            LogUtils.LOGE(TAG, "onLoad!!!");

            // With no rows there is no last book to key on, so no growth is attempted.
            if (mAdapter.getCount() == 0) {
                return false;
            }
            Book lastBook = mAdapter.getItem(mAdapter.getCount() - 1);

            String prevTop = lastBook.getId();
            // lastLoaded makes each distinct last book trigger one growth only. Repeated scroll
            // callbacks at the same end leave mOffset alone until new rows arrive. It is reset to
            // null when the sorting or the query changes, or when a server page is requested.
            if (!prevTop.equals(lastLoaded)) {
                lastLoaded = prevTop;
                mOffset += 20;

                restartLoader();
                return true;
            }
            return false;
        }
	};

	/**
	 * Number of books shown after the last finished load; onLoadFinished compares the next result
	 * with it to tell whether local data ran out. It is reset to 0 when sorting starts over.
	 */
	private int previousCount;

	private SyreliaDatabase mDatabase;

	/**
	 * Created lazily on first use. It is synchronized because loadInBackground calls it from the
	 * loader's worker thread, so overlapping loads share one instance.
	 */
	private synchronized SyreliaDatabase getDatabase() {
		if (mDatabase == null) {
			mDatabase = new SyreliaDatabase(Utils.getContext());
		}
		return mDatabase;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        final Bundle args = getArguments();
        // The argument bundle is required: a missing bundle, a missing or zero type, an unknown
        // type or, in genre mode, a missing id each ends in IllegalArgumentException.
        if (args == null) {
            throw new IllegalArgumentException("No arguments specified");
        }

        // getInt returns 0 when the key is absent, which is why 0 is rejected next.
        mFragmentType = args.getInt("fragment_type");

        if (mFragmentType == 0) {
            throw new IllegalArgumentException("No fragment type specified");
        }

        switch (mFragmentType) {
            case TYPE_GENRE:
                mLoaderId = LOADER_GENRES;
                mId = args.getString("id");
                mEmpty = new EmptyView(getActivity(), R.string.empty_genre_title, 0, 0, null);
                if (mId == null) {
                    throw new IllegalArgumentException("No genre id specified");
                }
                // Sets the screen title from the locally stored genre, once the genre sync has
                // stored it.
                Genre genre = DatabaseHelper.getInst().getGenreById(mId);
                if (genre != null) {
                    Utils.changeActivityTitle(getActivity(), genre.getName());
                }
                // A genre list starts sorted by average rating; its relevance and genre sort
                // buttons are hidden in onViewCreated.
                mSortMethod = SortingMethods.SORT_AVG_RATING;
                break;
            case TYPE_SEARCH:
                mLoaderId = LOADER_SEARCH;
                mEmpty = new EmptyView(getActivity(), R.string.empty_search_title, 0, 0, null);
                // Search results start in relevance order, and onViewCreated checks the relevance
                // button to match.
                mSortMethod = SortingMethods.SORT_RELEVANCE_ORDER;
                break;
            default:
                throw new IllegalArgumentException("Fragment type not recognized!");
        }

		// Only the layout is inflated here; the views are wired in onViewCreated, which relies on
		// the fields set above.
		return inflater.inflate(R.layout.fragment_list_sorting, container, false);
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Radio buttons onclick listeners

        final TriRadioButton sortByAuthor = (TriRadioButton) view.findViewById(R.id.sort_by_author_radio);
        // A TriRadioButton reports a state rather than a checked flag. STATE_AZ sorts ascending
        // and STATE_ZA descending, and any other state changes nothing. Offline, the sort fields
        // keep their values and an alert is shown instead.
        sortByAuthor.setOnStateChangedListener(new TriRadioButton.OnStateChangedListener() {

            @Override
            public void onStateChanged(int state) {
                if (Utils.isOnline()) {
                    if (state == TriRadioButton.STATE_AZ) {
                        mSortingOrder = "ASC";
                        mSortMethod = SortingMethods.SORT_BY_AUTHOR;
                        sortByAuthor.setText(R.string.sort_by_author_asc);
                        startOverWithNewSorting();
                    } else if (state == TriRadioButton.STATE_ZA) {
                        mSortingOrder = "DESC";
                        mSortMethod = SortingMethods.SORT_BY_AUTHOR;
                        sortByAuthor.setText(R.string.sort_by_author_desc);
                        startOverWithNewSorting();
                    }
                } else {
                    DialogUtils.noInternetAlert(getActivity());
                }
            }
        });

        // When another sort button takes over, this label drops its direction suffix and goes back
        // to the plain text.
        sortByAuthor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    sortByAuthor.setText(R.string.sort_by_author);
                }
            }
        });
        FontUtils.getInst().setBrandonMed(sortByAuthor);

        final TriRadioButton sortByGenre = (TriRadioButton) view.findViewById(R.id.sort_by_genre_radio);
        // In genre mode the query is already limited to one genre, so the genre sort button is
        // hidden and gets no state listener.
        if (mFragmentType == TYPE_GENRE) {
            sortByGenre.setVisibility(View.GONE);
        } else {
            sortByGenre.setOnStateChangedListener(new TriRadioButton.OnStateChangedListener() {

                @Override
                public void onStateChanged(int state) {
                    if (Utils.isOnline()) {
                        if (state == TriRadioButton.STATE_AZ) {
                            mSortingOrder = "ASC";
                            mSortMethod = SortingMethods.SORT_BY_GENRE;
                            sortByGenre.setText(R.string.sort_by_genre_asc);
                            startOverWithNewSorting();
                        } else if (state == TriRadioButton.STATE_ZA) {
                            mSortingOrder = "DESC";
                            mSortMethod = SortingMethods.SORT_BY_GENRE;
                            sortByGenre.setText(R.string.sort_by_genre_desc);
                            startOverWithNewSorting();
                        }
                    } else {
                        DialogUtils.noInternetAlert(getActivity());
                    }
                }
            });
        }
        sortByGenre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    sortByGenre.setText(R.string.sort_by_genre);
                }
            }
        });
        FontUtils.getInst().setBrandonMed(sortByGenre);

        final TriRadioButton sortByPublisher = (TriRadioButton) view.findViewById(R.id.sort_by_publisher_radio);
        sortByPublisher.setOnStateChangedListener(new TriRadioButton.OnStateChangedListener() {

            @Override
            public void onStateChanged(int state) {
                if (Utils.isOnline()) {
                    if (state == TriRadioButton.STATE_AZ) {
                        mSortingOrder = "ASC";
                        mSortMethod = SortingMethods.SORT_BY_PUBLISHER;
                        sortByPublisher.setText(R.string.sort_by_publisher_asc);
                        startOverWithNewSorting();
                    } else if (state == TriRadioButton.STATE_ZA) {
                        mSortingOrder = "DESC";
                        mSortMethod = SortingMethods.SORT_BY_PUBLISHER;
                        sortByPublisher.setText(R.string.sort_by_publisher_desc);
                        startOverWithNewSorting();
                    }
                } else {
                    DialogUtils.noInternetAlert(getActivity());
                }
            }
        });

        sortByPublisher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (!checked) {
                    sortByPublisher.setText(R.string.sort_by_publisher);
                }
            }
        });
        FontUtils.getInst().setBrandonMed(sortByPublisher);

        RadioButton relevanceRadio = (RadioButton) view.findViewById(R.id.sort_relevance);
        if (mFragmentType == TYPE_SEARCH) {
            // Checked before its listener is attached, so no change callback fires here; a
            // callback at this point would reach startOverWithNewSorting while mAdapter is still
            // null.
            relevanceRadio.setChecked(true);
        }
        relevanceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                // Only the newly checked button acts; the uncheck of the previous button is
                // ignored. Unlike the other sorts, relevance starts over without an online check.
                if (checked) {
                    mSortingOrder = "DESC";
                    mSortMethod = SortingMethods.SORT_RELEVANCE_ORDER;
                    startOverWithNewSorting();
                }
            }
        });
        if (mFragmentType == TYPE_GENRE) {
            relevanceRadio.setVisibility(View.GONE);
        }
		FontUtils.getInst().setBrandonMed(relevanceRadio);

		RadioButton mostReadRadio = (RadioButton) view.findViewById(R.id.sort_mostread_radio);
		mostReadRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				// Offline, the alert appears on both the check and the uncheck of this button, and
				// the sort is left unchanged; the newest and rating buttons below behave the same
				// way.
				if (Utils.isOnline()) {
					if (checked) {
						mSortingOrder = "DESC";
						mSortMethod = SortingMethods.SORT_MOST_READ;
						startOverWithNewSorting();
					}
				} else {
                    DialogUtils.noInternetAlert(getActivity());
				}
			}
		});
		FontUtils.getInst().setBrandonMed(mostReadRadio);

		RadioButton newestRadio = (RadioButton) view.findViewById(R.id.sort_newest_radio);
		newestRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (Utils.isOnline()) {
					if (checked) {
						mSortingOrder = "DESC";
						mSortMethod = SortingMethods.SORT_NEWEST;
						startOverWithNewSorting();
					}
				} else {
                    DialogUtils.noInternetAlert(getActivity());
				}
			}
		});
		FontUtils.getInst().setBrandonMed(newestRadio);

		RadioButton avgRatingRadio = (RadioButton) view.findViewById(R.id.sort_avg_rating_radio);
		avgRatingRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if (Utils.isOnline()) {
					if (checked) {
						mSortingOrder = "DESC";
						mSortMethod = SortingMethods.SORT_AVG_RATING;
						startOverWithNewSorting();
					}
				} else {
                    DialogUtils.noInternetAlert(getActivity());
				}
			}
		});
		FontUtils.getInst().setBrandonMed(avgRatingRadio);

		mListView = (SwipeListView) view.findViewById(R.id.swipe_listview);

        // The adapter takes the list view itself, so it is created only after the list has been
        // found.
        mAdapter = new BookWithAdsAdapter(getActivity(), mListView);

        // The empty view is added to the list's parent, whose layout params are cast to
        // RelativeLayout ones, and placed below the sorting bar. Its progress shows until a
        // loading receiver hides it.
        if (mEmpty != null) {
            mEmpty.showProgress();

            ((ViewGroup) mListView.getParent()).addView(mEmpty);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmpty.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.sorting_linearlayout_view);
            mEmpty.setLayoutParams(layoutParams);

            mListView.setEmptyView(mEmpty);
        }

		mListView.setAdapter(mAdapter);
		// Scroll events drive mEndlessScrollListener, which grows mOffset and restarts the loader.
		mListView.setOnScrollListener(mEndlessScrollListener);

		// Requests the first server page with the default sort and no direction; mOffset goes from
		// 0 to 20, so the first-page flag is true.
		doSync(mLoaderId, null, null);

		mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}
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

                // Clicks can arrive after the fragment is detached; without an activity there is
                // nothing to start.
                if (getActivity() == null) {
                    return;
                }

                // Opens the book screen with the clicked book's id under the "bookId" extra.
                String id = mAdapter.getItem(position).getId();
                Intent intent = new Intent(getActivity(), BookActivity.class);
                intent.putExtra("bookId", id);
                getActivity().startActivity(intent);
			}

			@Override
			public void onClickBackView(int position) {
				LogUtils.LOGE("swipe", String.format("onClickBackView %d", position));

				// A click on the back view closes the swiped row with its animation.
				mListView.closeAnimate(position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}

            @Override
            public void onMove(int position, float x) {
            }

            @Override
			public void onListChanged() {
			}
		});
		// The header gets its text and is made visible in TotalBooksReceiver.
		mHeaderTextView = (TextView) view.findViewById(R.id.headerTextView);
		FontUtils.getInst().setBrandonMed(mHeaderTextView);
	}

	/**
	 * Wipes the list and the paging state, then asks the server for the first page in the new
	 * order. Callers set mSortMethod and mSortingOrder first, since doSync and the later load read
	 * them.
	 */
	private void startOverWithNewSorting() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        // Automatic notification is switched off after the explicit refresh, the same pattern
        // onLoadFinished uses after each fill.
        mAdapter.setNotifyOnChange(false);

		lastLoaded = null;
		mOffset = 0;

		// The scroll listener's count, previousCount and lastLoaded are reset together, so the
		// first load after the restart is not taken for an end of local data.
		mEndlessScrollListener.resetPreviousTotal();
		previousCount = 0;

		// mOffset is 0 here, so doSync raises it to 20 and marks this as a first-page request,
		// with no previous count.
		doSync(mLoaderId, mSortingOrder, null);
		// Used without a null check; onCreateView sets mEmpty for both fragment types.
		mEmpty.showProgress();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		mGenreReceiver = new GenreLoadingReceiver();
        mSearchReceiver = new SearchLoadingReceiver();
        mTotalBooksReceiver = new TotalBooksReceiver();

		Utils.registerLoadingReceiver(getActivity(), mGenreReceiver);
        Utils.registerLoadingReceiver(getActivity(), mSearchReceiver);
		LocalBroadcastManager.getInstance(Utils.getContext()).registerReceiver(mTotalBooksReceiver, new IntentFilter("com.syrelia.app.TOTAL_BOOKS"));
	}

	@Override
	public void onDetach() {

        super.onDetach();

		getActivity().unregisterReceiver(mGenreReceiver);
        getActivity().unregisterReceiver(mSearchReceiver);
		LocalBroadcastManager.getInstance(Utils.getContext()).unregisterReceiver(mTotalBooksReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Watches the books and the book-list URIs, exact matches only since notifyForDescendants
		// is false. Registration lasts from onResume to onPause, so database changes reload the
		// list only while the fragment is in the foreground.
		Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.Books.CONTENT_URI, false, mObserver);
		Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.BooksLists.CONTENT_URI, false, mObserver);
	}

	@Override
	public void onPause() {
		super.onPause();

		// One call removes the observer from both URIs it was registered for.
		Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * Receives the local "com.syrelia.app.TOTAL_BOOKS" broadcast, whose total comes as a string
	 * extra "total_books", and writes it into the header using the genre wording, or the search
	 * wording together with mQuery.
	 */
	private class TotalBooksReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals("com.syrelia.app.TOTAL_BOOKS")) {
				String totalBooks = intent.getStringExtra("total_books");

                // There is no default branch, since onCreateView rejects any other type; the
                // header is made visible after either branch.
                switch (mFragmentType) {
                    case TYPE_GENRE:
                        mHeaderTextView.setText(getString(R.string.total_books_genre, totalBooks));
                        break;
					case TYPE_SEARCH:
                        mHeaderTextView.setText(getString(R.string.total_books_search, totalBooks, mQuery));
                        break;
                }

                mHeaderTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Follows the sync of a genre's books, picked out by getMethod. Its callbacks only stop the
	 * empty view's spinner: at the end of a load that brought nothing, or on any info message.
	 */
	private class GenreLoadingReceiver extends LoadingReceiver {
		@Override
		public void onLoadStarted() {
		}

		@Override
		public void onLoadEnded(int total) {
			// A load that brought rows leaves the spinner as is; those rows reach the list through
			// the content observer and the loader.
			if (mEmpty != null && total == 0) {
				mEmpty.hideProgress();
			}
		}

		@Override
		public void onInfo(Bundle intent) {
			if (mEmpty != null) {
				mEmpty.hideProgress();
			}
		}

		@Override
		public String getMethod() {
			return ApiMethod.BOOKS_GENRE.getDescription();
		}
	}

    /**
     * Same handling as GenreLoadingReceiver, tied to the paginated search sync instead.
     */
    private class SearchLoadingReceiver extends LoadingReceiver {
        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onLoadEnded(int total) {
            if (mEmpty != null && total == 0) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle intent) {
            if (mEmpty != null) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public String getMethod() {
            return ApiMethod.SEARCH_W_PAGINATION.getDescription();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        String sortOrder;

        // Most orders end with the numeric id descending as a tiebreak. The cast makes ids compare
        // as numbers: as text "9" sorts above "10", as integers 10 comes first.
        if (mSortMethod == SortingMethods.SORT_AVG_RATING) {
            sortOrder = "CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC";
        } else if (mSortMethod == SortingMethods.SORT_RELEVANCE_ORDER) {
            sortOrder = "books.relevance_order ASC";
        } else if (mSortMethod == SortingMethods.SORT_MOST_READ) {
            sortOrder = "books.most_read DESC, CAST (books.id AS INTEGER) DESC";
        } else if (mSortMethod == SortingMethods.SORT_NEWEST) {
            sortOrder = "books.position DESC";
        } else if (mSortMethod == SortingMethods.SORT_BY_AUTHOR) {
            // Only the author, publisher and genre sorts take their direction from mSortingOrder;
            // the others have a fixed one.
            if (mSortingOrder.equals("ASC")) {
                sortOrder = "books.first_author_name ASC, CAST (books.id AS INTEGER) DESC";
            } else {
                sortOrder = "books.first_author_name DESC, CAST (books.id AS INTEGER) DESC";
            }
        } else if (mSortMethod == SortingMethods.SORT_BY_PUBLISHER) {
            if (mSortingOrder.equals("ASC")) {
                sortOrder = "publishers.name ASC, CAST (books.id AS INTEGER) DESC";
            } else {
                sortOrder = "publishers.name DESC, CAST (books.id AS INTEGER) DESC";
            }
        } else if (mSortMethod == SortingMethods.SORT_BY_GENRE) {
            if (mSortingOrder.equals("ASC")) {
                sortOrder = "genres.name ASC, CAST (books.id AS INTEGER) DESC";
            } else {
                sortOrder = "genres.name DESC, CAST (books.id AS INTEGER) DESC";
            }
        } else {
            // Used when mSortMethod matches none of the above: highest ids first.
            sortOrder = "CAST (books.id AS INTEGER) DESC";
        }

        switch (loaderId) {
            case LOADER_GENRES:
                // Four placeholders, bound in order: the genre id and the content value inside the
                // limited subquery, then the same two in the outer joins that follow it.
                String[] lastArguments = new String[] {mId, "3", mId, "3"};

                return new CursorLoader(Utils.getContext()) {
                    @Override
                    public Cursor loadInBackground() {

                        // Only books of genre mId with the given content value survive the two
                        // inner joins; publishers, providers, authors and the genre row are
                        // left-joined so a missing one does not drop a book.
                        String tables = "books INNER JOIN (SELECT * FROM books_genres WHERE books_genres.id_genre=?) books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?)books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id";

                        // DISTINCT selection of book columns, ordered by sortOrder and limited to
                        // mOffset rows, so joins that repeat a book count it once toward the
                        // limit. Example: mOffset 40 keeps the first 40 distinct books in the
                        // chosen order.
                        String subquery = SQLiteQueryBuilder.buildQueryString(true,
                                tables,
                                new String[] {"books._id", "books.id", "books.id_publisher", "books.cover", "books.rating",
                                        "books.title", "books.date_rated", "books.total_readers", "books.total_pages",
                                        "books.most_read", "books.featured_pos", "books.relevance_order", "books.last_review_id",
                                        "books.first_author_name", "books.last_author_name", "books.id_provider", "books.ePub",
                                        "books.description", "books.isbn", "books.nr_ratings", "books.nr_pages", "books.size",
                                        "books.language", "books.date_published", "books.has_bookmarks", "books.offline_path",
                                        "books.position", "books.date_read", "books.unavailable", "books.score", "books.pricetier",
                                        "books.start_date", "books.start_date_string", "books.expiration_date",
                                        "books.expiration_date_string", "books.progress", "books.a_index", "books.a_position"},
                                null, null, null,
                                sortOrder, mOffset + "");

                        // The limited subquery takes the alias books and is joined to the same
                        // tables again, so the outer query can reach genre, publisher and author
                        // columns for just those books. Because the tables string appears twice,
                        // its placeholders appear twice too.
                        String query = "(" + subquery + ") " + tables;

                        // The outer query repeats sortOrder but has no limit of its own.
                        return getDatabase().getReadableDatabase()
                                .query(query, QueryBooks.PROJECTION_WITH_ALL,
                                        null, lastArguments, null, null,
                                        sortOrder, null);
                    }
                };
            case LOADER_SEARCH:
                // Two placeholders, both for the content value: one in the subquery and one in the
                // outer joins. Search mode has no genre filter, so genres are left-joined.
                String[] arguments = new String[] {"8", "8"};

                return new CursorLoader(Utils.getContext()) {
                    @Override
                    public Cursor loadInBackground() {

                        String tables = "books LEFT JOIN books_genres ON books.id=books_genres.id_book LEFT JOIN genres ON books_genres.id_genre=genres.id INNER JOIN (SELECT * FROM books_content WHERE books_content.content=?)books_content ON books.id=books_content.id_book LEFT JOIN publishers ON books.id_publisher=publishers.id LEFT JOIN providers ON books.id_provider=providers.id LEFT JOIN books_authors ON books.id=books_authors.id_book LEFT JOIN authors ON books_authors.id_author=authors.id";

                        String subquery = SQLiteQueryBuilder.buildQueryString(true,
                                tables,
                                new String[] {"books._id", "books.id", "books.id_publisher", "books.cover",
                                        "books.rating", "books.title", "books.date_rated", "books.total_readers",
                                        "books.total_pages", "books.most_read", "books.featured_pos", "books.relevance_order",
                                        "books.last_review_id", "books.first_author_name", "books.last_author_name",
                                        "books.id_provider", "books.ePub", "books.description", "books.isbn",
                                        "books.nr_ratings", "books.nr_pages", "books.size", "books.language",
                                        "books.date_published", "books.has_bookmarks", "books.offline_path", "books.date_read",
                                        "books.unavailable", "books.position", "books.score", "books.pricetier",
                                        "books.start_date", "books.start_date_string", "books.expiration_date",
                                        "books.expiration_date_string", "books.progress", "books.a_index", "books.a_position"},
                                null, null, null, sortOrder, mOffset + "");

                        String query = "(" + subquery + ") " + tables;

                        return getDatabase().getReadableDatabase()
                                .query(query, QueryBooks.PROJECTION_WITH_ALL,
                                        null, arguments, null, null,
                                        sortOrder, null);
                    }
                };
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(
            Loader<Cursor> loader, Cursor cursor) {

        // A load can finish after the fragment has left its activity; the adapter is then left
        // alone.
        if (getActivity() == null) {
            return;
        }

        LogUtils.LOGE(TAG, "[Cursor count]: " + cursor.getCount());

        boolean refreshNeeded = false;

        // A closed cursor changes nothing, and no server page is requested.
        if (!cursor.isClosed()) {
            List<Book> books = DatabaseHelper.getInst().getBooksForCursor(cursor);

            if (books != null) {
                // The books are sorted again in Java by mSortMethod; a method with no case here
                // keeps the order getBooksForCursor returned.
                switch (mSortMethod) {
                    case SORT_AVG_RATING:
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book book1, Book book2) {
                                float rating1 = book1.getRating();
                                float rating2 = book2.getRating();

                                // Ratings within 0.01 count as equal and fall back to id, higher
                                // first. Otherwise the gap is scaled by 100 and truncated: ratings
                                // 4.5 and 4.2 give (int)(100 * -0.3) = -30, so the 4.5 book comes
                                // first.
                                if (Math.abs(rating2 - rating1) < 0.01) {
                                    return Integer.parseInt(book2.getId()) - Integer.parseInt(book1.getId());
                                }

                                return (int) (100 * (rating2 - rating1));
                            }
                        });
                        break;
                    case SORT_RELEVANCE_ORDER:
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book book1, Book book2) {
                                // Ascending: the lowest relevance order value comes first.
                                return book1.getSearchRelevanceOrder() - book2.getSearchRelevanceOrder();
                            }
                        });
                        break;
                    case SORT_MOST_READ:
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book book1, Book book2) {
                                int total1 = book1.getMostRead();
                                int total2 = book2.getMostRead();

                                // Higher most-read count first; equal counts order by id, higher
                                // first.
                                if (total1 == total2) {
                                    return Integer.parseInt(book2.getId()) - Integer.parseInt(book1.getId());
                                }

                                return total2 - total1;
                            }
                        });
                        break;
                    case SORT_NEWEST:
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book book1, Book book2) {
                                // Positions are strings. The larger numeric position comes first,
                                // and if either one is not a number the pair is treated as equal.
                                try {
                                    int pos1 = Integer.parseInt(book1.getPosition());
                                    int pos2 = Integer.parseInt(book2.getPosition());
                                    return pos2 - pos1;
                                } catch (NumberFormatException nfe) {
                                    return 0;
                                }
                            }
                        });
                        break;
                    case SORT_BY_AUTHOR:
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book book1, Book book2) {
                                // Names are compared after eliminateDiacritics, ignoring case.
                                // Ascending uses the first author's name; descending uses the last
                                // author's name with the result negated. Identical names fall back
                                // to id, higher first.
                                if (mSortingOrder.equals("ASC")) {
                                    if (!Utils.eliminateDiacritics(book1.getFirstAuthorName()).equals(Utils.eliminateDiacritics(book2.getFirstAuthorName()))) {
                                        return Utils.eliminateDiacritics(book1.getFirstAuthorName()).compareToIgnoreCase(Utils.eliminateDiacritics(book2.getFirstAuthorName()));
                                    }

                                    return Integer.parseInt(book2.getId()) - Integer.parseInt(book1.getId());
                                } else {
                                    if (!Utils.eliminateDiacritics(book1.getLastAuthorName()).equals(Utils.eliminateDiacritics(book2.getLastAuthorName()))) {
                                        return -1 * Utils.eliminateDiacritics(book1.getLastAuthorName()).compareToIgnoreCase(Utils.eliminateDiacritics(book2.getLastAuthorName()));
                                    }

                                    return Integer.parseInt(book2.getId()) - Integer.parseInt(book1.getId());
                                }
                            }
                        });
                        break;
                    case SORT_BY_PUBLISHER:
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book book1, Book book2) {
                                // Publisher names are compared ignoring case and flipped for
                                // "DESC". Exactly equal names order by id, higher first; names
                                // that differ only in case compare as 0.
                                String pub1 = book1.getPublisher().getName();
                                String pub2 = book2.getPublisher().getName();
                                if (pub1.equals(pub2)) {
                                    return Integer.parseInt(book2.getId()) - Integer.parseInt(book1.getId());
                                }
                                return pub1.compareToIgnoreCase(pub2) * (mSortingOrder.equals("ASC") ? 1 : -1);
                            }
                        });
                        break;
                    case SORT_BY_GENRE:
                        Collections.sort(books, new Comparator<Book>() {
                            @Override
                            public int compare(Book book1, Book book2) {
                                String genre1 = book1.getGenresString();
                                String genre2 = book2.getGenresString();
                                // Same scheme as publishers, applied to each book's genres string.
                                if (genre1.equals(genre2)) {
                                    return Integer.parseInt(book2.getId()) - Integer.parseInt(book1.getId());
                                }
                                return genre1.compareToIgnoreCase(genre2) * (mSortingOrder.equals("ASC") ? 1 : -1);
                            }
                        });
                        break;
                    default:
                        break;
                }

                LogUtils.LOGE(TAG, "books count after sort: " + books.size());

                // Each load returns every row up to mOffset, not just the new ones, so the adapter
                // is cleared and refilled with the whole sorted list.
                mAdapter.clear();

                // Descending author order also tells the adapter to show authors reversed.
                if (mSortMethod == SortingMethods.SORT_BY_AUTHOR && mSortingOrder.equals("DESC")) {
                    mAdapter.setAuthorsReverse(true);
                }

                mAdapter.addAll(books);
                mAdapter.notifyDataSetChanged();
                mAdapter.setNotifyOnChange(false);

                // The same count as last time, after onLoad has run since the last new search,
                // sorting or server page request, means the local data had no further page. The
                // offset added by onLoad is undone, and the server is asked for the next page
                // instead. A reload before any scroll asks nothing.
                // Example: 20 rows shown, scroll sets mOffset to 40, the load still returns 20.
                // mOffset goes back to 20, and doSync sends previousCount "20" and raises mOffset
                // to 40 again.
                if (previousCount == books.size() && lastLoaded != null) {
                    refreshNeeded = true;
                    mOffset -= 20;
                    lastLoaded = null;
                }
                // Kept for the next finished load to compare with.
                previousCount = books.size();
            }
        }

        // The sync runs after the adapter is filled. It passes the number of books now shown as
        // previousCount, with mOffset already taken back by 20 so doSync can add it again.
        if (refreshNeeded) {
            doSync(loader.getId(), mSortingOrder, previousCount + "");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Restarts the loader on each change to the watched URIs while the fragment still has an
     * activity. The Handler binds to the looper of the thread that creates the fragment, and
     * onChange is delivered there.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }

            restartLoader();
        }
    };

    /**
     * Restarting drops any earlier load, so each call rereads the database with the current
     * mOffset and sort. In this class the loader for mLoaderId is started only here, from onLoad
     * and from the content observer.
     */
    private void restartLoader(){
        Bundle bundle = new Bundle();
        bundle.putString("id",lastLoaded);
        getLoaderManager().restartLoader(mLoaderId, bundle, this);
    }

    /**
     * Raises mOffset by 20 before syncing, so the last argument, mOffset == 20, is true exactly
     * when mOffset was 0 before the call. The page size is 20, the same step onLoad uses.
     * sortOrder is null only for the request from onViewCreated, and previousCount is set only
     * when onLoadFinished found no new local rows.
     */
    private void doSync(int loaderId, String sortOrder, String previousCount) {
        mOffset += 20;

        LogUtils.LOGE(TAG, "[loaderId]: " + loaderId);

        switch (loaderId) {
            case LOADER_GENRES:
                SyncServiceHelper.getInst().trySyncGenreBooks(mId, sortOrder, previousCount, "20",
                        mSortMethod.getMethod(), mOffset == 20);
                break;
            case LOADER_SEARCH:
                doSearch(sortOrder, previousCount, "20");
                break;
            default:
                break;
        }
    }

    @Override
    public void doSearch(String query) {
        mQuery = query;
        lastLoaded = null;

        if (mAdapter != null) {
            mAdapter.clear();
        }

        if (mSortMethod == null) {
            mSortMethod = SortingMethods.SORT_RELEVANCE_ORDER;
        }

        doSearch(null, null, null);
    }

    /**
     * Shared by doSync and doSearch(String): sends the current query and sort method with the
     * given paging values to the search sync, flagging a first page when mOffset is 20.
     */
    public void doSearch(String sortOrder, String previousCount, String pageSize) {
        SyncServiceHelper.getInst().trySyncSearch(mQuery, sortOrder, previousCount, pageSize, mSortMethod.getMethod(), mOffset == 20);
    }

}
