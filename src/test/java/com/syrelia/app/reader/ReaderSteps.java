package com.syrelia.app.reader;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.pageturner.activity.ReadingActivity;
import com.syrelia.app.pageturner.view.bookview.BookView;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.locks.LockSupport;

/** What a reader's user does: open a book from its details, touch the page, select text, go back. */
abstract class ReaderSteps {
    final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in and opens the book with "read" on its details screen (free reading, the ad stand-in has no fill). */
    ReadingActivity open(String bookId) {
        if (UserUtils.getAuthToken() == null) {
            host.login("ben@syrelia.example", "bookworm");
            host.until(() -> host.current() instanceof MainActivity);
        }
        host.start(new Intent(host.app, BookActivity.class).putExtra("bookId", bookId));
        host.click(R.id.read);
        Dialog read = ShadowDialog.getLatestDialog();
        if (read != null && read.isShowing() && read.findViewById(R.id.button_free) != null) {
            read.findViewById(R.id.button_free).performClick();
            host.settle();
        }
        return host.current();
    }

    /** Larger type, so that the second chapter takes two pages (the second starts at 229). */
    void bigType() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("text_size", 40).putInt("line_spacing", 100).commit();
    }

    /** A session of the same user on another device. */
    String otherDevice() throws Exception {
        return host.call("POST", "users/login", "{\"user\":\"ben@syrelia.example\",\"psw\":\"bookworm\"}")
                .getJSONObject("response").getString("token");
    }

    /** A finger from (x1, y1) to (x2, y2) on the view, in fractions of its size. */
    void touch(View view, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float w = view.getWidth(), h = view.getHeight();
        View decor = host.current().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1 * w, at[1] + y1 * h, 0));
        for (int i = 1; (x1 != x2 || y1 != y2) && i <= 4; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    at[0] + (x1 + (x2 - x1) * i / 4) * w, at[1] + (y1 + (y2 - y1) * i / 4) * h, 0));
        }
        // a finger's drag takes time: the app's background work for the moves (a slider's preference writes) ends before the lift
        if (x1 != x2 || y1 != y2) LockSupport.parkNanos(200_000_000L);
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x2 * w, at[1] + y2 * h, 0));
        host.settle();
    }

    void tap(float x) {
        touch(host.view(R.id.bookView), x, 0.5f, x, 0.5f);
    }

    /** The top of the view in the window. */
    int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    String text(int id) {
        return ((TextView) host.view(id)).getText().toString().trim();
    }

    BookView book() {
        return host.view(R.id.bookView);
    }

    /** The book as the server sends it to the logged-in user. */
    JSONObject serverBook(String id) throws Exception {
        return host.call("GET", "books/" + id + "?session_token=" + UserUtils.getAuthToken(), null)
                .getJSONObject("response");
    }

    /** Stays on the page long enough for the reader to count it as read (it measures real time). */
    void read() throws InterruptedException {
        Thread.sleep(3000);
    }

    void back() {
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle();
    }

    /** Selects text on the page and opens the text selection menu, as the text view does on a long press. */
    ActionMode select(int start, int end) {
        TextView inner = book().getInnerView();
        Selection.setSelection((Spannable) inner.getText(), start, end);
        ActionMode mode = inner.startActionMode(inner.getCustomSelectionActionModeCallback(), ActionMode.TYPE_FLOATING);
        host.settle();
        return mode;
    }
}
