package com.syrelia.app.details;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.ui.tablet.MainActivity;
import com.syrelia.app.utils.UserUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** What the details tests do on the screens: logging in, picking rows, the drawer, asking the server. */
final class Screens {
    private Screens() {
    }

    /** Logs Ben in through the login screen and returns the home screen. */
    static MainActivity home(Host host) {
        host.login("ben@syrelia.example", "bookworm");
        if (!(host.current() instanceof MainActivity)) host.launch();
        return host.current();
    }

    /**
     * Runs the app until it shows the expected value (data arrives from the server asynchronously); fails
     * with the last value seen after 30 s.
     */
    static <T> void assertSoon(Host host, T expected, Supplier<T> actual) {
        try {
            host.until(() -> {
                try {
                    return expected.equals(actual.get());
                } catch (RuntimeException e) {
                    return false;
                }
            });
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    static List<String> titles(Adapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) titles.add(((Book) adapter.getItem(i)).getTitle());
        return titles;
    }

    /** Taps the row of the book with this title, once the list shows it. */
    static void pick(Host host, int listId, String title) {
        assertSoon(host, true, () -> titles(((AdapterView<?>) host.view(listId)).getAdapter()).contains(title));
        AdapterView<?> list = host.view(listId);
        int i = titles(list.getAdapter()).indexOf(title);
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        host.settle();
    }

    /** Touches the view as a finger does (down, up): for views that react to touches, not to performClick. */
    static void tap(Host host, int id) {
        View view = host.view(id);
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
    }

    /** Opens the book from the home screen's "most read" row. */
    static void openBook(Host host, String title) {
        home(host);
        pick(host, R.id.list_most_read, title);
    }

    /** Picks a group of the drawer (see R.array.menu_items). */
    static void drawer(Host host, int group) {
        ExpandableListView menu = host.view(R.id.left_drawer);
        menu.performItemClick(null, group, group);
        host.settle();
    }

    /** The shown row of a list whose text_title is this title. */
    static View row(Host host, int listId, String title) {
        assertSoon(host, true, () -> titles(((AdapterView<?>) host.view(listId)).getAdapter()).contains(title));
        ViewGroup list = host.view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** What the server answers the logged-in user for a GET of this path. */
    static String api(Host host, String path) {
        try (InputStream in = new URL(host.server.baseUrl() + path + "?session_token=" + UserUtils.getAuthToken()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
