/*
 * Builds the discovery screen: a featured-image pager above horizontal rows of books, series,
 * topics and public reading lists. onCreate asks SyncServiceHelper to sync each section, and
 * onViewCreated binds one adapter per row, wires the clicks and runs every loader once. Each
 * loader subscribes to a repository observable on the io scheduler, receives results on the main
 * thread and refills its row's adapter. While the fragment is registered on the EventBus, between
 * onAttach and onDetach, onEventMainThread reruns the loader that matches each BaseEvent type.
 * Taps open book, details or list screens, and every tap except a book tap first checks for a
 * connection.
 */
package com.syrelia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.syrelia.app.R;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.books.BooksRepositoryImpl;
import com.syrelia.app.data.repositories.home.featuredimages.FeaturedImagesRepositoryImpl;
import com.syrelia.app.data.repositories.home.publiclists.PublicReadingListRepositoryImpl;
import com.syrelia.app.data.repositories.series.SeriesRepositoryImpl;
import com.syrelia.app.data.repositories.topics.TopicsRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.FeaturedImage;
import com.syrelia.app.io.model.PagesRead;
import com.syrelia.app.io.model.PublicReadingList;
import com.syrelia.app.io.model.Series;
import com.syrelia.app.io.model.Topic;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.adapters.HomeItemsAdapter;
import com.syrelia.app.ui.adapters.PublicReadingListsHomeItemsAdapter;
import com.syrelia.app.ui.adapters.SeriesHomeItemsAdapter;
import com.syrelia.app.ui.adapters.TopicsHomeItemsAdapter;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.DetailsActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.ui.widgets.BetterViewPager;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Discovery (home) screen
 */
public class HomeFragment extends Fragment {

    /**
     * The history and my-recommendations views are kept as fields, unlike the other rows, because
     * their loaders change their visibility after onViewCreated has returned.
     */
    private View mHistoryBar, mMyRecommendationsBar;
    private HorizontalListView mListHistoryListView;
    private HorizontalListView mListMyRecommendationsListView;
    /**
     * These adapters stay null until onViewCreated creates them; the load callbacks then clear and
     * refill them in place and never replace them.
     */
    private HomeItemsAdapter mAdapterNew = null;
    private HomeItemsAdapter mAdapterLastRated = null;
    private HomeItemsAdapter mAdapterMostRead = null;
    private HomeItemsAdapter mAdapterCurrentlyRead = null;
    private HomeItemsAdapter mAdapterHistoryList = null;
    private HomeItemsAdapter mAdapterMyRecommendations = null;
    private PublicReadingListsHomeItemsAdapter mAdapterPublicLists = null;
    private SeriesHomeItemsAdapter mAdapterSeries = null;
    private TopicsHomeItemsAdapter mAdapterTopics = null;
    /**
     * The pager adapter and indicator are fields so that loadFeaturedImages can refill the pages
     * and refresh the indicator icons, and onResume can reset the indicator to the first page.
     */
    private FeaturedPagerAdapter mPagerAdapter;
    private IconPageIndicator mIndicator;
    /**
     * These "more" headers belong to the history and my-recommendations rows, whose loaders show
     * or hide them together with their list and bar.
     */
    private View mMoreHistoryList;
    private View mMoreMyRecommendationsList;


    /**
     * Open book details
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The six book rows (new, last rated, most read, currently read, history and my
            // recommendations) share this listener, so each of their adapters must hold Book items
            // or this cast fails.
            Book book = (Book) parent.getItemAtPosition(pos);
            Intent intent = new Intent(getActivity(), BookActivity.class);
            // BookActivity receives only the book id, under the "bookId" key; it gets nothing else
            // about the book from here.
            intent.putExtra("bookId", book.getId());
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sync data
        SyncServiceHelper.getInst().trySyncHomeBooks();
        // The series, my-recommendations, history and public-list syncs all take the same "0" and
        // "20" string arguments; three of them also get a true flag, but the history sync takes
        // only the two strings.
        SyncServiceHelper.getInst().trySyncSeries("0", "20", true);
        SyncServiceHelper.getInst().trySyncMyRecommendations("0", "20", true);
        SyncServiceHelper.getInst().trySyncHistoryList("0", "20");
        SyncServiceHelper.getInst().trySyncFeaturedImages();
        SyncServiceHelper.getInst().trySyncPublicReadingLists("0", "20", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is also set again at the end of onViewCreated, so both create steps end with
        // the same title.
        Utils.changeActivityTitle(getActivity(), getString(R.string.featured));
        return inflater.inflate(R.layout.fragment_discovery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final BetterViewPager pager = (BetterViewPager) view.findViewById(R.id.pager);
        // Auto paging is switched on before the pager has an adapter; its pages only appear once
        // loadFeaturedImages fills mPagerAdapter.
        pager.enableAutoPaging(true);

        final HorizontalListView listWhatsNew = (HorizontalListView) view.findViewById(R.id.list_whats_new);
        final HorizontalListView listLastRated = (HorizontalListView) view.findViewById(R.id.list_last_rated);
        final HorizontalListView listMostRead = (HorizontalListView) view.findViewById(R.id.list_most_read);
        final HorizontalListView listCurrentlyRead = (HorizontalListView) view.findViewById(R.id.list_currently_read);
        final HorizontalListView listSeries = (HorizontalListView) view.findViewById(R.id.list_series);
        final HorizontalListView listTopics = (HorizontalListView) view.findViewById(R.id.list_topics);
        final HorizontalListView listPublicReadingLists = (HorizontalListView) view.findViewById(R.id.list_public_reading_lists);
        mListHistoryListView = (HorizontalListView) view.findViewById(R.id.list_history);
        mListMyRecommendationsListView = (HorizontalListView) view.findViewById(R.id.list_my_recommendations);

        // Each row starts with an empty list so it can be bound and shown before any repository
        // result arrives; the loaders later clear and refill these same adapter objects.
        mAdapterNew = new HomeItemsAdapter(getActivity(), new ArrayList<Book>());
        mAdapterLastRated = new HomeItemsAdapter(getActivity(), new ArrayList<Book>());
        mAdapterMostRead = new HomeItemsAdapter(getActivity(), new ArrayList<Book>());
        // The currently-read adapter is the only book adapter built with the extra true argument.
        mAdapterCurrentlyRead = new HomeItemsAdapter(getActivity(), new ArrayList<Book>(), true);
        mAdapterSeries = new SeriesHomeItemsAdapter(getActivity(), new ArrayList<Series>());
        mAdapterTopics= new TopicsHomeItemsAdapter(getActivity(), new ArrayList<>());
        mAdapterPublicLists = new PublicReadingListsHomeItemsAdapter(getActivity(), new ArrayList<>());
        mAdapterHistoryList = new HomeItemsAdapter(getActivity(), new ArrayList<Book>());
        mAdapterMyRecommendations = new HomeItemsAdapter(getActivity(), new ArrayList<Book>());
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager());

        listWhatsNew.setAdapter(mAdapterNew);
        listLastRated.setAdapter(mAdapterLastRated);
        listMostRead.setAdapter(mAdapterMostRead);
        listCurrentlyRead.setAdapter(mAdapterCurrentlyRead);
        listSeries.setAdapter(mAdapterSeries);
        listTopics.setAdapter(mAdapterTopics);
        listPublicReadingLists.setAdapter(mAdapterPublicLists);
        mListHistoryListView.setAdapter(mAdapterHistoryList);
        mListMyRecommendationsListView.setAdapter(mAdapterMyRecommendations);
        // The pager must already have its adapter when the indicator binds to it on the next
        // lines, because the view-pager-indicator library rejects a pager that has no adapter.
        pager.setAdapter(mPagerAdapter);
        mIndicator = (IconPageIndicator) view.findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);

        final View layoutWhatsNew = view.findViewById(R.id.layout_whats_new);
        final View layoutLastRated = view.findViewById(R.id.layout_last_rated);
        final View layoutMostRead = view.findViewById(R.id.layout_most_read);
        final View layoutCurrentlyRead = view.findViewById(R.id.layout_currently_read);
        final View layoutSeries = view.findViewById(R.id.layout_series);
        final View layoutPublicReadingLists = view.findViewById(R.id.layout_public_reading_lists);
        mMoreHistoryList = view.findViewById(R.id.layout_history);
        mHistoryBar = view.findViewById(R.id.layout_history_bar);
        mMoreMyRecommendationsList = view.findViewById(R.id.layout_my_recommendations);
        mMyRecommendationsBar = view.findViewById(R.id.layout_my_recommendations_bar);

        final TextView textDescriptionWhatsNew = (TextView) view.findViewById(R.id.text_description_whats_new);
        final TextView textDescriptionLastRated = (TextView) view.findViewById(R.id.text_description_last_rated);
        final TextView textDescriptionMostRead = (TextView) view.findViewById(R.id.text_description_most_read);
        final TextView textSeeAllWhatsNew = (TextView) view.findViewById(R.id.text_see_all_whats_new);
        final TextView textSeeAllLastRated = (TextView) view.findViewById(R.id.text_see_all_last_rated);
        final TextView textSeeAllMostRead = (TextView) view.findViewById(R.id.text_see_all_most_read);
        final TextView textDescriptionCurrentlyRead = (TextView) view.findViewById(R.id.text_description_currently_read);
        final TextView textSeeAllCurrentlyRead = (TextView) view.findViewById(R.id.text_see_all_currently_read);
        final TextView textDescriptionSeries = (TextView) view.findViewById(R.id.text_description_series);
        final TextView textSeeAllSeries = (TextView) view.findViewById(R.id.text_see_all_series);
        final TextView textDescriptionPublicReadingLists = (TextView) view.findViewById(R.id.text_description_public_reading_lists);
        final TextView textSeeAllPublicReadingLists = (TextView) view.findViewById(R.id.text_see_all_public_reading_lists);
        final TextView textDescriptionHistoryList = (TextView) view.findViewById(R.id.text_description_history_list);
        final TextView textDescriptionMyRecommendations = (TextView) view.findViewById(R.id.text_description_my_recommendations);

        // Each header gets its own MoreClickListener keyed by a resource id; onClick maps that id
        // to a list type and passes the row's current item count along.
        layoutWhatsNew.setOnClickListener(new MoreClickListener(R.id.whats_new));
        layoutLastRated.setOnClickListener(new MoreClickListener(R.id.last_rated));
        layoutMostRead.setOnClickListener(new MoreClickListener(R.id.most_popular));
        layoutCurrentlyRead.setOnClickListener(new MoreClickListener(R.id.currently_read));
        layoutSeries.setOnClickListener(new MoreClickListener(R.id.series));
        layoutPublicReadingLists.setOnClickListener(new MoreClickListener(R.id.public_reading_lists));
        mMoreHistoryList.setOnClickListener(new MoreClickListener(R.id.history_list));
        mMoreMyRecommendationsList.setOnClickListener(new MoreClickListener(R.id.my_recommendations));

        // The topics row gets no header click listener, only this item listener.
        listWhatsNew.setOnItemClickListener(itemClick);
        listMostRead.setOnItemClickListener(itemClick);
        listLastRated.setOnItemClickListener(itemClick);
        listCurrentlyRead.setOnItemClickListener(itemClick);
        listSeries.setOnItemClickListener(seriesListClick);
        listTopics.setOnItemClickListener(topicsListClick);
        listPublicReadingLists.setOnItemClickListener(publicListClick);
        mListHistoryListView.setOnItemClickListener(itemClick);
        mListMyRecommendationsListView.setOnItemClickListener(itemClick);

        // The loaders run only after every adapter and list view has been assigned, because their
        // callbacks write into those fields.
        loadFeaturedImages();
        loadBooks();
        loadSeries();
        loadPublicReadingList();
        loadTopics();

        // The same medium font is applied to every description and "see all" label of the rows
        // that have one.
        FontUtils fontUtils = FontUtils.getInst();
        fontUtils.setBrandonMed(textSeeAllLastRated);
        fontUtils.setBrandonMed(textSeeAllMostRead);
        fontUtils.setBrandonMed(textSeeAllWhatsNew);
        fontUtils.setBrandonMed(textDescriptionLastRated);
        fontUtils.setBrandonMed(textDescriptionWhatsNew);
        fontUtils.setBrandonMed(textDescriptionMostRead);
        fontUtils.setBrandonMed(textDescriptionCurrentlyRead);
        fontUtils.setBrandonMed(textSeeAllCurrentlyRead);
        fontUtils.setBrandonMed(textDescriptionSeries);
        fontUtils.setBrandonMed(textSeeAllSeries);
        fontUtils.setBrandonMed(textDescriptionPublicReadingLists);
        fontUtils.setBrandonMed(textSeeAllPublicReadingLists);
        fontUtils.setBrandonMed(textDescriptionHistoryList);
        fontUtils.setBrandonMed(textDescriptionMyRecommendations);
        Utils.changeActivityTitle(getActivity(), getString(R.string.featured));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering in onAttach and unregistering in onDetach limits event delivery to the time
        // the fragment is attached to an activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs the six book-row loaders one after another; each subscribes on its own, so their
     * results can reach the adapters in any order.
     */
    private void loadBooks() {
        loadNewBooks();
        loadLastRatedBooks();
        loadMostRead();
        loadHistoryList();
        loadMyRecommendations();
        loadCurrentlyRead();
    }

    /**
     * With greenrobot EventBus, the onEventMainThread method name makes each posted BaseEvent
     * arrive on the main thread.
     */
    public void onEventMainThread(BaseEvent event) {
        // Fragment already detached
        if (getActivity() == null) {
            return;
        }
        // TYPE_HOME_BOOKS reloads all six book rows at once, each other listed type reloads one
        // section, and any type not listed is ignored.
        switch (event.getType()) {
            case BaseEvent.TYPE_HOME_BOOKS:
                loadBooks();
                break;
            case BaseEvent.TYPE_HOME_NEW_BOOKS:
                loadNewBooks();
                break;
            case BaseEvent.TYPE_HOME_LAST_RATED_BOOKS:
                loadLastRatedBooks();
                break;
            case BaseEvent.TYPE_HOME_MOST_READ_BOOKS:
                loadMostRead();
                break;
            case BaseEvent.TYPE_HOME_HISTORY_LIST:
                loadHistoryList();
                break;
            case BaseEvent.TYPE_HOME_MY_RECOMMENDATIONS:
                loadMyRecommendations();
                break;
            case BaseEvent.TYPE_HOME_CURRENTLY_READING:
                loadCurrentlyRead();
                break;
            case BaseEvent.TYPE_HOME_SERIES:
                loadSeries();
                break;
            case BaseEvent.TYPE_HOME_PUBLIC_READING_LIST:
                loadPublicReadingList();
                break;
            case BaseEvent.TYPE_HOME_TOPICS:
                loadTopics();
                break;
            case BaseEvent.TYPE_HOME_FEATURED_IMAGE:
                loadFeaturedImages();
                break;
        }
    }

    private void loadNewBooks() {
        // The repository is fetched with the current activity on every call; work runs on the io
        // scheduler and onNext runs on the main thread, so the adapter is only touched from the UI
        // thread.
        BooksRepositoryImpl.getInstance(getActivity()).getWhatsNew()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Set<Book>>("loadNewBooks") {

                    @Override
                    public void onNext(Set<Book> data) {
                        // The adapter is cleared and refilled only when data is non-null and the
                        // adapter's equals check against it fails; with null data the row keeps
                        // its current items.
                        if (data != null && !mAdapterNew.equals(data)) {
                            mAdapterNew.clear();
                            mAdapterNew.addAll(data);
                        }
                    }
                });
    }

    private void loadLastRatedBooks() {
        // Same pattern as loadNewBooks, feeding the last-rated row.
        BooksRepositoryImpl.getInstance(getActivity()).getLastRated()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Set<Book>>("loadLastRatedBooks") {

                    @Override
                    public void onNext(Set<Book> data) {
                        if (data != null && !mAdapterLastRated.equals(data)) {
                            mAdapterLastRated.clear();
                            mAdapterLastRated.addAll(data);
                        }
                    }
                });
    }

    private void loadMostRead() {
        // Same pattern as loadNewBooks, feeding the most-read row.
        BooksRepositoryImpl.getInstance(getActivity()).getMostRead()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Set<Book>>("loadMostRead") {

                    @Override
                    public void onNext(Set<Book> data) {
                        if (data != null && !mAdapterMostRead.equals(data)) {
                            mAdapterMostRead.clear();
                            mAdapterMostRead.addAll(data);
                        }
                    }
                });
    }

    private void loadCurrentlyRead() {
        // Same pattern as loadNewBooks, feeding the currently-read adapter, which was built with
        // the extra true argument.
        BooksRepositoryImpl.getInstance(getActivity()).getCurrentlyRead()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Set<Book>>("loadCurrentlyRead") {

                    @Override
                    public void onNext(Set<Book> data) {
                        if (data != null && !mAdapterCurrentlyRead.equals(data)) {
                            mAdapterCurrentlyRead.clear();
                            mAdapterCurrentlyRead.addAll(data);
                        }
                    }
                });
    }

    private void loadHistoryList() {
        BooksRepositoryImpl.getInstance(getActivity()).getHistoryList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Set<Book>>("loadHistoryList") {

                    @Override
                    public void onNext(Set<Book> data) {
                        // Unlike the other book rows, an empty set is ignored here too, so an
                        // empty history leaves the row as it was.
                        if (data != null && !data.isEmpty() && !mAdapterHistoryList.equals(data)) {
                            mAdapterHistoryList.clear();
                            mAdapterHistoryList.addAll(data);
                            // Once the row is filled, its list, header and bar are made visible;
                            // this method never hides them again.
                            mListHistoryListView.setVisibility(View.VISIBLE);
                            mMoreHistoryList.setVisibility(View.VISIBLE);
                            mHistoryBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void loadMyRecommendations() {
        BooksRepositoryImpl.getInstance(getActivity()).getMyRecommendations()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Set<Book>>("loadMyRecommendations") {

                    @Override
                    public void onNext(Set<Book> data) {
                        // Null or empty data takes the else branch below and hides the whole row.
                        // Non-empty data shows the row only when the adapter is refilled, so a
                        // non-empty result that passes the equals check leaves the visibility
                        // unchanged.
                        if (data != null && !data.isEmpty()) {
                            if (!mAdapterMyRecommendations.equals(data)) {
                                mAdapterMyRecommendations.clear();
                                mAdapterMyRecommendations.addAll(data);
                                mListMyRecommendationsListView.setVisibility(View.VISIBLE);
                                mMoreMyRecommendationsList.setVisibility(View.VISIBLE);
                                mMyRecommendationsBar.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // The list, its "more" header and its bar are hidden together so that
                            // no empty header is left on screen.
                            mListMyRecommendationsListView.setVisibility(View.GONE);
                            mMoreMyRecommendationsList.setVisibility(View.GONE);
                            mMyRecommendationsBar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void loadFeaturedImages() {
        // Featured images come back as a list, so the order of the pages follows the order the
        // repository returns.
        FeaturedImagesRepositoryImpl.getInstance(getActivity()).getFeaturedImages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<FeaturedImage>>("loadFeaturedImages") {

                    @Override
                    public void onNext(List<FeaturedImage> data) {
                        // getData() returns the adapter's own ArrayList, so List.equals compares
                        // element by element in order; a list with the same images in a new order
                        // still triggers a refill.
                        if (data != null && !mPagerAdapter.getData().equals(data)) {
                            // clear() only empties the list and bumps the generation, and addAll()
                            // then notifies the pager, so calling them in this order makes the
                            // pager rebuild its pages just once with the new ids.
                            mPagerAdapter.clear();
                            mPagerAdapter.addAll(data);
                            // The indicator keeps its own icon row, so it is told separately,
                            // after the pager, that the page count has changed.
                            mIndicator.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void loadSeries() {
        // The limit of 10 caps what the series repository returns for this row, so the row's count
        // is at most 10 if the repository respects the limit.
        final int limit = 10;
        SeriesRepositoryImpl.getInstance(getActivity()).getSeriesWithLimit(limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<Series>>("loadSeries") {

                    @Override
                    public void onNext(List<Series> data) {
                        // As with the featured images, the refill happens only when getData() is
                        // not equal to the new non-null list.
                        if (data != null && !mAdapterSeries.getData().equals(data)) {
                            mAdapterSeries.clear();
                            mAdapterSeries.addAll(data);
                        }
                    }
                });
    }

    private void loadPublicReadingList() {
        // Public reading lists use the same limit of 10 and the same compare-then-refill step as
        // loadSeries.
        final int limit = 10;
        PublicReadingListRepositoryImpl.getInstance(getActivity()).getPublicReadingListWithLimit(limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<PublicReadingList>>("loadPublicReadingList") {

                    @Override
                    public void onNext(List<PublicReadingList> data) {
                        if (data != null && !mAdapterPublicLists.getData().equals(data)) {
                            mAdapterPublicLists.clear();
                            mAdapterPublicLists.addAll(data);
                        }
                    }
                });
    }

    private void loadTopics() {
        // Topics use the same limit of 10 and the same compare-then-refill step as loadSeries.
        final int limit = 10;
        TopicsRepositoryImpl.getInstance(getActivity()).getTopicsWithLimit(limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<Topic>>("loadTopics") {

                    @Override
                    public void onNext(List<Topic> data) {
                        if (data != null && !mAdapterTopics.getData().equals(data)) {
                            mAdapterTopics.clear();
                            mAdapterTopics.addAll(data);
                        }
                    }
                });
    }

    /**
     * Open series details when online
     */
    private AdapterView.OnItemClickListener seriesListClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Without a connection no screen is opened; the user only sees the no-internet alert.
            if (Utils.isOnline()) {
                Series series = (Series) parent.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("id", series.getId());
                intent.putExtra("name", series.getName());
                // The series row opens DetailsActivity with BooksFragment.TYPE_SERIES, while the
                // series header uses SeriesFragment.TYPE_SERIES.
                intent.putExtra("type", BooksFragment.TYPE_SERIES);
                startActivity(intent);
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    };

    /**
     * Open topic details when online
     */
    private AdapterView.OnItemClickListener topicsListClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (Utils.isOnline()) {
                Topic topic = (Topic) parent.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("id", topic.getId());
                // The topic id is sent twice, under both "id" and "topicId", with the type
                // DetailsActivity.TYPE_BOOK_TOPICS.
                intent.putExtra("topicId", topic.getId());
                intent.putExtra("name", topic.getName());
                intent.putExtra("type", DetailsActivity.TYPE_BOOK_TOPICS);
                startActivity(intent);
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    };


    /**
     * Open public reading list when online
     */
    private AdapterView.OnItemClickListener publicListClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (Utils.isOnline()) {
                PublicReadingList list = (PublicReadingList) parent.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), ListContainerActivity.class);
                intent.putExtra("id", list.getId());
                // "is_others" is true when the list's user id differs from the signed-in user's id
                // as returned by UserUtils.getUserId().
                intent.putExtra("is_others", !list.getUserId().equals(UserUtils.getUserId()));
                intent.putExtra("name", list.getName());
                // The book count is read from the row adapter at the tapped position rather than
                // from the list object cast above.
                intent.putExtra("total_books", mAdapterPublicLists.getItem(position).getBooksNr());
                startActivity(intent);
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen resumes, the indicator is sent back to the first featured page; an
        // IllegalStateException from the indicator is logged at debug level and does not stop the
        // rest of onResume.
        try {
            if (mIndicator != null) {
                mIndicator.setCurrentItem(0);
            }
        } catch (IllegalStateException ex) {
            Log.d(ex.getClass().getName(), ex.getMessage(), ex);
        }
        // Every pages-read record held in the local database gets its own sync request; a null
        // result skips the loop.
        ArrayList<PagesRead> pagesRead = DatabaseHelper.getInst().getPagesRead();
        if (pagesRead != null) {
            for (PagesRead read : pagesRead) {
                SyncServiceHelper.getInst().trySyncPagesRead(read);
            }
        }
        Utils.showInAppMessage();
    }

    /**
     * Handles taps on the section headers. The resource id given to the constructor picks the list
     * type and the item count sent to DetailsActivity.
     */
    private class MoreClickListener implements View.OnClickListener {

        private int id;

        public MoreClickListener(int resId) {
            this.id = resId;
        }

        @Override
        public void onClick(View v) {
            if (Utils.isOnline()) {
                // An id of 0 or a detached fragment does nothing, and the offline check runs
                // first, so the alert can still show while the fragment is detached.
                if (id != 0 && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    // An id not matched below falls through with no type or count extras, and the
                    // intent is still started with only "id".
                    switch (id) {
                        case R.id.whats_new:
                            // "total_books" is the number of items the matching adapter holds
                            // right now. For example, if the what's-new row has loaded 20 books,
                            // 20 is sent; for the series and public-list rows it is their item
                            // count.
                            intent.putExtra("total_books", mAdapterNew.getCount());
                            intent.putExtra("type", BooksFragment.TYPE_WHATS_NEW);
                            break;
                        case R.id.last_rated:
                            intent.putExtra("total_books", mAdapterLastRated.getCount());
                            intent.putExtra("type", BooksFragment.TYPE_LAST_RATED);
                            break;
                        case R.id.most_popular:
                            intent.putExtra("total_books", mAdapterMostRead.getCount());
                            intent.putExtra("type", BooksFragment.TYPE_MOST_READ);
                            break;
                        case R.id.currently_read:
                            intent.putExtra("total_books", mAdapterCurrentlyRead.getCount());
                            intent.putExtra("type", BooksFragment.TYPE_CURRENTLY_READ);
                            break;
                        case R.id.series:
                            intent.putExtra("total_books", mAdapterSeries.getCount());
                            intent.putExtra("type", SeriesFragment.TYPE_SERIES);
                            break;
                        case R.id.public_reading_lists:
                            intent.putExtra("total_books", mAdapterPublicLists.getCount());
                            intent.putExtra("type", PublicReadingListsFragment.TYPE_PUBLIC_READING_LISTS);
                            break;
                        case R.id.history_list:
                            intent.putExtra("total_books", mAdapterHistoryList.getCount());
                            intent.putExtra("type", BooksFragment.TYPE_HISTORY_LIST);
                            break;
                        case R.id.my_recommendations:
                            intent.putExtra("total_books", mAdapterMyRecommendations.getCount());
                            intent.putExtra("type", BooksFragment.TYPE_MY_RECOMMENDATIONS);
                            break;
                    }
                    // Every header opens the list with the same "id" value "home"; DetailsActivity
                    // tells the lists apart only by the "type" extra.
                    intent.putExtra("id", "home");
                    getActivity().startActivity(intent);
                }
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    }

    /**
     * Supplies one ImageFragment per featured image and a fixed bookmark icon per page for the
     * indicator.
     */
    private class FeaturedPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        /**
         * The list is created once and then only cleared and appended to, so getData() always
         * returns this same object.
         */
        private List<FeaturedImage> mFeaturedImages = new ArrayList<>();
        // Changes each time the content is replaced, so page fragments are not reused across loads.
        private int mGeneration = 0;

        public FeaturedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // String concatenation turns the object id into a String whatever its type, because
            // the arguments are stored as strings.
            args.putString("bookId", "" + mFeaturedImages.get(position).getObjectId());
            args.putString("model_type", mFeaturedImages.get(position).getModel());
            args.putString("cover_url", mFeaturedImages.get(position).getImage());
            args.putString("name", mFeaturedImages.get(position).getName());
            args.putString("link", mFeaturedImages.get(position).getLink());
            // A new ImageFragment is built here, but FragmentPagerAdapter calls getItem only for
            // an id it has no fragment for yet; otherwise it reattaches the one it already has.
            Fragment frag = new ImageFragment();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public int getCount() {
            // The null check is defensive, since the field is set when it is declared and never
            // reassigned.
            return mFeaturedImages == null ? 0 : mFeaturedImages.size();
        }

        @Override
        public long getItemId(int position) {
            // The generation goes in the upper 32 bits and the position in the lower ones.
            // Generation 2 with position 3 gives 2 * 4294967296 + 3 = 8589934595. The cast to long
            // must come before the shift, because an int shifted by 32 is not shifted at all in
            // Java.
            return ((long) mGeneration << 32) | position;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every current page as removed on each
            // notifyDataSetChanged, so it asks for the pages again and then looks them up by their
            // new ids.
            return POSITION_NONE;
        }

        public void clear() {
            mFeaturedImages.clear();
            // The generation is bumped without a notify, so the pager sees the new ids only when
            // addAll notifies it.
            mGeneration++;
        }

        public void addAll(List<FeaturedImage> featuredImage) {
            mFeaturedImages.addAll(featuredImage);
            // The notify happens here and not in clear(), so a caller must follow clear() with
            // addAll() for the change to show.
            this.notifyDataSetChanged();
        }

        public List<FeaturedImage> getData() {
            return mFeaturedImages;
        }

        @Override
        public int getIconResId(int index) {
            // Every page uses the same bookmark drawable in the indicator, whatever its index.
            return R.drawable.syrelia_discovery_bookmark;
        }
    }
}
