/*
 * Hosts the reading screen, passing touch, key, focus, bookmark and highlight actions to the
 * injected reading fragment, and shows or hides a side menu fragment of bookmarks and notes that
 * it adds and removes by tag. While started it listens on the default EventBus. When connectivity
 * drops and offline reading is off, a Timer posts a no-internet warning event after one minute and
 * a closing event after two. Both are re-checked on the main thread and cancelled once the network
 * returns. On creation it may switch to the last used activity, and it takes the book id from the
 * last path segment of the opened file, which it then hands to the side menu.
 */
package com.syrelia.app.pageturner.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.inject.Inject;
import com.syrelia.app.R;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.events.NoInternetInReaderEvent;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.pageturner.Configuration;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectFragment;

public class ReadingActivity extends PageTurnerActivity {

    /**
     * Tag under which the side menu fragment is added; whether a fragment with this tag exists is
     * the only record of whether the menu is shown.
     */
    private static final String SIDEMENU_TAG = "sidemenu";
    /**
     * Request code of the highlight result handled in onActivityResult.
     */
    public static final int HIGHLIGHT_REQUEST = 1;
    private static final String TAG = ReadingActivity.class.getSimpleName();

    @InjectFragment(R.id.fragment_reading)
    private ReadingFragment readingFragment;

    private Handler mHandler = new Handler();
    private CloseTask mCloseTask = null;
    private WarningTask mWarningTask = null;
    private Timer mTimer = null;
    /**
     * True while a loss of connectivity has not yet been handled; it stops repeated "no network"
     * events from rescheduling the tasks, and it is set back to true when the network returns.
     */
    private boolean firstConnect = true;
    @Inject
    private Configuration config;
    private String mBookId;

    @Override
    protected void onResume() {
        super.onResume();

        hideSideMenu();
    }

    /**
     * Delivered by EventBus on the main thread while registered between onStart and onStop; only
     * internet-change events are handled, and the current active network is queried rather than
     * read from the event.
     */
    public void onEventMainThread(BaseEvent event) {


        if (event.getType() == BaseEvent.TYPE_INTERNET_CHANGE) {
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                //network is back .. update states of notifies
                LogUtils.LOGI(TAG, "Network " + networkInfo.getTypeName() + " connected");
                // Reset so that the next disconnect schedules fresh warning and close tasks.
                firstConnect = true;
                if (mCloseTask != null) {
                    mCloseTask.cancel();
                }
                if (mWarningTask != null) {
                    mWarningTask.cancel();
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            } else if (firstConnect) {
                LogUtils.LOGI(TAG, "There's no network connectivity");
                firstConnect = false;//we don't want recursive notifies

                if (!((SyreliaApplication) getApplication()).isOfflineReading()) {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    // A new Timer is made for each disconnect because a cancelled Timer cannot
                    // schedule again; the warning fires after 60000 ms (one minute) and the close
                    // after 120000 ms (two minutes), both on this timer's background thread.
                    mTimer = new Timer();
                    mWarningTask = new WarningTask();
                    mTimer.schedule(mWarningTask, 60000);

                    mCloseTask = new CloseTask();
                    mTimer.schedule(mCloseTask, 120000);
                }
            }

        }
    }

    /**
     * The implementation which notifies that now is no network.
     */
    private class WarningTask extends TimerTask {

        @Override
        public void run() {
            // The TimerTask runs on the timer thread, so the checks and the event post are moved
            // to the main thread through mHandler.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Checked again when the task fires, because offline reading may have been
                    // switched on, or the network restored, since scheduling.
                    if (((SyreliaApplication) getApplication()).isOfflineReading()) {
                        return;
                    }

                    if (Utils.isOnline())
                        return;


                    //show disconnect warning
                    EventBus.getDefault().post(new NoInternetInReaderEvent(false));
                }
            });
        }
    }

    /**
     * The implementation which notifies that now is no network.
     */
    private class CloseTask extends TimerTask {

        @Override
        public void run() {
            // Same hop to the main thread and the same offline and online checks as WarningTask,
            // but the event is posted with true, which asks for the closing dialog.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (((SyreliaApplication) getApplication()).isOfflineReading()) {
                        return;
                    }

                    if (Utils.isOnline())
                        return;


                    //show disconnect dialog with close of application
                    EventBus.getDefault().post(new NoInternetInReaderEvent(true));
                }
            });
        }
    }

    /**
     * Removes in place each bookmark whose text equals that of an earlier one, keeping the first
     * of each text, so the caller's list is changed. For texts [a, b, a, a], i=0 removes index 2
     * and the list becomes [a, b, a]; j-- makes the element shifted into index 2 be tested too, so
     * it is also removed, leaving [a, b].
     */
    private void cleanDuplicateBookmarks(List<Bookmark> bookmarksMain) {
        if (bookmarksMain == null) return;
        for (int i = 0; i < (bookmarksMain.size()) - 1; i++) {
            for (int j = i + 1; j < bookmarksMain.size(); j++) {
                if (i != j && bookmarksMain.get(i).getText().equals(bookmarksMain.get(j).getText())) {
                    bookmarksMain.remove(j);
                    j--;
                }
            }
        }
    }

    /**
     * Adds the side menu when it is absent and removes it when present, so each call flips its
     * visibility; the bookmarks, notes and book id are passed only when the menu is being added.
     */
    public void toggleSideMenu(List<Bookmark> bookmarks, List<Note> notes) {

        //remove duplicate values from bookmarks
        cleanDuplicateBookmarks(bookmarks);

        if (getSupportFragmentManager().findFragmentByTag(SIDEMENU_TAG) == null) {

            ReadingSideMenuFragment sideMenuFragment = new ReadingSideMenuFragment();

            Bundle args = new Bundle();
            args.putString("book_id", mBookId);
            sideMenuFragment.setArguments(args);

            sideMenuFragment.setBookmarks(bookmarks);
            sideMenuFragment.setNotes(notes);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.reading_container, sideMenuFragment, SIDEMENU_TAG)
                    .commit();
        } else {
            ReadingSideMenuFragment sideMenuFragment = (ReadingSideMenuFragment) getSupportFragmentManager()
                    .findFragmentByTag(SIDEMENU_TAG);
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(sideMenuFragment)
                    .commit();
        }
        //reload action bar
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // commit only schedules the transaction, so the options menu is rebuilt 50 ms
                // later instead of at once.
                invalidateOptionsMenu();
            }
        }, 50);
    }


    /**
     * Removes the side menu if it is shown and does nothing otherwise; it runs on every resume and
     * after an item is picked in the menu.
     */
    public void hideSideMenu() {
        if (getSupportFragmentManager().findFragmentByTag(SIDEMENU_TAG) != null) {
            ReadingSideMenuFragment sideMenuFragment = (ReadingSideMenuFragment) getSupportFragmentManager()
                    .findFragmentByTag(SIDEMENU_TAG);
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(sideMenuFragment)
                    .commit();
            // Stays true for one second after hiding, as reported by wasSideMenuHiddenRecently;
            // the reset is posted below on the main looper.
            mSideMenuHiddenRecently = true;
            // reload action bar
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    invalidateOptionsMenu();
                }
            }, 100);
            //after 1 sec turn off lock
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mSideMenuHiddenRecently = false;
                }
            }, 1000);

        }
    }

    public boolean isSideMenuHidden() {
        return getSupportFragmentManager().findFragmentByTag(SIDEMENU_TAG) == null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events arrive only while started; tasks already
        // scheduled keep running after onStop until onDestroy cancels the timer.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending warning or close task so that neither fires after the activity is
        // gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected String[] getMenuItems(Configuration config) {
        List<String> items = new ArrayList<String>();
        if (config.isFullScreenEnabled()) {
            items.add("");
        }
        items.add(getString(R.string.library));
        items.add(getString(R.string.download));
        items.add(config.getLastReadTitle());
        if (readingFragment != null) {
            if (readingFragment.hasTableOfContents()) {
                items.add(getString(R.string.toc_label));
            }
            if (readingFragment.hasHighlights()) {
                items.add(getString(R.string.highlights));
            }
        }
        return items.toArray(new String[items.size()]);
    }

    @Override
    protected int getTheme(Configuration config) {
        int theme = config.getTheme();
        if (config.isFullScreenEnabled()) {
            Configuration.ColourProfile colourProfile = config.getColourProfile();
            if (colourProfile == Configuration.ColourProfile.NIGHT) {
                theme = R.style.DarkFullScreen;
            } else {
                theme = R.style.LightFullScreen;
            }
        }
        return theme;
    }

    @Override
    protected void onCreatePageTurnerActivity(Bundle savedInstanceState) {

        //Check if the last read activity wasn't this one and open it
        Class<?> lastActivity = config.getLastActivity();
        Bundle bundle = getIntent().getExtras();

        // Switches to the last activity only when "always open last book" is off, a different last
        // activity is recorded and the intent carries no data URI; finish() does not return, so
        // the rest of this method still runs.
        if (!config.isAlwaysOpenLastBook() && lastActivity != null && lastActivity != ReadingActivity.class && getIntent().getData() == null) {
            Intent intent = new Intent(this, lastActivity);
            startActivity(intent);
            finish();
        }


        // Jumps only when both the index and position extras are present, since each defaults to
        // -1.
        if (bundle != null) {
            int index = bundle.getInt("index", -1);
            int position = bundle.getInt("position", -1);
            if (index != -1 && position != -1) {
                readingFragment.goToBookmark(index, position);
            }
        }

        //Get book ID
        Intent intent = getIntent();
        // The book id is the last path segment of the intent's data path, or of the last opened
        // file when there is none; for example "/sdcard/books/novel.epub" gives "novel.epub".
        String file = null;
        if (intent.getData() != null) {
            file = intent.getData().getPath();
        }
        if (file == null) {
            file = config.getLastOpenedFile();
        }
        String[] pathParts = file.split(File.separator);
        mBookId = pathParts[pathParts.length - 1];
    }

    public void goToBookmark(Bookmark bookmark) {
        readingFragment.goToBookmark(bookmark);
    }

    public void goToNote(Note note) {
        readingFragment.goToNote(note);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Passed only to the fragment; the superclass method is not called.
        readingFragment.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return readingFragment.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment gets the key first; keys it does not consume fall back to default handling.
        if (readingFragment.dispatchKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void beforeLaunchActivity() {
        // Saves the reading position and releases the book view's resources before another
        // activity is launched.
        readingFragment.saveReadingPosition();
        readingFragment.getBookView().releaseResources();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the same extras that ReadingNoteActivity returns (index, from, to, selected_text);
        // missing integers default to 0.
        if (requestCode == HIGHLIGHT_REQUEST && resultCode == RESULT_OK) {
            readingFragment.highLight(
                    data.getIntExtra("index", 0),
                    data.getIntExtra("from", 0),
                    data.getIntExtra("to", 0),
                    data.getStringExtra("selected_text")
            );
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getMainLayoutResource() {
        return R.layout.activity_reading;
    }

    /**
     * Volatile so that a read from another thread sees the latest value; it is set and cleared
     * only in hideSideMenu.
     */
    private volatile boolean mSideMenuHiddenRecently = false;

    public boolean wasSideMenuHiddenRecently() {
        return mSideMenuHiddenRecently;
    }
}
