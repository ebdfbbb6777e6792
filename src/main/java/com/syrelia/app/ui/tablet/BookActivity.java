/*
 * Builds the book screen from its intent. The id is checked first, the details fragment is created
 * with it only on a fresh start, and the action bar's Up button is made to act like Back.
 */
package com.syrelia.app.ui.tablet;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.BookDetailsFragment;

/**
 * The book screen. Hosts BookDetailsFragment for the "bookId" extra, which is required; a missing
 * one throws. The optional "name" extra is shown as the title until the book is loaded.
 */
public class BookActivity extends BaseSearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bookId = getIntent().getStringExtra("bookId");
        if (bookId == null) {
            throw new IllegalArgumentException("bookId not supplied");
        }

        // The layout must be set before the transaction, because R.id.content_frame has to exist
        // to receive the fragment.
        setContentView(R.layout.activity_details);
        // After recreation the fragment manager restores the existing fragment, so adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("bookId", bookId);
            Fragment fragment = new BookDetailsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                    fragment).commit();
        }

        // Null when the window has no action bar; then the title and Up setup are skipped.
        if (getActionBar() != null) {
            String name = getIntent().getStringExtra("name");
            if (name != null) {
                getActionBar().setTitle(name.toUpperCase());
            }
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves as Back, returning to whichever screen launched this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
