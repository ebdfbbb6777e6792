package com.syrelia.app.browse;

import static com.syrelia.app.browse.Browse.searchBox;
import static com.syrelia.app.browse.Browse.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.SearchView;
import android.widget.TextView;

import com.syrelia.app.Host;
import com.syrelia.app.R;
import com.syrelia.app.ui.tablet.BookActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;

import java.util.List;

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
        searchBox(host).setQuery("vale", true);
        host.settle();
        assertEquals("3 books found for \"vale\"", ((TextView) host.view(R.id.headerTextView)).getText().toString());
        assertEquals(List.of("A Quiet Hour in Wexcombe", "Frost on the Signal Box", "The Ledger of Small Lies"), titles(host));
        host.click(R.id.sort_mostread_radio);
        assertEquals(List.of("A Quiet Hour in Wexcombe", "The Ledger of Small Lies", "Frost on the Signal Box"), titles(host));
    }

    @Test
    public void typingShowsSuggestionsAndPickingOneOpensTheBook() throws Exception {
        host.login("ben@syrelia.example", "bookworm");
        SearchView box = searchBox(host);
        box.setQuery("seed", false);
        AutoCompleteTextView text = box.findViewById(box.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        host.until(() -> box.getSuggestionsAdapter().getCount() > 0);
        TextView row = (TextView) box.getSuggestionsAdapter().getView(0, null, null).findViewById(android.R.id.text2);
        assertEquals("Daniel Okafor, Mara Linden", row.getText().toString());
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        host.settle();
        assertTrue(host.current() instanceof BookActivity);
        assertEquals("10", host.current().getIntent().getStringExtra("bookId"));
    }
}
