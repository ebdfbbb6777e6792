/*
 * Manages a row's plus and share buttons and the action panels they reveal. A button tap hides a
 * panel that another button left open, resets every icon and hands the current ids to an inner
 * listener. For share it also toggles the panel and shows the active icon. Taps on panel actions
 * reach that inner listener, which closes the open panel and then opens the list or posting
 * screens for the book, or removes the book from a list. Subclasses decide where the last opened
 * panel and its button are kept.
 */
package com.syrelia.app.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.tablet.PostDataActivity;
import com.syrelia.app.ui.tablet.ReadingListsActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class ButtonClickListener implements View.OnClickListener {

    /**
     * One listener serves every panel action; its book and list ids refresh only on a button tap,
     * so an action uses the ids from the last such tap.
     */
    private ActionsClickListener actionsClick;
    private Context mContext;

    private View plusButton;
    private View shareButton;
    private View moreButton;

    private View plus;
    private View share;
    private View more;

    private String bookId;
    private String authorId;
    private String genreId;
    private String publisherId;
    private String listId;

    /**
     * Set only through the six-argument constructor; switches the add_list action into removal
     * from the current list.
     */
    private boolean isFromReadingList = false;

    private class ActionsClickListener implements View.OnClickListener {

        private String bookId;
        private String listId;

        public ActionsClickListener() {

        }

        public void updateListDetails(String listId) {
            this.listId = listId;
        }

        /**
         * bookId is the inner field, while authorId, publisherId and genreId resolve to the outer
         * instance's fields, because the inner class declares only bookId and listId.
         */
        public void updateDetails(String book_id, String author_id, String publisher_id, String genre_id) {
            bookId = book_id;
            authorId = author_id;
            publisherId = publisher_id;
            genreId = genre_id;
        }

        @Override
        public void onClick(View v) {
            // Resets all icons and hides the open panel before acting, so each action tap leaves
            // the row with no panel showing.
            if (plusButton != null)
                ((ImageView) plusButton).setImageResource(R.drawable.syrelia_button_add);
            if (shareButton != null)
                ((ImageView) shareButton).setImageResource(R.drawable.syrelia_button_share);
            if (moreButton != null)
                ((ImageView) moreButton).setImageResource(R.drawable.syrelia_detail_filter_button);
            getLastClicked().setVisibility(View.GONE);

            switch (v.getId()) {
                case R.id.add_list:
                    // In reading-list mode this action removes the book instead of opening the
                    // list screen, and does nothing when either id is missing.
                    if (isFromReadingList) {
                        // Remove this book from this reading list
                        if (bookId != null && listId != null) {
                            List<String> books = new ArrayList<String>();
                            books.add(bookId);
                            SyncServiceHelper.getInst().trySyncRemoveBooksFromList(listId, books);
                        }
                        break;
                    }

                    Intent intent = new Intent(mContext, ReadingListsActivity.class);
                    intent.putExtra("bookId", bookId);
                    mContext.startActivity(intent);
                    break;

                case R.id.write_review:
                    // write_review sends dataType 1 and write_comment sends 2, both with the same
                    // book id.
                    Intent review = new Intent(mContext, PostDataActivity.class);
                    review.putExtra("bookId", bookId);
                    review.putExtra("dataType", 1);
                    mContext.startActivity(review);
                    break;

                case R.id.write_comment:
                    Intent comment = new Intent(mContext, PostDataActivity.class);
                    comment.putExtra("bookId", bookId);
                    comment.putExtra("dataType", 2);
                    mContext.startActivity(comment);
                    break;
            }
        }
    }

    /**
     * A null share or plus button leaves its panel's actions without a listener, so a row may omit
     * either pair.
     */
    public ButtonClickListener(Context context, View plus, View share, View plus_action, View share_action) {
        mContext = context;
        actionsClick = new ActionsClickListener();

        plusButton = plus;
        shareButton = share;

        this.plus = plus_action;
        this.share = share_action;

        if (shareButton != null) {
            this.share.findViewById(R.id.share_facebook).setOnClickListener(actionsClick);
            this.share.findViewById(R.id.share_twitter).setOnClickListener(actionsClick);
            this.share.findViewById(R.id.share_tumblr).setOnClickListener(actionsClick);
        }

        if (plusButton != null) {
            this.plus.findViewById(R.id.add_list).setOnClickListener(actionsClick);
            this.plus.findViewById(R.id.write_review).setOnClickListener(actionsClick);
            this.plus.findViewById(R.id.write_comment).setOnClickListener(actionsClick);
        }
    }

    public ButtonClickListener(Context context, View plus, View share, View moreButton,
                               View plus_action, View share_action, View more_action) {

        // The delegated constructor runs first, so the more panel is stored but none of its
        // children get a listener.
        this(context, plus, share, plus_action, share_action);
        more = more_action;
        this.moreButton = moreButton;
    }

    public ButtonClickListener(Context context, View plus, View share, View plus_action, View share_action, boolean isFromReadingList) {
        this(context, plus, share, plus_action, share_action);
        this.isFromReadingList = isFromReadingList;
        // Relabels the add_list action so the same view reads as remove-from-list.
        if (isFromReadingList) {
            ((TextView) plus_action.findViewById(R.id.add_list)).setText(R.string.remove_from_list);
        }
    }

    @Override
    public void onClick(View v) {
        // lastClicked is null before any panel has been opened, and a second tap on the same
        // button is left to the toggle below.
        View lastClicked = getLastClicked();
        // If a panel opened from a different button is still showing, hide it and restore that
        // button's icon. The icon is chosen from the button's id: share button gets the share icon,
        // anything else the add icon.
        if (!(lastClicked == null || getLastClickedButton() == v)) {
            getLastClicked().setVisibility(View.GONE);
            int res = (getLastClickedButton().getId() == R.id.share ? R.drawable.syrelia_button_share : R.drawable.syrelia_button_add);
            ((ImageView) getLastClickedButton()).setImageResource(res);
        }

        if (plusButton != null)
            ((ImageView) plusButton).setImageResource(R.drawable.syrelia_button_add);
        if (shareButton != null)
            ((ImageView) shareButton).setImageResource(R.drawable.syrelia_button_share);
        if (moreButton != null)
            ((ImageView) moreButton).setImageResource(R.drawable.syrelia_detail_filter_button);

        // Copies the current ids into the inner listener so a following action tap in the panel
        // targets this row.
        actionsClick.updateDetails(bookId, authorId, publisherId, genreId);
        actionsClick.updateListDetails(listId);

        switch (v.getId()) {
            case R.id.share:
                // The icon is chosen from the visibility before the toggle: a visible panel is
                // about to hide and gets the plain icon, a hidden one is about to show and gets
                // the active icon.
                int shareImage = (share.getVisibility() == View.VISIBLE ? R.drawable.syrelia_button_share : R.drawable.syrelia_button_share_active);
                share.setVisibility(share.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                setLastClicked(share);
                setLastClickedButton(shareButton);
                ((ImageView) shareButton).setImageResource(shareImage);
                break;
        }
    }

    /**
     * Clears the author, publisher and genre ids to null.
     */
    public void updateDetails(String book_id) {
        updateDetails(book_id, null, null, null);
    }

    public void updateDetails(String book_id, String auth_id, String publ_id, String genre_id) {
        bookId = book_id;
        authorId = auth_id;
        publisherId = publ_id;
        genreId = genre_id;
    }

    public void updateListDetails(String id) {
        listId = id;
    }

    /**
     * Returns the panel most recently toggled, or null if none; storage is left to the subclass,
     * so it may live outside this instance.
     */
    public abstract View getLastClicked();

    public abstract View getLastClickedButton();

    public abstract void setLastClicked(View v);

    public abstract void setLastClickedButton(View v);
}
