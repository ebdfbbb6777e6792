/*
 * Shows reading lists in a swipeable list whose rows reveal rename, delete and share buttons.
 * newView inflates a row, applies fonts and wires one listener of each kind into a ViewHolder
 * stored as the row's tag. bindView then fills the text and images and chooses which buttons are
 * visible. It also pushes the current list id and position into those listeners, because recycled
 * rows keep their listener objects. The listeners close the swiped row through the shared
 * SwipeListView and open confirmation dialogs. Confirmed actions go to SyncServiceHelper, and an
 * ad view is shown on every Nth row.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.syrelia.app.R;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.listeners.SwipeMarkerClickListener;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.ShareUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.util.List;

public final class ListsAdapter extends ArrayAdapter<ReadingList> {
    private static final String TAG = "ListsAdapter";
    private Context mContext;
    /**
     * Built once in the constructor and reused for every ad load, so creating rows does not build
     * new requests.
     */
    private AdManagerAdRequest mAdRequest;
    private LayoutInflater mInflater;
    /**
     * Needed by the click listeners to close the swiped row at the position they were last given.
     */
    private SwipeListView mListView;

    private static class ViewHolder {
        TextView title;
        TextView bookNr;
        TextView username;
        TextView slash;
        TextView dateCreated;
        SimpleDraweeView thumb;
        SimpleDraweeView avatar;
        ImageView swipeMarker;
        ImageView deleteButton;
        ImageView renameButton;
        ImageView shareButton;
        View deleteLine;
        View shareLine;

        DeleteClickListener deleteClick;
        RenameClickListener renameClick;
        ShareClickListener shareClick;
        SwipeMarkerClickListener swipeMarkerClickListener;

        AdView adView;
    }

    /**
     * Chooses between the unfollow and delete dialogs from the state recorded by the last bind. It
     * does nothing until updateDetails has supplied a list id.
     */
    private class DeleteClickListener implements View.OnClickListener {
        private String listId;
        private boolean followed = false;

        public void onClick(View v) {
            if (null != this.listId) {
                if (followed) {
                    showUnfollowDialog(this.listId);
                } else {
                    showDeleteDialog(this.listId);
                }
            }
        }

        public void updateDetails(String listId, boolean followed) {
            this.listId = listId;
            this.followed = followed;
        }

    }

    /**
     * Closes the swiped row before opening the rename dialog. Its position and id are refreshed on
     * each bind.
     */
    private class RenameClickListener implements View.OnClickListener {
        private int position;
        private String listId;

        public void onClick(View v) {
            final String tmpListId = this.listId;
            if (tmpListId != null) {
                mListView.closeAnimate(position);
                DialogUtils.showRenameDialog(mContext, tmpListId);
            }
        }

        public void updateDetails(int position, String listId) {
            this.position = position;
            this.listId = listId;
        }
    }

    /**
     * Sharing needs at least one book. An empty list only gets a notice, and a private list must
     * first be made public after a confirmation.
     */
    private class ShareClickListener implements View.OnClickListener {
        private int position;
        private String listId;
        private boolean isPublic;
        private int listSize;

        @Override
        public void onClick(View v) {
            LogUtils.LOGE(TAG, "[ShareClickListener] clicked! " + listId);
            // The row is closed on every click, including the empty-list case, before any dialog
            // opens.
            mListView.closeAnimate(position);

            if (listSize > 0) {
                if (isPublic) {
                    shareBookListById(listId);
                } else {
                    DialogUtils.showNoTitleDialog(mContext, R.style.AppBaseTheme_CustomProgressDialog,
                            R.string.confirm_make_list_public, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The privacy change is requested and sharing starts straight
                                    // away, without waiting for that request to finish.
                                    SyncServiceHelper.getInst().trySyncPrivacyBookList(listId, true);
                                    shareBookListById(listId);
                                }
                            }, null);
                }
            } else {
                DialogUtils.showSingleSelectionDialog(mContext, R.string.notice,
                        R.string.empty_list_message, R.string.ok, null);
            }
        }

        private void shareBookListById(final String listId) {
            final ShareUtils utils = new ShareUtils();
            utils.shareBookListById(listId, mContext);
        }

        public void updateDetails(int position, String listId, boolean isPublic, int nrBooks) {
            this.position = position;
            this.listId = listId;
            this.isPublic = isPublic;
            this.listSize = nrBooks;
        }
    }

    /**
     * The SwipeListView passed here is the one every row's listeners animate, so it should be the
     * list this adapter is attached to.
     */
    public ListsAdapter(Context context, List<ReadingList> lists, SwipeListView listView) {
        super(context, 0, lists);
        mContext = context;
        mListView = listView;
        mInflater = LayoutInflater.from(mContext);
        mAdRequest = AdUtils.getInst().createAdRequest();
    }

    /**
     * Each row gets its own listener instances, bound to its buttons once here. bindView only
     * updates their details.
     */
    public View newView(ViewGroup parent) {
        final View v = mInflater.inflate(R.layout.item_reading_lists, parent, false);

        final FontUtils fontUtils = FontUtils.getInst();

        /* define the view holder */
        final ViewHolder holder = new ViewHolder();
        /* set the title */
        holder.title = (TextView) v.findViewById(R.id.text_title);
        // Title uses bold serif, the book count plain serif, and username and slash the medium
        // face.
        fontUtils.setDroidSerifBold(holder.title);
        /* set the books number */
        holder.bookNr = (TextView) v.findViewById(R.id.text_books_number);
        fontUtils.setDroidSerif(holder.bookNr);
        /* set the username */
        holder.username = (TextView) v.findViewById(R.id.text_username);
        fontUtils.setBrandonMed(holder.username);
        /* set the slash */
        holder.slash = (TextView) v.findViewById(R.id.text_slash);
        fontUtils.setBrandonMed(holder.slash);
        /* set the date */
        holder.dateCreated = (TextView) v.findViewById(R.id.text_date);
        fontUtils.setBrandonReg(holder.dateCreated);
        /* set the image */
        holder.thumb = (SimpleDraweeView) v.findViewById(R.id.image_thumb);
        /* set avatar - user profile */
        holder.avatar = (SimpleDraweeView) v.findViewById(R.id.image_user_profile);

        /* set the swipe listeners */
        holder.swipeMarkerClickListener = new SwipeMarkerClickListener(mListView);
        holder.swipeMarker = (ImageView) v.findViewById(R.id.item_reading_rename_marker);
        holder.swipeMarker.setOnClickListener(holder.swipeMarkerClickListener);

        holder.deleteClick = new DeleteClickListener();
        holder.renameClick = new RenameClickListener();
        holder.shareClick = new ShareClickListener();

        holder.renameButton = (ImageView) v.findViewById(R.id.item_reading_rename_button);
        holder.renameButton.setOnClickListener(holder.renameClick);

        holder.deleteButton = (ImageView) v.findViewById(R.id.item_reading_delete_button);
        holder.deleteButton.setOnClickListener(holder.deleteClick);

        holder.shareButton = (ImageView) v.findViewById(R.id.item_reading_share_button);
        holder.shareButton.setOnClickListener(holder.shareClick);

        holder.deleteLine = v.findViewById(R.id.item_delete_divider);
        holder.shareLine = v.findViewById(R.id.item_share_divider);

        holder.adView = (AdView) v.findViewById(R.id.item_readinglist_vertical_adview);

        v.setTag(holder);
        return v;
    }

    /**
     * Expects a view made by newView. Views without a ViewHolder tag are skipped.
     */
    public void bindView(View v, ReadingList item, int position) {
        if (v.getTag() != null) {
            ViewHolder holder = (ViewHolder) v.getTag();

            holder.title.setText(item.getName());
            // The count picks the plural form and also fills the format argument. For example, 1
            // gives the singular string formatted with 1.
            holder.bookNr.setText(String.format(mContext.getResources().getQuantityString(R.plurals.book_number, item.getBooksNr()), item.getBooksNr()));
            // Lists with no owner name are shown under the current user's username.
            if (item.getUserName() == null || TextUtils.isEmpty(item.getUserName())) {
                holder.username.setText(UserUtils.getUserUsername());
            } else {
                holder.username.setText(item.getUserName());
            }
            // Shared formatter from Utils, so every row uses the same day-month-year pattern.
            holder.dateCreated.setText(Utils.sdfDMY.format(item.getDateCreated()));
            holder.thumb.setImageURI(ImageUtils.getImageUri(
                    item.getCover(),
                    getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)
            ));

            /* swipe action buttons */
            if (getItem(position).getId().equals("0")) {
                // A list with id "0" keeps only the rename button.
                holder.deleteLine.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.shareLine.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
                holder.renameButton.setVisibility(View.VISIBLE);

            } else if (!item.isFollowed()) {
                holder.deleteLine.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.shareLine.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.renameButton.setVisibility(View.VISIBLE);
            } else {
                // Followed lists keep only the delete button, which the delete listener turns into
                // an unfollow dialog.
                holder.deleteLine.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.shareLine.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
                holder.renameButton.setVisibility(View.GONE);
            }

            // The placeholder is set first, so a recycled row never shows the previous list's
            // avatar while the new image loads or when no URI is given.
            if (item.isFollowed()) {
                //show avatar
                holder.avatar.setVisibility(View.VISIBLE);
                holder.avatar.setImageResource(R.drawable.syrelia_profile_placeholder);
                if (item.getUserProfileImage() != null) {
                    holder.avatar.setImageURI(ImageUtils.getImageUri(item.getUserProfileImage()));
                }
            } else if (item.isPublic()) {
                // Public lists that are not followed show the current user's profile image.
                holder.avatar.setVisibility(View.VISIBLE);
                holder.avatar.setImageResource(R.drawable.syrelia_profile_placeholder);
                holder.avatar.setImageURI(ImageUtils.getImageUri(UserUtils.getUserProfileImg()));
            } else {
                //hide avatar
                holder.avatar.setVisibility(View.GONE);
            }

            /* update the position for the swipe listeners */
            holder.swipeMarkerClickListener.updateDetails(position);
            // Recycled rows keep their listeners, so each bind must overwrite the id, position and
            // flags or clicks would act on the previously shown list.
            holder.deleteClick.updateDetails(item.getId(), item.isFollowed());
            holder.renameClick.updateDetails(position, item.getId());
            holder.shareClick.updateDetails(position, item.getId(), item.isPublic(), item.getBooksNr());

            /* ADMOB */
            if (UserUtils.getListAdFrequency() > 0) {
                // The ad loads on rows where position is above 1 and (position + 1) is a multiple
                // of the frequency. With frequency 3, that means positions 2, 5 and 8, the 3rd,
                // 6th and 9th rows. When the frequency is zero or less, this block is skipped and
                // the ad view's visibility stays as it was.
                if (null != mAdRequest && position > 1 && (position + 1) % UserUtils.getListAdFrequency() == 0) {
                    holder.adView.loadAd(mAdRequest);
                    holder.adView.setVisibility(View.VISIBLE);
                    LogUtils.LOGE(TAG, "position: " + position + " >>>>> LOAD AD " +
                            " ListAdFrequency: " + UserUtils.getListAdFrequency());
                } else {
                    // Hiding on non-ad rows matters because a recycled row may have shown an ad at
                    // its earlier position.
                    holder.adView.setVisibility(View.GONE);
                    LogUtils.LOGE(TAG, "position: " + position + " >> HIDE AD");
                }
            }
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled when convertView is given. Every reused row goes through bindView
        // again.
        final View v = convertView == null ? newView(parent) : convertView;
        bindView(v, getItem(position), position);
        return v;
    }

    /**
     * On confirmation, asks the sync helper to remove the list by id, with null as the second
     * argument. Cancel does nothing.
     */
    private void showDeleteDialog(final String listId) {
        DialogUtils.showNoTitleDialog(
                getContext(),
                R.style.AppBaseTheme_CustomProgressDialog,
                R.string.delete_list_message,
                R.string.delete,
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SyncServiceHelper.getInst().trySyncRemoveBooksFromList(listId, null);
                    }
                },
                null
        );
    }

    /**
     * On confirmation, asks the sync helper to stop following the list by passing false.
     */
    private void showUnfollowDialog(final String listId) {
        DialogUtils.showNoTitleDialog(
                getContext(),
                R.style.AppBaseTheme_CustomProgressDialog,
                R.string.unfollow_list_message,
                R.string.unfollow,
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SyncServiceHelper.getInst().trySyncFollowPublicList(listId, false);
                    }
                },
                null
        );
    }
}
