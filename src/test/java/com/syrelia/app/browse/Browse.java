package com.syrelia.app.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchableInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syrelia.app.Host;
import com.syrelia.app.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What a user of the browse screens does and sees: drawer picks, list rows, their titles. */
final class Browse {
    private Browse() {
    }

    /** Picks a drawer group (child -1) or a child of an expandable group, as a tap on the row does. */
    static void drawer(Host host, int group, int child) {
        ExpandableListView menu = host.view(R.id.left_drawer);
        if (child < 0 || !menu.isGroupExpanded(group)) {
            menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
            host.settle();
        }
        if (child >= 0) {
            menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
            host.settle();
        }
    }

    /** The texts the list's rows show in the view with this id, row by row. */
    static List<String> texts(Host host, int listId, int textId) {
        AdapterView<?> list = host.view(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The book titles of the list. */
    static List<String> titles(Host host) {
        return texts(host, R.id.swipe_listview, R.id.text_title);
    }

    /**
     * Taps the search icon of the current screen's action bar and returns the search box, with the
     * searchable configuration of its manifest entry that Android's SearchManager gives it, in a
     * window shown as the window manager shows it (Robolectric gives no configuration and keeps the
     * window gone, and the box offers suggestions only in a shown window).
     */
    static SearchView searchBox(Host host) throws Exception {
        Activity activity = host.current();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        activity.getWindow().getDecorView().findViewById(R.id.menu_search).performClick();
        host.settle();
        SearchView box = find(activity.getWindow().getDecorView(), SearchView.class);
        ActivityInfo info = host.app.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        box.setSearchableInfo(SearchableInfo.getActivityMetaData(activity, info, 0));
        return box;
    }

    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Hands the intent just started to the activity on top, as Android does for a singleTop activity. */
    static void toTop(Host host) {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.current(), intent);
        host.settle();
    }

    /** Taps the view with this id inside the row shown at this position. */
    static void tapIn(Host host, int listId, int position, int viewId) {
        AdapterView<?> list = host.view(listId);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(viewId).performClick();
        host.settle();
    }

    /** Taps the row at this position. */
    static void tap(Host host, int listId, int position) {
        AdapterView<?> list = host.view(listId);
        list.performItemClick(null, position, 0);
        host.settle();
    }

    /** A session of the user on another device, through the server's own API. */
    static String session(Host host, String email, String password) throws Exception {
        return call(host, "users/login", new JSONObject().put("user", email).put("psw", password))
                .getJSONObject("response").getString("token");
    }

    /** Sends a request to the server as that device does: GET without a body, else POST. */
    static JSONObject call(Host host, String path, JSONObject body) {
        return host.call(body == null ? "GET" : "POST", path, body == null ? null : body.toString());
    }
}
