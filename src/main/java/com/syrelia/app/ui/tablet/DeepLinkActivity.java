/*
 * Entry point for app links. It turns the path of the incoming URI into an intent for
 * MainActivity, BookActivity, DetailsActivity or ListContainerActivity, then finishes itself at
 * once. A user who is not logged in is sent to LoginActivity with the URI and a deeplink flag
 * instead. decodeDeepLink splits the last path segment into a type filter, an id and a name.
 * openDeepLink maps the filter, in its English or German form, to the target screen and its
 * extras.
 */
package com.syrelia.app.ui.tablet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.BooksFragment;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeepLinkActivity extends Activity {
    public static final String TAG = "DeepLinkActivity";

    /**
     * Path segments recognised as type filters; each English/German pair leads to the same screen.
     */
    public static final String LAST_ADDED_DEEP_LINK = "new";
    public static final String LAST_ADDED_DEEP_LINK_DE = "neu-bei-syrelia";
    public static final String CURRENTLY_READ_DEEP_LINK = "currently-read";
    public static final String CURRENTLY_READ_DEEP_LINK_DE = "aktuell-gelesen-bei-syrelia";
    public static final String MOST_READ_DEEP_LINK = "most-read";
    public static final String MOST_READ_DEEP_LINK_DE = "meistgelesen-bei-syrelia";
    public static final String LAST_RATED_DEEP_LINK = "last-reviewed";
    public static final String LAST_RATED_DEEP_LINK_DE = "zuletzt-rezensiert-bei-syrelia";
    public static final String TOPIC_DEEP_LINK = "topics";
    public static final String TOPIC_DEEP_LINK_DE = "themen";
    public static final String PUBLIC_BOOKLIST_DEEP_LINK = "reading-lists";
    public static final String PUBLIC_BOOKLIST_DEEP_LINK_DE = "leselisten";
    public static final String EBOOK_DEEP_LINK = "ebooks";
    public static final String SERIES_DEEP_LINK = "series";
    public static final String SERIES_DEEP_LINK_DE = "serien";
    public static final String GENRE_DEEP_LINK = "genre";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Without a URI the app simply opens MainActivity. In every branch finish() follows, so
        // this activity does not stay in the back stack.
        if (intent != null && intent.getData() != null) {
            if (!UserUtils.isUserLoggedIn()) {
                Intent i = new Intent(this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("deeplink", true);
                i.setData(intent.getData());
                startActivity(i);
            } else {
                decodeDeepLink(intent.getData());
            }
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private void decodeDeepLink(Uri data) {
        // A link to the site's root (?bookId= or ?listId=) is opened by MainActivity.
        if (data.getLastPathSegment() == null) {
            startActivity(new Intent(this, MainActivity.class).setData(data));
            return;
        }
        List<String> pathSegments = data.getPathSegments();
        // The last segment counts as an item link when it contains a run of digits, optionally
        // followed by a dash and a slug.
        Pattern idNamePattern = Pattern.compile("([\\d]+)(-[\\w-]+)?");
        Matcher m = idNamePattern.matcher(data.getLastPathSegment());
        String typeFilter;
        String id = null;
        String name = null;

        if (m.find()) {
            // The filter is then the segment before it, or ebooks when the path has only one
            // segment. For example, /ebooks/123-my-book gives filter ebooks, id 123 and name "my
            // book ". /123 alone gives filter ebooks, id 123 and an empty name.
            typeFilter = pathSegments.size() > 1 ? pathSegments.get(pathSegments.size() - 2) :
                    EBOOK_DEEP_LINK;
            Pattern namePattern = Pattern.compile("\\w+");
            m = namePattern.matcher(data.getLastPathSegment());
            StringBuilder idNameStr = new StringBuilder();
            // The first word run becomes the id, and each later one is appended with a trailing
            // space, so a non-empty name always ends in a space. Dashes split words; underscores
            // do not.
            if (m.find()) {
                id = m.group();
                while (m.find()) {
                    idNameStr.append(m.group());
                    idNameStr.append(" ");
                }
                name = idNameStr.toString();
            }

        } else {
            // Without digits the whole last segment is the filter, and id and name stay null. For
            // example, /serien opens MainActivity on the series page.
            typeFilter = data.getLastPathSegment();
        }
        openDeepLink(typeFilter, id, name);
    }

    private void openDeepLink(String filter, String id, String name) {
        Intent intent = new Intent(this, MainActivity.class);
        // filter is never null here, because it comes from a path segment or the ebooks default.
        // Unknown filters fall to default and open MainActivity with no extras.
        switch (filter) {
            case LAST_ADDED_DEEP_LINK:
            case LAST_ADDED_DEEP_LINK_DE:
                intent.putExtra("pagetype", R.id.whats_new);
                LogUtils.LOGI(TAG, "LAST_ADDED_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case CURRENTLY_READ_DEEP_LINK:
            case CURRENTLY_READ_DEEP_LINK_DE:
                intent.putExtra("pagetype", R.id.currently_read);
                LogUtils.LOGI(TAG, "CURRENTLY_READ_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case MOST_READ_DEEP_LINK:
            case MOST_READ_DEEP_LINK_DE:
                intent.putExtra("pagetype", R.id.most_popular);
                LogUtils.LOGI(TAG, "MOST_READ_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case LAST_RATED_DEEP_LINK:
            case LAST_RATED_DEEP_LINK_DE:
                intent.putExtra("pagetype", R.id.last_rated);
                LogUtils.LOGI(TAG, "LAST_RATED_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case TOPIC_DEEP_LINK:
            case TOPIC_DEEP_LINK_DE:
                // Topic and genre links without an id add no extras, so MainActivity opens as for
                // an unknown filter. Genre never passes a name.
                if (id != null) {
                    intent.putExtra("filter", filter);
                    intent.putExtra("id", id);
                    intent.putExtra("name", name);
                }
                LogUtils.LOGI(TAG, "TOPIC_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case GENRE_DEEP_LINK:
                if (id != null) {
                    intent.putExtra("filter", filter);
                    intent.putExtra("id", id);
                }
                LogUtils.LOGI(TAG, "GENRE_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case PUBLIC_BOOKLIST_DEEP_LINK:
            case PUBLIC_BOOKLIST_DEEP_LINK_DE:
                // Public reading lists and series switch to their own screen only when there is an
                // id; without one they open the matching MainActivity page.
                if (id != null) {
                    intent = new Intent(this, ListContainerActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("is_others", true);
                    intent.putExtra("name", name);
                } else {
                    intent.putExtra("pagetype", R.id.public_reading_lists);
                }
                LogUtils.LOGI(TAG, "PUBLIC_BOOKLIST_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case EBOOK_DEEP_LINK:
                if (id != null) {
                    intent = new Intent(this, BookActivity.class);
                    intent.putExtra("bookId", id);
                }
                LogUtils.LOGI(TAG, "EBOOK_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            case SERIES_DEEP_LINK:
            case SERIES_DEEP_LINK_DE:
                if (id != null) {
                    intent = new Intent(this, DetailsActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("type", BooksFragment.TYPE_SERIES);
                    intent.putExtra("name", name);
                } else {
                    intent.putExtra("pagetype", R.id.series);
                }
                LogUtils.LOGI(TAG, "SERIES_DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
            default:
                LogUtils.LOGI(TAG, "DEEP_LINK " + filter + "/" + id + "/" + name);
                break;
        }
        // NEW_TASK is set on every target, including the ListContainerActivity, BookActivity and
        // DetailsActivity intents built in the cases above.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
