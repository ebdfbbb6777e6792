/*
 * Shows one book's details (cover, title, authors, genres, rating) and drives its read, purchase
 * and offline-download flow, with a tab area that hosts a data, similar or reviews child fragment.
 * onCreateView loads the book by its "bookId" argument, and onViewCreated builds the views and
 * shows a blocking loading dialog. While the fragment is resumed, a content observer on the book
 * and price-tier tables reloads the book and redraws it through setupView. A purchase passes
 * through handlePurchaseClick, a sync request, the purchasement broadcast that builds a web-view
 * dialog, the in-app purchase call, and finally the POST_DATA broadcast that starts the download.
 * A timer started in onAttach closes the activity if the loading dialog is still up after 15
 * seconds.
 */
package com.syrelia.app.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syrelia.app.R;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.PriceTier;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.sync.download.DownloadServiceHelper;
import com.syrelia.app.sync.download.EpubDownloadReceiver;
import com.syrelia.app.ui.custom.ButtonItem;
import com.syrelia.app.ui.dialogs.ConfirmAccountDialog;
import com.syrelia.app.ui.tablet.PostDataActivity;
import com.syrelia.app.ui.tablet.ReadingListsActivity;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.BookOpenedTracker;
import com.syrelia.app.utils.ContentUtils;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.IAPService;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.PurchaseUtils;
import com.syrelia.app.utils.PurchaseUtils.PurchaseState;
import com.syrelia.app.utils.ShareUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import hotchemi.android.rate.AppRate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects an arguments bundle holding the book id under "bookId"; every child fragment and started
 * activity gets the same id under that key.
 */
public class BookDetailsFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(BookDetailsFragment.class);

    /**
     * Read from the arguments in onCreateView and used as the key for database lookups, sync
     * requests, downloads and child fragments.
     */
    private String mBookId;
    /**
     * Passed to PurchaseUtils.getPurchaseState; setupView sets it to true once the state is
     * BOOK_NOT_PURCHASABLE, and nothing here resets it to false.
     */
    private boolean checkIfPurchased = false;
    /**
     * Reloaded in onCreateView, onResume and on each observer change; it can be null until a sync
     * stores the book, and setupView then draws nothing.
     */
    private Book mBook;
    /**
     * Set only by refreshPriceTier; the purchase dialog's positive button reads its product id.
     */
    private PriceTier mPriceTier;

    private SimpleDraweeView mThumb;
    private TextView mCategory;
    private RatingBar mRating;
    private TextView mTitle;
    private TextView mAuthor;
    private TextView mRead;
    /**
     * A PurchaseState stored in this view's tag overrides the computed state in getPurchaseState;
     * mDataReceiver sets it to BOOK_IS_DOWNLOADING when a download starts.
     */
    private ButtonItem mReadOffline;

    /**
     * Created and shown in initView; dismissing it, whether from the observer, the offline check
     * or showResizedPurchaseDialog, cancels the load timeout.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the looper of the thread that builds the fragment, so TimeoutLoading can move its
     * work off the Timer thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Stays null until the first purchasement broadcast builds it; after that, handlePurchaseClick
     * shows it again without another sync.
     */
    private Dialog mPurchaseDialog;

    private ConfirmAccountDialog mConfirmAccountDialog;

    /**
     * Created in onAttach; it is told the current book id before the reader opens or a download
     * starts, so it knows which item to track.
     */
    private EpubDownloadReceiver mDownloadReceiver;

    private TimeoutLoading mTimeoutLoading;

    /**
     * Gates both broadcast receivers so they act only for a purchase started on this screen; set
     * by a purchase click or confirmation and cleared when the purchase dialog is shown.
     */
    private boolean mPurchasedFromDetails = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Timer timer = new Timer();
        mTimeoutLoading = new TimeoutLoading();
        // The task fires 15000 ms (15 s) after attach unless the loading dialog's dismiss listener
        // or onDetach cancels it first.
        timer.schedule(mTimeoutLoading, 15000);

        mDownloadReceiver = new EpubDownloadReceiver(getActivity());
        Utils.registerDownloadReceiver(getActivity(), mDownloadReceiver);

        IntentFilter dataFilter = new IntentFilter(
                "com.syrelia.app.sync.postdatahelper.POST_DATA");

        // On these releases the receiver is registered with RECEIVER_NOT_EXPORTED, so apps outside
        // this one cannot deliver the POST_DATA broadcast to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.registerReceiver(mDataReceiver, dataFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mDataReceiver, dataFilter);
        }

        // The purchasement broadcast travels through LocalBroadcastManager and so stays inside
        // this app's process.
        LocalBroadcastManager.getInstance(Utils.getContext()).registerReceiver(mBookPurchasementReceiver,
                new IntentFilter("com.syrelia.app.PURCHASEMENT"));
    }

    @Override
    public void onDetach() {
        // Receivers are removed and the timeout cancelled only while an activity is still
        // reachable.
        super.onDetach();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mDownloadReceiver);
            getActivity().unregisterReceiver(mDataReceiver);

            if (mTimeoutLoading != null) {
                mTimeoutLoading.cancel();
            }
            LocalBroadcastManager.getInstance(Utils.getContext()).unregisterReceiver(mBookPurchasementReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.installAppRate();
        // The rate dialog appears only when the AppRate conditions set up by installAppRate are
        // met.
        if (AppRate.with(getContext()).shouldShowRateDialog()) {
            DialogUtils.showRateDialog(getActivity());
        }
    }

    /**
     * The Handler made at field initialisation delivers onChange on that thread's looper, so the
     * views can be updated directly.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mBook = DatabaseHelper.getInst().getBookById(mBookId);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // This may request a price-tier sync, and the stored tiers then fire this observer
            // again through the PriceTiers URI, which runs this method once more.
            refreshPriceTier();
            setupView();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so database changes reach the screen only while
        // it is resumed.
        Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.Books.CONTENT_URI, false, mObserver);
        // The price tiers that refreshPriceTier asks for come back the same way.
        Utils.getContext().getContentResolver().registerContentObserver(SyreliaContract.PriceTiers.CONTENT_URI, false, mObserver);
        // After 1.5 s, if the device is offline and the loading dialog is still up, the dialog is
        // swapped for a no-internet alert instead of waiting for the 15 s timeout.
        timerDelayRemoveDialog(1500);
        mBook = DatabaseHelper.getInst().getBookById(mBookId);

        // The analytics event is logged on each resume, but only when the book is already stored
        // locally; a failure is reported and does not stop the screen.
        if (mBook != null) {
            try {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, mBook.getId());
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, mBook.getTitle());
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "book");
                FirebaseAnalytics.getInstance(requireContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        setupView();
    }

    /**
     * Requires mProgressDialog to exist, which initView ensures only when an activity was present.
     */
    public void timerDelayRemoveDialog(long time) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Both conditions must hold: an online device keeps waiting for the data sync.
                if (mProgressDialog.isShowing() && !Utils.isOnline()) {
                    mProgressDialog.dismiss();
                    DialogUtils.noInternetAlert(getActivity());
                }
            }
        }, time);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBookId = getArguments().getString("bookId", null);
        mBook = DatabaseHelper.getInst().getBookById(mBookId);

        // Hands the book, possibly null, to AdUtils before initAdBanner asks AdUtils for a
        // request.
        AdUtils.getInst().setBook(mBook);

        return inflater.inflate(R.layout.fragment_book_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
        initAdBanner(view);

        // The data tab is added only on first creation; after recreation, the child fragment
        // manager restores whichever tab fragment was showing.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("bookId", mBookId);

            BookDataFragment fragment = new BookDataFragment();
            fragment.setArguments(args);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }
    }

    private void initView(View view) {
        if (getActivity() != null) {
            mProgressDialog = new ProgressDialog(getActivity());
            // The dialog cannot be closed by the user; only code dismisses it, through the
            // observer, an offline check or the purchase dialog.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getActivity().getString(R.string.loading));
            mProgressDialog.show();
            // Once loading ends, the timeout must not fire later and close a screen that loaded
            // fine.
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mTimeoutLoading != null) {
                        mTimeoutLoading.cancel();
                    }
                }
            });
        }

        FontUtils fontUtils = FontUtils.getInst();
        mThumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);
        // The cover and the Read text share one listener, so tapping either follows the same
        // purchase-state path.
        mThumb.setOnClickListener(openBookListener);
        mCategory = (TextView) view.findViewById(R.id.text_category);
        fontUtils.setBrandonMed(mCategory);
        mRating = (RatingBar) view.findViewById(R.id.rating);
        mTitle = (TextView) view.findViewById(R.id.text_title);
        fontUtils.setDroidSerifBold(mTitle);
        mAuthor = (TextView) view.findViewById(R.id.text_author);
        fontUtils.setDroidSerif(mAuthor);
        mRead = (TextView) view.findViewById(R.id.read);
        mRead.setOnClickListener(openBookListener);
        FontUtils.getInst().setBrandonMed(mRead);
        mReadOffline = (ButtonItem) view.findViewById(R.id.action_read_offline);

        ButtonItem addToListBtn = (ButtonItem) view.findViewById(R.id.action_add_to_list);
        addToListBtn.setOnClickListener(new AddToListClickListener());

        ButtonItem addReviewBtn = (ButtonItem) view.findViewById(R.id.action_add_review);
        addReviewBtn.setOnClickListener(new AddReviewClickListener());

        ButtonItem shareBtn = (ButtonItem) view.findViewById(R.id.action_share);
        shareBtn.setOnClickListener(new ShareClickListener());

        RadioGroup buttonsGroup = (RadioGroup) view.findViewById(R.id.selectionGroup);
        buttonsGroup.setOnCheckedChangeListener(selectionListener);

        RadioButton details = (RadioButton) view.findViewById(R.id.details);
        FontUtils.getInst().setBrandonMed(details);
    }

    /**
     * The banner is made visible and loaded only when AdUtils returns a request; otherwise it
     * keeps the visibility set in the layout.
     */
    private void initAdBanner(View rootView) {
        BookOpenedTracker bookOpenedTracker = new BookOpenedTracker(requireContext());
        AdView mAdView = (AdView) rootView.findViewById(R.id.sticky_banner);
        AdManagerAdRequest adRequest = AdUtils.getInst().createAdRequest();

        if (adRequest != null) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Each selection builds a new tab fragment for the book and replaces the content frame; when
     * offline, an alert is shown and the frame keeps its current fragment.
     */
    private RadioGroup.OnCheckedChangeListener selectionListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (Utils.isOnline()) {
                Bundle args = new Bundle();
                args.putString("bookId", mBookId);
                Fragment fragment = null;
                switch (checkedId) {
                    case R.id.similar: {
                        fragment = new BookSimilarFragment();
                        fragment.setArguments(args);
                        break;
                    }
                    case R.id.details: {
                        fragment = new BookDataFragment();
                        fragment.setArguments(args);
                        break;
                    }
                    case R.id.reviews: {
                        fragment = new BookReviewsFragment();
                        // Only the reviews tab gets the extra "fragment_type" argument, set to
                        // 100.
                        args.putInt("fragment_type", 100);
                        fragment.setArguments(args);
                        break;
                    }
                }

                // An id not listed above leaves fragment null, and nothing is replaced.
                if (fragment != null) {
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commit();
                }
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    };

    /**
     * The tag wins over the computed value: after a purchase starts a download, the tag holds
     * BOOK_IS_DOWNLOADING, so taps show the downloading toast until the tag changes.
     */
    private PurchaseState getPurchaseState() {
        PurchaseState purchaseState = (PurchaseState) mReadOffline.getTag();
        if(purchaseState == null) {
            purchaseState = PurchaseUtils.getPurchaseState(mBook, checkIfPurchased);
        }
        return purchaseState;
    }

    private void setupView() {
        // With no stored book, the views keep their layout defaults until the observer brings one.
        if (mBook != null) {
            if (!TextUtils.isEmpty(mBook.getTitle())) {
                mTitle.setText(mBook.getTitle());

                if (getActivity() != null && getActivity().getActionBar() != null) {
                    getActivity().getActionBar().setTitle(mBook.getTitle().toUpperCase());
                }
            }

            mCategory.setText(mBook.getGenresString());
            mAuthor.setText(mBook.getAuthorsString());
            mRating.setRating(mBook.getRating());

            // The cover URI is built at the width given by header_details_image_width_book.
            mThumb.setImageURI(ImageUtils.getImageUri(mBook.getCover(),
                    getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            mRead.setEnabled(true);

            SyreliaApplication application = ((SyreliaApplication) getActivity().getApplication());

            // Only these three states change the buttons; any other state, such as
            // BOOK_IS_DOWNLOADING, leaves the offline button as it was.
            switch (getPurchaseState()) {
                case BOOK_NOT_PURCHASABLE:
                    checkIfPurchased = true;
                    mReadOffline.setVisibility(View.GONE);
                    application.setIsOfflineReading(false);
                    mRead.setText(R.string.read_gratis);
                    break;
                case BOOK_TO_PURCHASE:
                    mReadOffline.setButtonImage(R.drawable.action_icon_purchase);

                    mReadOffline.setButtonTitle(getResources().getString(R.string.action_offline));
                    mReadOffline.setButtonTitleColor(getResources().getColor(R.color.rdf_black));
                    mReadOffline.setOnClickListener(v -> handlePurchaseClick());
                    application.setIsOfflineReading(false);
                    mRead.setText(R.string.read_gratis);
                    mReadOffline.setVisibility(View.VISIBLE);
                    break;
                case BOOK_PURCHASED:
                    // For example, if getDays returns 3 for the expiration date, the offline_days
                    // plural is picked for quantity 3 and formatted with 3.
                    int days = Utils.getDays(mBook.getExpirationDate());
                    mReadOffline.setButtonImage(R.drawable.action_icon_purchase_valid);

                    mReadOffline.setButtonTitle(getResources().getQuantityString(R.plurals.offline_days, days, days));
                    mReadOffline.setButtonTitleColor(getResources().getColor(R.color.rdf_green));
                    mReadOffline.setOnClickListener(openBookListener);
                    mReadOffline.setVisibility(View.VISIBLE);
                    // The application-wide offline-reading flag is true only for a purchased book.
                    application.setIsOfflineReading(true);
                    mRead.setText(R.string.read);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A purchased book opens at once, a downloading one shows a toast, and any other state goes
     * through the read dialog, which offers purchase only for BOOK_TO_PURCHASE.
     */
    private final View.OnClickListener openBookListener = view -> {
        PurchaseState purchaseState = getPurchaseState();
        switch (purchaseState) {
            case BOOK_PURCHASED:
                displayBookReader();
                break;
            case BOOK_IS_DOWNLOADING:
                Toast.makeText(getActivity(), getString(R.string.book_is_downloading), Toast.LENGTH_SHORT).show();
                break;
            default:
                displayReadDialog(purchaseState == PurchaseState.BOOK_TO_PURCHASE);
                break;
        }
    };

    /**
     * With no tier id on the book, or an id that has no stored row, a price-tier sync is
     * requested; its result reaches mObserver, which calls this again to load the row.
     */
    private void refreshPriceTier() {
        if (mBook == null) {
            return;
        }

        if (TextUtils.isEmpty(mBook.getPriceTier())) {
            SyncServiceHelper.getInst().trySyncPriceTiers();
        } else {
            mPriceTier = DatabaseHelper.getInst().getPriceTierById(mBook.getPriceTier());

            if (mPriceTier == null) {
                LogUtils.LOGE(TAG, "New price tier id");
                SyncServiceHelper.getInst().trySyncPriceTiers();
            }
        }
    }

    private void displayBookReader() {
        // The download receiver is told which item is open before the reader starts.
        mDownloadReceiver.setCurrentItemId(mBookId);
        // Read stays disabled until the next setupView, which runs on the next resume or data
        // change; this blocks a second open while the first starts.
        mRead.setEnabled(false);
        ContentUtils.getInst().open(getActivity(), mBookId,-1, -1);
    }

    private void displayReadDialog(boolean openPurchase) {
        BookOpenedTracker bookOpenedTracker = new BookOpenedTracker(getActivity());

        // The dialog appears only when this book's rewarded-ad timestamp is over 24 hours old; for
        // example, after an ad watched at noon, taps before noon the next day open the reader
        // directly.
        if (bookOpenedTracker.isRewardedAdDialogDisplayedTimestampOlderThan24Hours(mBookId)) {
            DialogUtils.showBookReadDialog(getActivity(), openPurchase,
                    view -> handlePurchaseClick(), view -> {
                        // The timestamp is saved and the reader opened only in the callback that
                        // showRewardedAd runs.
                        AdUtils.getInst().showRewardedAd(requireActivity(), () -> {
                            bookOpenedTracker.setRewardedAdDialogDisplayedTimestamp(mBookId);
                            displayBookReader();
                        });
                    });
        } else {
            this.displayBookReader();
        }
    }

    /**
     * Nothing happens without a book id or an activity; an offline device gets the no-internet
     * alert instead.
     */
    private void handlePurchaseClick() {
        if (Utils.isOnline()) {
            if (!TextUtils.isEmpty(mBookId) && getActivity() != null) {
                if (UserUtils.getUserIsActive()) {
                    mPurchasedFromDetails = true;
                    if (mPurchaseDialog == null) {
                        // The first purchase click shows the loading dialog and requests
                        // purchasements; the broadcast that follows builds mPurchaseDialog.
                        mProgressDialog.show();
                        SyncServiceHelper.getInst().trySyncGetPurchasements(mBookId);
                    } else {
                        showResizedPurchaseDialog();
                    }
                } else {
                    // Users who are not active get the account-confirmation dialog, which is
                    // created once and then reused.
                    if (mConfirmAccountDialog == null) {
                        mConfirmAccountDialog = new ConfirmAccountDialog(getActivity());
                    }
                    mConfirmAccountDialog.show();
                }
            }
        } else {
            DialogUtils.noInternetAlert(getActivity());
        }
    }

    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (Utils.isOnline()) {
                ShareUtils shareUtils = new ShareUtils();
                shareUtils.shareBook(mBook, getActivity());
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    }

    private class AddToListClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (Utils.isOnline()) {
                Intent intent = new Intent(getActivity(), ReadingListsActivity.class);
                intent.putExtra("bookId", mBookId);

                startActivity(intent);
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    }

    private class AddReviewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (Utils.isOnline()) {
                Intent intent = new Intent(getActivity(), PostDataActivity.class);
                intent.putExtra("bookId", mBookId);
                // Sends the book id and a "dataType" extra of 1 to PostDataActivity.
                intent.putExtra("dataType", 1);
                startActivity(intent);
            } else {
                DialogUtils.noInternetAlert(getActivity());
            }
        }
    }

    /**
     * Handles the POST_DATA broadcast sent after the sync layer posts data, and reacts according
     * to the "method" extra it carries.
     */
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.syrelia.app.sync.postdatahelper.POST_DATA")) {
                if (mBookId != null) {
                    String methodName = intent.getStringExtra("method");
                    // A PURCHASEMENT result counts here only while mPurchasedFromDetails is set;
                    // the purchase dialog's positive button sets it again after the dialog clears
                    // it.
                    if (methodName.equals(ApiMethod.PURCHASEMENT.getDescription()) && mPurchasedFromDetails) {
                        mReadOffline.setButtonImage(R.drawable.action_icon_purchase_loading);
                        mReadOffline.setButtonTitleColor(getResources().getColor(R.color.rdf_gray));
                        mReadOffline.setVisibility(View.VISIBLE);
                        mReadOffline.setOnClickListener(null);
                        // The tag makes getPurchaseState report BOOK_IS_DOWNLOADING, and the
                        // cleared click listener stops new purchase taps during the download.
                        mReadOffline.setTag(PurchaseState.BOOK_IS_DOWNLOADING);
                        mDownloadReceiver.setCurrentItemId(mBookId);
                        // The download receiver takes the offline button as its progress view, so
                        // download progress is drawn on it.
                        mDownloadReceiver.setProgressView(mReadOffline);
                        DownloadServiceHelper.downloadItem(mBookId, true);
                    } else {
                        // Any other method, or a purchase not started here, only refreshes the
                        // book; the stored result then reaches mObserver, which redraws the
                        // screen.
                        SyncServiceHelper.getInst().trySyncBook(mBookId);
                    }
                }
            }
        }
    };

    /**
     * Reports the end of a page load only once: progress above 99, which is 100, calls the
     * listener, and the flag then ignores further reports of 100.
     */
    private static class WebChromeContent extends WebChromeClient {
        private boolean isProgressFinished = false;
        private WebChromeListener listener;

        public WebChromeContent(WebChromeListener listener) {
            this.listener = listener;
        }

        private interface WebChromeListener {
            void onLoadFinished();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (!isProgressFinished && newProgress > 99) {
                listener.onLoadFinished();
                isProgressFinished = true;
            }
        }
    }

    /**
     * Builds the purchase web-view dialog from the URL and button labels in the broadcast, but
     * only while a purchase click from this screen is pending.
     */
    private BroadcastReceiver mBookPurchasementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("com.syrelia.app.PURCHASEMENT")) {
                if (mPurchasedFromDetails) {
                    // The auth token is added as a query parameter, giving
                    // "<purchasement_url>?session_token=<token>".
                    String url = String.format("%s?session_token=%s", intent.getStringExtra("purchasement_url"), UserUtils.getAuthToken());
                    String okString = intent.getStringExtra("purchasement_ok_label");
                    String cancelString = intent.getStringExtra("purchasement_cancel_label");

                    mPurchaseDialog = DialogUtils.showDialogWithWebView(getActivity(), url, okString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The last argument is "<userId>.<bookId>", e.g. user 42 and book 7
                            // give "42.7". This uses mPriceTier as loaded by refreshPriceTier.
                            // A purchase confirmed here counts as started from this screen.
                            mPurchasedFromDetails = true;
                            IAPService.getInstance().purchaseItem(getActivity(), mPriceTier.getProductId(), mBookId,
                                    String.format("%s.%s", UserUtils.getUserId(), mBookId));
                        }
                    }, cancelString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only dismisses the dialog; mPurchaseDialog keeps it, so the
                            // next purchase click shows it again.
                            dialog.dismiss();
                        }
                    }, new WebChromeContent(new WebChromeContent.WebChromeListener() {
                        @Override
                        public void onLoadFinished() {
                            // The dialog is resized and shown only after its page has fully
                            // loaded, so the loading dialog stays up meanwhile.
                            showResizedPurchaseDialog();
                        }
                    }));
                }
            }
        }
    };

    private void showResizedPurchaseDialog() {
        // The loading dialog is dismissed first, which also cancels the load timeout.
        mProgressDialog.dismiss();
        mPurchaseDialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(mPurchaseDialog.getWindow().getAttributes());
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Both width and height use in_app_dialog_width_ratio in tenths of the display; for
        // example, with a 1080x1920 display and a ratio of 9, the window becomes 972x1728.
        layoutParams.width = (size.x * getResources().getInteger(R.integer.in_app_dialog_width_ratio)) / 10;
        layoutParams.height = (size.y * getResources().getInteger(R.integer.in_app_dialog_width_ratio)) / 10;
        // The attributes are copied from the window, changed and then applied after show, so only
        // the size differs from the dialog's own settings.
        mPurchaseDialog.getWindow().setAttributes(layoutParams);
        // Clearing the flag stops later purchase or post-data broadcasts from rebuilding this
        // dialog or starting a download, until the user clicks purchase again or buys.
        mPurchasedFromDetails = false;
    }

    // Closes the screen if the loading dialog is still showing when the timer fires.
    private class TimeoutLoading extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread, so the dialog check and the finish call
            // are posted to mHandler's looper.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A dismissed dialog means the load finished in time, and the screen stays
                    // open.
                    if (mProgressDialog.isShowing()) {
                        LogUtils.LOGE("finish", "infinite loading");
                        getActivity().finish();
                        Toast.makeText(getActivity(), R.string.continue_loading, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
