/*
 * Builds the tablet main screen: a drawer of expandable menu groups beside a content frame that
 * shows one fragment at a time. Launch and new intents, drawer clicks and shared links all end in
 * switchContent or a set...Fragment helper. These helpers put the chosen fragment in mContent, and
 * setContentFrame or the onCreate transaction then commits it to R.id.content_frame. Startup also
 * runs the consent form, ad setup, syncs and offline-book upkeep. Receivers and EventBus events,
 * registered between onStart and onStop, refresh the drawer adapter and offline data as loads
 * finish or connectivity changes.
 */
package com.syrelia.app.ui.tablet;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.syrelia.app.R;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.books.BooksRepositoryImpl;
import com.syrelia.app.data.repositories.genres.GenresRepositoryImpl;
import com.syrelia.app.data.repositories.topics.TopicsRepositoryImpl;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Genre;
import com.syrelia.app.io.model.Topic;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.PushMessagingService;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.sync.download.DownloadServiceHelper;
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.ui.dialogs.ConfirmAgeDialog;
import com.syrelia.app.ui.fragments.BookTopicsFragment;
import com.syrelia.app.ui.fragments.BooksFragment;
import com.syrelia.app.ui.fragments.BooksWithSortingFragment;
import com.syrelia.app.ui.fragments.ExpandableContentFragment;
import com.syrelia.app.ui.fragments.HomeFragment;
import com.syrelia.app.ui.fragments.ListsFragment;
import com.syrelia.app.ui.fragments.ProfileFragment;
import com.syrelia.app.ui.fragments.PublicReadingListsFragment;
import com.syrelia.app.ui.fragments.SeriesFragment;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.Constants;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.IAPService;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.TimeTracker;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import static com.syrelia.app.utils.LogUtils.LOGD;
import static com.syrelia.app.utils.LogUtils.LOGE;
import static com.syrelia.app.utils.LogUtils.LOGI;
import static com.syrelia.app.utils.LogUtils.LOGW;

public class MainActivity extends BaseSearchActivity {


    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);
    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mMenuList;
    private MenuExpandableAdapter mMenuAdapter;
    /**
     * The fragment most recently chosen for the content frame; helpers may set it before it is
     * committed, and onCreate commits whatever it holds when it builds the root content.
     */
    private Fragment mContent = null;
    /**
     * Same array the adapter uses as its group titles, so drawer listeners can index it by group
     * position to set the activity title.
     */
    private String[] mMenuTitles;
    private OfflineBooksLoadingReceiver mOfflineBooksReceiver;
    private BookmarksLoadingReceiver mBookmarksLoadingReceiver;
    private ConfirmAgeDialog mConfirmAgeDialog;
    /**
     * Set once state is saved and cleared in onResume; while set, switchContent builds a fragment
     * but commits no transaction.
     */
    private boolean mAfterOnSaveInstanceState = false;

    private ConsentInformation consentInformation;
    /**
     * Last connectivity state seen by the drawer, compared on each slide to spot a change.
     */
    private boolean mIsOnline;
    /**
     * Divider applied to the menu list while offline.
     */
    Drawable offlineMenuDivider;
    /**
     * Key under which mContent is stored in and read back from the saved-state bundle.
     */
    private final static String FRAGMENT_TAG = "mContent";

    /**
     * Saves the current content fragment so onCreate can restore it instead of rebuilding Home or
     * the launch target.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Raised before putFragment so any switchContent call from here on skips its commit.
        mAfterOnSaveInstanceState = true;
        // putFragment throws when mContent is not held by the fragment manager; the exception is
        // logged so saving state still finishes.
        try {
            getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, mContent);
        } catch (Exception e) {
            LOGE(TAG, "Exception", e);
        }
    }

    /**
     * Handles intents delivered to the running activity: a page type in the extras or a search
     * query wins, and only when neither is set is the intent data opened as a link.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int pageType = 0;
        String id = null;
        if (intent.getExtras() != null) {
            pageType = intent.getExtras().getInt("pagetype");
            id = intent.getExtras().getString("additional_arg");
        }
        // A query submitted in the search box arrives as ACTION_SEARCH, under SearchManager.QUERY.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            pageType = R.id.search;
            id = intent.getStringExtra(SearchManager.QUERY);
        }
        // A pagetype extra of 0 or absent means no page was requested.
        if (pageType != 0) {
            switchContent(pageType, id);
        } else if (intent.getData() != null) {
            openLink(intent.getData());
        }
    }

    /**
     * Sets up the screen in order: consent and ads, background syncs, the content fragment, then
     * the drawer and its adapter, and finally the genre, topic and offline-book loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The consent flow and the delayed call below both call enableMainView; whichever runs
        // first removes the click-blocking overlay.
        startCMP();
        // The no-argument Handler posts to this thread's looper, so after 6000 ms the overlay is
        // removed even if the consent callbacks never arrive.
        new Handler().postDelayed(this::enableMainView, 6000);

        mIsOnline = Utils.isOnline();

        // Clear unknown cache issue
        UserUtils.clearCacheForUnknownAuthorIssue(this);

        SyncServiceHelper.getInst().trySyncListAdSettings();

        Utils.installAppRate();
        TimeTracker.startTrack();

        IAPService.getInstance().init(this);
        PushMessagingService.triggerPushTokenUpdate();
        Utils.setAlarm(this);

        SyncServiceHelper.getInst().trySyncOfflineBooks();

        // Refresh books progress information
        Utils.syncBooksProgress();

        //Load offline Books if no inet.
        if (!mIsOnline) {
            // When offline, mContent is set to the offline list here without a commit. With no
            // saved state, the branch below then commits it instead of building Home.
            Bundle offlineArgs = new Bundle();
            offlineArgs.putInt("fragment_type", BooksFragment.TYPE_OFFLINE_BOOKS);
            mContent = new BooksFragment();
            mContent.setArguments(offlineArgs);
        }

        // Get 20 user last sync books
        SyncServiceHelper.getInst().trySyncBooksWithBookmarks("0", "20");


        // Launch parameters come from the extras (pagetype, additional_arg, filter) or, for a
        // search intent, from the query.
        int pageType = 0;
        String id = null;
        String filter = null;
        if (getIntent().getExtras() != null) {
            pageType = getIntent().getExtras().getInt("pagetype");
            id = getIntent().getExtras().getString("additional_arg");
            filter = getIntent().getExtras().getString("filter");
        }
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            pageType = R.id.search;
            id = getIntent().getStringExtra(SearchManager.QUERY);
        }
        // A recreated activity keeps its restored content, so the launch target is not opened again.
        if (savedInstanceState != null) {
            pageType = 0;
            id = null;
        }
        // The ids "offline" and "profile" are checked before pageType, so they open those pages
        // whatever page type came with them.
        if (!TextUtils.isEmpty(id) && id.equals("offline")) {
            switchContent(R.id.offline_books);
        } else if (!TextUtils.isEmpty(id) && id.equals("profile")) {
            switchContent(R.id.profile);
        } else if (pageType != 0) {
            switchContent(pageType, id);
        } else {
            // On recreation the restored fragment replaces anything set above, including the
            // offline list.
            if (savedInstanceState != null) {
                mContent = getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT_TAG);
            }
            if (mContent == null) {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    openLink(uri);
                } else if (filter != null) {
                    String genreId = getIntent().getExtras().getString("id");
                    String topicName = getIntent().getExtras().getString("name");

                    // For example filter "genre" with id "12" opens the sorted genre list for
                    // "12", while "topics" or "themen" open the topic list using the id and name
                    // extras.
                    if (filter.equals("genre")) {
                        setBooksWithSortingFragment(genreId);
                    } else if (filter.equals("topics") || filter.equals("themen")) {
                        setBookTopicsFragment(genreId, topicName);
                    }

                }
                // A link (or an unknown filter) only starts its target; Home is the content behind it.
                if (mContent == null) {
                    mContent = new HomeFragment();
                }
            }
            // This root commit is not added to the back stack, so onBackPressed can pop back to
            // it.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mContent)
                    .commit();
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMenuList = (ExpandableListView) findViewById(R.id.left_drawer);

        // The toggle's open and close callbacks do nothing; only the slide callback is used.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
            }

            // Connectivity is checked again on each drawer slide; when it has changed and is now
            // offline, groups 1 to 3 (the only ones with children) are collapsed before the
            // adapter redraws its enabled and offline states.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (mIsOnline != Utils.isOnline()) {
                    mIsOnline = Utils.isOnline();
                    if (!mIsOnline) {
                        mMenuList.collapseGroup(1);
                        mMenuList.collapseGroup(2);
                        mMenuList.collapseGroup(3);
                    }
                    mMenuAdapter.notifyDataSetChanged();
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The adapter starts with empty genre and topic arrays, so groups 2 and 3 have no children
        // until loadGenres and loadTopics deliver data.
        mMenuAdapter = new MenuExpandableAdapter(this);
        mMenuList.setAdapter(mMenuAdapter);
        // Returning true consumes the click, so while offline every group except offline books and
        // profile neither opens content nor expands.
        mMenuList.setOnGroupClickListener((parent, v, position, groupId) -> {
            if ((((Integer) mMenuAdapter.getGroup(position)) != R.id.offline_books)
                    && (((Integer) mMenuAdapter.getGroup(position)) != R.id.profile)
                    && (!Utils.isOnline())) {
                return true;
            }
            // Positions 1 to 3 are the expandable groups and only expand here; every other group
            // opens its content at once.
            if (position > 3 || position == 0) {
                selectItem(position, -1);
            }
            Utils.changeActivityTitle(MainActivity.this, mMenuTitles[position]);
            // return false = expanding
            // return true = not expanding
            return false;
        });
        // Child clicks are consumed after opening the item, so the list does no default handling.
        mMenuList.setOnChildClickListener((parent, v, groupPosition, childPosition, childId) -> {
            selectItem(groupPosition, childPosition);
            Utils.changeActivityTitle(MainActivity.this, mMenuTitles[groupPosition]);
            return true;
        });

        // Built once here and reused each time getGroupView sees the device offline.
        offlineMenuDivider = new ColorDrawable(getResources().getColor(R.color.translucent_black));

        // Genres and topics are loaded again whenever TYPE_GENRES or TYPE_HOME_TOPICS events
        // arrive.
        loadGenres();
        loadTopics();
        loadOfflineBooks();
        // Offline bookmarks are synced only when a connection is available at startup;
        // BookmarksLoadingReceiver also syncs them after each bookmarks load.
        if (Utils.isOnline()) {
            DatabaseHelper.getInst().syncOfflineBookmarks(this);
        }

    }


    /**
     * Asks the User Messaging Platform for the current consent status and shows its form if
     * needed; once the form is done or the update fails, the main view is unlocked, and ads start
     * only if consent allows them.
     */
    private void startCMP() {

        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();


        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        // Both callbacks arrive asynchronously; the success path shows the form if required and
        // then rechecks canRequestAds, because the form may have changed it.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                    // Runs whether or not the form loaded, so a form error still unlocks the
                    // screen.
                    enableMainView();
                    if (consentInformation.canRequestAds()) {
                        initMobileAds();
                    }
                    if (formError != null) {
                        LOGW("CMP", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));                    }
                });
                },
                formError -> {
                    // An update failure unlocks the screen but does not start ads.
                    enableMainView();
                    LOGW("CMP", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                });

        // Checked at once as well, so consent already stored from an earlier session starts ads
        // without waiting for the update callback.
        if (consentInformation.canRequestAds()) {
            initMobileAds();
        }
    }

    /**
     * Hides the overlay that blocks touches during startup and turns on the action bar's home
     * button so the drawer toggle can be used.
     */
    private void enableMainView() {
        findViewById(R.id.click_prevention_overlay).setVisibility(View.GONE);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Starts the Mobile Ads SDK; once its adapters report in, each adapter's status is logged,
     * audio is muted and AdUtils is allowed to request ads and prepares a rewarded ad.
     */
    private void initMobileAds() {
        MobileAds.initialize(this, initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            // Each adapter's name, description and latency are logged for debugging only.
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (status != null) {
                    LOGD(TAG, String.format("Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
            }
            // Start loading ads here...
            MobileAds.setAppMuted(true);
            MobileAds.setAppVolume(0.0F);
            // This flag is set only inside the completion callback, so ad requests through AdUtils
            // wait for initialization to finish.
            AdUtils.getInst().setCanRequestAds(true);
            AdUtils.getInst().prepareRewardedAd(this);
        });

            // These privacy settings are applied right away, before the initialization callback
            // runs.
            AppLovinPrivacySettings.setHasUserConsent( true, this);
            AppLovinPrivacySettings.setDoNotSell( true, this);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restore lets the toggle icon match a drawer that was restored open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first, so tapping it opens or closes the
        // drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Back first closes an open drawer; otherwise it finishes when nothing is stacked or Home is
     * on top, and in any other case it unwinds the whole back stack to the root content.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mMenuList)) {
            mDrawerLayout.closeDrawer(mMenuList);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            finish();
        } else if (fm.getBackStackEntryAt(count - 1).getName().equals("HomeFragment")) {
            finish();
        }else {
            // Popping inclusively from the first entry removes every stacked transaction in one
            // step, leaving the fragment committed in onCreate.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Opens the menu entry at a group position, or at a child when childPosition is not -1; the
     * entry's type decides the action: Genre, Topic or Integer content id.
     */
    private void selectItem(int groupPosition, int childPosition) {

        Object o;
        if (childPosition == -1) {
            o = mMenuAdapter.getGroup(groupPosition);
        } else {
            o = mMenuAdapter.getChild(groupPosition, childPosition);
        }
        if (o instanceof Genre) {
            Genre m = (Genre) o;
            // The genre with id "7" asks for age confirmation before its list opens.
            if (m.getId().equals("7")) {
                // The dialog is built once and reused; its listener keeps the genre from the first
                // call, which has the same id "7".
                if (mConfirmAgeDialog == null) {
                    mConfirmAgeDialog = new ConfirmAgeDialog(this, m.getName(), new ConfirmAgeDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Content changes only on confirmation; dismissing the dialog leaves
                            // the current page.
                            setBooksWithSortingFragment(((Genre) o).getId());
                            setContentFrame();
                        }
                    });
                }
                mConfirmAgeDialog.show();
            } else {
                setBooksWithSortingFragment(m.getId());
                setContentFrame();
            }
        } else if (o instanceof Topic) {
            Topic t = (Topic) o;
            setBookTopicsFragment(t.getId(), t.getName());
            setContentFrame();
        } else if (o instanceof Integer) {
            switchContent((Integer) o);
        }
        // The drawer closes for every selection, even while the age dialog is still showing.
        mDrawerLayout.closeDrawer(mMenuList);

    }


    /**
     * Opens the target of a shared link (?bookId= or ?listId=) or of a picked search suggestion,
     * whose data is the bare book id.
     */
    private void openLink(Uri uri) {
        // A bookId parameter takes priority over listId; the last path segment is used only when
        // both are absent, and if that is null too, nothing is opened.
        String bookId = uri.getQueryParameter("bookId");
        String sharedId = uri.getQueryParameter("listId");
        if (bookId == null && sharedId == null) {
            bookId = uri.getLastPathSegment();
        }
        // For example a link with bookId=42 opens BookActivity with extra "bookId" = "42", and one
        // with only listId=9 opens ListContainerActivity with "sharedId" = "9".
        if (bookId != null) {
            Intent intent = new Intent(this, BookActivity.class);
            intent.putExtra("bookId", bookId);
            startActivity(intent);
        } else if (sharedId != null) {
            Intent intent = new Intent(this, ListContainerActivity.class);
            intent.putExtra("sharedId", sharedId);
            startActivity(intent);
        }
    }

    /**
     * Only builds the fragment and stores it in mContent; callers commit it, through
     * setContentFrame or the onCreate transaction.
     */
    public void setBooksWithSortingFragment(String genreId) {
        Bundle b = new Bundle();
        b.putInt("fragment_type", BooksWithSortingFragment.TYPE_GENRE);
        b.putString("id", genreId);
        mContent = new BooksWithSortingFragment();
        mContent.setArguments(b);

    }


    /**
     * Like setBooksWithSortingFragment, builds the topic page without committing it.
     */
    public void setBookTopicsFragment(String topicId, String name) {
        Bundle b = new Bundle();
        b.putString("topicId", topicId);
        b.putString("name", name);
        mContent = new BookTopicsFragment();
        mContent.setArguments(b);
    }

    /**
     * Convenience overload for content that needs no extra argument.
     */
    public void switchContent(int entityId) {
        switchContent(entityId, null);
    }


    /**
     * Maps a content id to a new fragment and its argument bundle, then commits it onto the back
     * stack; additionalArg carries the search query or the publisher, genre or author id.
     */
    public void switchContent(int entityId, String additionalArg) {
        Bundle b = new Bundle();
        // Each case assigns a new fragment, and unknown ids fall to Home, so mContent is never
        // null after the switch.
        mContent = null;
        switch (entityId) {
            // The query is handed over through doSearch rather than the bundle; the bundle holds
            // only the search type.
            case R.id.search:
                b.putInt("fragment_type", BooksWithSortingFragment.TYPE_SEARCH);
                mContent = new BooksWithSortingFragment();
                ((BooksWithSortingFragment) mContent).doSearch(additionalArg);
                break;
            case R.id.publisher:
                b.putInt("fragment_type", BooksFragment.TYPE_PUBLISHER);
                b.putString("id", additionalArg);
                mContent = new BooksFragment();
                break;
            case R.id.genre:
                b.putInt("fragment_type", BooksFragment.TYPE_GENRE);
                b.putString("id", additionalArg);
                mContent = new BooksFragment();
                break;
            case R.id.author:
                b.putInt("fragment_type", BooksFragment.TYPE_AUTHOR);
                b.putString("id", additionalArg);
                mContent = new BooksFragment();
                break;
            case R.id.series:
                mContent = new SeriesFragment();
                break;
            case R.id.notes:
                // The ExpandableContentFragment cases use the key "frg_type" rather than
                // "fragment_type".
                b.putInt("frg_type", ExpandableContentFragment.TYPE_NOTES);
                mContent = new ExpandableContentFragment();
                break;
            case R.id.bookmarks:
                b.putInt("frg_type", ExpandableContentFragment.TYPE_BOOKMARKS);
                mContent = new ExpandableContentFragment();
                break;
            case R.id.comments:
                b.putInt("frg_type", ExpandableContentFragment.TYPE_COMMENTS);
                mContent = new ExpandableContentFragment();
                break;
            case R.id.profile:
                mContent = new ProfileFragment();
                break;
            case R.id.featured:
                mContent = new HomeFragment();
                break;
            case R.id.whats_new:
                b.putInt("fragment_type", BooksFragment.TYPE_WHATS_NEW);
                mContent = new BooksFragment();
                break;
            case R.id.last_rated:
                b.putInt("fragment_type", BooksFragment.TYPE_LAST_RATED);
                mContent = new BooksFragment();
                break;
            case R.id.offline_books:
                b.putInt("fragment_type", BooksFragment.TYPE_OFFLINE_BOOKS);
                mContent = new BooksFragment();
                break;
            case R.id.my_recommendations:
                b.putInt("fragment_type", BooksFragment.TYPE_MY_RECOMMENDATIONS);
                mContent = new BooksFragment();
                break;
            case R.id.most_popular:
                b.putInt("fragment_type", BooksFragment.TYPE_MOST_READ);
                mContent = new BooksFragment();
                break;
            case R.id.history_list:
                b.putInt("fragment_type", BooksFragment.TYPE_HISTORY_LIST);
                mContent = new BooksFragment();
                break;
            case R.id.currently_read:
                b.putInt("fragment_type", BooksFragment.TYPE_CURRENTLY_READ);
                mContent = new BooksFragment();
                break;
            case R.id.reading_lists:
                mContent = new ListsFragment();
                break;
            case R.id.public_reading_lists:
                mContent = new PublicReadingListsFragment();
                break;
            case R.id.reviews:
                b.putInt("fragment_type", BooksFragment.TYPE_REVIEWS);
                mContent = new BooksFragment();
                break;
            default:
                mContent = new HomeFragment();
        }
        // Once state has been saved, the fragment stays in mContent with neither arguments nor a
        // commit.
        if (mContent != null && !mAfterOnSaveInstanceState) {
            mContent.setArguments(b);
            setContentFrame();
        }
    }

    /**
     * Replaces the visible content with mContent and records the change on the back stack.
     */
    private void setContentFrame() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, mContent);
        // The back stack entry takes the fragment's simple class name; onBackPressed compares it
        // with "HomeFragment".
        ft.addToBackStack(mContent.getClass().getSimpleName());
        ft.commit();
    }


    /**
     * Fresh receivers are created on each start and unregistered in onStop, so their callbacks
     * arrive only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mOfflineBooksReceiver = new OfflineBooksLoadingReceiver();
        Utils.registerLoadingReceiver(this, mOfflineBooksReceiver);
        mBookmarksLoadingReceiver = new BookmarksLoadingReceiver();
        Utils.registerLoadingReceiver(this, mBookmarksLoadingReceiver);
        // Registration lets onEventMainThread receive BaseEvent posts until onStop unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Each resume asks for genre and topic syncs, allows commits again and publishes this fragment
     * manager to the application.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SyncServiceHelper.getInst().trySyncGenres();
        SyncServiceHelper.getInst().trySyncTopics();
        // Cleared here so switchContent can commit again once the activity is back in the
        // foreground.
        mAfterOnSaveInstanceState = false;
        // User details are fetched when either date of birth or gender is missing.
        if ((UserUtils.getUserDob() == null) || ((UserUtils.getUserGender() == null))) {
            UserServiceHelper.tryGetUserDetails();
        }
        SyreliaApplication.setFragmentManager(getSupportFragmentManager());
    }

    /**
     * Mirrors onStart: both receivers and the EventBus registration are removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mOfflineBooksReceiver);
        unregisterReceiver(mBookmarksLoadingReceiver);
        EventBus.getDefault().unregister(this);
    }


    /**
     * EventBus delivers events to this method on the main thread, so the adapter and dialogs can
     * be touched directly.
     */
    public void onEventMainThread(BaseEvent event) {
        switch (event.getType()) {
            case BaseEvent.TYPE_INTERNET_CHANGE:
                mMenuAdapter.notifyDataSetChanged();
                break;
            case BaseEvent.TYPE_GENRES:
                loadGenres();
                break;
            case BaseEvent.TYPE_HOME_TOPICS:
                loadTopics();
                break;
            // A slow-connection event offers the offline mode through DialogUtils.
            case BaseEvent.TYPE_SLOW_INTERNET:
                LOGD(TAG, "SLOW INTERNET");
                DialogUtils.goToOfflineMode(this);
                break;
        }
    }

    /**
     * Walks the offline books on the main thread: expired ones are deleted and current ones with
     * no offline path are queued for download.
     */
    private void loadOfflineBooks() {
        BooksRepositoryImpl.getInstance(this)
                .getOfflineBooks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Set<Book>>("loadOfflineBooks") {
                    @Override
                    public void onNext(Set<Book> books) {
                        // The whole pass is skipped on a metered connection, so neither deletion
                        // nor download happens there.
                        if (books != null && !Utils.isConnectionMetered()) {
                            for (Book b : books) {
                                String expirationDate = b.getExpirationDate();
                                // Books with no expiration date are left as they are.
                                if (!TextUtils.isEmpty(expirationDate)) {
                                    if (Utils.isExpired(expirationDate)) {
                                        DatabaseHelper.getInst().deleteBook(b.getId());
                                    } else {
                                        // A book still valid but with an empty offline path has no
                                        // local copy yet, so a download is requested.
                                        if (TextUtils.isEmpty(b.getOfflinePath())) {
                                            DownloadServiceHelper.downloadItem(b.getId(), false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reads genres on an io thread and hands any non-null array to the adapter, which refreshes
     * the drawer.
     */
    private void loadGenres() {
        GenresRepositoryImpl.getInstance(this).getGenres()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Genre[]>("loadGenres") {
                    @Override
                    public void onNext(Genre[] genres) {
                        if(genres != null){
                            mMenuAdapter.setGenres(genres);
                        }
                    }
                });
    }
    /**
     * Reads all topics on an io thread, copies the list into an array there, and passes it to the
     * adapter on the main thread.
     */
    private void loadTopics() {
        TopicsRepositoryImpl.getInstance(this).getAllTopics()
                .subscribeOn(Schedulers.io())
                .map(new Func1<List<Topic>, Topic[]>() {
                    @Override
                    public Topic[] call(List<Topic> topics) {
                        // Copies in list order, so drawer children follow the repository's topic
                        // order; an empty list gives an empty array.
                        Topic[] q = new Topic[topics.size()];
                        for(int i = 0; i < topics.size(); i ++){
                            q[i] = topics.get(i);
                        }
                        return q;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<Topic[]>("loadTopics") {
                    @Override
                    public void onNext(Topic[] topics) {
                        if(topics != null){
                            mMenuAdapter.setTopics(topics);
                        }
                    }
                });
    }


    /**
     * Drawer adapter: groups come from R.array.menu_items, group 1 holds the fixed top entries,
     * group 2 the genres and group 3 the topics, and all other groups have no children.
     */
    public class MenuExpandableAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;
        private String[] menuItems;
        private String[] menuTopItems;
        private int[] menuBgs;
        private int[] menuIds;
        private int[] menuDrw;
        private int[] menuTopIds;
        private int miniPadding;
        private Genre[] menuGenres;
        private Topic[] menuTopics;

        public MenuExpandableAdapter(Context context) {

            // Group titles, ids, backgrounds and icons are parallel arrays indexed by group
            // position, so MENU_BGS and MENU_DRW must have an entry for every menu item.
            mMenuTitles = menuItems = getResources().getStringArray(R.array.menu_items);
            menuIds = Constants.MENU_IDS;
            menuBgs = Constants.MENU_BGS;
            menuDrw = Constants.MENU_DRW;
            menuGenres = new Genre[0];
            menuTopics = new Topic[0];
            menuTopItems = getResources().getStringArray(R.array.top_syrelia);
            menuTopIds = Constants.MENU_TOP_IDS;
            mInflater = LayoutInflater.from(context);
            // Five density-independent pixels in screen pixels; at density 2.0 this is 10, so
            // child rows get 20 px of left padding.
            miniPadding = (int) (5 * context.getResources().getDisplayMetrics().density);
        }

        /**
         * Replaces the genre children and redraws the list; setTopics does the same for topics.
         */
        public void setGenres(Genre[] menuGenres) {
            this.menuGenres = menuGenres;
            this.notifyDataSetChanged();
        }

        public void setTopics(Topic[] menuTopics) {
            this.menuTopics = menuTopics;
            this.notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group 1 children return Integer content ids, so MENU_TOP_IDS must line up with
            // R.array.top_syrelia.
            if (groupPosition == 1) {
                return menuTopIds[childPosition];
            } else if (groupPosition == 2) {
                return menuGenres[childPosition];
            } else if (groupPosition == 3) {
                return menuTopics[childPosition];
            }
            // Groups outside 1 to 3 have no children, so no child object exists.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Binds a child row; views are recycled, so the background, icon visibility and count text
         * are reset on every call, and fonts are applied only when a row is inflated.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            FrameLayout v = (FrameLayout) convertView;
            TextView title = null;
            SimpleDraweeView icon = null;
            TextView count = null;
            // Only newly inflated rows get their text size and font; recycled rows keep them.
            if (v == null) {
                v = (FrameLayout) mInflater.inflate(R.layout.item_menu, parent, false);
                title = (TextView) v.findViewById(R.id.text_category);
                icon = (SimpleDraweeView) v.findViewById(R.id.image_icon);
                count = (TextView) v.findViewById(R.id.text_count);
                title.setTextSize(14);
                FontUtils.getInst().setBrandonMed(title);
                FontUtils.getInst().setBrandonMed(count);
            } else {
                title = (TextView) v.findViewById(R.id.text_category);
                icon = (SimpleDraweeView) v.findViewById(R.id.image_icon);
                count = (TextView) v.findViewById(R.id.text_count);
            }
            // The normal background and a hidden icon are the defaults; genre and topic rows
            // switch to the light background and show their icon.
            v.setBackgroundResource(R.drawable.menu_item_normal);
            icon.setVisibility(View.GONE);
            if (groupPosition == 1) {
                title.setText(menuTopItems[childPosition]);
                count.setText("");
            } else if (groupPosition == 2) {
                title.setText(menuGenres[childPosition].getName());
                icon.setVisibility(View.VISIBLE);
                icon.setImageURI(Uri.parse(menuGenres[childPosition].getIcon()));
                count.setText(menuGenres[childPosition].getTotal_books());
                v.setBackgroundResource(R.drawable.menu_item_light);
            } else if (groupPosition == 3) {
                title.setText(menuTopics[childPosition].getName());
                icon.setVisibility(View.VISIBLE);
                menuTopics[childPosition].getIcon_image();
                icon.setImageURI(Uri.parse(menuTopics[childPosition].getIcon_image()));
                count.setText("");
                v.setBackgroundResource(R.drawable.menu_item_light);
            } else {
                count.setText("");
            }
            // Children are indented by twice miniPadding to set them off from their group.
            v.setPadding(miniPadding * 2, 0, 0, 0);
            return v;
        }

        /**
         * Must agree with getChild: group 1 has as many children as top entries, groups 2 and 3 as
         * many as the loaded genres and topics.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 1) { //Top syrelia
                return menuTopItems.length;
            } else if (groupPosition == 2) {
                return menuGenres.length;    //genres
            } else if (groupPosition == 3) {
                return menuTopics.length;    //topics
            } else {
                return 0;
            }
        }

        /**
         * Group objects are Integer content ids that selectItem passes to switchContent; a
         * position past the end of menuIds falls back to the first id.
         */
        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition >= menuIds.length) {
                return menuIds[0];
            }
            return menuIds[groupPosition];
        }

        /**
         * The group count follows the title array, so menuIds shorter than it makes getGroup
         * return the first id for the extra positions.
         */
        @Override
        public int getGroupCount() {

            return menuItems.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * Binds a group row with its title, background and icon, then shows its online or offline
         * state.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            FrameLayout v = (FrameLayout) convertView;
            TextView title = null;
            View offline = null;
            // Font and text size are set only on inflate; recycled rows keep them.
            if (v == null) {
                v = (FrameLayout) mInflater.inflate(R.layout.item_menu, parent, false);
                title = (TextView) v.findViewById(R.id.text_category);
                FontUtils.getInst().setBrandonMed(title);
                title.setTextSize(19);
                offline = v.findViewById(R.id.offline_mode);
            } else {
                title = (TextView) v.findViewById(R.id.text_category);
                offline = v.findViewById(R.id.offline_mode);
            }
            title.setText(menuItems[groupPosition]);
            // Icon and background resources are looked up by group position in the parallel
            // constant arrays.
            v.setBackgroundResource(menuBgs[groupPosition]);
            title.setCompoundDrawablesWithIntrinsicBounds(menuDrw[groupPosition], 0, 0, 0);
            v.setPadding(0, 0, 0, 0);
            // Offline books and profile stay enabled with no offline marker; every other group is
            // disabled and marked while offline.
            if (!(((Integer) mMenuAdapter.getGroup(groupPosition)).intValue() == R.id.offline_books) &&
                    !(((Integer) mMenuAdapter.getGroup(groupPosition)).intValue() == R.id.profile)) {
                // The offline divider is only ever set here; once offline, it stays on the list.
                if (!Utils.isOnline()) {
                    mMenuList.setDivider(offlineMenuDivider);
                    mMenuList.setDividerHeight(1);
                }
                offline.setVisibility(Utils.isOnline() ? View.GONE : View.VISIBLE);
                v.setEnabled(Utils.isOnline());
            } else {
                offline.setVisibility(View.GONE);
                v.setEnabled(true);
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * All children are selectable, so the child click listener gets every tap.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


    /**
     * Reloads the offline books whenever a load for the OFFLINE_BOOKS method ends, whatever its
     * result code; start and info callbacks do nothing.
     */
    private class OfflineBooksLoadingReceiver extends LoadingReceiver {

        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onLoadEnded(int resultCode) {
            loadOfflineBooks();
        }

        @Override
        public void onInfo(Bundle resultData) {
        }

        /**
         * The method description ties this receiver to OFFLINE_BOOKS loads.
         */
        @Override
        public String getMethod() {
            return ApiMethod.OFFLINE_BOOKS.getDescription();
        }
    }

    /**
     * Syncs offline bookmarks each time a GET_BOOKMARKS load ends.
     */
    private class BookmarksLoadingReceiver extends LoadingReceiver {

        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onLoadEnded(int resultCode) {
            DatabaseHelper.getInst().syncOfflineBookmarks(MainActivity.this);
        }

        @Override
        public void onInfo(Bundle resultData) {
        }

        @Override
        public String getMethod() {
            return ApiMethod.GET_BOOKMARKS.getDescription();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise it shows the resolution
     * dialog for a user-resolvable error, or logs and finishes the activity, and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any code other than SUCCESS, resolvable or not, yields false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LOGI(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
