/*
 * Drives search from the action bar's search box: submitted queries with their header count and
 * sort order, typed queries with suggestions, empty results, paging of results and a shared-list
 * link. A submitted query or picked suggestion starts an intent that Robolectric only records, so
 * toTop hands it to the top activity as a new intent. Suggestions go through Filter's own code,
 * made to run by the shadow registered below, so they arrive later and the suggestion test waits
 * for them.
 */
package com.syrelia.app.browse;

import static com.syrelia.app.browse.Browse.searchBox;
import static com.syrelia.app.browse.Browse.titles;
import static com.syrelia.app.browse.Browse.toTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.ui.fragments.HomeFragment;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.List;

/**
 * The empty WorkerFilter shadow takes the place of Robolectric's built-in Filter shadow; with no
 * methods of its own, each Filter call runs the class's real code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SearchTest.WorkerFilter.class)
public class SearchTest {
    private final Host host = new Host();

    /** Android filters suggestions on the filter's worker thread; Robolectric's own shadow filters on the caller's. */
    @Implements(Filter.class)
    public static class WorkerFilter {
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aSubmittedSearchShowsTheCountAndTheSortableResults() throws Exception {
        host.login("ben@syrelia.example", "bookworm");
        // true submits the query, which starts the search intent that toTop then delivers.
        searchBox(host).setQuery("vale", true);
        toTop(host);
        assertEquals("3 books found for \"vale\"", ((TextView) host.view(R.id.headerTextView)).getText().toString());
        assertEquals(List.of("A Quiet Hour in Wexcombe", "Frost on the Signal Box", "The Ledger of Small Lies"), titles(host));
        host.click(R.id.sort_mostread_radio);
        // Tapping most-read reorders the same three results.
        assertEquals(List.of("A Quiet Hour in Wexcombe", "The Ledger of Small Lies", "Frost on the Signal Box"), titles(host));
    }

    @Test
    public void typingShowsSuggestionsAndPickingOneOpensTheBook() throws Exception {
        host.login("ben@syrelia.example", "bookworm");
        SearchView box = searchBox(host);
        // false sets the text without submitting, so only suggestions are asked for.
        box.setQuery("seed", false);
        // Finds the platform's query text field by its resource name, to reach the listener that a
        // suggestion pick goes through.
        AutoCompleteTextView text = box.findViewById(box.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        // Suggestions are filtered off the test thread, so the test waits until the adapter holds
        // at least one.
        host.until(() -> box.getSuggestionsAdapter().getCount() > 0);
        TextView row = (TextView) box.getSuggestionsAdapter().getView(0, null, null).findViewById(android.R.id.text2);
        assertEquals("Daniel Okafor, Mara Linden", row.getText().toString());
        // Calls the field's item click listener for position 0, as a tap on the first suggestion
        // does.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        toTop(host);
        assertTrue(host.current() instanceof BookActivity);
        assertEquals("10", host.current().getIntent().getStringExtra("bookId"));
    }

    @Test
    public void aSearchWithoutResultsSaysSo() throws Exception {
        host.login("ben@syrelia.example", "bookworm");
        searchBox(host).setQuery("zeppelin", true);
        host.settle();
        // The header reports zero results, and the empty view shows its title with the progress
        // view gone.
        assertEquals("0 books found for \"zeppelin\"", ((TextView) host.view(R.id.headerTextView)).getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.empty_title).getVisibility());
        assertEquals(View.GONE, host.view(R.id.empty_progress).getVisibility());
    }

    @Test
    public void searchResultsLoadTheirNextPageWhenScrolledToTheEnd() throws Exception {
        host.server.addBooks(10);
        host.login("ben@syrelia.example", "bookworm");
        // With ten added books, "e" matches more than one page, so the list starts with 20 rows.
        searchBox(host).setQuery("e", true);
        host.settle();
        ListView list = host.view(R.id.swipe_listview);
        assertEquals(20, list.getCount());
        list.setSelection(19);
        host.settle();
        assertEquals(26, titles(host).size());
        // A set of the same titles has the same size, so the second page added no title twice.
        assertEquals(26, new HashSet<>(titles(host)).size());
    }

    @Test
    public void aBooksChangeBeforeAnyScrollKeepsTheFirstPage() throws Exception {
        host.server.addBooks(10);
        host.login("ben@syrelia.example", "bookworm");
        searchBox(host).setQuery("e", true);
        host.settle();
        List<String> shown = titles(host);
        // A change notice on the books URI before any scroll must leave the first page as it was.
        host.app.getContentResolver().notifyChange(SyreliaContract.Books.CONTENT_URI, null);
        host.settle();
        assertEquals(shown, titles(host));
    }

    @Test
    public void aSharedListLinkOpensTheListOverHome() {
        host.login("ben@syrelia.example", "bookworm");
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.syrelia.example/share?listId=3"))
                .setClassName(host.app, "com.syrelia.app.ui.tablet.MainActivity"));
        assertTrue(host.current() instanceof ListContainerActivity);
        assertEquals("Cosy crimes", host.current().getIntent().getStringExtra("name"));
        // Finishing the shared list returns to MainActivity with HomeFragment in its content
        // frame, so the link opened the list over home.
        host.current().finish();
        host.settle();
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(((MainActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }
}
