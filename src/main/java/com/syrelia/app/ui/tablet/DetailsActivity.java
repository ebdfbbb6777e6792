/*
 * Hosts one fragment, chosen by the int extra type and fed with the string extras id and name,
 * inside the activity_details layout with an up button in the action bar. Both id and type are
 * required, and a missing one throws at start. The fragment is added only on a fresh start, since
 * after recreation the fragment manager brings back the one already shown.
 */
package com.syrelia.app.ui.tablet;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.BookTopicsFragment;
import com.syrelia.app.ui.fragments.BooklistSimilarFragment;
import com.syrelia.app.ui.fragments.BooksFragment;
import com.syrelia.app.ui.fragments.BooksSimilarMoreFragment;
import com.syrelia.app.ui.fragments.PublicReadingListsFragment;
import com.syrelia.app.ui.fragments.SeriesFragment;

public class DetailsActivity extends BaseSearchActivity {

    public static final int TYPE_PUBLIC_READING_LISTS = 1;
    public static final int TYPE_SERIES = 2;
    public static final int TYPE_SAME_SERIES = 3;
    public static final int TYPE_SAME_BOOKLIST = 4;
    public static final int TYPE_BOOK_TOPICS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("id");
        if (id == null) {
            throw new IllegalArgumentException("id not supplied");
        }
        // -1 is the sentinel for a missing extra, so -1 itself cannot be passed as a type.
        int type = getIntent().getIntExtra("type", -1);
        if (type == -1) {
            throw new IllegalArgumentException("type not supplied");
        }

        String name = getIntent().getStringExtra("name");
        setContentView(R.layout.activity_details);
        if (savedInstanceState == null) {
            Fragment fragment;
            Bundle arguments = new Bundle();
            // Any type that matches no case builds a BooksFragment, which also receives
            // total_books.
            switch (type) {
                // Only public reading lists and the default case pass id and fragment_type. Series and
                // the similar-books types get an empty arguments bundle.
                case SeriesFragment.TYPE_SERIES:
                    fragment = new SeriesFragment();
                    break;
                case PublicReadingListsFragment.TYPE_PUBLIC_READING_LISTS:
                    fragment = new PublicReadingListsFragment();
                    arguments.putString("id", id);
                    arguments.putInt("fragment_type", type);
                    break;
                case TYPE_PUBLIC_READING_LISTS:
                case TYPE_SERIES:
                    fragment = new BooksSimilarMoreFragment();
                    break;
                case TYPE_SAME_SERIES:
                    fragment = new BooklistSimilarFragment();
                    break;
                case TYPE_BOOK_TOPICS:
                    fragment = new BookTopicsFragment();
                    arguments.putString("topicId", id);
                    arguments.putString("name", name);
                    break;
                default:
                    fragment = new BooksFragment();
                    arguments.putString("id", id);
                    if (name != null) {
                        arguments.putString("name", name);
                    }
                    // total_books defaults to 0 when the caller did not send it.
                    arguments.putInt("total_books", getIntent().getIntExtra("total_books", 0));
                    arguments.putInt("fragment_type", type);
            }
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                    fragment).commit();
        }

        // Up navigation is handled in onOptionsItemSelected, where home acts like the back button.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it returns to the previous screen and,
                // through BaseActivity, marks the back press for focus tracking.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
