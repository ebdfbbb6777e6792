/*
 * Runs the book reader screen: it opens the book file named by the activity intent (or the last
 * one opened) in a BookView and restores the reading position from a bookmark, saved state, the
 * stored book progress or the config. Page turns arrive from gestures, keys and the progress seek
 * bar; each goes through pageDown or pageUp, which play curl, slide or auto-scroll animations on
 * the dummyView side of the ViewSwitcher. Along the way it counts page switches and the characters
 * on each page read slowly enough, and sendBookSession writes these as one reading session when
 * the fragment pauses. Bookmarks, notes, purchase state and the permission to read are kept in
 * step through SyncServiceHelper and broadcast receivers registered in onAttach and removed in
 * onDetach. Reader settings (brightness, font size, line spacing, day or night) go to
 * Configuration, and updateFromPrefs restarts the activity when a setting that changes the layout
 * differs from the snapshot taken at start.
 */
package com.syrelia.app.pageturner.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;
import com.google.inject.Inject;
import com.syrelia.app.R;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepositoryImpl;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.events.NoInternetInReaderEvent;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.io.model.BooksProgress;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.io.model.PriceTier;
import com.syrelia.app.pageturner.Configuration;
import com.syrelia.app.pageturner.PlatformUtil;
import com.syrelia.app.pageturner.TextUtil;
import com.syrelia.app.pageturner.animation.Animations;
import com.syrelia.app.pageturner.animation.Animator;
import com.syrelia.app.pageturner.animation.PageCurlAnimator;
import com.syrelia.app.pageturner.animation.PageTimer;
import com.syrelia.app.pageturner.animation.RollingBlindAnimator;
import com.syrelia.app.pageturner.dto.HighLight;
import com.syrelia.app.pageturner.dto.TocEntry;
import com.syrelia.app.pageturner.view.AnimatedImageView;
import com.syrelia.app.pageturner.view.HighlightManager;
import com.syrelia.app.pageturner.view.NavGestureDetector;
import com.syrelia.app.pageturner.view.NavigationCallback;
import com.syrelia.app.pageturner.view.bookview.BookView;
import com.syrelia.app.pageturner.view.bookview.BookViewListener;
import com.syrelia.app.pageturner.view.bookview.TextLoader;
import com.syrelia.app.pageturner.view.bookview.TextSelectionCallback;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.dialogs.ConfirmAccountDialog;
import com.syrelia.app.ui.dialogs.WebContentDialog;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.AnimationUtils;
import com.syrelia.app.utils.ContentUtils;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.IAPService;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.Mixpanel;
import com.syrelia.app.utils.PurchaseUtils;
import com.syrelia.app.utils.TimeTracker;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.nightwhistler.htmlspanner.spans.CenterSpan;

import nl.siegmann.epublib.domain.Author;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import yuku.ambilwarna.AmbilWarnaDialog;

import static com.syrelia.app.utils.LogUtils.LOGD;
import static com.syrelia.app.utils.LogUtils.LOGE;
import static com.syrelia.app.utils.LogUtils.makeLogTag;
import static com.syrelia.app.utils.Utils.registerLoadingReceiver;

public class ReadingFragment extends RoboFragment implements BookViewListener, TextSelectionCallback,
		LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = makeLogTag(ReadingFragment.class);
	private static final Logger LOG = LoggerFactory.getLogger("ReadingFragment");

	/**
	 * Bundle keys: onSaveInstanceState writes the position under IDX_KEY and POS_KEY, and
	 * updateFileName reads them back on re-creation; SEEK_PROGRESS is restored in
	 * onViewStateRestored.
	 */
	private static final String IDX_KEY = "index:";
	private static final String POS_KEY = "offset:";
	private static final String SEEK_PROGRESS = "seek_progress";
	/**
	 * Message codes handled by mHandler; the two values only need to differ from each other.
	 */
	private static final int COUNT_TEXT_CHANGED = 115;
	private static final int RESTART_PAGE_TIMER = 225;

	/**
	 * Milliseconds the character count waits after a text change; any newer change within this
	 * time removes the pending message, so only the count of the settled page is stored.
	 */
	private static final int TXTCOUNTDELAY = 1000;
	/**
	 * Loader id used by onCreateLoader and restartLoader; it is the only id onCreateLoader
	 * handles, any other returns null.
	 */
	private static final int NOTE_LOADER = 0;

	/**
	 * RoboGuice fills these views once the view exists; onCreateView inflates either the
	 * fullscreen or the normal layout, and the ids are looked up in whichever was chosen.
	 */
	@InjectView(R.id.mainContainer)
	private ViewSwitcher viewSwitcher;

	@InjectView(R.id.bookView)
	private BookView bookView;

	@InjectView(R.id.dummyView)
	private AnimatedImageView dummyView;

	@InjectView(R.id.percentageField)
	private TextView percentageField;

	@InjectView(R.id.titleProgress)
	private SeekBar progressBar;

	@InjectView(R.id.pageNumberView)
	private TextView pageNumberView;

	@InjectView(R.id.rel)
	private View mMainLayout;

	@InjectView(R.id.myTitleBarLayout)
	private RelativeLayout titleBarLayout;

	@InjectView(R.id.bookProgressLayout)
	private RelativeLayout mBookProgressLayout;

	@InjectView(R.id.reader_bookmark_thumb)
	private View mBookmarkThumb;

	@InjectView(R.id.reader_zoom)
	private ToggleButton mZoomControl;

	@InjectView(R.id.reader_share)
	private ImageButton mShareButton;

	@InjectView(R.id.reader_mode)
	private View mNightModeControl;

	@InjectView(R.id.reader_line_spacing_seek)
	private SeekBar mLineSpacingSeekBar;

	@InjectView(R.id.reader_line_spacing_layout)
	private View mLineSpacingLayout;

	@InjectView(R.id.reader_font_size_layout)
	private View mFontSizeLayout;

	@InjectView(R.id.reader_font_size_seek)
	private SeekBar mFontSizeSeekBar;

	@InjectView(R.id.reader_mode_radio_group)
	private RadioGroup mReaderModeRadioGroup;

	@InjectView(R.id.reader_brightness)
	private View mBrightnessControl;

	@InjectView(R.id.reader_brightness_seek)
	private SeekBar mBrightnessSeek;

	@InjectView(R.id.reader_brightness_layout)
	private View mBrightnessSeekLayout;

	@InjectView(R.id.reader_pageNo)
	private TextView mBottomPageNo;

	@InjectView(R.id.reader_control_radio_group)
	private RadioGroup mReaderControlRadioGroup;

	@InjectView(R.id.smm_banner)
	private AdView mAdView;

	/**
	 * Main-thread handler created in onCreate; it posts each animation frame for page curls and
	 * auto scroll.
	 */
	private Handler uiHandler;

	@Inject
	private PowerManager powerManager;

	@Inject
	private Configuration config;

	@Inject
	private HighlightManager highlightManager;

    @Inject
    private Context context;

	/**
	 * Created lazily by getWaitDialog and set back to null by closeWaitDialog, so a dismissed
	 * dialog is never shown again.
	 */
	private ProgressDialog waitDialog;
	/**
	 * One toast shared by the font size, line spacing and brightness seek bars, so moving a bar
	 * updates the text of the shown toast instead of queueing a new toast per step.
	 */
	private Toast readerSettingsToast;

	/**
	 * Path of the open book; it is the key for the last index and position in the config and for
	 * the highlights.
	 */
	private String fileName;
	/**
	 * titleBase is the book title, or "book - chapter" once parseEntryComplete gets a chapter
	 * title different from the book title.
	 */
	private String bookTitle, titleBase;
	private String mAuthor;

	public static final String EXTRA_QUERY = "EXTRA_QUERY";
	public static final String EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
	public static final String EXTRA_HEIGHT = "EXTRA_HEIGHT";
	public static final String EXTRA_GRAVITY = "EXTRA_GRAVITY";
	public static final String EXTRA_MARGIN_LEFT = "EXTRA_MARGIN_LEFT";

	/**
	 * Intent action used by getDictionaryIntent; the EXTRA_ keys above are the extras put on that
	 * intent.
	 */
	public static final String PICK_RESULT_ACTION = "colordict.intent.action.PICK_RESULT";

	/**
	 * Runs on its own HandlerThread so seek bar moves write the config off the UI thread;
	 * onDestroy quits its looper.
	 */
	private Handler backgroundHandler;

    /**
     * True from onResume until the first progressUpdate with a page number, which then records the
     * session's start page and start percentage.
     */
    private boolean mFirstTime = true;
	/**
	 * Session counters: first and last page seen, and forward and backward page switches;
	 * sendBookSession clears the switch counts after writing a session.
	 */
	private int mPageStart=1, mPageEnd=1, mPageFWD=0, mPageBWD=0;
	/**
	 * Ad impressions counted in onEvent from EventBus events and written with each session row.
	 */
	private int mBanners = 0, mInterstitials = 0;
	/**
	 * Passed to PurchaseUtils.getPurchaseState; set to true once the book is found not
	 * purchasable.
	 */
	private boolean checkIfPurchased = false;
    /**
     * currentPageNumber is the page from the latest progressUpdate and totalBookPages comes from
     * the bookTotalPages broadcast; each stays -1 until its source reports.
     */
    private int currentPageNumber = -1;
    private int totalBookPages = -1;
	/**
	 * Fractional progress when the session started and at the latest page; mStopPercentage is also
	 * what saveReadingPosition stores.
	 */
	private double mStartPercentage, mStopPercentage;
	/**
	 * progressPercentage is the last accepted value in 0..100, used in shared text; mSeekProgress
	 * is the value placePercentLabel positions the label for.
	 */
	private int progressPercentage, mSeekProgress;
	/**
	 * Once onResume has carried mPageEnd over into mPageStart, the first progressUpdate leaves
	 * mPageStart alone.
	 */
	private boolean mStartPageSetOnResume;
	/**
	 * Target set by goToBookmark and applied in updateFileName; -1 in either means no bookmark was
	 * requested.
	 */
	private int mBookmarkIndex = -1;
	private int mBookmarkPosition = -1;
	/**
	 * Language from the book metadata, read by getLanguageCode to pick the wiki subdomain.
	 */
	private String language = "en";

	@Inject
	private TextLoader textLoader;

	@Inject
	private TelephonyManager telephonyManager;

	/**
	 * Built when the purchase broadcast arrives and shown again by the offline menu item;
	 * mPriceTierId is filled by refreshPriceTier and passed to the purchase call.
	 */
	private Dialog mPurchaseDialog;
	private String mPriceTierId;
    /**
     * Each loading receiver is created and registered in onAttach and unregistered in onDetach.
     */
    private RemoveBookmarkLoadingReceiver mRemoveBookmarkLoadingReceiver;
    private AddBookmarkLoadingReceiver mAddBookmarkLoadingReceiver;
    private CanReadLoadingReceiver mCanReadLoadingReceiver;
	private NoteLoadingReceiver mNoteLoadingReceiver;
    /**
     * Bookmarks loaded from the database plus those still waiting to be created on the server,
     * plus any added locally in addRemoveBookmark; page matching for the thumb and menu runs over
     * this list.
     */
    private List<Bookmark> mCurrentBookmarks;

	/**
	 * Notes from the database, never null after loadNotes; handed to the side menu with the
	 * bookmarks.
	 */
	private List<Note> mCurrentNotes;

	/**
	 * Registered in onResume and unregistered in onPause, so it only hears the read permission
	 * result while the reader is in the foreground.
	 */
	private BroadcastReceiver mCanReadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.appsrise.syrelia.action.CANREAD".equals(action)) {
				// successfully synchronized
				LOG.debug("mCanReadReceiver ended: com.appsrise.syrelia.action.CANREAD");

			} else if ("com.appsrise.syrelia.action.CANNOTREAD".equals(action)) {
				// sync error
				LOG.debug("mCanReadReceiver ended: com.appsrise.syrelia.action.CANNOTREAD");
				// Reading was refused for this device, so the user is told the book cannot be read
				// on more devices at once.
				DialogUtils.showCannotReadSameBookOnMoreDevicesDialog(getActivity());
			}
		}
	};

	/**
	 * startTimePage is a System.nanoTime value from when the current page appeared; endTimePage
	 * holds how many nanoseconds that page stayed on screen.
	 */
	private long startTimePage;
	private long endTimePage;
	/**
	 * False while page numbers are being calculated; the bookmark and settings menu items then
	 * show a "still processing" dialog instead of acting.
	 */
	private boolean mBookProcessed = true;
	/**
	 * Incremented on each page turn and passed to AdUtils.showAd, which decides from it whether to
	 * show an ad.
	 */
	private int mAdsCounter = 1;
    private ConfirmAccountDialog mConfirmAccountDialog;

	/**
	 * Character count of the visible page including the weight of images, stored one second after
	 * the text stops changing.
	 */
	private int charactersOnScreen = 0;
	/**
	 * Characters of pages read slowly enough to count, summed since onResume or the last session
	 * sent.
	 */
	private int nbOfCharactersRead = 0;

	// Stores the character count of the current page once the text has settled and restarts the page timer.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The count travels as a String in msg.obj and is parsed back here.
			if (msg.what == COUNT_TEXT_CHANGED) {
				String count = (String) msg.obj;
				charactersOnScreen = Integer.parseInt(count);
			} else if (msg.what == RESTART_PAGE_TIMER) {
				// A new page restarts the timer at once, while the character count for that page
				// lands a second later.
				startTimePage = System.nanoTime();
			}
		}
	};

	public final TextWatcher txtCounter = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Drops a count still waiting from an earlier change so a run of changes yields one
			// count.
			mHandler.removeMessages(COUNT_TEXT_CHANGED);
			int length = s.length();
			// images are counted as an equivalent amount of characters, based on their size
			for (ImageSpan span : s.getSpans(0, length, ImageSpan.class)) {
				// Each image adds width times 940 times height over 186120, with sizes in dp; a
				// 200 by 300 dp image adds 200 * 940 * 300 / 186120, about 303 characters.
				length = (int) (length + Utils.ConvertPixelToDp(span.getDrawable().getIntrinsicWidth()) * 940
						* Utils.ConvertPixelToDp(span.getDrawable().getIntrinsicHeight()) / 186120L);
			}
			// Sent after TXTCOUNTDELAY, so charactersOnScreen reflects the page as it finally
			// rendered.
			Message countMessage = Message.obtain(mHandler, COUNT_TEXT_CHANGED, String.valueOf(length));
			mHandler.sendMessageDelayed(countMessage, TXTCOUNTDELAY);

			// Sent without delay, so startTimePage moves to the time of the latest text change.
			mHandler.removeMessages(RESTART_PAGE_TIMER);
			Message timerMessage = Message.obtain(mHandler, RESTART_PAGE_TIMER);
			mHandler.sendMessage(timerMessage);
		}
	};

	/**
	 * Snapshot of the layout-relevant settings taken by saveConfigState; updateFromPrefs compares
	 * the live config against it and restarts the activity when any field differs.
	 */
	private static class SavedConfigState {
		boolean brightness;
		boolean stripWhiteSpace;
		boolean usePageNum;
		boolean fullscreen;
		int hMargin;
		int vMargin;
		int textSize;
		String fontName;
		String serifFontName;
		String sansSerifFontName;
		boolean scrolling;
		boolean allowStyling;
		int lineSpacing;
	}

	private SavedConfigState savedConfigState = new SavedConfigState();
	/**
	 * Page number of the current position as last computed by the seek bar, bookOpened or a page
	 * turn; the bookmark name falls back to it when currentPageNumber is -1.
	 */
	private int currentBookPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created on the main thread in onCreate, so its runnables run on the UI thread.
		uiHandler = new Handler();

		// The thread lives until onDestroy calls quitSafely on its looper.
		HandlerThread backgroundThread = new HandlerThread("background");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

    @Override
    public void onStart() {
        super.onStart();
		// onStart follows onActivityCreated, which sets mBookId, so the notes are those of the
		// open book; it runs again on each restart.
		loadNotes();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is fixed for the life of the view; a change of the fullscreen setting goes
		// through updateFromPrefs, which restarts the activity.
		if (config.isFullScreenEnabled()) {
			return inflater.inflate(R.layout.fragment_reading_fs, container, false);
		} else {
			return inflater.inflate(R.layout.fragment_reading, container, false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // The book view is initialised before any listener or callback is attached to it below.
        bookView.init();

		// AdUtils is a shared instance, so it is pointed at this activity and banner before ads
		// are prepared.
		if (getActivity() != null){
			AdUtils.getInst().setActivity(getActivity());
			AdUtils.getInst().setBannerAd(mAdView);
			AdUtils.getInst().prepareInterstitialAd();
			AdUtils.getInst().prepareRewardedAd(requireActivity());
		}

		FontUtils.getInst().setBrandonMed(percentageField);

		progressBar.setFocusable(true);
		// Dragging the progress bar navigates as the thumb moves, not only on release.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int seekValue;

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

				// Navigates once more to the last value seen, so the release position wins even if
				// a move was skipped.
				setBookPage();
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// progressUpdate also calls setProgress, which lands here with fromUser false and
				// only moves the label without navigating.
				if (fromUser) {
					seekValue = progress;
					percentageField.setText(String.valueOf(progress).concat("% "));
					if (bookView != null) {
						setBookPage();
					}
				}
				// Updated for every change, including programmatic ones, so the label follows the
				// thumb.
				mSeekProgress = progress;
				placePercentLabel(seekBar);
			}

			private void setBookPage() {
				// After navigating, the page number of the new position decides whether the
				// bookmark thumb is shown.
				bookView.navigateToPercentage(seekValue);
				int pageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
				showBookmarkThumb(pageNumber);
				currentBookPage = pageNumber;
			}

		});

		bookView.addListener(this);
        LOGE(TAG, "[Is view selectable]: "+ bookView.getInnerView().isTextSelectable());
		bookView.setTextSelectionCallback(this);
        bookView.setCustomSelectionActionModeCallback(new TextSelectCallback());

        // Arguments named index and position; getInt returns 0 when a key is absent, so only an
        // explicit -1 in either skips the jump.
        if(getArguments() != null) {
        	int index = getArguments().getInt("index");
        	int position = getArguments().getInt("position");
        	// goToBookmark only stores the target; updateFileName, called later in
        	// onActivityCreated, applies it to the book view.
        	if (index != -1 && position != -1) {
				goToBookmark(index, position);
			}
        }

        // Text selection drives highlights, sharing and notes through TextSelectCallback.
        bookView.getInnerView().setTextIsSelectable(true);
		mZoomControl.setOnCheckedChangeListener(mZoomControlListener);
		mShareButton.setOnClickListener(mShareListener);

		FontUtils.getInst().setBrandonReg(mBottomPageNo);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.BELOW, progressBar.getId());
		placePercentLabel(progressBar);

		// Every text change of the inner view runs txtCounter, which times and counts each page.
		bookView.getInnerView().addTextChangedListener(txtCounter);


		mBrightnessSeek.setOnSeekBarChangeListener(mBrightnessListener);
		// The saved brightness is shown on the seek bar only when brightness control is enabled.
		if (config.isBrightnessControlEnabled()) {
			int brightNess = config.getBrightNess();
            LOGE(TAG, "[Base brightness]: "+ brightNess);
			mBrightnessSeek.setProgress(brightNess);
		}
		mBrightnessControl.setOnClickListener(mBrightnessControlListener);
		mNightModeControl.setOnClickListener(mNightModeControlListener);
		mReaderControlRadioGroup.setOnCheckedChangeListener(mReaderControlRadioGroupListener);
		// Cleared before the listener is set so no profile change fires now; restoreColorProfile
		// later checks the right button.
		mReaderModeRadioGroup.clearCheck();
		mReaderModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the day button selects night.
				if (checkedId == R.id.radio_mode_day) {
					config.setColourProfile(Configuration.ColourProfile.DAY);
				} else {
					config.setColourProfile(Configuration.ColourProfile.NIGHT);
				}
				// restoreColorProfile calls check on this group, which fires this listener again;
				// that second call checks the same id, which RadioGroup ignores, so the calls do
				// not loop.
				textLoader.setUseColoursFromCSS(config.isUseColoursFromCSS());
				restoreColorProfile();
			}

		});
		// The seek bar shows text size minus 8: text size 16 becomes progress 8, and progress 0
		// means size 8.
		mFontSizeSeekBar.setProgress(config.getTextSize() - 8);
		mFontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The final size is written on the UI thread, and updateFromPrefs restarts the
				// activity when it differs from the snapshot.
				config.setTextSize(seekBar.getProgress() + 8);
				updateFromPrefs();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
				// Same offset as above: progress 10 shows and stores size 18.
				final int fontSize = progress + 8;
				if (readerSettingsToast == null) {
					readerSettingsToast = Toast.makeText(context,
							context.getString(R.string.font_size_value, fontSize), Toast.LENGTH_SHORT);
				} else {
					readerSettingsToast.setText(context.getString(R.string.font_size_value,
							fontSize));
				}
				readerSettingsToast.show();

				// Intermediate sizes are written on the background thread while dragging; only
				// onStopTrackingTouch applies them.
				backgroundHandler.post(new Runnable() {

					@Override
					public void run() {
						config.setTextSize(fontSize);
					}
				});
			}
		});
		// Line spacing uses the progress value directly, with no offset.
		mLineSpacingSeekBar.setProgress(config.getLineSpacing());
		mLineSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Like the font size bar, the final value goes through updateFromPrefs, which
				// restarts the reader if it changed.
				config.setLineSpacing(seekBar.getProgress());
				updateFromPrefs();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, final int progress, boolean arg2) {
				if (readerSettingsToast == null) {
					readerSettingsToast = Toast.makeText(context,
							context.getString(R.string.line_spacing_value, progress), Toast.LENGTH_SHORT);
				} else {
					readerSettingsToast.setText(context.getString(R.string.line_spacing_value,
							progress));
				}
				readerSettingsToast.show();

				backgroundHandler.post(new Runnable() {

					@Override
					public void run() {
						config.setLineSpacing(progress);
					}
				});
			}
		});

		FontUtils.getInst().setBrandonReg((RadioButton) view.findViewById(R.id.radio_mode_night));
		FontUtils.getInst().setBrandonReg((RadioButton) view.findViewById(R.id.radio_mode_day));

		FontUtils.getInst().setBrandonBold((TextView) view.findViewById(R.id.label_progress));
		FontUtils.getInst().setBrandonBold((TextView) view.findViewById(R.id.label_brightness));
		FontUtils.getInst().setBrandonBold((TextView) view.findViewById(R.id.label_font_size));
		FontUtils.getInst().setBrandonBold((TextView) view.findViewById(R.id.label_line_spacing));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LOGE(TAG, "on activity created");
		// Display metrics let NavGestureDetector tell edge taps from centre taps by screen size.
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = getActivity();

		Display display = activity.getWindowManager().getDefaultDisplay();

		display.getMetrics(metrics);

		// Writes a blank line so the page number view has its height before any page is known.
		displayPageNumber(-1);

		// The same detector is set on the switcher, the book view and the dummy view, so taps and
		// swipes still work while an animation shows the dummy view.
		final GestureDetector gestureDetector = new GestureDetector(context, new NavGestureDetector(bookView,
				this, metrics));

		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// The return value of onTouch decides whether the seek bar also handles the event;
		// ProgressGestureListener returns true for a down and a single tap up.
		final GestureDetector progressGestureDetector = new GestureDetector(context, new ProgressGestureListener());

		View.OnTouchListener progressTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return progressGestureDetector.onTouchEvent(event);
			}
		};

		viewSwitcher.setOnTouchListener(gestureListener);
		bookView.setOnTouchListener(gestureListener);
		dummyView.setOnTouchListener(gestureListener);
		progressBar.setOnTouchListener(progressTouchListener);

		registerForContextMenu(bookView);

		// The snapshot must be taken before updateFromPrefs below, or its empty fields would
		// differ from the config and cause a restart.
		saveConfigState();

		Intent intent = activity.getIntent();
		String bookFile = null;
		// The book path comes from the intent data, as set by restartActivity, and otherwise from
		// the last opened file.
		if (intent.getData() != null) {
			bookFile = intent.getData().getPath();
		}

		if (bookFile == null) {
			bookFile = config.getLastOpenedFile();
		}

		// The book id is the last path segment: "/books/files/1234" gives "1234".
		String[] filePath = bookFile.split(File.separator);
		mBookId = filePath[filePath.length -1];
        bookView.setBookIdOnServer(mBookId);

		// Applies fonts, margins and colours first; size and spacing are then set on the view
		// directly.
		updateFromPrefs();
		bookView.setTextSize(config.getTextSize());
		bookView.setLineSpacing(config.getLineSpacing());

		// Sets fileName and the starting position, then loads the bookmarks for mBookId, which
		// must already be set above.
		updateFileName(savedInstanceState, bookFile);

        LOGE(TAG, "[BOOK ID]: " + mBookId);

		// Shows ads or hides the banner depending on whether the book has an expiration date.
		setBookAdsFree();

		// No readable file, so the activity closes instead of opening an empty reader.
		if ("".equals(fileName) || !new File(fileName).exists()) {
			activity.finish();
			return;
		}

		// With saved state, or with sync disabled, the book view restores its own position;
		// otherwise the position comes from getBookProgress or mObserver.
		if (savedInstanceState != null || !config.isSyncEnabled()) {
            LOGE(TAG, "[BOOK RESTORE]");
			bookView.restore();
		}

		// If the ActionBar menu drops down, we hide our title bar.
		// We do the opposite if the menu collapses.
		if (activity.getActionBar() != null) {
			// The bar lies over the page, so the reader opens with it hidden, as the title bar is.
			activity.getActionBar().hide();
			activity.getActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {

				public void onMenuVisibilityChanged(boolean isVisible) {
					LOG.debug("Detected change of visibility in action-bar: visible=" + isVisible);
					if (isVisible) {
						titleBarLayout.setVisibility(View.VISIBLE);
					} else {
						titleBarLayout.setVisibility(View.GONE);
					}
				}
			});
		}

		// Highlights are cleared here and added back from the notes by onLoadFinished.
		highlightManager.clearHighlights();
		bookView.update();

		// The sync, the price tier lookup and the progress restore all need a book id.
		if (mBookId != null) {
			SyncServiceHelper.getInst().trySyncBookWithNotes(mBookId);
			Book bookToSync = DatabaseHelper.getInst().getBookById(mBookId);
			refreshPriceTier(bookToSync.getPriceTier());
			// Only when updateFileName left the flag set, that is, no saved state and no bookmark
			// target.
			if (setBookProgressFromPreviousSession) {
				getBookProgress();
			}
		}
	}

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach, so events reach the fragment while it is
        // attached.
        EventBus.getDefault().register(this);
		// On a later attach the injected manager exists, so stale highlights are cleared before
		// notes are drawn again.
		if (highlightManager != null) {
			highlightManager.clearHighlights();
			if (bookView != null) {
				bookView.update();
			}
		}

		// mBookId is only set in onActivityCreated, so this sync runs on a repeated attach, not
		// the first one.
		if (mBookId != null) {
			SyncServiceHelper.getInst().trySyncBookWithNotes(mBookId);
		}

		// add bookmark receiver
        mAddBookmarkLoadingReceiver = new AddBookmarkLoadingReceiver();
        // The loading receivers answer the sync results for adding and removing bookmarks, the
        // read permission and the notes.
        registerLoadingReceiver(getActivity(), mAddBookmarkLoadingReceiver);

        // remove bookmark receiver
        mRemoveBookmarkLoadingReceiver = new RemoveBookmarkLoadingReceiver();
        registerLoadingReceiver(getActivity(), mRemoveBookmarkLoadingReceiver);

        // can read receiver
        mCanReadLoadingReceiver = new CanReadLoadingReceiver();
        registerLoadingReceiver(getActivity(), mCanReadLoadingReceiver);

		// notes receiver
		mNoteLoadingReceiver = new NoteLoadingReceiver();
        registerLoadingReceiver(getActivity(), mNoteLoadingReceiver);

		// The sync layer broadcasts this action after posting data, and the receiver then syncs
		// the book.
		IntentFilter filter = new IntentFilter("com.syrelia.app.sync.postdatahelper.POST_DATA");
		// From Android O the receiver is registered with a flag marking it not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getActivity().registerReceiver(mDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mDataReceiver, filter);
		}

		// book purchase receiver
		LocalBroadcastManager.getInstance(Utils.getContext()).registerReceiver(mBookPurchaseReceiver, new IntentFilter("com.syrelia.app.PURCHASEMENT"));

		// register total pages
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Receives the total page count from the bookTotalPages broadcast.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syrelia.app.bookTotalPages");
		localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

	private void showProgressLayout() {
		if (mBookProgressLayout != null) {
			mBookProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressLayout() {
		if (mBookProgressLayout != null) {
			mBookProgressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Each show helper hides the progress layout and each hide helper shows it, so after hiding
	 * all panels the progress layout ends visible.
	 */
	private void showBrightnessSeekBar() {
		if (mBrightnessSeekLayout != null) {
			mBrightnessSeekLayout.setVisibility(View.VISIBLE);
		}
		hideProgressLayout();
	}

	private void hideBrightnessSeekBar() {
		if (mBrightnessSeekLayout != null) {
			mBrightnessSeekLayout.setVisibility(View.GONE);
		}
		showProgressLayout();
	}

	private void showModeRadioGroup() {
		if (mReaderModeRadioGroup != null) {
			mReaderModeRadioGroup.setVisibility(View.VISIBLE);
		}
		hideProgressLayout();
	}

	private void hideModeRadioGroup() {
		if (mReaderModeRadioGroup != null) {
			mReaderModeRadioGroup.setVisibility(View.GONE);
		}
		showProgressLayout();
	}

	private void showFontSizeLayout() {
		if (mFontSizeLayout != null) {
			mFontSizeLayout.setVisibility(View.VISIBLE);
		}
		hideProgressLayout();
	}

	private void hideFontSizeLayout() {
		if (mFontSizeLayout != null) {
			mFontSizeLayout.setVisibility(View.GONE);
		}
		showProgressLayout();
	}

	private void showLineSpacingLayout() {
		if (mLineSpacingLayout != null) {
			mLineSpacingLayout.setVisibility(View.VISIBLE);
		}
		hideProgressLayout();
	}

	private void hideLineSpacingLayout() {
		if (mLineSpacingLayout != null) {
			mLineSpacingLayout.setVisibility(View.GONE);
		}
		showProgressLayout();
	}

    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra sets the total back to -1, which turns off the
            // percentage derivation in progressUpdate.
            if (intent.getAction().equals("com.syrelia.app.bookTotalPages")) {
                totalBookPages = intent.getIntExtra("book_pages", -1);
            }
        }
    };

	private BroadcastReceiver mBookPurchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The purchase dialog is only built while the reader is visible.
			if (intent.getAction() != null && intent.getAction().equals("com.syrelia.app.PURCHASEMENT")) {
				if (isVisible()) {
					String purchasementUrl = intent.getStringExtra("purchasement_url");
					// The user's session token is appended as a query parameter to the page shown
					// in the dialog.
					purchasementUrl = String.format("%s?session_token=%s", purchasementUrl, UserUtils.getAuthToken());

					String okString = intent.getStringExtra("purchasement_ok_label");
					String cancelString = intent.getStringExtra("purchasement_cancel_label");

					mPurchaseDialog = DialogUtils.showDialogWithWebView(getActivity(), purchasementUrl, okString,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK starts the in-app purchase with the tier id, the book id
									// and a "userId.bookId" string, then writes the reading
									// session.
									IAPService.getInstance().purchaseItem(getActivity(), mPriceTierId, mBookId, String.format("%s.%s", UserUtils.getUserId(), mBookId));
									sendBookSession();
								}
							}, cancelString, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							},  new WebContentDialog.WebChromeContent(getActivity(), new WebContentDialog.WebChromeContent.WebChromeListener() {
								@Override
								public void onLoadFinished() {
									// The dialog is sized only after its web content has loaded.
									showResizedPurchaseDialog();
								}
							}));
				}
			}
		}
	};

	/**
	 * After the sync layer posts data, the book state is fetched again.
	 */
	private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.syrelia.app.sync.postdatahelper.POST_DATA")) {
				if (mBookId != null) {
					SyncServiceHelper.getInst().trySyncBook(mBookId);
				}
			}
		}
	};

	/**
	 * The stored book progress wins; without it the last index and position from the config are
	 * used, and either way the server is asked to sync.
	 */
	private void getBookProgress() {

		BooksProgress bookProgress = DatabaseHelper.getInst().getBookProgressById(mBookId);
		int index;
		int position;
		if (bookProgress != null) {
			index = bookProgress.getProgressIndex();
			position = bookProgress.getProgressPosition();
			SyncServiceHelper.getInst().trySyncBookProgress(mBookId, bookProgress.getProgress(), index, position);
		} else {
			index = config.getLastIndex(fileName);
			position = config.getLastPosition(fileName);
			SyncServiceHelper.getInst().trySyncBook(mBookId);
		}

		// The position is set on the view and then navigated to, so both the stored index and the
		// visible page match.
		bookView.setIndex(index);
		bookView.setPosition(position);
		bookView.navigateTo(index, position);
	}

	/**
	 * Saves the current configuration of variable config values (e.g. font
	 * size, margins) and the session start time.
	 */
	private void saveConfigState() {
		savedConfigState.brightness = config.isBrightnessControlEnabled();
		savedConfigState.stripWhiteSpace = config.isStripWhiteSpaceEnabled();
		savedConfigState.usePageNum = config.isShowPageNumbers();
		savedConfigState.fullscreen = config.isFullScreenEnabled();
		savedConfigState.hMargin = config.getHorizontalMargin();
		savedConfigState.vMargin = config.getVerticalMargin();
		savedConfigState.textSize = config.getTextSize();
		savedConfigState.fontName = config.getDefaultFontFamily().getName();
		savedConfigState.serifFontName = config.getSerifFontFamily().getName();
		savedConfigState.sansSerifFontName = config.getSansSerifFontFamily().getName();
		savedConfigState.scrolling = config.isScrollingEnabled();
		savedConfigState.allowStyling = config.isAllowStyling();
		savedConfigState.lineSpacing = config.getLineSpacing();

        // Start of the session in whole seconds; it is set only here and sendBookSession writes it
        // as the session start.
        dateTimeStart = System.currentTimeMillis() / 1000;
	}

	@Override
	public void onPause() {
		LOG.debug("onPause() called.");
		super.onPause();

		// After an interstitial impression, the next pause clears the flag without sending, and
		// the session stays open until a later pause.
		if (mInterstitialShown) {
			// if interstitial shown, don't send data yet
			mInterstitialShown = false;
		} else {
			sendBookSession();
		}

		// Pairs with the registration in onResume, so book changes are not observed while paused.
		Utils.getContext().getContentResolver().unregisterContentObserver(mObserver);

		// Pairs with the registration in onResume.
		getActivity().unregisterReceiver(mCanReadReceiver);

		// The banner is paused here and resumed in onResume.
		mAdView.pause();
        LOGE(TAG, "onPause");

	}

	private void sendBookSession() {
		// End of the session in whole seconds, to match dateTimeStart.
		long dateTimeEnd = System.currentTimeMillis() /1000;
		// Nanoseconds the current page has been on screen.
		endTimePage = System.nanoTime() - startTimePage;

        // Counts the page only if it was read at under 100 characters per second: 1500 characters
        // over 20 s is 75 per second and counts, over 5 s is 300 and does not.
        if (charactersOnScreen * 1e9 / endTimePage < 100) {
            nbOfCharactersRead += charactersOnScreen;
        }

		// 1800 characters make one page: 3600 characters give 2.0 pages, 2000 give 1.11.
		double pagesEstimated = (double) nbOfCharactersRead / 1800;
        double pagesReadRounded = roundUp(pagesEstimated);
        
        // Fewer than 9 characters round to 0.0 pages (8 / 1800 rounds to 0.0), and then nothing is
        // written, the counters are kept and the position is not saved.
        if (pagesReadRounded == 0){
			return;
		}

        Book mBook = DatabaseHelper.getInst().getBookById(mBookId);

		// Seconds since TimeTracker.startTrack in onResume.
		long seconds = TimeTracker.stopTrack();

        /* MIXPANEL INTEGRATION */

		Mixpanel.logBook(pagesEstimated,pagesReadRounded,nbOfCharactersRead,mBook.getId(),mBook.getTitle(),mBook.getProvider().getName(), totalBookPages, config.getTextSize(), config.getLineSpacing(), seconds);

		// Up to two decimals: 12.3456 becomes "12.35" and 40.0 becomes "40".
		DecimalFormat df = new DecimalFormat("###.##");
		String startProgressW = df.format(mStartPercentage);
		String stopProgressW = df.format(mStopPercentage);

		LOGE("BOOK_SESSIONS", "book_id: " + mBookId + ", pages_read: " + pagesReadRounded + ", page_start: "+ mPageStart +
				", page_end: " + mPageEnd + ", pageSwitches_forward: " + mPageFWD + ", pageSwitches_backwards: " + mPageBWD + ", datetime_start: " +
				dateTimeStart + ", datetime_end: " + dateTimeEnd + ", percent_start: " + startProgressW + ", percent_end: " + stopProgressW);

		// The session row is stored locally with start and end pages, switch counts and ad counts.
		DatabaseHelper.getInst().insertPagesRead(mBookId, pagesReadRounded + "", startProgressW, stopProgressW, dateTimeStart +"" ,
                dateTimeEnd +"", mPageStart, mPageEnd, mPageFWD, mPageBWD, mBanners, mInterstitials);

		// The server gets the raw character count, not the rounded pages.
		SyncServiceHelper.getInst().trySyncPagesRead(mBookId, UserUtils.getUserId(), nbOfCharactersRead);

		// Each written session also stores the reading position locally and on the server.
		saveReadingPosition();

		// Counters restart for the next session; mPageStart is moved on by onResume instead.
		charactersOnScreen = 0;
        nbOfCharactersRead = 0;
		mPageFWD = 0;
		mPageBWD = 0;

		// Adds the rounded pages to the total kept in SyreliaApplication.
		double pagesReadPerSession = SyreliaApplication.getPagesReadPerSession() + pagesReadRounded;
		SyreliaApplication.setPagesReadPerSession(pagesReadPerSession);
	}

	@Override
	public void onResume() {
		super.onResume();

        LOGE(TAG, "onResume");

		// The page timer and character sum restart so the paused time is not counted as reading.
		startTimePage = System.nanoTime();
        nbOfCharactersRead = 0;
		TimeTracker.startTrack();

		// Read permission results are only heard while resumed; onPause unregisters the receiver.
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.appsrise.syrelia.action.CANREAD");
		filter2.addAction("com.appsrise.syrelia.action.CANNOTREAD");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getActivity().registerReceiver(mCanReadReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mCanReadReceiver, filter2);
		}

		// Any change to the books table triggers mObserver, which reloads notes, the menu and
		// possibly the position.
		Utils.getContext().getContentResolver().
				registerContentObserver(SyreliaContract.Books.CONTENT_URI, false, mObserver);


		mAdView.resume();
		// The next progressUpdate with a page number sets the session's start percentage again.
		mFirstTime = true;

		// The new session starts on the page where the last one ended.
		mPageStart = mPageEnd;
		mStartPageSetOnResume = true;

	}

    @Override
	public void onDestroy() {
		mAdView.destroy();
		closeWaitDialog();
		// quitSafely lets config writes already posted finish before the thread stops.
		backgroundHandler.getLooper().quitSafely();
        super.onDestroy();
    }

	private void updateFileName(Bundle savedInstanceState, String bookFile) {
		fileName = bookFile;

		// Assumes the stored progress will be loaded until saved state or a bookmark target says
		// otherwise.
		setBookProgressFromPreviousSession = true;
		DatabaseHelper.getInst().getBookById(mBookId);
		int index = config.getLastIndex(bookFile);
		int position = config.getLastPosition(bookFile);

		// On re-creation the saved position wins: any bookmark target is dropped and the stored
		// progress is not loaded.
		if (savedInstanceState != null) {
			mBookmarkIndex = -1;
			mBookmarkPosition = -1;
			index = savedInstanceState.getInt(IDX_KEY, index);
			position = savedInstanceState.getInt(POS_KEY, position);
			setBookProgressFromPreviousSession = false;
		}

        // A bookmark target set through goToBookmark before onActivityCreated takes priority over
        // everything else.
        if (mBookmarkIndex != -1 && mBookmarkPosition != -1) {
            bookView.setIndex(mBookmarkIndex);
            bookView.setPosition(mBookmarkPosition);
			setBookProgressFromPreviousSession = false;
        } else {
			// When the stored progress is still to be loaded, the position is left for
			// getBookProgress or mObserver to set.
			if (!setBookProgressFromPreviousSession) {
				bookView.setIndex(index);
				bookView.setPosition(position);
			}
        }

		// The book view gets the file and the config remembers it as the last opened book for the
		// next start.
		bookView.setFileName(bookFile);
		config.setLastOpenedFile(bookFile);

        loadBookmarks();

	}

    private void loadBookmarks() {
        // The database list is replaced at once. Bookmarks still waiting to be created on the
        // server are appended later on the UI thread, so the list can grow after this
        // returns.
        mCurrentBookmarks = DatabaseHelper.getInst().getBookmarksForBookId(mBookId);
        // Runs on the io scheduler and delivers on the main thread, where mCurrentBookmarks is
        // read.
        BookmarksRepositoryImpl.getInstance(context).getBookmarksToCreateForBookById(mBookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandlingObserver<List<Bookmark>>("loadBookmarks") {
                    @Override
                    public void onNext(List<Bookmark> bookmarks) {
                        // The database may return null, so the list is created before pending
                        // bookmarks are added.
                        if (mCurrentBookmarks == null) {
                            mCurrentBookmarks = Lists.newArrayList();
                        }
                        if (bookmarks != null) {
                            mCurrentBookmarks.addAll(bookmarks);
                        }
                    }
                });
    }

	private void loadNotes() {
		mCurrentNotes = DatabaseHelper.getInst().getNotesForBookId(mBookId);
		// Kept non-null so the side menu always gets a list.
		if (mCurrentNotes == null) {
			mCurrentNotes = Lists.newArrayList();
		}
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
		// Without saved state, mSeekProgress keeps its value until progressUpdate sets it.
		if (savedInstanceState != null) {
			mSeekProgress = savedInstanceState.getInt(SEEK_PROGRESS);
		}
    }

    private void placePercentLabel(SeekBar seekBar) {
		// The label's x is the thumb's share of the track plus the bar's left: with width 500,
		// padding 10 each side and a 30 px thumb the track is 450, so 40 of 100 gives 180 plus
		// left; multiplying before dividing keeps integer precision.
		int x = (seekBar.getRight() - seekBar.getLeft() -
				(seekBar.getPaddingRight() + seekBar.getPaddingLeft()) -
				getResources().getDimensionPixelSize(R.dimen.slider_thumb_width)) * mSeekProgress / seekBar.getMax() +
				seekBar.getLeft();
		// One-digit labels are nudged right and "100%" nudged left, by dimensions from resources.
		if (mSeekProgress <= 9) {
			x += getResources().getDimensionPixelOffset(R.dimen.slider_thumb_under10_padding);
		} else if (mSeekProgress > 99) {
			x -= getResources().getDimensionPixelOffset(R.dimen.slider_thumb_100_padding);
		}
        percentageField.setX(x);
	}

    @Override
    public void progressUpdate(double pageStartRead, int progressPercentage, int pageNumber, int totalPages) {
        // Page calculation can report after the fragment is detached, so such updates are dropped.
        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Stored before the range check, so the page is recorded even when the percentage is
        // rejected.
        currentPageNumber = pageNumber;

		// Values outside 0..100 are ignored, and then setMax below is not reached either.
		if (progressPercentage < 0 || progressPercentage > 100) {
			return;
		} else {
			// A 0 percentage is derived from the page when the total is known: page 30 of 200
			// gives 30 * 100 / 200 = 15.
			if (progressPercentage == 0 && totalBookPages > 0) {
				progressPercentage = pageNumber * 100 / totalBookPages;
			}
			this.progressPercentage = progressPercentage;
			String progressValue = String.valueOf(progressPercentage) + "%";
			percentageField.setText(progressValue);

			// Page numbers are shown only when enabled and the page is known.
			if (config.isShowPageNumbers() && pageNumber > 0) {
				displayPageNumber(pageNumber);
			}

			// This calls the seek bar listener with fromUser false, which only moves the label.
			progressBar.setProgress(progressPercentage);
			mSeekProgress = progressPercentage;

        	// The first known page after onResume starts the session markers; later pages only
        	// move the end markers.
        	if (pageNumber > -1) {
				if (mFirstTime) {
					mFirstTime = false;
					if (!mStartPageSetOnResume) {
						mPageStart = pageNumber;
					}
					mPageEnd = pageNumber;
					mStartPercentage = pageStartRead;
					mStopPercentage = pageStartRead;
				} else {
					mPageEnd = pageNumber;
					mStopPercentage = pageStartRead;
				}
			}
			LOGE(TAG, "[page number]: page number: " + pageNumber +" percentage: " + progressPercentage + " total pages: " + totalPages + " doubleProgress: " + pageStartRead);
		}
		// The bar always runs 0..100, matching the percentages above.
		progressBar.setMax(100);
	}

	private void displayPageNumber(int pageNumber) {
        String pageNumText;
		// Shows "page / total + 1", so a view reporting 300 pages shows "12 / 301"; a trailing
		// newline keeps the view two lines tall.
		if (!config.isScrollingEnabled() && pageNumber > 0) {
            pageNumText = Integer.toString(pageNumber) +" / " + (bookView.getTotalNumberOfPages() + 1) +"\n";
		} else {
            // A blank line in scrolling mode or with no page keeps the view's height constant.
            pageNumText = "\n";
		}
        SpannableStringBuilder text = new SpannableStringBuilder(pageNumText);
        text.setSpan(new CenterSpan(), 0, text.length(),
                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

		// we have to set the font-size and the typeface here, in order to
		// correctly calculate the page total height
		pageNumberView.setTextColor(config.getTextColor());
		pageNumberView.setTextSize(config.getTextSize());
		pageNumberView.setTypeface(config.getDefaultFontFamily().getDefaultTypeface());
        pageNumberView.setText(text);
		pageNumberView.invalidate();

        // The bottom page number shows the same text.
        mBottomPageNo.setText(text);
        mBottomPageNo.invalidate();
	}

	/**
	 * Change all the value dependent settings that come from shared-preferences.
	 */
	private void updateFromPrefs() {

		// Called from bookOpened and window focus changes, which can happen when the fragment has
		// no activity.
		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		int hMargin = config.getHorizontalMargin();
		int vMargin = config.getVerticalMargin();

		textLoader.setFontFamily(config.getDefaultFontFamily());
		bookView.setFontFamily(config.getDefaultFontFamily());

		textLoader.setSansSerifFontFamily(config.getSansSerifFontFamily());
		textLoader.setSerifFontFamily(config.getSerifFontFamily());

		bookView.setHorizontalMargin(hMargin);
		bookView.setVerticalMargin(vMargin);
		// Switching scrolling during an animation is held back until a later call.
		if (!isAnimating()) {
			bookView.setEnableScrolling(config.isScrollingEnabled());
		}
		textLoader.setStripWhiteSpace(config.isStripWhiteSpaceEnabled());
		textLoader.setAllowStyling(config.isAllowStyling());

        textLoader.setUseColoursFromCSS(config.isUseColoursFromCSS());

		// Dimming is only switched on here; turning the setting off does not restore the flags in
		// this method.
		if (config.isDimSystemUI()) {

			activity.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		}

		// The screen stays on only when the setting is enabled; otherwise the flag is cleared.
		if (config.isKeepScreenOn()) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		restoreColorProfile();

		// Font names are compared ignoring case; any changed field means the text must be laid out
		// again, so the cache is dropped and the activity restarted.
		if (config.isFullScreenEnabled() != savedConfigState.fullscreen ||
				config.isShowPageNumbers() != savedConfigState.usePageNum ||
                config.isBrightnessControlEnabled() != savedConfigState.brightness ||
				config.isStripWhiteSpaceEnabled() != savedConfigState.stripWhiteSpace ||
				!config.getDefaultFontFamily().getName().equalsIgnoreCase(savedConfigState.fontName) ||
				!config.getSerifFontFamily().getName().equalsIgnoreCase(savedConfigState.serifFontName) ||
				!config.getSansSerifFontFamily().getName().equalsIgnoreCase(savedConfigState.sansSerifFontName) ||
				config.getHorizontalMargin() != savedConfigState.hMargin ||
				config.getVerticalMargin() != savedConfigState.vMargin ||
				config.getTextSize() != savedConfigState.textSize ||
				config.getLineSpacing() != savedConfigState.lineSpacing ||
				config.isScrollingEnabled() != savedConfigState.scrolling ||
				config.isAllowStyling() != savedConfigState.allowStyling) {
			textLoader.invalidateCachedText();
			LOGE(TAG, "text size "+config.getTextSize());
			hideProgressLayout();
			restartActivity();
		}

        // Applies the orientation lock from the config, with unknown values letting the system
        // decide.
        Configuration.OrientationLock desiredOrientation = config.getScreenOrientation();
        switch (desiredOrientation) {
            case PORTRAIT:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case LANDSCAPE:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case REVERSE_LANDSCAPE:
                getActivity()
                        .setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case REVERSE_PORTRAIT:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

	}

    private void restartActivity() {
        // Closes the wait dialog through onStop before the book is closed.
        onStop();
        textLoader.closeCurrentBook();

        Intent intent = new Intent(context, ReadingActivity.class);
        // The path is passed as the intent data, which onActivityCreated reads back with getPath.
        intent.setData(Uri.parse(fileName));
        startActivity(intent);

		// The old activity finishes only if still attached, after the new one was started.
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
    }

	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus, for example after the settings screen, re-applies the config, which
		// restarts the reader if a layout setting changed.
		if (hasFocus) {
			updateFromPrefs();
		} else {
			// Losing focus lets the screen turn off even when keep-screen-on is enabled.
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches passed in from outside go straight to the book view.
		return bookView.onTouchEvent(event);
	}

	@Override
	public void bookOpened(nl.siegmann.epublib.domain.Book book) {
		// The book can finish opening after the fragment has left its activity, and then nothing
		// is updated.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		bookView.setBookIdOnServer(mBookId);

		// Read from the parsed book, so lookups can use the book's language instead of the
		// device's.
		language = bookView.getBook().getMetadata().getLanguage();
		LOG.debug("Got language for book: " + language);

		bookTitle = book.getTitle();
		config.setLastReadTitle(bookTitle);
		titleBase = bookTitle;
		activity.setTitle(titleBase);
		// The menu's purchase and bookmark state depends on the book, so it is rebuilt.
		activity.supportInvalidateOptionsMenu();

		// Only the first author is used, as "first last".
		if (book.getMetadata() != null
				&& !book.getMetadata().getAuthors().isEmpty()) {
			Author author = book.getMetadata().getAuthors().get(0);
			mAuthor = author.getFirstname() + " " + author.getLastname();
		}

		updateFromPrefs();
		bookView.setTextSize(config.getTextSize());
		bookView.setLineSpacing(config.getLineSpacing());

		// The bookmark thumb and currentBookPage follow the restored position.
		int pageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
		showBookmarkThumb(pageNumber);
		currentBookPage = pageNumber;
	}

	@Override
	public void highLight(int start, int end, String selectedText) {
		// start and end are offsets within the page; adding the page start makes them section
		// offsets: a page starting at 5000 with a selection at 10 gives 5010.
		int offset = bookView.getStartOfCurrentPage();
		highLight(bookView.getIndex(), offset + start, offset + end, selectedText);
	}

	/**
	 * start and end are section offsets, as notes carry them.
	 */
	public void highLight(int index, int start, int end, String selectedText) {
        // The highlight is registered under a shortened label of the selected text.
        String shortName = TextUtil.shortenText(selectedText);
		highlightManager.registerHighlight(fileName, shortName, index, start, end,
				getResources().getColor(R.color.rdr_orange_highlight));

		// Redraws so the new highlight appears at once.
		bookView.update();

        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().hide();
        }
	}

	@Override
	public void onHighLightClick(final HighLight highLight) {
        // The colour picker opens with the highlight's current colour and, on OK, stores the new
        // colour and saves all highlights.
        final AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(context,
                highLight.getColor(), new AmbilWarnaDialog.OnAmbilWarnaListener() {

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        highLight.setColor(color);
                        bookView.update();
						highlightManager.saveHighLights();
                    }

                });

        // Note editor prefilled with the existing note; save stores the text and clear sets it to
        // null.
        AlertDialog.Builder editalert = new AlertDialog.Builder(context);
        editalert.setTitle(R.string.text_note);

        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        input.setLayoutParams(lp);
        editalert.setView(input);

        input.setText(highLight.getTextNote());
        editalert.setPositiveButton(R.string.save_note,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        highLight.setTextNote(input.getText().toString());
                        bookView.update();
						highlightManager.saveHighLights();
                    }
                });

        editalert.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        editalert.setNeutralButton(R.string.clear_note,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        highLight.setTextNote(null);
                        bookView.update();
						highlightManager.saveHighLights();
                    }
                });

        (new AlertDialog.Builder(context))
                .setTitle(R.string.highlight_options)
                .setItems(R.array.highlightOptionsLabels,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The item positions follow the order of highlightOptionsLabels: 0
                                // clears, 1 changes the colour, 2 edits the note.
                                switch (which) {
                                    case 0: // Clear
										highlightManager
                                                .removeHighLight(highLight);
										bookView.update();

                                        break;
                                    case 1: // Change Colour
                                        ambilWarnaDialog.getDialog().show();
                                        break;
                                    case 2: // Note
                                        editalert.show();
                                        break;

                                }
                            }
                        }
				).show();
	}

	@Override
	public boolean isDictionaryAvailable() {
		// True when some installed app handles the dictionary action.
		Intent intent = getDictionaryIntent();
		return PlatformUtil.isIntentAvailable(context, intent);
	}

	@Override
	public void lookupDictionary(String text) {
		Intent intent = getDictionaryIntent();

		intent.putExtra(EXTRA_QUERY, text);

		// The result comes back through onActivityResult, which does not look at the request code.
		startActivityForResult(intent, 5);

	}

	private String getLanguageCode() {

		// An empty or "und" (ISO 639 undetermined) language falls back to the device locale.
		if (language != null && !language.equals("") && !language.equalsIgnoreCase("und")) {
			return language;
		}

		return Locale.getDefault().getLanguage();
	}

	@Override
	public void lookupWikipedia(String text) {
		String url = null;
		try {
			// The search text is URL-encoded, so "a b" becomes "a+b", and the language picks the
			// subdomain.
			url = "http://" + getLanguageCode() + ".wikipedia.org/wiki/Special:Search?search="
					+ URLEncoder.encode(text, "UTF-8");
			openBrowser(url);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			Toast.makeText(getActivity(), "This opperation is not supported",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void lookupWiktionary(String text) {
		String url = null;
		try {
			url = "http://" + getLanguageCode() + ".wiktionary.org/w/index.php?title=Special%3ASearch&search="
					+ URLEncoder.encode(text, "UTF-8");
			openBrowser(url);
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(getActivity(), "This opperation is not supported",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void lookupGoogle(String text) {
		String url = null;
		try {
			url = "http://www.google.com/search?q="
					+ URLEncoder.encode(text, "UTF-8");

			openBrowser(url);
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(getActivity(), "This opperation is not supported",
					Toast.LENGTH_SHORT).show();
		}
	}

	private Intent getDictionaryIntent() {
		// Extras under the EXTRA_ keys ask the dictionary for a bottom popup of 400 height.
		Intent intent = new Intent(PICK_RESULT_ACTION);
		intent.putExtra(EXTRA_FULLSCREEN, false); // 是否全屏
		intent.putExtra(EXTRA_HEIGHT, 400); // 弹出高度
		intent.putExtra(EXTRA_GRAVITY, Gravity.BOTTOM); // 靠下显示
		intent.putExtra(EXTRA_MARGIN_LEFT, 100); // 左边间距
		return intent;
	}

	private void openBrowser(String url) {
		// Opens the URL in whatever app handles ACTION_VIEW.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		startActivity(browserIntent);
	}

	private void restoreColorProfile() {
		// The day profile gets a white outer background and any other profile black;
		// isNightModeEnabled follows so the night toggle starts from the shown state.
		if (config.getColourProfile().equals(Configuration.ColourProfile.DAY)) {
			isNightModeEnabled = false;
            mMainLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
		} else {
			isNightModeEnabled = true;
            mMainLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
		}
		// Keeps the mode radio group in step with the profile; see its listener for why this does
		// not loop.
		mReaderModeRadioGroup.check(isNightModeEnabled ? R.id.radio_mode_night : R.id.radio_mode_day);
		// Background, text and link colours come from the config for the current profile.
		bookView.setBackgroundColor(config.getBackgroundColor());
		viewSwitcher.setBackgroundColor(config.getBackgroundColor());
		bookView.setTextColor(config.getTextColor());
		bookView.setLinkColor(config.getLinkColor());

        // Brightness is applied only when brightness control is enabled; otherwise the window
        // keeps its brightness.
        int brightNess = config.getBrightNess();
        if (config.isBrightnessControlEnabled()) {
            setScreenBrightnessLevel(brightNess);
        }
	}

	private void setScreenBrightnessLevel(int brightNess) {
		Activity activity = getActivity();
		if (activity != null) {
			WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
			// The window takes brightness as 0..1, so 50 becomes 0.5.
			layoutParams.screenBrightness = brightNess / 100.0f;
			activity.getWindow().setAttributes(layoutParams);
		}
	}

	@Override
	public void errorOnBookOpening(String reason) {
		// The wait dialog from parsing must go before the error dialog appears.
		closeWaitDialog();

		Mixpanel.logBookError(mBookId);

		// Error reports after detach are ignored.
		final ReadingActivity readingActivity = (ReadingActivity) getActivity();
		if (readingActivity == null){
			return;
		}

		DialogUtils.showDoubleSelectionDialog(readingActivity, R.style.AppBaseTheme_CustomProgressDialog, R.string.problem_with_the_book_dialog_title,
				R.string.problem_with_the_book_dialog_message, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Yes opens the book again through ContentUtils with the bookmark target,
                        // then closes this reader; no only closes it.
                        ContentUtils.getInst().open(context, mBookId, mBookmarkIndex, mBookmarkPosition, true);
						readingActivity.finish();
					}


				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						readingActivity.finish();
					}
				});

	}

	private ProgressDialog getWaitDialog() {
		// Reused until closeWaitDialog clears it; not cancelable, so it stays until parsing ends.
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(context);
			waitDialog.setOwnerActivity(getActivity());
		}

		waitDialog.setCancelable(false);
		return waitDialog;
	}

	private void closeWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	@Override
	public void parseEntryComplete(int increment, String title) {

		// A chapter title equal to the book title or missing shows just the book title; otherwise
		// "Book - Chapter".
		if (title == null || title.equals(bookTitle)) {
			titleBase = bookTitle;
		} else {
			titleBase = bookTitle + " - " + title;
		}

		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(titleBase);
			closeWaitDialog();
            // An entry that parsed to "Unknown author" text with no table of contents, no spine
            // references and at most one spine entry is taken as a book that failed to load.
            String rawBook = bookView.getInnerView().getText().toString();
            if (rawBook.contains("Unknown author") &&
                    bookView.getBook().getTableOfContents().getTocReferences().size() == 0 &&
                    bookView.getBook().getSpine().getSpineReferences().size() == 0 &&
                    bookView.getSpine().size() <= 1) {
                // Only a yes button acts; it opens the book again through ContentUtils and closes
                // the reader.
                DialogUtils.showDoubleSelectionDialog(activity, R.style.AppBaseTheme_CustomProgressDialog, R.string.problem_with_the_book_dialog_title,
                        R.string.problem_with_the_book_dialog_message, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContentUtils.getInst().open(context, mBookId, mBookmarkIndex, mBookmarkPosition, true);
                                activity.finish();
                            }
                        }, null);
            }
		}
	}

	@Override
	public void parseEntryStart(int increment) {
		// Parsing callbacks can arrive after detach, when resources and the activity are gone.
		if (!isAdded()) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		// Leftover animation and background from the last page are cleared before the next section
		// renders.
		viewSwitcher.clearAnimation();
		viewSwitcher.setBackgroundDrawable(null);

		restoreColorProfile();

		// Blank page number while the section loads.
		displayPageNumber(-1);

		// readingFile and renderingText change the message of this same dialog.
		ProgressDialog dialog = getWaitDialog();

		dialog.setMessage(this.getString(R.string.loading_wait));
		dialog.show();
	}

	@Override
	public void readingFile() {

		// Only updates the message; the dialog was shown in parseEntryStart.
		if (!isAdded()) {
			return;
		}

		ProgressDialog dialog = getWaitDialog();
		dialog.setMessage(this.getString(R.string.opening_file));
	}

	@Override
	public void renderingText() {

		if (!isAdded()) {
			return;
		}

		ProgressDialog dialog = getWaitDialog();
		dialog.setMessage(this.getString(R.string.loading_text));

	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// Any key press while animating only stops the animation and is consumed.
		if (isAnimating() && action == KeyEvent.ACTION_DOWN) {
			// if we were animating, stop and don't pass the event on
			stopAnimating();
			return true;
		}

		LOG.debug("Key event is NOT a media key event.");

		// Handle Back-button
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back first hides the side menu; with the title bar shown it hides the bar and
			// consumes the key, otherwise returns false so the activity handles it.
			if (action == KeyEvent.ACTION_DOWN) {
				((ReadingActivity)getActivity()).hideSideMenu();
				if (titleBarLayout.getVisibility() == View.VISIBLE) {
					hideTitleBar(true);
					if (getActivity() != null && getActivity().getActionBar() != null) {
						getActivity().getActionBar().hide();
					}
					updateFromPrefs();
					return true;
				}
			}
			return false;
		}

		// Left and right on a D-pad turn pages and are consumed on both down and up.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

			if (action == KeyEvent.ACTION_DOWN) {
				pageUp(Orientation.HORIZONTAL);
			}
			return true;

		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

			if (action == KeyEvent.ACTION_DOWN) {
				pageDown(Orientation.HORIZONTAL);
			}
			return true;

		}

		boolean forward;

		// Page up and down and the two symbol keys are the only other keys handled; all others
		// return false.
		switch (keyCode) {
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_PICTSYMBOLS:
				forward = true;
				break;
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_SWITCH_CHARSET:
				forward = false;
				break;
			default:
				LOG.debug("Not handling key event: returning false.");
				return false;
		}

		// Page keys only turn pages on the Nook Touch.
		if (Configuration.IS_NOOK_TOUCH && action != KeyEvent.ACTION_UP) {
			// If page up should go forward per the config, forward keys turn to the next page,
			// otherwise to the previous.
			if (forward == config.isNookUpButtonForward()) {
				pageDown(Orientation.HORIZONTAL);
			} else {
				pageUp(Orientation.HORIZONTAL);
			}
			return true;
		}

		// On other devices these keys are not handled.
		return false;

	}

	private boolean isAnimating() {
		// An animator that exists but has finished counts as not animating.
		Animator anim = dummyView.getAnimator();
		return anim != null && !anim.isFinished();
	}

	private void startAutoScroll() {
		// The book view must be the current child, because the snapshot and pageDown below use it.
		if (viewSwitcher.getCurrentView() == dummyView) {
			viewSwitcher.showNext();
		}

		// The switch to the dummy view must not play slide animations.
		viewSwitcher.setInAnimation(null);
		viewSwitcher.setOutAnimation(null);

		bookView.setKeepScreenOn(true); // keep from turning off screen while
										// animating

		if (config.getAutoScrollStyle() == Configuration.ScrollStyle.ROLLING_BLIND) {
			// The rolling blind needs both the current and the next page; the page timer only the
			// next.
			prepareRollingBlind();
		} else {
			preparePageTimer();
		}

		// Shows the dummy view, which now draws the animator.
		viewSwitcher.showNext();
		// Frames are driven by AutoScrollRunnable on the UI thread.
		uiHandler.post(new AutoScrollRunnable());

	}

	private void prepareRollingBlind() {
		// Snapshot before and after pageDown: the book view is already on the next page when the
		// animation starts.
		Bitmap currentScreenshot = getBookViewSnapshot();
		bookView.pageDown();
		Bitmap nextScreenshot = getBookViewSnapshot();

		RollingBlindAnimator anim = new RollingBlindAnimator();
		anim.setAnimationSpeed(config.getScrollSpeed());
		anim.setBackgroundBitmap(currentScreenshot);
		anim.setForegroundBitmap(nextScreenshot);
		dummyView.setAnimator(anim);
	}

	private void preparePageTimer() {
		// we need to flip forward for this one
		bookView.pageDown();

		// The page timer draws the next page and reserves the page number view's height.
		Bitmap nextScreenshot = getBookViewSnapshot();
		PageTimer pageTimer = new PageTimer(nextScreenshot, pageNumberView.getHeight());

		pageTimer.setSpeed(config.getScrollSpeed());
		dummyView.setAnimator(pageTimer);
	}

	private void doPageCurl(boolean left, boolean forward) {
		// A turn during an animation, or with no book view, is ignored.
		if (isAnimating() || bookView == null) {
			return;
		}

		// Without animations the switch to the dummy view is instant, so the curl starts from a
		// still frame.
		viewSwitcher.setInAnimation(null);
		viewSwitcher.setOutAnimation(null);

		if (viewSwitcher.getCurrentView() == dummyView) {
			viewSwitcher.showNext();
		}

		// The snapshot must be taken before the page turns below.
		Bitmap currentPage = getBookViewSnapshot();

		// Disable the pagenumber, it may occur on the dummyView otherwise
		pageNumberView.setVisibility(View.GONE);

		PageCurlAnimator anim = new PageCurlAnimator(left);
		// Curl speed is an eighth of the view width: 1080 px wide gives 135.
		anim.SetCurlSpeed(bookView.getWidth() / 8);

		anim.setBackgroundColor(config.getBackgroundColor());

		// The book view turns now; the curl only animates the change already made.
		if (forward) {
			bookView.pageDown();
		} else {
			bookView.pageUp();
		}

		Bitmap newPage = getBookViewSnapshot();

		// For a left curl the new page is underneath and the old page curls away; otherwise the
		// old page lies underneath.
		if (left) {
			anim.setBackgroundBitmap(newPage);
			anim.setForegroundBitmap(currentPage);
		} else {
			anim.setBackgroundBitmap(currentPage);
			anim.setForegroundBitmap(newPage);
		}

		dummyView.setAnimator(anim);

		viewSwitcher.showNext();

		// The frame loop runs on the UI thread until the animator finishes.
		uiHandler.post(new PageCurlRunnable(anim));

		dummyView.invalidate();
	}

	private class PageCurlRunnable implements Runnable {

		/**
		 * Animator of one page curl, driven frame by frame until finished.
		 */
		private PageCurlAnimator anim;

		public PageCurlRunnable(PageCurlAnimator anim) {
			this.anim = anim;

		}

		public void run() {
			if (anim.isFinished()) {

				// Once finished, the book view comes back, the animator is dropped and the page
				// number shows again.
				if (viewSwitcher.getCurrentView() == dummyView) {
					viewSwitcher.showNext();
				}

				dummyView.setAnimator(null);
				pageNumberView.setVisibility(View.VISIBLE);

			} else {
				anim.advanceOneFrame();
				dummyView.invalidate();

				// Delay per frame is 1000 / speed milliseconds in integer math: speed 135 gives 7
				// ms.
				int speed = 1000 / anim.getAnimationSpeed();

				uiHandler.postDelayed(this, speed);

			}
		}

	}

	private void stopAnimating() {
		// Safe to call when nothing is animating; it also brings back the book view and page
		// number.
		if (dummyView.getAnimator() != null) {
			dummyView.getAnimator().stop();
			dummyView.setAnimator(null);
		}
		if (viewSwitcher.getCurrentView() == dummyView) {
			viewSwitcher.showNext();
		}
		pageNumberView.setVisibility(View.VISIBLE);
		bookView.setKeepScreenOn(false); // Allow screen to turn off again.
	}

	private class AutoScrollRunnable implements Runnable {

		public void run() {

			// stopAnimating clears the animator, which ends this loop on its next run.
			if (dummyView.getAnimator() == null) {
				LOG.debug("BookView no longer has an animator. Aborting rolling blind.");
				stopAnimating();
			} else {

				Animator anim = dummyView.getAnimator();

				// A finished pass starts the next one, so auto scroll runs until stopped.
				if (anim.isFinished()) {

					// restart
					startAutoScroll();

				} else {
					anim.advanceOneFrame();
					dummyView.invalidate();

					// Delay between frames is twice the animator's speed value in milliseconds.
					uiHandler.postDelayed(this, anim.getAnimationSpeed() * 2);
				}
			}
		}
	}

	private Bitmap getBookViewSnapshot() {
		try {

			// The bitmap is the switcher's size, and the book view is laid out to that size before
			// drawing.
			Bitmap b = Bitmap.createBitmap(viewSwitcher.getWidth(), viewSwitcher.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);

			bookView.layout(0, 0, viewSwitcher.getWidth(), viewSwitcher.getHeight());
			bookView.draw(canvas);

			// The page number is drawn separately and pasted at the bottom, so it is part of the
			// image when the dummy view covers it.
			if (config.isShowPageNumbers()) {
				// Add the page number overlay.
				Bitmap textBmp = Bitmap.createBitmap(pageNumberView.getWidth(), pageNumberView.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas textCanvas = new Canvas(textBmp);
				pageNumberView.layout(0, 0, pageNumberView.getWidth(), pageNumberView.getHeight());
				pageNumberView.draw(textCanvas);

				canvas.drawBitmap(textBmp, 0, viewSwitcher.getHeight() - pageNumberView.getHeight(), new Paint());

				// The page number bitmap is freed as soon as it has been drawn.
				textBmp.recycle();
			}

			return b;

		} catch (OutOfMemoryError e) {
			// Out of memory gives no snapshot: the background is set and null is returned to the
			// animator.
			viewSwitcher.setBackgroundColor(config.getBackgroundColor());
			return null;
		}
	}

	private void prepareSlide(Animation in, Animation out) {

		// The dummy view shows the old page while the book view turns underneath.
		Bitmap snapShot = getBookViewSnapshot();
		dummyView.setImageBitmap(snapShot);

		// Hidden during the slide and shown again by onSlideFinished.
		pageNumberView.setVisibility(View.GONE);

		in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				onSlideFinished();
			}
		});

        viewSwitcher.layout(0, 0, viewSwitcher.getWidth(),	viewSwitcher.getHeight());
        dummyView.layout(0, 0, viewSwitcher.getWidth(), viewSwitcher.getHeight());

		// Switches to the dummy view without animation, as none are set yet.
		viewSwitcher.showNext();

		// Set after the switch, so the caller's next showNext animates from the dummy view back to
		// the turned book view.
		viewSwitcher.setInAnimation(in);
		viewSwitcher.setOutAnimation(out);
	}

	private void onSlideFinished() {
		// The page number only comes back when a page is known.
		if (currentPageNumber > 0) {
			pageNumberView.setVisibility(View.VISIBLE);
		}
	}

	private enum Orientation {
		HORIZONTAL, VERTICAL
	}

	private void pageDown(Orientation orientation) {
		// At the end of the book nothing happens, not even counting.
		if (bookView.isAtEnd()) {
			return;
		}

		((ReadingActivity)getActivity()).hideSideMenu();

		// A turn first closes the title bar and action bar and re-applies the config.
		if (titleBarLayout.getVisibility() == View.VISIBLE) {
			hideTitleBar(true);
			if (getActivity() != null && getActivity().getActionBar() != null) {
				getActivity().getActionBar().hide();
			}
			updateFromPrefs();
		}
		// The bookmark button in the title bar is hidden on every turn.
		titleBarLayout.findViewById(R.id.reader_bookmark).setVisibility(View.GONE);

		// Each turn moves the ad counter, and setBookAdsFree below decides on an ad.
		mAdsCounter++;

		stopAnimating();

		// Page number before turning; the thumb below assumes the next page is this plus one.
		int nextPageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
		currentBookPage = nextPageNumber;

		if (orientation == Orientation.HORIZONTAL) {
			final Configuration.AnimationStyle horizontalAnim = config.getHorizontalAnim();
			final Configuration.ReadingDirection readingDirection = config.getReadingDirection();

			if ((horizontalAnim == Configuration.AnimationStyle.CURL)) {
				// The curl comes from the left when reading left to right.
				boolean left = readingDirection == Configuration.ReadingDirection.LEFT_TO_RIGHT;
				doPageCurl(left, true);
				mPageFWD++;

			} else if ((horizontalAnim == Configuration.AnimationStyle.SLIDE)) {
				if (readingDirection == Configuration.ReadingDirection.LEFT_TO_RIGHT) {
					prepareSlide(Animations.inFromRightAnimation(), Animations.outToLeftAnimation());
				} else {
					prepareSlide(Animations.inFromLeftAnimation(), Animations.outToRightAnimation());
				}
				// Plays the slide from the dummy view to the book view, which is turned right
				// after.
				viewSwitcher.showNext();
				mPageFWD++;
				bookView.pageDown();

			} else {
				// With no animation style the page just turns.
				mPageFWD++;
				bookView.pageDown();
			}

		} else {
			// Vertical turns only slide when the vertical animation is SLIDE; otherwise they turn
			// without animation.
			if (config.getVerticalAnim() == Configuration.AnimationStyle.SLIDE) {
				prepareSlide(Animations.inFromBottomAnimation(), Animations.outToTopAnimation());
				viewSwitcher.showNext();
			}
			mPageFWD++;
			bookView.pageDown();
		}

		// The thumb checks the page after the one measured before turning.
		showBookmarkThumb(nextPageNumber + 1);

		setBookAdsFree();

		// The page just left is counted if read slowly enough; see the same check in
		// sendBookSession.
		endTimePage = System.nanoTime() - startTimePage;

        if (charactersOnScreen * 1e9  / endTimePage < 100) {
            nbOfCharactersRead += charactersOnScreen;
        }

        // Each turn counts towards the read permission check every third turn.
        checkCanRead();
	}

    private void commentSelectedText() {
        // Selection offsets are relative to the page; adding its start gives section offsets as
        // notes store them.
        int from = bookView.getSelectionStart() + bookView.getStartOfCurrentPage();
        int to = bookView.getSelectionEnd() + bookView.getStartOfCurrentPage();
        double progress = bookView.getCurrentProgress();
        int index = bookView.getIndex();
      Intent intent = new Intent(getActivity(), ReadingNoteActivity.class);
      intent.putExtra("bookId", mBookId);
      intent.putExtra("from", from);
      intent.putExtra("to", to);
      intent.putExtra("progress", progress);
      intent.putExtra("index", index);
      // Started from the activity, so the result goes to the activity with HIGHLIGHT_REQUEST.
      getActivity().startActivityForResult(intent, ReadingActivity.HIGHLIGHT_REQUEST);
    }

	private void pageUp(Orientation orientation) {
		// At the start of the book nothing happens.
		if (bookView.isAtStart()) {
			return;
		}

		((ReadingActivity)getActivity()).hideSideMenu();
		if (titleBarLayout.getVisibility() == View.VISIBLE) {
			hideTitleBar(true);
			if (getActivity() != null && getActivity().getActionBar() != null) {
				getActivity().getActionBar().hide();
			}
			updateFromPrefs();
		}
		titleBarLayout.findViewById(R.id.reader_bookmark).setVisibility(View.GONE);

		mAdsCounter++;

		stopAnimating();

		// Page number before turning back; the thumb below uses this minus one.
		int currentPageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
		this.currentBookPage = currentPageNumber;

		if (orientation == Orientation.HORIZONTAL) {
			final Configuration.AnimationStyle horizontalAnim = config.getHorizontalAnim();
			final Configuration.ReadingDirection readingDirection = config.getReadingDirection();

			if (horizontalAnim == Configuration.AnimationStyle.CURL) {
				// Turning back curls from the left in right-to-left reading.
				boolean left = readingDirection == Configuration.ReadingDirection.RIGHT_TO_LEFT;
				doPageCurl(left, false);
				mPageBWD++;

			} else if (horizontalAnim == Configuration.AnimationStyle.SLIDE) {
				if (readingDirection == Configuration.ReadingDirection.LEFT_TO_RIGHT) {
					prepareSlide(Animations.inFromLeftAnimation(), Animations.outToRightAnimation());

				} else {
					prepareSlide(Animations.inFromRightAnimation(), Animations.outToLeftAnimation());
				}
				viewSwitcher.showNext();
				mPageBWD++;
				bookView.pageUp();

			} else {
				mPageBWD++;
				bookView.pageUp();
			}

		} else {
			if (config.getVerticalAnim() == Configuration.AnimationStyle.SLIDE) {
				prepareSlide(Animations.inFromTopAnimation(), Animations.outToBottomAnimation());
				viewSwitcher.showNext();
			}
			mPageBWD++;
			bookView.pageUp();
		}

		// Assumes the previous page is one less than the page measured before turning.
		currentPageNumber--;
		showBookmarkThumb(currentPageNumber);

		setBookAdsFree();

		endTimePage = System.nanoTime() - startTimePage;

        if (charactersOnScreen * 1e9 / endTimePage < 100) {
            nbOfCharactersRead += charactersOnScreen;
        }

        checkCanRead();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Menus can be prepared after detach, when no activity is left.
		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		if (bookView != null ) {
			MenuItem purchaseMenuItem = menu.findItem(R.id.offline);
			MenuItem purchaseTimeMenuItem = menu.findItem(R.id.offline_days);

			// The purchase items follow the book's purchase state from the database.
			Book currentBook = DatabaseHelper.getInst().getBookById(mBookId);

			switch (PurchaseUtils.getPurchaseState(currentBook, checkIfPurchased)) {
				case BOOK_NOT_PURCHASABLE:
					// Once found not purchasable, later checks pass true to PurchaseUtils.
					checkIfPurchased = true;
					purchaseMenuItem.setVisible(false);
					purchaseTimeMenuItem.setVisible(false);
					break;
				case BOOK_TO_PURCHASE:
					purchaseMenuItem.setTitleCondensed(getActivity().getResources().getString(R.string.action_offline));
					purchaseMenuItem.setIcon(R.drawable.topbar_purchase);
					purchaseMenuItem.setVisible(true);
					purchaseTimeMenuItem.setVisible(false);
					break;
				case BOOK_PURCHASED:
					// Days until expiry, shown in both the purchase item and its action view.
					int daysLeft = Utils.getDays(currentBook.getExpirationDate());
					purchaseMenuItem.setIcon(R.drawable.topbar_purchase_valid);
					purchaseMenuItem.setTitle(getActivity().getResources().getQuantityString(R.plurals.offline_days,
							daysLeft, daysLeft));
					purchaseMenuItem.setEnabled(false);
					purchaseMenuItem.setVisible(true);

					TextView purchaseTimeMenuItem_ActionView = (TextView) purchaseTimeMenuItem.getActionView()
							.findViewById(R.id.days_offline_left);

					purchaseTimeMenuItem_ActionView.setText(getActivity().getResources().getQuantityString(R.plurals
							.offline_days, daysLeft, daysLeft));
					purchaseTimeMenuItem.setEnabled(false);
					purchaseTimeMenuItem.setVisible(true);

					break;
				default:
					break;
			}

			// Starts unchecked and is checked below only if a bookmark lies on the current page.
			MenuItem bookmarkMenuItem = menu.findItem(R.id.bookmark);
			bookmarkMenuItem.setChecked(false);

			int index;
			int position;
            int currentPageNumber;

            // The page checked against the bookmarks comes from the live view when it shows a
            // page (index and position not -1). Otherwise it comes from the config position, and
            // failing that from the start of the book.
            if ((bookView.getIndex() > -1) && (bookView.getProgressPosition() > -1)) {
                index = bookView.getIndex();
                position = bookView.getProgressPosition();
                currentPageNumber = bookView.getPageNumberFor(index, position);
            } else if (config.getLastIndex(fileName) > 0 && config.getLastPosition(fileName) > 0) {
				index = config.getLastIndex(fileName);
				position = config.getLastPosition(fileName);
                currentPageNumber = bookView.getPageNumberFor(index, position);
			} else {
				index = 0;
				position = 0;
                currentPageNumber = bookView.getPageNumberFor(index, position);
			}

			// Bookmarks match by page number, not exact position, so any bookmark on the same page
			// checks the item.
			if (mCurrentBookmarks != null && !mCurrentBookmarks.isEmpty() && currentPageNumber != -1) {
				for (Bookmark bookmark : mCurrentBookmarks) {
					if (currentPageNumber == bookView.getPageNumberFor(bookmark.getIndex(), bookmark.getPosition())) {
						bookmarkMenuItem.setChecked(true);
						break;
					}
				}
			}

			if (bookmarkMenuItem.isChecked()) {
				bookmarkMenuItem.setIcon(R.drawable.r_topbar_bookmark_checked);
			} else {
				bookmarkMenuItem.setIcon(R.drawable.r_topbar_bookmark_unchecked);

			}
		}

		MenuItem searchSideMenuItem = menu.findItem(R.id.sidebar);

		// The sidebar icon reflects whether the side menu is open.
		if (((ReadingActivity)getActivity()).isSideMenuHidden()) {
			searchSideMenuItem.setIcon(R.drawable.r_topbar_menu_unchecked);
		} else {
			searchSideMenuItem.setIcon(R.drawable.r_topbar_menu_checked);
		}


		// The window leaves fullscreen while the menu is prepared, so the action bar can show.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	private void hideTitleBar(boolean withAnimation) {
		// The animation plays only when asked; the bookmark and share buttons are hidden either
		// way.
		if (withAnimation) {
			titleBarLayout.setAnimation(AnimationUtils.outFromTopAnimation());
		}
		titleBarLayout.setVisibility(View.GONE);
		titleBarLayout.findViewById(R.id.reader_bookmark).setVisibility(View.GONE);
		titleBarLayout.findViewById(R.id.reader_share).setVisibility(View.GONE);
	}

	/**
	 * forceShowCheck reveals the bookmark and share buttons even when the bar is already visible.
	 */
	private void showTitleBar(boolean forceShowCheck) {
		// Reveals the bookmark and share buttons even when the bar is already visible, as after
		// text selection.
		if (forceShowCheck) {
			titleBarLayout.findViewById(R.id.reader_bookmark).setVisibility(View.VISIBLE);
			titleBarLayout.findViewById(R.id.reader_share).setVisibility(View.VISIBLE);
		}
		// The slide-in plays only when the bar was hidden.
		if (titleBarLayout.getVisibility() == View.GONE) {
			titleBarLayout.setAnimation(AnimationUtils.inFromBottomAnimation());
			titleBarLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any OK result carrying a data Uri with a path is treated as a new book to open.
		if (resultCode == Activity.RESULT_OK && data != null) {

			Uri uri = data.getData();
			if (uri != null) {
                String newFileName = uri.getPath();
                if (newFileName != null) {
                    loadNewBook(newFileName);
                }
            }
        }
    }

    private void loadNewBook(String newFileName) {

        Activity activity = getActivity();
        if (activity != null) {

            // The old title and text are cleared before the new file is set up.
            activity.setTitle(R.string.app_name);
            bookTitle = null;
            titleBase = null;
            bookView.clear();

            // No saved state, so the new book opens at its stored progress or bookmark target.
            updateFileName(null, newFileName);
        }
    }

	@Override
	public void onStop() {
		super.onStop();

		LOG.debug("onStop() called.");

		// Also called directly by restartActivity, so it only dismisses the wait dialog.
		closeWaitDialog();

	}

    public void saveReadingPosition() {
        if (bookView != null) {
            int index = bookView.getIndex();
            int position = bookView.getProgressPosition();
            // The config only stores a valid position, while the database and the server get the
            // values even when -1.
            if (index != -1 && position != -1) {
                config.setLastPosition(fileName, position);
                config.setLastIndex(fileName, index);
            }
            // The progress stored is the last session percentage, mStopPercentage.
            DatabaseHelper.getInst().insertBooksProgress(mBookId, mStopPercentage, index, position);
            SyncServiceHelper.getInst().trySyncBookProgress(mBookId, mStopPercentage, index, position);
        }
    }

	private void saveBookmark(String title) {
		if (bookView != null) {
			int index = bookView.getIndex();
			int position = bookView.getProgressPosition();
			// Nothing is saved without a valid position, a title and a book id.
			if (index != -1 && position != -1 && title != null && mBookId != null) {
				ContentResolver cr = Utils.getContext().getContentResolver();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				// The book's bookmark count becomes the current count plus one.
				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SyreliaContract.Books.CONTENT_URI);
				builder.withSelection("id=?", new String[]{mBookId});
				builder.withValue("has_bookmarks", DatabaseHelper.getInst().getBookById
						(mBookId).getBookmarksNo() +1);
				operations.add(builder.build());

				// Online the bookmark goes to the server at once; offline it is queued as one to
				// create later.
				if (Utils.isOnline()) {
					SyncServiceHelper.getInst().trySyncAddBookmark(mBookId, index, position, 0.3, title,
							(int) bookView.getCurrentProgress());
				} else {
					Bookmark bookmark = new Bookmark();
					// The id is the MD5 of the title, so two bookmarks with the same title get the
					// same id.
					bookmark.setId(Utils.md5(title));
					bookmark.setBookId(mBookId);
					bookmark.setIndex(index);
					bookmark.setPosition(position);
					bookmark.setProgress(bookView.getCurrentProgress());
					bookmark.setZoom(0.3);
					bookmark.setText(title);
					BookmarksRepositoryImpl.getInstance(getActivity()).addBookmarkToCreate(bookmark)
							.subscribeOn(Schedulers.io())
							.observeOn(Schedulers.computation())
							.subscribe(new ErrorHandlingObserver("addBookmarkToCreate"));
				}

				// The count update is applied after the bookmark is sent or queued; a failure is
				// only logged.
				try {
					cr.applyBatch("com.syrelia.app", operations);
				} catch (RemoteException | OperationApplicationException e) {
					LOGE(TAG, "update book number", e);
				}
			}
		}
	}

	@Override
	public void share(int startOffset, int endOffset, String selectedText) {
		// Text shared is "title, author", then the page and percentage, then a blank line and the
		// selection.
		int offset = bookView.getStartOfCurrentPage();
		String text = bookTitle + ", " + mAuthor + "\n";
		int index = bookView.getIndex();
		// The page is that of the selection start, converted to a section offset.
		int pageNumber = bookView.getPageNumberFor(index, offset + startOffset);
		int pageTotal = bookView.getTotalNumberOfPages();

		// Without a page number only the percentage is shared.
		if (pageNumber != -1) {
			text += String.format(getString(R.string.page_number_of), pageNumber, pageTotal) +
					" (" + progressPercentage + "%)" + "\n\n";
		} else {
			text += progressPercentage + "%" + "\n\n";
		}

		text = text + selectedText;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT , text);
		intent.setType("text/plain");
		// The chooser lets the user pick any app that accepts plain text.
		startActivity(Intent.createChooser(intent, getText(R.string.share)));
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.reading_menu, menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home acts like the back button.
            case android.R.id.home:
				getActivity().onBackPressed();
                return true;
            case R.id.bookmark:
				// While page numbers are calculated, bookmarks cannot be added or removed.
				if (mBookProcessed) {
					addRemoveBookmark(item);
				} else {
					showStillProcessingDialog();
				}
                return true;
            case R.id.offline:
				// Needs a book id and an attached activity.
				if (!TextUtils.isEmpty(mBookId) && getActivity() != null) {
					// An active user first fetches the purchase options, whose broadcast builds
					// the dialog; later taps reuse it. Inactive users get the confirm-account
					// dialog instead.
					if (UserUtils.getUserIsActive()) {
						if (mPurchaseDialog == null) {
							SyncServiceHelper.getInst().trySyncGetPurchasements(mBookId);
						} else {
							showResizedPurchaseDialog();
						}
					} else {
						if (mConfirmAccountDialog == null) {
							mConfirmAccountDialog = new ConfirmAccountDialog(getActivity());
						}
						mConfirmAccountDialog.show();
					}
				}
                return true;
            case R.id.settings:
				// Settings are blocked while page numbers are calculated, as with bookmarks.
				if (mBookProcessed){
					Intent intent = new Intent(getActivity(), PageTurnerPrefsActivity.class);
					startActivity(intent);
				} else {
					showStillProcessingDialog();
				}
                return true;
            case R.id.sidebar:
				((ReadingActivity)getActivity()).toggleSideMenu(mCurrentBookmarks, mCurrentNotes);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

	private void refreshPriceTier(String productId) {
		// No tier id, or one missing from the database, triggers a sync of the price tiers
		// instead.
		if (TextUtils.isEmpty(productId)) {
			SyncServiceHelper.getInst().trySyncPriceTiers();
		} else {
			PriceTier priceTier = DatabaseHelper.getInst().getPriceTierById(productId);
			if (priceTier == null) {
				LOGE(TAG, "New price tier id");
				SyncServiceHelper.getInst().trySyncPriceTiers();
			} else {
				// Only a tier found locally sets the id used for purchases.
				mPriceTierId = priceTier.getProductId();
			}
		}
	}

	private void addRemoveBookmark(MenuItem item) {
        if (bookView != null) {
			ArrayList<ContentProviderOperation> operations;
			ContentProviderOperation.Builder builder;

            // The current page number, compared against each bookmark's page.
            int position = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
            // A checked item means a bookmark is on this page, so the tap removes it; otherwise a
            // bookmark is added.
            if (item.isChecked()) {
                showBookmarkThumb(position);
                // The method returns right after the first matching bookmark, so the list is not
                // iterated again after the removal below.
                for (Bookmark bookmark : mCurrentBookmarks) {
                    if (position == bookView.getPageNumberFor(bookmark.getIndex(), bookmark.getPosition())) {
                        List<String> bookmarks = new ArrayList<>();
                        bookmarks.add(bookmark.getId());
						// Online, the server removes it and RemoveBookmarkLoadingReceiver reloads
						// the list; offline the removal is queued and done locally.
						if (Utils.isOnline()) {
							SyncServiceHelper.getInst().trySyncRemoveBookmarks(mBookId, bookmarks);
						} else {
							// The list holds one id, so this runs once.
							for (int i = 0; i < bookmarks.size(); i++) {
								bookmark.setBookId(mBookId);
								BookmarksRepositoryImpl.getInstance(getActivity()).addBookmarkToDelete(bookmark)
										.subscribeOn(Schedulers.io())
										.observeOn(Schedulers.computation())
										.subscribe(new ErrorHandlingObserver("addBookmarkToDelete"));

								// Removes every local copy with that id, then deletes the row from
								// the bookmarks table.
								Iterator<Bookmark> iterator = mCurrentBookmarks.iterator();
								while (iterator.hasNext()) {
									if (iterator.next().getId().equals(bookmarks.get(i))) {
										iterator.remove();
									}
								}

								operations = new ArrayList<>();
								builder = ContentProviderOperation.newDelete(SyreliaContract.Bookmarks.CONTENT_URI);
								builder.withSelection("id=?", new String[]{bookmark.getId()});
								operations.add(builder.build());
								ContentResolver resolver = Utils.getContext().getContentResolver();

								try {
									resolver.applyBatch("com.syrelia.app", operations);
								} catch (RemoteException | OperationApplicationException e) {
									LOGE(TAG, "update bookmark status number", e);
								}
							}
						}
						return;
                    }
                }
            } else {
                // The item and thumb show the bookmark before it is saved.
                item.setChecked(true);
                item.setIcon(R.drawable.r_topbar_bookmark_checked);
                mBookmarkThumb.setVisibility(View.VISIBLE);

                showBookmarkThumb(position);

                int index = bookView.getIndex();
                int pos = bookView.getProgressPosition();
                String name = bookView.getInnerView().getText()
                        .subSequence(0, Math.min(40, bookView.getInnerView().getText().length())).toString().replace(Character.toChars(65532)[0], ' ').replace ("\n", "");

                // A blank or single-space name becomes "bookmark on page N".
                if (name.length() <= 10 && name.endsWith("\n\n") && name.charAt(name.length() - 3) == '\uFFFC' || "".equals(name) || " ".equals(name)) {
                    // currentPageNumber, or currentBookPage when it is -1.
                    int pageNo = currentPageNumber == -1 ? currentBookPage : currentPageNumber;
                    name = String.format(getString(R.string.bookmark_on_page_x), pageNo);
                }

                // Only a valid position, name and book id are saved.
                if (index != -1 && pos != -1 && name != null && mBookId != null) {

					saveBookmark(name);

                    // A local copy is added at once, so the thumb and menu show it before the
                    // server answers.
                    Bookmark bookmark = new Bookmark();
                    bookmark.setId(Utils.md5(name));
                    bookmark.setIndex(bookView.getIndex());
                    bookmark.setPosition(bookView.getProgressPosition());
                    bookmark.setText(name);
                    bookmark.setZoom(0.0);
                    bookmark.setProgress((int) bookView.getCurrentProgress());
                    mCurrentBookmarks.add(bookmark);
                }
            }
        }
    }

	/**
	 * Set when an interstitial is shown; the next onPause clears it instead of writing the
	 * session.
	 */
	private boolean mInterstitialShown;

    @Override
	public boolean onSwipeDown() {
		// Swipe down turns forward and swipe up back, when vertical swiping is enabled.
		if (config.isVerticalSwipeEnabled()) {
			pageDown(Orientation.VERTICAL);
			return true;

		} else {
			return false;
		}
	}

	@Override
	public boolean onSwipeUp() {
		if (config.isVerticalSwipeEnabled()) {
			pageUp(Orientation.VERTICAL);
			return true;

		} else {
			return false;
		}
	}

	@Override
	public void onScreenTap() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		((ReadingActivity)activity).hideSideMenu();
		// A tap stops any animation and closes every settings panel before toggling the title bar.
		stopAnimating();
		// Clearing fires the control group listener with -1, which hides all panels.
		mReaderControlRadioGroup.clearCheck();
		hideBrightnessSeekBar();
		hideModeRadioGroup();
		hideFontSizeLayout();
		hideLineSpacingLayout();

		// A tap with the bar shown hides it and the action bar; otherwise both are shown.
		if (titleBarLayout.getVisibility() == View.VISIBLE) {
			hideTitleBar(true);
			if (activity.getActionBar() != null) {
				activity.getActionBar().hide();
			}
			updateFromPrefs();
		} else {
			showTitleBar(false);
			if (activity.getActionBar() != null) {
				activity.getActionBar().show();
			}
		}
	}

	@Override
	public boolean onSwipeLeft() {

		// Swipe left turns forward in left-to-right reading and back otherwise.
		if (config.isHorizontalSwipeEnabled()) {

			if (config.getReadingDirection() == Configuration.ReadingDirection.LEFT_TO_RIGHT) {
				pageDown(Orientation.HORIZONTAL);
			} else {
				pageUp(Orientation.HORIZONTAL);
			}
			return true;

		} else {
			return false;
		}

	}

	@Override
	public boolean onSwipeRight() {

		if (config.isHorizontalSwipeEnabled()) {

			// Swipe right is the mirror of swipe left.
			if (config.getReadingDirection() == Configuration.ReadingDirection.LEFT_TO_RIGHT) {
				pageUp(Orientation.HORIZONTAL);
			} else {
				pageDown(Orientation.HORIZONTAL);
			}
			return true;

		} else {
			return false;
		}

	}

	@Override
	public boolean onLeftEdgeSlide(int rdrHorizontalSlideLoc) {
		// Edge slides are not handled and report false.
		return false;
	}

	@Override
	public boolean onRightEdgeSlide(int stage) {
		return false;
	}

	@Override
	public boolean onTapLeftEdge() {
		// With the side menu open, a left edge tap only closes it.
		if (getActivity() != null && !((ReadingActivity)getActivity()).isSideMenuHidden()) {
			((ReadingActivity) getActivity()).hideSideMenu();
			return true;
		}

		// Left edge taps go back in left-to-right reading and forward otherwise.
		if (config.isHorizontalTappingEnabled()) {

			if (config.getReadingDirection() == Configuration.ReadingDirection.LEFT_TO_RIGHT) {
				pageUp(Orientation.HORIZONTAL);
			} else {
				pageDown(Orientation.HORIZONTAL);
			}
			return true;

		} else {
			return false;
		}
	}

	@Override
	public boolean onTapRightEdge() {
		// Right edge taps are the mirror of left edge taps.
		if (config.isHorizontalTappingEnabled()) {
			if (config.getReadingDirection() == Configuration.ReadingDirection.LEFT_TO_RIGHT) {
				pageDown(Orientation.HORIZONTAL);
			} else {
				pageUp(Orientation.HORIZONTAL);
			}
			return true;

		} else {
			return false;
		}
	}

	@Override
	public boolean onTapTopEdge() {
		// Top and bottom taps turn pages when vertical tapping is enabled.
		if (config.isVerticalTappingEnabled()) {
			pageUp(Orientation.VERTICAL);
			return true;

		} else {
			return false;
		}
	}

	@Override
	public boolean onTapBottomEdge() {
		if (config.isVerticalTappingEnabled()) {
			pageDown(Orientation.VERTICAL);
			return true;

		} else {
			return false;
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {

	}

	@Override
	public void onWordLongPressed(CharSequence word) {
		if (getActivity() == null) {
			return;
		}

		((ReadingActivity)getActivity()).hideSideMenu();

	}

	public boolean hasTableOfContents() {
		// False for a missing or empty table of contents.
		List<TocEntry> tocEntries = bookView.getTableOfContents();
		return (tocEntries != null && !tocEntries.isEmpty());
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Position and seek value are saved only when the book view exists.
		if (bookView != null) {
			outState.putInt(POS_KEY, bookView.getProgressPosition());
			outState.putInt(IDX_KEY, bookView.getIndex());
			outState.putInt(SEEK_PROGRESS, mSeekProgress);
		}
    }

	private void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		// The activity's indeterminate progress shows while page numbers are calculated.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			LOG.debug("Setting progress bar to " + visible);
			getActivity().setProgressBarIndeterminateVisibility(visible);
		} else {
			LOG.debug("Got null activity.");
		}
	}

	/**
	 * Listener method fired when we're waiting for pagenumbers to be calculated.
	 */
	@Override
	public void onCalculatePageNumbersComplete() {

		setSupportProgressBarIndeterminateVisibility(false);

		// Re-enables the bookmark and settings menu items.
		mBookProcessed = true;

		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();

            // The thumb is checked after 100 ms, once page numbers are in place.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
                    showBookmarkThumb(pageNumber);
                }
            }, 100);
		}
	}

	/** Listener method fired when we start the job of calculating pagenumbers. */
	@Override
	public void onStartCalculatePageNumbers() {
		// Bookmark and settings actions show the processing dialog until calculation completes.
		setSupportProgressBarIndeterminateVisibility(true);
		mBookProcessed = false;
	}

	/**
	 * Checks whether the current book has highlights.
	 * 
	 * @return true if there are highlights.
	 */
	public boolean hasHighlights() {
		List<HighLight> highlights = highlightManager
				.getHighLights(bookView.getFileName());
		// Null and empty both count as no highlights.
		return !(highlights == null || highlights.isEmpty());
	}

	/**
	 * Returns navigation entries for all highlights in the current book.
	 * 
	 * @return a list of all highlights in the current book.
	 */
	public List<NavigationCallback> getHighlights() {

		List<HighLight> highlights = highlightManager
				.getHighLights(bookView.getFileName());
		// Total pages, used in each entry's subtitle.
		int total = bookView.getTotalNumberOfPages();

		List<NavigationCallback> result = new ArrayList<>();

		for (final HighLight highLight : highlights) {
			// Percentage and page of the highlight's start position.
			int per = (int) bookView.getPercentageFor(highLight.getIndex(),
					highLight.getStart());
			final int pageNumber = bookView.getPageNumberFor(highLight.getIndex(),
					highLight.getStart());
			String title = per + "%";

			// With a page the subtitle uses page_number_of and adds the percentage in brackets;
			// without, it is just "N%".
			if (pageNumber != -1) {
				title = String.format(context.getString(R.string.page_number_of),
						pageNumber, total)
						+ " (" + per + "%)";
			}

			// A non-blank note is appended, shortened.
			if (highLight.getTextNote() != null
					&& highLight.getTextNote().trim().length() > 0) {
				title += ": " + TextUtil.shortenText(highLight.getTextNote());
			}

            final String finalTitle = title;

            result.add(new NavigationCallback() {

				@Override
				public void onClick() {
					// Selecting an entry jumps to the highlight's start.
					bookView.navigateTo(highLight.getIndex(),
							highLight.getStart());
				}

				@Override
				public String getSubtitle() {
					return finalTitle;
				}

				public String getTitle() {
					return highLight.getDisplayText();
				}
			});
		}
		return result;
	}

	public BookView getBookView() {
		return bookView;
	}

	public void goToBookmark(final int index, final int position) {
		// Only stored; updateFileName applies it, so this must run before onActivityCreated.
		mBookmarkIndex = index;
		mBookmarkPosition = position;
	}

	public void onEvent(BaseEvent event) {

        // Banner and interstitial events bump their counters; an interstitial also marks
        // mInterstitialShown.
        if (event != null) {

            // banner impression
            if (event.getType() == BaseEvent.TYPE_READING_BANNERS) {
                mBanners++;
            }
            // interstitial impression
            if (event.getType() == BaseEvent.TYPE_READING_INTERSTITIALS) {
                mInterstitials++;
                mInterstitialShown = true;
            }
        }
    }
	
	private void showAds() {
	    LOGD("ads", "showAds currentCounter: "+mAdsCounter);

		// AdUtils decides from the counter whether an ad is due.
		AdUtils.getInst().showAd(mAdsCounter, true);
	}

    private void showBookmarkThumb(int currentPageNumber) {
        // Hidden first and shown only when a bookmark lies on the given page.
        mBookmarkThumb.setVisibility(View.GONE);
        if (mCurrentBookmarks != null && !mCurrentBookmarks.isEmpty()) {
            // An unknown page only refreshes the menu.
            if (currentPageNumber == -1 && getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            } else {
                // The menu is refreshed after the loop so the bookmark item follows the thumb.
                for (Bookmark bookmark : mCurrentBookmarks) {
                    if (currentPageNumber == bookView.getPageNumberFor(bookmark.getIndex(), bookmark.getPosition())) {
                        mBookmarkThumb.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                getActivity().invalidateOptionsMenu();
            }
        } else {
			getActivity().invalidateOptionsMenu();
		}
    }

	public void goToBookmark(Bookmark bookmark) {
		// The thumb is checked for the page actually reached.
		bookView.navigateTo(bookmark.getIndex(), bookmark.getPosition());

        int pageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
        showBookmarkThumb(pageNumber);
	}

	public void goToNote(Note note) {
		// Notes are shown by jumping to their start.
		bookView.navigateTo(note.getIndex(), note.getStartPosition());
	}

    private void showStillProcessingDialog() {
        DialogUtils.showSimpleNoTitleDialog(getActivity(), R.string.book_still_processing,
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onTextSelected() {
        // The title bar shows with its bookmark and share buttons.
        showTitleBar(true);
        if (getActivity() == null) {
            return;
        }
		((ReadingActivity) getActivity()).hideSideMenu();
    }

    private class TextSelectCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The app's selection menu replaces copy and select all.
            getActivity().getMenuInflater().inflate(R.menu.text_select_menu, menu);
            menu.removeItem(android.R.id.copy);
			menu.removeItem(android.R.id.selectAll);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False leaves the menu as created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the add item is handled; it opens the note editor.
            if (item.getItemId() == R.id.text_select_add) {
                commentSelectedText();
            }
			// False leaves other items to the system.
			return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    @Override
    public void onCABDismissed() {
		((ReadingActivity)getActivity()).hideSideMenu();
		// Dismissing the selection bar closes the side menu and the title bar.
		hideTitleBar(true);
    }

    private CompoundButton.OnCheckedChangeListener mZoomControlListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    };

	private SeekBar.OnSeekBarChangeListener mBrightnessListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user moves with brightness control on act, and 0 is skipped so the screen never
			// goes fully dark.
			if (config.isBrightnessControlEnabled() && progress != 0 && fromUser) {
				// Capped at 99, so 100 becomes 0.99 brightness.
				final int level = Math.min(99, progress);
				String brightnessLabel = getString(R.string.brightness);
				setScreenBrightnessLevel(level);
				if (readerSettingsToast == null) {
					readerSettingsToast = Toast.makeText(context, brightnessLabel + ": " + level, Toast.LENGTH_SHORT);
				} else {
					readerSettingsToast.setText(brightnessLabel + ": " + level);
				}
				readerSettingsToast.show();

				// The level is saved on the background thread while the screen changes at once.
				backgroundHandler.post(new Runnable() {

					@Override
					public void run() {
						config.setBrightness(level);
					}
				});
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private boolean isSeekBarShown = false;

	private View.OnClickListener mBrightnessControlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap flips the panel between shown and hidden.
			isSeekBarShown = !isSeekBarShown;

			if (!isSeekBarShown) {
				hideBrightnessSeekBar();
			} else {
				showBrightnessSeekBar();
			}

		}
	};

	private final RadioGroup.OnCheckedChangeListener mReaderControlRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// All panels close first, then only the chosen one opens; -1 from clearCheck opens
			// none.
			hideBrightnessSeekBar(); hideModeRadioGroup(); hideFontSizeLayout(); hideLineSpacingLayout();
			switch (checkedId) {
				case R.id.radio_mode:
					showModeRadioGroup();
					break;
				case R.id.radio_brightness:
					showBrightnessSeekBar();
					break;
				case R.id.radio_font_size:
					showFontSizeLayout();
					break;
				case R.id.radio_line_spacing:
					showLineSpacingLayout();
					break;
				default:
					break;
			}
		}
	};

	private boolean isNightModeEnabled = false;
	private View.OnClickListener mNightModeControlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the config changes here; the colours follow when restoreColorProfile next runs.
			isNightModeEnabled = !isNightModeEnabled;
			if (isNightModeEnabled){
				config.setColourProfile(Configuration.ColourProfile.NIGHT);
			} else {
				config.setColourProfile(Configuration.ColourProfile.DAY);
			}
		}
	};

	private View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selection offsets are page-relative; share converts them to a page number.
            int startOffset = bookView.getSelectionStart();
            int endOffset = bookView.getSelectionEnd();
			share(startOffset, endOffset, bookView.getSelectedText());
			((ReadingActivity)getActivity()).hideSideMenu();
			hideTitleBar(true);
        }
    };

    private double roundUp(double amount) {
        // Rounds to two decimals: 1.1111 gives 1.11 and 0.004 gives 0.0.
        return Math.round(amount * 100.0) / 100.0;
    }

	private class AddBookmarkLoadingReceiver extends LoadingReceiver {

        @Override
        public void onInfo(Bundle extras) {

        }

        @Override
        public void onLoadEnded(int result) {
            // After the server adds a bookmark, the list is reloaded and the thumb and menu
            // refreshed.
            loadBookmarks();
            if (bookView != null) {
                int pageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
                showBookmarkThumb(pageNumber);
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public String getMethod() {
            // The receiver matches results of the add bookmark call.
            return ApiMethod.ADD_BOOKMARK.getDescription();
        }

        @Override
        public void onLoadStarted() {

        }
    }

    private class RemoveBookmarkLoadingReceiver extends LoadingReceiver {

        @Override
        public void onInfo(Bundle extras) {

        }

        @Override
        public void onLoadEnded(int result) {
            // After removal, the same refresh runs as after adding.
            loadBookmarks();
            if (bookView != null) {
                int pageNumber = bookView.getPageNumberFor(bookView.getIndex(), bookView.getProgressPosition());
                showBookmarkThumb(pageNumber);
            }
            if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
        }

        @Override
        public String getMethod() {
            return ApiMethod.REMOVE_BOOKMARKS.getDescription();
        }

        @Override
        public void onLoadStarted() {

        }
    }

    private class CanReadLoadingReceiver extends LoadingReceiver {

        @Override
        public void onInfo(Bundle extras) {
            LOG.debug("CanReadLoadingReceiver info");
        }

        @Override
        public void onLoadEnded(int result) {
            // The read permission result is only logged here; the refusal dialog comes from
            // mCanReadReceiver.
            LOG.debug("CanReadLoadingReceiver ended: " + result);
        }

        @Override
        public String getMethod() {
            return ApiMethod.CAN_READ.getDescription();
        }

        @Override
        public void onLoadStarted() {

        }
    }

	private class NoteLoadingReceiver extends LoadingReceiver {

		@Override
		public void onInfo(Bundle extras) {

		}

		@Override
		public void onLoadEnded(int result) {
			// the notes synchronised from the server, for the side menu
			loadNotes();
		}

		@Override
		public String getMethod() {
			// Reloads the notes after the server sync of notes ends.
			return ApiMethod.GET_NOTES.getDescription();
		}

		@Override
		public void onLoadStarted() {

		}
	}

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LOG.debug("onLoaderReset: " + loader);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LOG.debug("onCreateLoader: " + id + ", " + args);
        CursorLoader cursorLoader = null;
        switch (id) {

            case NOTE_LOADER:
				// Notes of the current user whose content type is "19"; the book id is added once
				// known.
				String selection = "notes.user_id=? AND books_content.content=?";
				String[] selectionArgs = new String[]{UserUtils.getUserId(), "19"};

				if (mBookId != null) {
					selection = "notes.user_id=? AND books_content.content=? AND books.id=?";
					selectionArgs = new String[]{UserUtils.getUserId(), "19", mBookId};
				}
                // Books with their notes, ordered by numeric id, largest first.
                cursorLoader = new CursorLoader(
						Utils.getContext(),
						SyreliaContract.Books.buildWithNotesUri(),
						QueryBooks.PROJECTION_WITH_ALL_WITH_NOTES,
						selection,
						selectionArgs,
						"CAST (books.id AS INTEGER) DESC");

                break;
        }
        return cursorLoader;
    }

   @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LOG.debug("onLoadFinished: " + data);
        // An empty or closed cursor does nothing.
        if (data != null && !data.isClosed() && data.getCount() != 0) {
			List<Book> books = DatabaseHelper.getInst().getBooksForCursor(data);
			if (books != null && books.size() > 0) {
				// Only the first book's notes are drawn; with a book id in the query that is the
				// open book.
				List<Note> notes = books.get(0).getNotes();
				if (notes != null) {
					for (Note note : notes) {
						LOG.debug("Note: " + note);
						// Each note becomes a highlight at its section offsets.
						highLight(note.getIndex(), note.getStartPosition(),
								note.getEndPosition(), note.getNote());
					}
                }
            }
        }
   }

    private void restartLoader() {
        // Reruns the notes query with a fresh bundle, so new notes are highlighted.
        getLoaderManager().restartLoader(NOTE_LOADER, new Bundle(), this);
    }

    private class ProgressGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes the detector track the gesture on the progress bar.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }

    private void setBookAdsFree() {
        // Without a book id nothing changes.
        if (mBookId != null) {
			Book book = DatabaseHelper.getInst().getBookById(mBookId);
            // A book without an expiration date gets ads; any other hides the banner.
            if (book != null && book.getExpirationDate() == null) {
				AdUtils.getInst().setBook(DatabaseHelper.getInst().getBookById(mBookId));
				showAds();
			} else {
				mAdView.setVisibility(View.GONE);
			}

		}
    }

    private void showResizedPurchaseDialog() {
		// Shown first, so the window exists when its size is changed.
		mPurchaseDialog.show();

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(mPurchaseDialog.getWindow().getAttributes());

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// the ratios are given in tenths of the screen size
		params.width = getResources().getInteger(R.integer.in_app_dialog_width_ratio) * size.x / 10;
		// The ratios are in tenths: a ratio of 8 on a 1920 px tall screen gives 1536.
		params.height = getResources().getInteger(R.integer.in_app_dialog_height_ratio) * size.y / 10;
		mPurchaseDialog.getWindow().setAttributes(params);
    }

    public void onEventMainThread(BaseEvent event) {

        // EventBus calls this on the main thread, so dialogs can be shown here.
        switch (event.getType()) {
            case BaseEvent.TYPE_NO_INTERNET_IN_READER:
				// The final no-network warning shows an alert; earlier ones warn the book will
				// close.
				if (((NoInternetInReaderEvent) event).isFinalWarning()) {
					DialogUtils.noInternetAlert(getActivity());
				} else {
					DialogUtils.showSingleSelectionDialog(getActivity(), R.string.book_close_warning,
							R.string.book_close_of_no_network_warning
							, android.R.string.ok, null);
				}

                break;
            case BaseEvent.TYPE_SLOW_INTERNET:
                Book mBook = DatabaseHelper.getInst().getBookById(mBookId);

				// On a slow connection an expired book switches to offline mode; otherwise reading
				// goes on.
				if (!Utils.isExpired(mBook.getExpirationDate())) {
					LOGD(TAG, "SLOW INTERNET - book open");
				} else {
                    DialogUtils.goToOfflineMode(getActivity());
					LOGD(TAG, "SLOW INTERNET - offline mode");
				}
				break;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
		// Pairs with the registration in onAttach.
		EventBus.getDefault().unregister(this);

		// The receivers registered with the activity in onAttach are removed only while it is
		// still reachable.
		if (getActivity() != null) {
			getActivity().unregisterReceiver(mAddBookmarkLoadingReceiver);
            getActivity().unregisterReceiver(mRemoveBookmarkLoadingReceiver);
            getActivity().unregisterReceiver(mCanReadLoadingReceiver);
			getActivity().unregisterReceiver(mNoteLoadingReceiver);
			getActivity().unregisterReceiver(mDataReceiver);
        }
		// The local broadcast receivers are removed from the same manager.
		LocalBroadcastManager.getInstance(Utils.getContext()).unregisterReceiver(mBookPurchaseReceiver);
		LocalBroadcastManager.getInstance(Utils.getContext()).unregisterReceiver(receiver);

    }

	private int mReadPages;

	// Checks every third page turn whether the book may still be read on this device.
	private void checkCanRead() {
		// Cycles 1, 2, 0, so the check runs on every third page turn.
		mReadPages = (mReadPages + 1) % 3;

		if (mReadPages == 0) {
			SyncServiceHelper.getInst().trySyncCanRead();
		}
	}

	private String mBookId;

	/**
	 * Registered in onResume on the books URI; on a change it reloads notes and the menu, and
	 * applies the stored progress once if still pending.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Changes can arrive after detach, when nothing can be updated.
            if (getActivity() == null) {
                return;
            }

            restartLoader();

			getActivity().invalidateOptionsMenu();

			// Only the first change after opening, while the stored progress has not yet been
			// applied.
			if (setBookProgressFromPreviousSession) {
            	Book mBook = DatabaseHelper.getInst().getBookById(mBookId);
            	int bookProgressIndex = mBook.getProgressIndex();
                int bookProgressPosition = mBook.getProgressPosition();
                // An index and position of 0 and 0 are taken as no stored progress, so the config
                // position is used.
                if (bookProgressIndex == 0 && bookProgressPosition == 0) {
					bookProgressIndex = config.getLastIndex(fileName);
					bookProgressPosition = config.getLastPosition(fileName);
				}

                bookView.setIndex(bookProgressIndex);
                bookView.setPosition(bookProgressPosition);

                bookView.navigateTo(bookProgressIndex, bookProgressPosition);
				// Cleared so later book changes do not move the reader again.
				setBookProgressFromPreviousSession = false;
            }
        }
    };

	/**
	 * True while the stored progress from a previous session still has to be applied.
	 */
	private boolean setBookProgressFromPreviousSession;

	/**
	 * -1 until saveConfigState sets the session start.
	 */
	private long dateTimeStart = -1L;
}
