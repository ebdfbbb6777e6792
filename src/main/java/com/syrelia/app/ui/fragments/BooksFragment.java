/*
 * Shows one scrolling list of books picked by the "fragment_type" argument. Rows come from the
 * local content provider through a CursorLoader, or from the books repository for the history
 * list. onCreateView maps the type to a loader id, an empty view and a title. onViewCreated builds
 * the adapter, asks SyncServiceHelper for a first page and starts loading. When the list reaches
 * its end the row limit grows by 50 and the data reloads; if the reload brings no new rows, doSync
 * asks SyncServiceHelper for 20 more, and the ContentObserver reloads when the provider changes.
 * Receivers registered in onAttach and removed in onDetach hide the empty view's progress when
 * syncs report back.
 */
package com.syrelia.app.ui.fragments;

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

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.syrelia.app.R;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.books.BooksRepositoryImpl;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.sync.download.EpubDownloadReceiver;
import com.syrelia.app.ui.adapters.BookWithAdsAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.ContentUtils;
import com.syrelia.app.utils.ISearchable;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static com.syrelia.app.utils.LogUtils.LOGE;
import static com.syrelia.app.utils.LogUtils.makeLogTag;

/**
 * Fragment that shows a list of books, either last added, or latest, or per genre
 */
public class BooksFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearchable {

  /**
   * Values read from the "fragment_type" argument in onCreateView. Bundle.getInt returns 0 when
   * the key is absent, so 0 is rejected there as "no type".
   */
  public static final int TYPE_SEARCH = 107;
  public static final int TYPE_COMMENTS = 109;
  public static final int TYPE_READING_LIST = 108;
  public static final int TYPE_GENRE = 103;
  public static final int TYPE_WHATS_NEW = 101;
  public static final int TYPE_LAST_RATED = 102;
  public static final int TYPE_CURRENTLY_READ = 111;
  public static final int TYPE_REVIEWS = 110;
  public static final int TYPE_AUTHOR = 104;
  public static final int TYPE_PUBLISHER = 106;
  public static final int TYPE_MOST_READ = 105;
  public static final int TYPE_SERIES = 112;
  public static final int TYPE_HISTORY_LIST = 113;

  public static final int TYPE_MY_RECOMMENDATIONS = 114;
  public static final int TYPE_OFFLINE_BOOKS = 115;


  //adding 50 to the previous value on each scroll
  private int mOffset=0;


  /**
   * Loader ids given to LoaderManager and switched on in onCreateLoader, onLoadFinished and
   * doSync. A fragment uses only the one held in mLoaderId. LOADER_HISTORY_LIST never reaches
   * onCreateLoader, because every path for that id calls loadHistoryList instead of restartLoader.
   */
  private static final int LOADER_GENRES = 2;
  private static final int LOADER_AUTHORS = 4;
  private static final int LOADER_PUBLISHER = 9;
  private static final int LOADER_SEARCH = 11;
  private static final int LOADER_READING_LIST = 12;
  private static final int LOADER_HISTORY_LIST = 18;
  private static final int LOADER_MOST_READ = 8;
  private static final int LOADER_LAST_RATED = 3;
  private static final int LOADER_COMMENTS = 14;
  private static final int LOADER_WHATS_NEW = 1;
  private static final int LOADER_CURRENTLY_READ = 16;
  private static final int LOADER_REVIEWS = 15;
  private static final int LOADER_SERIES = 17;
  private static final int LOADER_RECOMMENDATIONS = 19;
  private static final int LOADER_OFFLINE_BOOKS = 20;

  /**
   * Built in onViewCreated with a mode chosen by fragment type. onLoad reads the last item's id
   * from it, and the count-based syncs in doSync send its size as their offset.
   */
  private BookWithAdsAdapter mAdapter;
  private SwipeListView mListView;
  private EmptyView mEmpty;
  /**
   * Stays -1 until onCreateView assigns one of the LOADER_ ids.
   */
  private int mLoaderId= -1;
  /**
   * All eleven loading receivers are created and registered in onAttach whatever the fragment
   * type, and each is unregistered in onDetach.
   */
  private WhatsNewLoadingReceiver mWhatsNewReceiver;
  private GenreLoadingReceiver mGenreReceiver;
  private AuthorLoadingReceiver mAuthorReceiver;
  private LastRatedLoadingReceiver mLastRatedReceiver;
  private MostReadLoadingReceiver mMostRatedReceiver;
  private PublisherLoadingReceiver mPublisherReceiver;
  private ReadingListLoadingReceiver mReadingListReceiver;
  private CurrentlyReadLoadingReceiver mCurrentlyReadLoadingReceiver;
  private ReviewsLoadingReceiver mReviewsReceiver;
  private SearchLoadingReceiver mSearchReceiver;
  private SeriesLoadingReceiver mSeriesReceiver;
  /**
   * Registered alongside the loading receivers. When online, the offline list gives it the id of a
   * book that has no local copy just before opening that book.
   */
  private EpubDownloadReceiver mDownloadReceiver;
  private int mFragmentType;

  /**
   * We use this flag to know that we've scrolled and the last item is visible, and check if we need to do a sync call to the server
   * This flag is set when the list is scrolled to the end and reset in {@link #onLoadFinished(Loader, Cursor)}
   */
  private boolean mScrolledFinished=false;

  /**
   * Total of books for the current fragment, passed in the creation of the fragment through the "total_books" argument
   */
  private int mTotalBooks=0;
  /**
   * False until the first onLoadFinished completes. Until then an empty result keeps the progress
   * spinner instead of showing the empty view, except on the offline list.
   */
  private boolean mSynced=false;
  /**
   * Set by doSearch(String) and sent with every search sync, including the paged ones from doSync.
   */
  public String mQuery=null;
  /**
   * Value of the "id" argument. It is used as a selection argument and a sync argument. Genre,
   * author, publisher and reading list throw when it is missing; series reads it without that
   * check.
   */
  private String mId;
  /**
   * True for what's new, last rated, currently read and most read. It shows the sticky ad and
   * selects the NO_ADS adapter mode, unless an earlier branch in onViewCreated has already picked
   * another mode.
   */
  private boolean hasStickyAd;
  /**
   * Size of the list from the previous load. When the next load returns the same size, the local
   * data had nothing more to page, and a server sync is due.
   */
  private int previousCount=0;


  /**
   * Observer for book changes, we reload the data when the DB data is updated
   */
  private final ContentObserver mObserver=new ContentObserver(new Handler()) {
    // Fires for any change under Books CONTENT_URI while the fragment is resumed. The null check
    // skips the restart once the fragment has no activity.
    @Override public void onChange(boolean selfChange) {
      if(getActivity()==null){
        return;
      }
      restartLoader();
    }
  };
  /**
   * Id of the adapter's last item when onLoad last started a page. It stops one list tail from
   * being paged twice, and it is sent as lastId to syncs. doSearch resets it to null.
   */
  private String lastLoaded=null;


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Reset on every view creation, so the first load after it is compared against zero and not
    // against a count from an earlier view.
    previousCount=0;
    hasStickyAd=false;

    Bundle args=getArguments();
    if(args==null){
      throw new IllegalArgumentException("No arguments specified");
    }
    mFragmentType=getArguments().getInt("fragment_type");
    if(mFragmentType==0){
      throw new IllegalArgumentException("No fragment type specified");
    }

    // Each case sets the loader id and usually an empty view and title. Types that need an id
    // throw when it is missing. TYPE_COMMENTS and the default case create no empty view, so every
    // mEmpty branch is skipped for them. Any other non-zero type falls back to the what's new
    // loader.
    switch (mFragmentType){

      case TYPE_WHATS_NEW:
        mLoaderId= LOADER_WHATS_NEW;
        mEmpty=new EmptyView(getActivity(),R.string.empty_whats_new_title,0,0,null);
        Utils.changeActivityTitle(getActivity(),getString(R.string.what_new));
        hasStickyAd=true;
        break;
      case TYPE_GENRE:
        mLoaderId= LOADER_GENRES;
        mId=args.getString("id");
        mEmpty=new EmptyView(getActivity(),R.string.empty_genre_title,0,0,null);
        if(mId==null){
          throw new IllegalArgumentException("No genre id specified");
        }
        break;
      case TYPE_LAST_RATED:
        mLoaderId= LOADER_LAST_RATED;
        mEmpty=new EmptyView(getActivity(),R.string.empty_last_rated_title,0,0,null);
        Utils.changeActivityTitle(getActivity(),getString(R.string.last_rated));
        hasStickyAd=true;
        break;
      case TYPE_CURRENTLY_READ:
        mLoaderId= LOADER_CURRENTLY_READ;
        mEmpty=new EmptyView(getActivity(),R.string.empty_currently_read_title,0,0,null);
        Utils.changeActivityTitle(getActivity(),getString(R.string.curently_read));
        hasStickyAd=true;
        break;
      case TYPE_REVIEWS:
        mLoaderId= LOADER_REVIEWS;
        mEmpty=new EmptyView(getActivity(),R.string.empty_rezensionen,0,0,null);
        break;
      case TYPE_AUTHOR:
        mLoaderId= LOADER_AUTHORS;
        mEmpty=new EmptyView(getActivity(),R.string.empty_author_title,0,0,null);
        mId=args.getString("id");
        if(mId==null){
          throw new IllegalArgumentException("No author id specified");
        }
        break;
      case TYPE_MOST_READ:
        mLoaderId= LOADER_MOST_READ;
        mEmpty=new EmptyView(getActivity(),R.string.empty_most_read_title,0,0,null);
        Utils.changeActivityTitle(getActivity(),getString(R.string.most_read));
        hasStickyAd=true;
        break;
      case TYPE_COMMENTS:
        mLoaderId= LOADER_COMMENTS;
        break;
      case TYPE_PUBLISHER:
        mLoaderId= LOADER_PUBLISHER;
        mId=args.getString("id");
        mEmpty=new EmptyView(getActivity(),R.string.empty_publisher_title,0,0,null);
        if(mId==null){
          throw new IllegalArgumentException("No publisher id specified");
        }
        break;
      case TYPE_SERIES:
        mLoaderId= LOADER_SERIES;
        mEmpty=new EmptyView(getActivity(),R.string.empty_series,0,0,null);
        mId=args.getString("id");
        // The title changes only when a "name" argument is present; otherwise the activity keeps
        // its current title.
        if(getArguments().getString("name")!=null){
          Utils.changeActivityTitle(getActivity(),getArguments().getString("name"));
        }
        break;
      case TYPE_MY_RECOMMENDATIONS:
        mLoaderId= LOADER_RECOMMENDATIONS;
        mEmpty=new EmptyView(getActivity(),R.string.empty_recommendations,0,0,null);
        Utils.changeActivityTitle(getActivity(),getString(R.string.my_recommendations));
        break;
      case TYPE_SEARCH:
        mLoaderId= LOADER_SEARCH;
        mEmpty=new EmptyView(getActivity(),R.string.empty_search_title,0,0,null);

        break;
      case TYPE_READING_LIST:
        mLoaderId= LOADER_READING_LIST;
        mId=args.getString("id");
        mEmpty=new EmptyView(getActivity(),R.string.empty_reading_list_title,0,0,null);
        if(mId==null){
          throw new IllegalArgumentException("No reading list id specified");
        }
        break;
      case TYPE_HISTORY_LIST:
        mLoaderId= LOADER_HISTORY_LIST;
        mEmpty=new EmptyView(getActivity(),R.string.empty_history_title,0,0,null);
        Utils.changeActivityTitle(getActivity(),getString(R.string.history_list));
        break;
      case TYPE_OFFLINE_BOOKS:
        mLoaderId= LOADER_OFFLINE_BOOKS;
        mEmpty=new EmptyView(getActivity(),R.string.empty_offline_books,0,0,null);
        mEmpty.setTitleCapsLockOff();
        Utils.changeActivityTitle(getActivity(),getString(R.string.offline_books));
        ((SyreliaApplication)getActivity().getApplication()).setIsOfflineReading(true);
        break;

      default:
        mLoaderId= LOADER_WHATS_NEW;
        break;
    }

    return inflater.inflate(R.layout.fragment_list, container, false);
  }


  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mListView=(SwipeListView) view.findViewById(R.id.swipe_listview);

    // The branch order matters. Currently read also has hasStickyAd set, but it matches its own
    // branch first, so it gets SHOW_TOTAL_READERS_NO_ADS and not NO_ADS. The reading list passes
    // its list id. Types not listed and without a sticky ad use the default constructor.
    if(mFragmentType==TYPE_READING_LIST) {
      mAdapter = new BookWithAdsAdapter(getActivity(), mListView, mId);
    }else if(mFragmentType==TYPE_CURRENTLY_READ){
      mAdapter = new BookWithAdsAdapter(getActivity(),mListView, BookWithAdsAdapter.BooksViewStatus.SHOW_TOTAL_READERS_NO_ADS);
    }else if(mFragmentType==TYPE_SERIES){
      mAdapter = new BookWithAdsAdapter(getActivity(),mListView, BookWithAdsAdapter.BooksViewStatus.SHOW_POSITION);
    }else if(mFragmentType==TYPE_HISTORY_LIST){
      mAdapter = new BookWithAdsAdapter(getActivity(),mListView, BookWithAdsAdapter.BooksViewStatus.SHOW_DELETE);
    }else if(hasStickyAd){
      mAdapter = new BookWithAdsAdapter(getActivity(),mListView, BookWithAdsAdapter.BooksViewStatus.NO_ADS);
    }else{
      mAdapter = new BookWithAdsAdapter(getActivity(),mListView);
    }

    // The empty view is added to the list's parent with its spinner running. The loading
    // receivers, onLoadFinished or loadHistoryList hide the spinner later.
    if(mEmpty!=null) {
      mEmpty.showProgress();
      ((ViewGroup) mListView.getParent()).addView(mEmpty);
      mListView.setEmptyView(mEmpty);
    }

    if (hasStickyAd){
      showStickyAd(view);
    }

    mListView.setAdapter(mAdapter);


    // onLoad returns true only when it starts a new page, and false when the list is empty or its
    // tail was already paged.
    mListView.setOnScrollListener(new EndlessScrollListener(3){

      @Override public boolean onLoad() {

        LOGE(TAG, "onLoad!!!");

        if (mAdapter.getCount()==0){
          return false;
        }

        boolean result=false;
        String id=mAdapter.getItem(mAdapter.getCount()-1).getId();

        // A tail id equal to lastLoaded means this page was already requested. For example, with
        // the last item "812" and lastLoaded null, mOffset goes from 50 to 100 and lastLoaded
        // becomes "812". Further scroll events with the same tail then return false and do not
        // raise the limit again.
        if (!(id.equals(lastLoaded))) {
          LOGE(TAG, "[LOAD MORE WITH RESTART LOADER]");
          // Drops the empty view while the next page loads, so the list is not replaced by it if
          // the adapter is briefly empty.
          mListView.setEmptyView(null);


          lastLoaded=id;
          mOffset+=50;
          // Lets the next onLoadFinished or loadHistoryList call sync with the server, but only
          // for a reload that a scroll started.
          mScrolledFinished = true;

          if(mLoaderId==LOADER_HISTORY_LIST){
            loadHistoryList();
          }
          else{
            restartLoader();
          }

          result=true;

        }
        return result;
      }
    });

    LOGE("BooksFragment", "onViewCreated");
    // The first sync runs before the loader starts. doSync adds 50 to mOffset, so the first cursor
    // query uses LIMIT 50 instead of LIMIT 0. The nulls mean there is no lastSeen or lastId for
    // the first page. For the offline list this call also restarts the loader.
    doSync(mLoaderId, null, null);

    // Only front and back clicks do anything. The other callbacks are empty or only log.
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
        LOGE("swipe", String.format("onStartOpen %d - action %d", position, action));
      }

      @Override
      public void onStartClose(int position, boolean right) {
        LOGE("swipe", String.format("onStartClose %d", position));
      }

      @Override
      public void onClickFrontView(int position) {
        LOGE("swipe", String.format("onClickFrontView %d", position));
        if(getActivity()==null){
          return;
        }

        // The offline list opens the book through ContentUtils in every case. The download
        // receiver is told the id only when the device is online and the book has no offline path.
        if(mLoaderId==LOADER_OFFLINE_BOOKS){
          Book book=mAdapter.getItem(position);
          if(Utils.isOnline()&& TextUtils.isEmpty(book.getOfflinePath())) {
            mDownloadReceiver.setCurrentItemId(book.getId());
          }
          ContentUtils.getInst().open(getActivity(),book.getId(),-1,-1);
        }else {

          Book book = mAdapter.getItem(position);
          // Taps on unavailable books are ignored. Other books open BookActivity with the id in
          // the "bookId" extra.
          if (!book.isUnavailable()) {
            Intent detail = new Intent(getActivity(), BookActivity.class);
            detail.putExtra("bookId", book.getId());
            getActivity().startActivity(detail);
          }
        }
      }

      @Override
      public void onClickBackView(int position) {
        LOGE("swipe", String.format("onClickBackView %d", position));
        // A click on the revealed back view closes that row again with animation.
        mListView.closeAnimate(position);
      }

      @Override
      public void onDismiss(int[] reverseSortedPositions) {
      }

    });
    // Defaults to 0 when the argument is absent. It is read only when a cursor load produces no
    // book list, to decide whether to show the empty view.
    mTotalBooks=getArguments().getInt("total_books",0);

    // The history list is loaded from the repository instead of a cursor loader
    if (mLoaderId!=LOADER_HISTORY_LIST){
      restartLoader();
    }else{
      loadHistoryList();
    }
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    mWhatsNewReceiver=new WhatsNewLoadingReceiver();
    mGenreReceiver=new GenreLoadingReceiver();
    mLastRatedReceiver=new LastRatedLoadingReceiver();
    mCurrentlyReadLoadingReceiver=new CurrentlyReadLoadingReceiver();
    mMostRatedReceiver=new MostReadLoadingReceiver();
    mReadingListReceiver=new ReadingListLoadingReceiver();
    mReviewsReceiver=new ReviewsLoadingReceiver();
    mSearchReceiver=new SearchLoadingReceiver();
    mAuthorReceiver=new AuthorLoadingReceiver();
    mPublisherReceiver=new PublisherLoadingReceiver();
    mSeriesReceiver=new SeriesLoadingReceiver();
    mDownloadReceiver=new EpubDownloadReceiver(getActivity());

    Utils.registerLoadingReceiver(getActivity(),mWhatsNewReceiver);
    Utils.registerLoadingReceiver(getActivity(),mGenreReceiver);
    Utils.registerLoadingReceiver(getActivity(), mLastRatedReceiver);
    Utils.registerLoadingReceiver(getActivity(),mMostRatedReceiver);
    Utils.registerLoadingReceiver(getActivity(),mCurrentlyReadLoadingReceiver);
    Utils.registerLoadingReceiver(getActivity(),mReadingListReceiver);
    Utils.registerLoadingReceiver(getActivity(),mReviewsReceiver);
    Utils.registerLoadingReceiver(getActivity(),mSearchReceiver);
    Utils.registerLoadingReceiver(getActivity(),mAuthorReceiver);
    Utils.registerLoadingReceiver(getActivity(),mPublisherReceiver);
    Utils.registerLoadingReceiver(getActivity(),mSeriesReceiver);
    Utils.registerDownloadReceiver(getActivity(), mDownloadReceiver);

    // Registers this fragment with EventBus, so onEventMainThread receives BaseEvent posts until
    // onDetach unregisters it.
    EventBus.getDefault().register(this);
  }

  @Override public void onDetach() {
    super.onDetach();
    // Unregisters exactly the receivers that onAttach registered. Both methods must be kept in
    // step when adding or removing a receiver.
    getActivity().unregisterReceiver(mWhatsNewReceiver);
    getActivity().unregisterReceiver(mGenreReceiver);
    getActivity().unregisterReceiver(mLastRatedReceiver);
    getActivity().unregisterReceiver(mMostRatedReceiver);
    getActivity().unregisterReceiver(mCurrentlyReadLoadingReceiver);
    getActivity().unregisterReceiver(mReadingListReceiver);
    getActivity().unregisterReceiver(mReviewsReceiver);
    getActivity().unregisterReceiver(mSearchReceiver);
    getActivity().unregisterReceiver(mAuthorReceiver);
    getActivity().unregisterReceiver(mPublisherReceiver);
    getActivity().unregisterReceiver(mSeriesReceiver);
    getActivity().unregisterReceiver(mDownloadReceiver);

    EventBus.getDefault().unregister(this);
  }

  /**
   * This pairs with onPause under the same condition, so the history list neither registers nor
   * unregisters the observer. Passing true for notifyForDescendants means changes to any URI below
   * Books CONTENT_URI also trigger a reload.
   */
  @Override public void onResume() {
    super.onResume();
    if(mLoaderId!=LOADER_HISTORY_LIST) {
      Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.Books.CONTENT_URI, true, mObserver);
    }
  }

  @Override public void onPause() {
    super.onPause();
    if(mLoaderId!=LOADER_HISTORY_LIST) {
      Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
  }

  /**
   * Search entry point from ISearchable. It forgets the paged tail and clears the list, then
   * starts a sync with no paging arguments. The loader is not restarted here; new rows arrive
   * through the ContentObserver.
   */
  @Override
  public void doSearch(String query) {
    mQuery=query;
    lastLoaded=null;
    if (mAdapter!=null){
      mAdapter.clear();
    }
    doSearch(null,null,null);
  }

  /**
   * Sends the current mQuery with the paging arguments. doSync calls it with lastSeen, lastId and
   * a page size of "20".
   */
  public void doSearch(String sequence, String seqId, String limit) {
    SyncServiceHelper.getInst().trySyncSearch(mQuery,sequence, seqId,limit);
  }

  /**
   * The ad view is made visible and loaded only when AdUtils returns a request. Otherwise its
   * visibility stays as the layout sets it.
   */
  private void showStickyAd(View view) {
    AdManagerAdRequest adRequest = AdUtils.getInst().createAdRequest();
    if(adRequest!=null) {
      AdView mAdView = (AdView) view.findViewById(R.id.sticky_adview);
      mAdView.setVisibility(View.VISIBLE);
      mAdView.loadAd(adRequest);
    }
  }

  /**
   * restartLoader, not initLoader, is used so that LoaderManager calls onCreateLoader again and
   * the new query uses the current mOffset. The bundle carries lastLoaded under "id".
   */
  private void restartLoader() {
    Bundle args=new Bundle();
    args.putString("id",lastLoaded);
    LoaderManager.getInstance(this).restartLoader(mLoaderId,args,this);
  }

  /**
   * Each case queries the provider for books joined with a content table. It filters on a per-list
   * content code, plus mId for genre, author, publisher, reading list and series. Most orderings
   * end in LIMIT mOffset, so the visible rows grow by 50 per page. Series, recommendations and
   * offline books have no LIMIT, and an unknown id returns null.
   */
  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader loader=null;
    switch (id) {
      case LOADER_WHATS_NEW:
        // With mOffset at 100 (50 from the first doSync plus 50 from one scroll), the sort clause
        // becomes "CAST (books.id AS INTEGER) DESC LIMIT 100".
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?",new String[]{"1"},"CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_LAST_RATED:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?",new String[]{"2"},"books._id ASC LIMIT "+mOffset);
        break;
      case LOADER_COMMENTS:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?",new String[]{"10"},"CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_GENRES:
        LOGE(TAG,"onCreateLoader books_genres.id_genre=? AND books_content.content=?, "+mId +" 3, sorting CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);

        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_genres.id_genre=? AND books_content.content=?", new String[]{mId,"3"},"CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_AUTHORS:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_authors.id_author=? AND books_content.content=?", new String[]{mId,"4"},"CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_PUBLISHER:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books.id_publisher=? AND books_content.content=?", new String[]{mId,"7"},"CAST (books.rating AS REAL) DESC, CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_MOST_READ:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?", new String[]{"6"},
                "books.most_read DESC, CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_SEARCH:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?", new String[]{"8"},"CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_READING_LIST:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Lists.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL_FOR_LIST, "books_lists.id_list=? AND books_content.content=?", new String[]{mId,"9"},"CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_CURRENTLY_READ:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?", new String[]{"18"},"books.total_readers DESC, CAST (books.id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_REVIEWS:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?", new String[]{"11"},"CAST (books.last_review_id AS INTEGER) DESC LIMIT "+mOffset);
        break;
      case LOADER_SERIES:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithSeriesUri(), QueryBooks.PROJECTION_WITH_ALL_WITH_SERIES, "books_series.id_series=? AND books_content.content=?", new String[]{mId,"25"},"books._id ASC");
        break;
      case LOADER_RECOMMENDATIONS:
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=?", new String[]{"30"},"books.score DESC");
        break;
      case LOADER_OFFLINE_BOOKS:
        // Keeps books whose expiration value is greater than the current Unix time in seconds,
        // passed as a string argument.
        loader=new CursorLoader(Utils.getContext(), SyreliaContract.Books.buildWithAllUri(), QueryBooks.PROJECTION_WITH_ALL, "books_content.content=? AND books.expiration_date_string > ?",
                new String[]{String.valueOf(29),String.valueOf(System.currentTimeMillis()/1000L)},"books._id ASC");
        break;

    }
    return loader;
  }


  /**
   * Turns the cursor into Books, sorts them by the list's own rule and puts them in the adapter.
   * It then compares the size with the previous load to decide whether a scroll-triggered server
   * sync is needed.
   */
  @Override public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
    if(getActivity()==null){
      return;
    }
    String lastSeen=null;
    boolean doSync=false;
    if(data!=null && !data.isClosed()) {
      LOGE(TAG, "[Cursor count]: " + data.getCount());
      // The SQL ordering is redone in Java on this list, and this sort decides the order shown in
      // the adapter.
      List<Book> books=DatabaseHelper.getInst().getBooksForCursor(data);

      if(books!=null) {

        // mLoaderId and loader.getId() hold the same value here, because the fragment runs only
        // one loader.
        if(mLoaderId==LOADER_REVIEWS){
          Collections.sort(books, new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              try{
                // Newest review id first. If either id does not parse as an integer the pair
                // counts as equal, so those books keep their relative order.
                int lhsId=  Integer.parseInt(lhs.getLastReviewId());
                int rhsId=  Integer.parseInt(rhs.getLastReviewId());
                return rhsId-lhsId;
              }catch (NumberFormatException e){
                return 0;
              }
            }
          });
        }else if(mLoaderId==LOADER_LAST_RATED){
          Collections.sort(books,new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              // The latest getDateRated comes first; Long.compare avoids subtracting the two
              // millisecond values.
              long lMill=lhs.getDateRated().getTime();
              long rMill=rhs.getDateRated().getTime();

              return Long.compare(rMill, lMill);

            }
          });
        }
        else if(loader.getId()==LOADER_CURRENTLY_READ){
          // Most total readers first.
          Collections.sort(books,new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              int lmo=lhs.getTotalReaders();
              int rmo=rhs.getTotalReaders();

              return rmo-lmo;
            }
          });
        }
        else if(loader.getId()==LOADER_MOST_READ){
          Collections.sort(books,new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              // Highest getMostRead first.
              int lmo=lhs.getMostRead();
              int rmo=rhs.getMostRead();

              return rmo-lmo;
            }
          });
        }
        else if(loader.getId()==LOADER_AUTHORS||loader.getId()==LOADER_PUBLISHER){
          Collections.sort(books,new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              // Ratings are scaled by 100 and truncated. For example, 4.257 and 4.251 both become
              // 425, tie, and then fall back to the higher numeric id first. Ids must parse as
              // integers here.
              int lhsRat= (int) (lhs.getRating()*100);
              int rhsRat=(int) (rhs.getRating()*100);
              int res=rhsRat-lhsRat;
              if (res==0){
                int lhsId=Integer.parseInt(lhs.getId());
                int rhsId=Integer.parseInt(rhs.getId());
                res=rhsId-lhsId;
              }
              return res;
            }
          });
        }else if(loader.getId()==LOADER_SERIES){
          Collections.sort(books,new Comparator<Book>() {
                @Override public int compare(Book lhs, Book rhs) {
                  // This returns rhs position minus lhs position, so higher positions come first.
                  // A null or empty position counts as 0 and sorts after the positive ones.
                  int lmo= rhs.getPosition()==null || rhs.getPosition().isEmpty()?0:Integer.parseInt(rhs.getPosition());
                  int rmo= lhs.getPosition()==null || lhs.getPosition().isEmpty()?0:Integer.parseInt(lhs.getPosition());
                  int res=lmo-rmo;

                  // On a position tie, a book without a dateAdded goes before one that has it. Two
                  // dated books order by rhs.compareTo(lhs), the reverse of their natural order.
                  if(res==0){
                    if(rhs.getDateAdded()!=null && lhs.getDateAdded()==null){
                      res=-1;
                    }
                    else if(lhs.getDateAdded()==null && rhs.getDateAdded()==null){
                      res=0;
                    }
                    else if(rhs.getDateAdded()==null && lhs.getDateAdded()!=null){
                      res=1;
                    }
                    else {
                      res = rhs.getDateAdded().compareTo(lhs.getDateAdded());
                    }
                  }

                  return res;
                } });
        }else if(loader.getId()==LOADER_WHATS_NEW){
          // Highest position first. Here every position must parse as an integer.
          Collections.sort(books,new Comparator<Book>() {
                @Override public int compare(Book lhs, Book rhs) {
                  int lmo=Integer.parseInt(lhs.getPosition());
                  int rmo=Integer.parseInt((rhs.getPosition()));
                  return rmo-lmo;
                }
              });
        }else if(loader.getId()==LOADER_RECOMMENDATIONS){
          Collections.sort(books,new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              // Highest score first, and each comparison is logged.
              LOGE("RECOMMENDATION", rhs.getTitle() + "  " + rhs.getScore() + "  :::::  " + lhs.getTitle() + "  " + lhs.getScore());
              return Float.compare(rhs.getScore(), lhs.getScore());
            } });
        }else if(loader.getId()==LOADER_OFFLINE_BOOKS){
          Collections.sort(books,new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              // Highest expiration value first; the values must parse as integers.
              int lmo=Integer.parseInt(lhs.getExpirationDateString());
              int rmo=Integer.parseInt(rhs.getExpirationDateString());
              return rmo-lmo;
            }
          });
        }
        else{
          // Genre, comments, search and reading list end up here: highest numeric id first, and
          // pairs with an unparseable id count as equal.
          Collections.sort(books,new Comparator<Book>() {
            @Override public int compare(Book lhs, Book rhs) {
              int lmo;
              int rmo;

              try {
                lmo = Integer.parseInt(lhs.getId());
                rmo = Integer.parseInt((rhs.getId()));
              }catch (NumberFormatException e){
                return 0;
              }

              return rmo-lmo;
            }
          });
        }
        LOGE(TAG, "books count after sort: " + books.size());

        // The adapter is rebuilt only when the sorted list differs, so an observer reload that
        // returns the same rows leaves the list alone.
        if (!mAdapter.getData().equals(books)){
          mAdapter.clear();
          mAdapter.addAll(books);
        }

        // Example: the first load returns 20 rows (previousCount 0 becomes 20). A scroll raises
        // the limit and reloads, but the provider still has 20 rows. The sizes match, so doSync
        // runs with lastSeen "lastseen" and lastId set to the tail id, and fetches 20 more.
        if(previousCount==books.size()){
          lastSeen=lastLoaded;
          doSync=true;
          if(lastSeen!=null){
            // lastSeen becomes the literal "lastseen" only when a tail id exists. Otherwise it
            // stays null, like the first-page sync.
            lastSeen="lastseen";
          }
        }
        previousCount=books.size();

      }else{

        // This branch runs when the helper returns no list. The empty view appears only when
        // total_books is 0 and either an earlier load has finished or this is the offline list.
        mAdapter.clear();

        if(mEmpty!=null) {
          if(mTotalBooks==0&&(mSynced || mLoaderId==LOADER_OFFLINE_BOOKS)) {
            //Show the empty only after a sync in book list
            mListView.setEmptyView(mEmpty);
            mEmpty.hideProgress();
          }
        }
      }
    }

    // Set after the checks above, so the very first empty result still shows the spinner.
    mSynced=true;
    // The sync runs only when the size repeated and the reload came from a scroll. The flag is
    // cleared first, so one scroll causes at most one sync.
    if (doSync && mScrolledFinished){
      mScrolledFinished=false;

      doSync(loader.getId(), lastSeen, lastLoaded);
    }
  }

  /**
   * Adds 50 to mOffset so the rows a sync brings in fit within the next query's LIMIT. It then
   * requests a page of 20 in one of two ways: with lastSeen and lastId, or with the adapter count
   * as a string offset.
   */
  private void doSync(int loaderId, String lastSeen, String lastId) {
    mOffset+=50;
    LOGE(TAG, "[loaderId]: "+loaderId);
    LOGE(TAG,lastSeen+" id: "+lastId);

    switch (loaderId){
      case LOADER_GENRES:
        SyncServiceHelper.getInst().trySyncGenreBooks(mId,lastSeen,lastId,"20",null);
        break;

      case LOADER_LAST_RATED:
        SyncServiceHelper.getInst().trySyncLastRatedBooks(lastSeen,lastId,"20");
        break;

      case LOADER_WHATS_NEW:
        SyncServiceHelper.getInst().trySyncLatestBooks(lastSeen,lastId,"20");
        break;

      case LOADER_COMMENTS:
        // The count-based lists send how many books are shown, for example "40" after two pages of
        // 20, as the starting offset.
        SyncServiceHelper.getInst().trySyncCommentedBooks(String.valueOf(mAdapter.getCount()),"20");
        break;
      case LOADER_AUTHORS:
        SyncServiceHelper.getInst().trySyncAuthorBooks(mId, String.valueOf(mAdapter.getCount()),"20");
        break;
      case LOADER_SEARCH:
        doSearch(lastSeen,lastId,"20");
        break;
      case LOADER_MOST_READ:
        SyncServiceHelper.getInst().trySyncMostReadBooks( String.valueOf(mAdapter.getCount()),"20");
        break;
      case LOADER_READING_LIST:
        SyncServiceHelper.getInst().trySyncListBooks(mId, lastSeen, lastId,"20");
        break;
      case LOADER_CURRENTLY_READ:
        SyncServiceHelper.getInst().trySyncCurrentlyReadBooks(lastSeen,lastId,"20");
        break;
      case LOADER_REVIEWS:
        SyncServiceHelper.getInst().trySyncReviewedBooks(String.valueOf(mAdapter.getCount()),"20");
        break;
      case LOADER_PUBLISHER:
        SyncServiceHelper.getInst().trySyncPublisherBooks(mId, String.valueOf(mAdapter.getCount()),"20");
        break;
      case LOADER_SERIES:
        SyncServiceHelper.getInst().trySyncSeriesBooks(mId, String.valueOf(mAdapter.getCount()),"20");
        break;
      case LOADER_RECOMMENDATIONS:
        SyncServiceHelper.getInst().trySyncMyRecommendations(String.valueOf(mAdapter.getCount()),"20",false);
        break;
      case LOADER_HISTORY_LIST:
        SyncServiceHelper.getInst().trySyncHistoryList(String.valueOf(mAdapter.getCount()),"20");
        break;
      case LOADER_OFFLINE_BOOKS:
        // The offline list has no remote sync here. It only re-queries with the raised limit.
        restartLoader();
        break;
      default:
        SyncServiceHelper.getInst().trySyncLatestBooks(lastSeen,lastId,"20");
        break;
    }

  }

  /**
   * The cursor is being released, so the adapter drops every book built from it.
   */
  @Override public void onLoaderReset(Loader<Cursor> loader) {
    mAdapter.clear();
  }

  /**
   * EventBus calls this method on the main thread for each posted BaseEvent while the fragment is
   * registered, meaning between onAttach and onDetach.
   */
  public void onEventMainThread(BaseEvent response){
    if(getActivity() == null){
      return;
    }
    // Type 12: a book was removed from the history
    if(response.getType() == BaseEvent.TYPE_HOME_HISTORY_LIST && mLoaderId==LOADER_HISTORY_LIST){
      loadHistoryList();
    }
  }

  
  /**
   * Loads the history set from the repository on the io scheduler and delivers it on the main
   * thread. It then applies the same display and repeated-size sync rules as onLoadFinished,
   * because this list has no cursor loader or observer.
   */
  private void loadHistoryList() {

    BooksRepositoryImpl.getInstance(getActivity())
            .getHistoryList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ErrorHandlingObserver<Set<Book>>("loadHistoryList") {

    @Override public void onNext(Set<Book> books) {
      if(getActivity()==null){
        return;
      }

      // A non-empty set replaces the adapter contents only when they differ. A null or empty set
      // clears the list and shows the empty view at once, with no mSynced check.
      if (books!=null && !books.isEmpty() && !mAdapter.getData().equals(books)){
        mAdapter.clear();
        mAdapter.addAll(books);
      }else if (books ==null || books.isEmpty()){
        mAdapter.clear();
        if(mEmpty!=null) {
          mListView.setEmptyView(mEmpty);
          mEmpty.hideProgress();
        }
      }

      if (books!=null){

        boolean doSync=false;
        String lastSeen=null;

        // Matching sizes mean the last scroll found nothing new locally. The sync for this list
        // uses the adapter count, and lastSeen is passed as its lastId.
        if(previousCount== books.size()){
          lastSeen=lastLoaded;
          doSync=true;
        }
        previousCount= books.size();

        if (doSync && mScrolledFinished){
          mScrolledFinished=false;
          doSync(LOADER_HISTORY_LIST,null, lastSeen);
        }
      }

    }
  });
  }


  /**
   * Returns the description of ApiMethod.BOOKS_LATEST. onLoadEnded hides the spinner only for
   * resultCode 0, while onInfo always hides it. The other receivers below follow the same pattern
   * for their own ApiMethod.
   */
  private class WhatsNewLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.BOOKS_LATEST.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * Same pattern as above, for ApiMethod.BOOKS_GENRE.
   */
  private class GenreLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.BOOKS_GENRE.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * Same pattern, for ApiMethod.BOOKS_CURRENTLY_READ, with the methods in a different order.
   */
  private class CurrentlyReadLoadingReceiver extends LoadingReceiver {

    @Override public void onLoadEnded(int resultCode) {
      if(mEmpty !=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if(mEmpty!=null){
        mEmpty.hideProgress();
      }
    }

    @Override public String getMethod() {
      return ApiMethod.BOOKS_CURRENTLY_READ.getDescription();
    }

    @Override public void onLoadStarted() {

    }
  }


  /**
   * Same pattern, for ApiMethod.BOOKS_LAST_RATED.
   */
  private class LastRatedLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.BOOKS_LAST_RATED.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * Same pattern, for ApiMethod.BOOKS_MOST_READ; it is held in mMostRatedReceiver.
   */
  private class MostReadLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.BOOKS_MOST_READ.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * Same pattern, for ApiMethod.BOOKS_PUBLISHER.
   */
  private class PublisherLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.BOOKS_PUBLISHER.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * For ApiMethod.BOOKS_LIST. Unlike the others, onLoadEnded hides the spinner for any resultCode,
   * not just 0.
   */
  private class ReadingListLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.BOOKS_LIST.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * Same pattern, for ApiMethod.GET_REVIEWED_BOOKS.
   */
  private class ReviewsLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.GET_REVIEWED_BOOKS.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * Same pattern, for ApiMethod.SEARCH.
   */
  private class SearchLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.SEARCH.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }

  /**
   * Same pattern, for ApiMethod.BOOKS_AUTHOR, with the methods in a different order.
   */
  private class AuthorLoadingReceiver extends LoadingReceiver {

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }

    @Override public String getMethod() {
      return ApiMethod.BOOKS_AUTHOR.getDescription();
    }

    @Override public void onLoadStarted() {

    }
  }

  /**
   * Same pattern, for ApiMethod.SERIES.
   */
  private class SeriesLoadingReceiver extends LoadingReceiver {
    @Override public String getMethod() {
      return ApiMethod.SERIES.getDescription();
    }
    @Override public void onLoadStarted() {

    }

    @Override public void onLoadEnded(int resultCode) {
      if (mEmpty!=null && resultCode==0){
        mEmpty.hideProgress();
      }
    }

    @Override public void onInfo(Bundle bundle) {
      if (mEmpty!=null){
        mEmpty.hideProgress();
      }
    }
  }


  /**
   * Log tag used by the LOGE calls above that pass TAG.
   */
  private static final String TAG=makeLogTag(BooksFragment.class);
}
