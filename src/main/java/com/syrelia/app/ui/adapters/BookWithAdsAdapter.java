/*
 * Binds books to grid rows that combine book details, per-row action icons and an ad slot, and a
 * BooksViewStatus mode decides which extras appear. newView inflates a row, caches its widgets and
 * creates its click listeners once. Because rows are recycled, bindView refreshes the text, images
 * and each listener's position and book id on every call. The mode controls whether a readers
 * counter, a position badge or a delete action appears. Ads are loaded in every mode except NO_ADS
 * and SHOW_TOTAL_READERS_NO_ADS. For unavailable books with no offline days left, the row's
 * actions are swapped for an unavailable overlay.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.ui.listeners.AddReviewClickListener;
import com.syrelia.app.ui.listeners.AddToListClickListener;
import com.syrelia.app.ui.listeners.RemoveFromListClickListener;
import com.syrelia.app.ui.listeners.ShareClickListener;
import com.syrelia.app.ui.listeners.SwipeMarkerClickListener;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BookWithAdsAdapter extends ArrayAdapter<Book> {

    private static final String TAG = "BookWithAdsAdapter";

    private SwipeListView mListView;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Makes bindView use the reversed author string; clear() resets it, so a refilled list starts
     * in normal order.
     */
    private boolean mAuthorsReverse = false;
    /**
     * Display mode, set only by the status constructor. With the other two constructors it stays
     * null, which matches no mode, so rows show no extras and ads stay on.
     */
    private BooksViewStatus mViewStatus;
    /**
     * One request shared by every row's ad load in bindView.
     */
    private AdManagerAdRequest mAdRequest;
    /**
     * Passed to each share listener; it stays null unless the list-id constructor was used.
     */
    private String mListId;

    public BookWithAdsAdapter(Context context, SwipeListView swipeListView) {
        super(context, 0, new ArrayList<Book>());
        mContext = context;
        mListView = swipeListView;
        mInflater = LayoutInflater.from(context);
        if (!(mViewStatus == BooksViewStatus.NO_ADS || mViewStatus == BooksViewStatus.SHOW_TOTAL_READERS_NO_ADS)) {
            mAdRequest = AdUtils.getInst().createAdRequest();
        }
    }

    public BookWithAdsAdapter(Context context, SwipeListView swipeListView, String listId) {
        this(context, swipeListView);
        mListId = listId;
    }

    public BookWithAdsAdapter(Context context, SwipeListView swipeListView, BooksViewStatus status) {
        this(context, swipeListView);
        mViewStatus = status;
    }

    @Override
    public void clear() {
        super.clear();
        mAuthorsReverse = false;
    }

    public View newView(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.item_grid_with_ad, parent, false);

        final FontUtils fontUtils = FontUtils.getInst();
        final ViewHolder holder = new ViewHolder();

        holder.thumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);
        holder.counter = (TextView) view.findViewById(R.id.counterTextView);
        FontUtils.getInst().setBrandonMed(holder.counter);
        holder.position = (TextView) view.findViewById(R.id.positionTextView);
        FontUtils.getInst().setBrandonMed(holder.position);
        holder.bookmark = view.findViewById(R.id.image_bookmark);
        holder.category = (TextView) view.findViewById(R.id.text_category);
        fontUtils.setBrandonMed(holder.category);
        holder.rating = (RatingBar) view.findViewById(R.id.rating);
        holder.title = (TextView) view.findViewById(R.id.text_title);
        fontUtils.setDroidSerifBold(holder.title);
        holder.author = (TextView) view.findViewById(R.id.text_author);
        fontUtils.setDroidSerif(holder.author);
        holder.publisher = (TextView) view.findViewById(R.id.text_publisher);
        fontUtils.setBrandonMed(holder.publisher);
        holder.people = (TextView) view.findViewById(R.id.text_people);
        fontUtils.setBrandonBold(holder.people);
        holder.purchasedIcon = (ImageView) view.findViewById(R.id.purchased_icon);
        holder.purchasedLabel = (TextView) view.findViewById(R.id.purchased_label);

        holder.addToList = (ImageView) view.findViewById(R.id.item_grid_addtolist);
        holder.addReview = (ImageView) view.findViewById(R.id.item_grid_addreview);
        holder.share = (ImageView) view.findViewById(R.id.item_grid_share);
        holder.removeFromList = (ImageView) view.findViewById(R.id.item_grid_removefromlist);

        // Listeners are created once per row and only repointed in bindView, so each keeps the
        // position and id it was last given.
        holder.addToListClickListener = new AddToListClickListener(mContext, mListView);
        holder.addReviewClickListener = new AddReviewClickListener(mContext, mListView);
        holder.shareClickListener = new ShareClickListener(mContext, mListView);

        holder.addToList.setOnClickListener(holder.addToListClickListener);
        holder.addReview.setOnClickListener(holder.addReviewClickListener);
        holder.share.setOnClickListener(holder.shareClickListener);

        // The remove listener exists only in SHOW_DELETE. In other modes the field stays null, so
        // showUnavailable gives the delete-unavailable button no listener.
        if (mViewStatus == BooksViewStatus.SHOW_DELETE) {
            holder.removeFromListClickListener = new RemoveFromListClickListener(mListView, true);
            holder.removeFromList.setOnClickListener(holder.removeFromListClickListener);
            holder.removeFromList.setVisibility(View.VISIBLE);
        }

        holder.swipeMarkerClickListener = new SwipeMarkerClickListener(mListView);
        holder.swipeMarker = (ImageView) view.findViewById(R.id.item_grid_marker);
        holder.swipeMarker.setOnClickListener(holder.swipeMarkerClickListener);
        holder.listDivider1 = view.findViewById(R.id.list_divider_1);
        holder.listDivider2 = view.findViewById(R.id.list_divider_2);
        holder.listDivider3 = view.findViewById(R.id.list_divider_3);
        holder.unavailable = (RelativeLayout) view.findViewById(R.id.unavailable);
        holder.adView = (AdView) view.findViewById(R.id.item_grid_ad_vertical_adview);
        holder.deleteUnavailable = (TextView) view.findViewById(R.id.delete_unavaible);

        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Book book, int position) {
        final Object tag = view.getTag();
        if (tag != null) {
            final ViewHolder holder = (ViewHolder) tag;
            holder.title.setText(book.getTitle());
            holder.category.setText(book.getGenresString());
            if (mAuthorsReverse) {
                holder.author.setText(book.getAuthorsReverseString());
            } else {
                holder.author.setText(book.getAuthorsString());
            }
            holder.publisher.setText(book.getPublisher().getName());
            holder.bookmark.setVisibility(View.INVISIBLE);
            holder.rating.setRating(book.getRating());

            holder.thumb.setImageURI(ImageUtils.getImageUri(book.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));

            holder.people.setText(String.valueOf(new Random().nextInt(100)));

            // The readers counter is visible only in SHOW_TOTAL_READERS_NO_ADS, though its text is
            // set in every mode.
            holder.counter.setVisibility(mViewStatus == BooksViewStatus.SHOW_TOTAL_READERS_NO_ADS ? View.VISIBLE : View.INVISIBLE);
            holder.counter.setText(String.valueOf(book.getTotalReaders()));

            // Null or empty gives 0, and a non-numeric value throws NumberFormatException; the
            // badge shows only in SHOW_POSITION with a non-zero value.
            int positionValue = 0;
            if (book.getPosition() != null && !book.getPosition().isEmpty()) {
                positionValue = Integer.parseInt(book.getPosition());
            }
            holder.position.setVisibility((mViewStatus == BooksViewStatus.SHOW_POSITION && positionValue != 0) ? View.VISIBLE : View.INVISIBLE);
            holder.position.setText(String.valueOf(positionValue));

            // Listeners are repointed only when the book has an id. For a null id, the lines below
            // clear the click handlers so a recycled row cannot act on its previous book.
            if (book.getId() != null) {
                holder.addToListClickListener.updateDetails(position, book.getId());
                holder.addReviewClickListener.updateDetails(position, book.getId());
                holder.shareClickListener.updateDetails(position, book.getId(), mListId);
            }
            holder.addToList.setOnClickListener(book.getId() != null ? holder.addToListClickListener : null);
            holder.addReview.setOnClickListener(book.getId() != null ? holder.addReviewClickListener : null);
            holder.share.setOnClickListener(book.getId() != null ? holder.shareClickListener : null);
            // The swipe marker needs only the row position.
            holder.swipeMarkerClickListener.updateDetails(position);

            // days stays 0 when there is no expiration date. With 5 days left, the label shows the
            // offline_days plural for 5 in green, and both the purchased icon and label become
            // visible.
            int days = 0;
            if (book.getExpirationDate() != null) {
                days = Utils.getDays(book.getExpirationDate());
                if (days > 0) {
                    holder.purchasedLabel.setText(mContext.getResources().getQuantityString(R.plurals.offline_days, days, days));
                    holder.purchasedLabel.setTextColor(mContext.getResources().getColor(R.color.rdf_green));
                }
            }
            holder.purchasedIcon.setVisibility(days > 0 ? View.VISIBLE : View.GONE);
            holder.purchasedLabel.setVisibility(days > 0 ? View.VISIBLE : View.GONE);

            if (mViewStatus == BooksViewStatus.SHOW_DELETE) {
                holder.removeFromListClickListener.updateDetails(position, book.getId());
            }

            // Remaining offline days override the unavailable flag and keep the actions visible;
            // otherwise the book's own flag decides.
            if (days > 0) showUnavailable(holder, false);
            else showUnavailable(holder, book.isUnavailable());

            // Fills the ad slot for each bound row outside the two no-ad modes, passing the row
            // position and TAG to AdUtils.
            if (!(mViewStatus == BooksViewStatus.NO_ADS || mViewStatus == BooksViewStatus.SHOW_TOTAL_READERS_NO_ADS)) {
                AdUtils.getInst().showAdVerticalList(holder.adView, mAdRequest, position, TAG);
            }
        }
    }

    /**
     * Switches between the action icons with their dividers and the unavailable overlay. The
     * overlay's own click handler is cleared, and its delete button reuses the row's remove
     * listener.
     */
    private void showUnavailable(ViewHolder holder, boolean show) {
        holder.addToList.setVisibility(show?View.GONE:View.VISIBLE);
        holder.addReview.setVisibility(show?View.GONE:View.VISIBLE);
        holder.share.setVisibility(show?View.GONE:View.VISIBLE);
        holder.listDivider1.setVisibility(show?View.GONE:View.VISIBLE);
        holder.listDivider2.setVisibility(show?View.GONE:View.VISIBLE);
        holder.listDivider3.setVisibility(show?View.GONE:View.VISIBLE);
        holder.unavailable.setVisibility(show?View.VISIBLE:View.GONE);
        holder.unavailable.setOnClickListener(null);
        holder.deleteUnavailable.setOnClickListener(holder.removeFromListClickListener);
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is built only when no recycled view is given; bindView then runs for every
        // call.
        if (convertView == null) convertView = newView(parent);
        bindView(convertView, getItem(position), position);
        return convertView;
    }

    public List<Book> getData() {
        // Copies the current items in order into a new list that the caller can change without
        // affecting the adapter.
        List<Book> itemDataList = new ArrayList<Book>();
        for (int i = 0; i < getCount(); i++) {
            Book item = getItem(i);
            itemDataList.add(item);
        }
        return itemDataList;
    }

    /**
     * Affects only rows bound after the call, so the caller must refresh the list to update
     * visible rows.
     */
    public void setAuthorsReverse(boolean value) {
        mAuthorsReverse = value;
    }

    /**
     * Row display modes read by newView and bindView; NO_ADS and SHOW_TOTAL_READERS_NO_ADS also
     * stop ad loading.
     */
    public enum BooksViewStatus {SHOW_DELETE, SHOW_TOTAL_READERS_NO_ADS, SHOW_POSITION, NO_ADS}

    /**
     * Widget and listener cache for one row, stored as the view tag by newView.
     */
    static private class ViewHolder {
        SimpleDraweeView thumb;
        TextView counter;
        View bookmark;
        TextView category;
        RatingBar rating;
        TextView title;
        TextView author;
        TextView publisher;
        TextView people;
        RemoveFromListClickListener removeFromListClickListener;
        SwipeMarkerClickListener swipeMarkerClickListener;
        ShareClickListener shareClickListener;
        AddReviewClickListener addReviewClickListener;
        AddToListClickListener addToListClickListener;
        ImageView addToList, addReview, share, removeFromList, purchasedIcon, swipeMarker;
        View listDivider1, listDivider2, listDivider3;
        RelativeLayout unavailable;
        AdView adView;
        TextView position;
        TextView purchasedLabel;
        TextView deleteUnavailable;
    }

}
