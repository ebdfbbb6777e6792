/*
 * Collects a title, a description and a star rating for one book and sends them through
 * PostDataHelper.createReview when the post button is pressed. The book id comes from the bookId
 * argument and stays empty when no arguments are set. The result arrives as an ACTION_RECEIVED
 * broadcast handled by mCallbackReceiver, which is registered from onAttach to onDetach. Only the
 * three review error codes produce a toast of the returned message; success and all other errors
 * are ignored here.
 */
package com.syrelia.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.sync.PostDataHelper;
import com.syrelia.app.ui.tablet.CallbackReceiver;
import com.syrelia.app.utils.FontUtils;

/**
 * Fragment that lets the user write a rated review of a book.
 */
public class PostReviewFragment extends Fragment {

    private EditText mTitle;
    private EditText mDesc;
    private RatingBar mRating;

    private String mBookId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mBookId = getArguments().getString("bookId");
        }
        View view = inflater.inflate(R.layout.fragment_write_review, container, false);
        // Both the host activity and its action bar are checked for null before the bar is hidden.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().hide();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle = view.findViewById(R.id.edit_title);
        mDesc = view.findViewById(R.id.edit_review);
        mRating = view.findViewById(R.id.rating);

        FontUtils.getInst().setBrandonMed((TextView) view.findViewById(R.id.text_rating));
        FontUtils.getInst().setDroidSerif(mTitle);
        FontUtils.getInst().setDroidSerif(mDesc);

        View postButton = view.findViewById(R.id.post);
        postButton.setOnClickListener(postListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title field takes focus on every resume, so typing starts there.
        mTitle.requestFocus();
    }

    private View.OnClickListener postListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // RatingBar.getRating returns a float and the cast drops the fraction, so a rating of
            // 3.5 stars is sent as 3.
            int rating = (int) mRating.getRating();
            String title = mTitle.getText().toString();
            String desc = mDesc.getText().toString();

            PostDataHelper.getInst().createReview(getActivity(), mBookId, title, desc, rating);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration here is paired with unregistration in onDetach, so each attach holds
        // exactly one registration. It is not exported: before Android 13, which ignores the flag,
        // through the app's signature permission.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"),
                    context.getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mCallbackReceiver);
        }
    }

    private BroadcastReceiver mCallbackReceiver = new CallbackReceiver() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            // Only invalid_review, invalid_rating and duplicate_rating show their message; any
            // other code is ignored, and no toast is made once the fragment has lost its activity.
            if (("invalid_review".equals(errorCode)
                    || "invalid_rating".equals(errorCode)
                    || "duplicate_rating".equals(errorCode)) && getActivity() != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
