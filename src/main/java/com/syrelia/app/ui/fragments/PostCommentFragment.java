/*
 * Shows a comment form for one book and, when the post button is pressed, hands the book id and
 * the typed text to PostDataHelper.createComment. The book id comes from the bookId argument and
 * stays empty when no arguments are set, and the host's action bar is hidden while the view is
 * created.
 */
package com.syrelia.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.sync.PostDataHelper;
import com.syrelia.app.utils.FontUtils;

/**
 * Fragment that lets the user write a comment on a book.
 */
public class PostCommentFragment extends Fragment {

    private EditText mDesc;

    /**
     * Empty until the arguments supply it; if the bundle has no bookId key, Bundle.getString
     * returns null and that value is stored.
     */
    private String mBookId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mBookId = getArguments().getString("bookId");
        }
        View view = inflater.inflate(R.layout.fragment_write_comment, container, false);
        if(getActivity().getActionBar()!=null) {
            getActivity().getActionBar().hide();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDesc = view.findViewById(R.id.edit_review);
        FontUtils.getInst().setBrandonBold((TextView) view.findViewById(R.id.text_comment));
        FontUtils.getInst().setDroidSerif(mDesc);

        View postButton = view.findViewById(R.id.post);
        postButton.setOnClickListener(postListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The text field takes focus on every resume, not only the first.
        mDesc.requestFocus();
    }

    private View.OnClickListener postListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String desc = mDesc.getText().toString();

            // The text is passed exactly as typed; no trimming or empty check is done here.
            PostDataHelper.getInst().createComment(getActivity(), mBookId, desc);
        }
    };

}
