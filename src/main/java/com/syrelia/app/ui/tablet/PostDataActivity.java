/*
 * Hosts two tabs for posting a review or a comment on one book, swapping PostReviewFragment and
 * PostCommentFragment in one content frame. onCreate validates the launch extras, wires the tab
 * and close buttons, and always opens on the review tab. mContent holds the fragment last placed,
 * so clicking the tab already shown does nothing.
 */
package com.syrelia.app.ui.tablet;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.ui.fragments.PostCommentFragment;
import com.syrelia.app.ui.fragments.PostReviewFragment;

public class PostDataActivity extends BaseActivity {
    public static final int TYPE_REVIEW = 1;
    public static final int TYPE_COMMENT = 2;

    private String mBookId;
    private Fragment mContent;

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener reviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each switch builds a new fragment carrying only bookId and replaces without a back
            // stack, so back closes the activity instead of returning to the other tab.
            if (!(mContent instanceof PostReviewFragment)) {
                Bundle args = new Bundle();
                args.putString("bookId", mBookId);
                mContent = new PostReviewFragment();
                mContent.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
            }
        }
    };

    private View.OnClickListener commentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(mContent instanceof PostCommentFragment)) {
                Bundle args = new Bundle();
                args.putString("bookId", mBookId);
                mContent = new PostCommentFragment();
                mContent.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postdata);
        RadioButton tabReview = (RadioButton) findViewById(R.id.postdata_review);
        RadioButton tabComment = (RadioButton) findViewById(R.id.postdata_comment);
        ImageButton btnClose = (ImageButton) findViewById(R.id.image_close);

        // Listeners are attached before validation; any exception below still aborts creation.
        tabReview.setOnClickListener(reviewListener);
        tabComment.setOnClickListener(commentListener);
        btnClose.setOnClickListener(closeListener);

        mBookId = getIntent().getStringExtra("bookId");

        if (mBookId == null) {
            throw new IllegalArgumentException("No book id supplied");
        }

        // Only requires that dataType is present; the review tab opens first whatever its value.
        int dataType = getIntent().getIntExtra("dataType", -1);
        if (dataType == -1) {
            throw new IllegalArgumentException("No dataType specified");
        }

        // The id must parse as a decimal int: "42" passes, "42a" or "" throw
        // IllegalArgumentException; the parsed number is discarded and the string is passed on.
        try {
            Integer.parseInt(mBookId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Wrong book id format");
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }
        // Runs even when savedInstanceState is non-null, so a new review fragment replaces any
        // restored one.
        Bundle args = new Bundle();
        args.putString("bookId", mBookId);
        mContent = new PostReviewFragment();
        mContent.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
        tabReview.setChecked(true);
    }
}
