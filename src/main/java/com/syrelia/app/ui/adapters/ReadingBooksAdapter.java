/*
 * Binds Book items to swipeable rows of a reading list, showing cover, genres, rating, title,
 * authors, publisher, offline-access days and an ad slot, and wires four action buttons plus a
 * swipe marker. newView builds the row once, creates one listener per button and keeps them in a
 * ViewHolder in the view tag. bindView then refreshes each listener with the book's id, the list
 * id and its position shifted by itemOffset. The SwipeListView given at construction is passed to
 * every listener. Whether the list belongs to someone else is fixed at construction and decides in
 * newView whether add or remove is shown.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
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

import java.util.List;
import java.util.Random;

/** {@link ArrayAdapter} used to show a set of {@link Book} from a list (public or the user's own) */
public final class ReadingBooksAdapter extends ArrayAdapter<Book> {
    /**
     * Passed to AdUtils as the caller's tag.
     */
    private static final String TAG = "ReadingBooksAdapter";
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Null when the three-argument constructor is used; it then reaches the remove and share
     * listeners as null.
     */
    private String mListId;
    /**
     * False unless the five-argument constructor sets it; read only in newView, so rows already
     * inflated keep the button layout they were built with.
     */
    private boolean mIsOthers;
    private SwipeListView mListView;
    private AdManagerAdRequest mAdRequest;

    /**
     * Added to every position handed to the listeners, e.g. offset 20 and adapter position 3 give
     * 23; zero until setItemOffset changes it.
     */
    private int itemOffset = 0;

    public ReadingBooksAdapter(Context context, List<Book> books, SwipeListView swipeListView) {
        super(context, 0, books);
        mContext = context;
        mListView = swipeListView;
        mInflater = LayoutInflater.from(context);

        mAdRequest = AdUtils.getInst().createAdRequest();
    }

    /**
     * Used for a specific list; the first constructor covers books not tied to a list id.
     */
    public ReadingBooksAdapter(Context context, List<Book> books, String listId, boolean isOthers, SwipeListView swipeListView) {
        this(context, books, swipeListView);
        mIsOthers = isOthers;
        mListId = listId;

        mAdRequest = AdUtils.getInst().createAdRequest();
    }

    /**
     * Per-row cache of child views and listener objects, so bindView only updates listener details
     * instead of creating new listeners.
     */
    private static class ViewHolder {
        SimpleDraweeView thumb;
        View bookmark;

        TextView category;
        RatingBar rating;
        TextView people;

        TextView title;
        TextView author;
        TextView publisher;

        ImageView purchasedIcon;
        TextView purchasedLabel;

        ImageView addToList;
        ImageView removeFromList;
        ImageView addReview;
        ImageView share;
        ImageView swipeMarker;

        AddToListClickListener addToListClickListener;
        RemoveFromListClickListener removeFromListClickListener;
        AddReviewClickListener addReviewClickListener;
        ShareClickListener shareClickListener;
        SwipeMarkerClickListener swipeMarkerClickListener;

        AdView adView;
    }

    public View newView(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.item_book_readinglist, parent, false);

        FontUtils fontUtils = FontUtils.getInst();

        final ViewHolder holder = new ViewHolder();

        holder.thumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);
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

        holder.addToList = (ImageView) view.findViewById(R.id.item_grid_addtolist);
        holder.removeFromList = (ImageView) view.findViewById(R.id.item_grid_removefromlist);
        holder.addReview = (ImageView) view.findViewById(R.id.item_grid_addreview);
        holder.share = (ImageView) view.findViewById(R.id.item_grid_share);

        holder.addToListClickListener = new AddToListClickListener(mContext, mListView);
        // The false argument is passed unchanged to every remove listener of this adapter.
        holder.removeFromListClickListener = new RemoveFromListClickListener(mListView, false);
        holder.addReviewClickListener = new AddReviewClickListener(mContext, mListView);
        holder.shareClickListener = new ShareClickListener(mContext, mListView);

        holder.addToList.setOnClickListener(holder.addToListClickListener);
        holder.removeFromList.setOnClickListener(holder.removeFromListClickListener);
        holder.addReview.setOnClickListener(holder.addReviewClickListener);
        holder.share.setOnClickListener(holder.shareClickListener);

        holder.purchasedIcon = (ImageView) view.findViewById(R.id.purchased_icon);
        holder.purchasedLabel = (TextView) view.findViewById(R.id.purchased_label);

        holder.swipeMarkerClickListener = new SwipeMarkerClickListener(mListView);
        holder.swipeMarker = (ImageView) view.findViewById(R.id.item_grid_marker);
        holder.swipeMarker.setOnClickListener(holder.swipeMarkerClickListener);

        // Someone else's list offers adding instead of removing.
        if (mIsOthers) {
            holder.addToList.setVisibility(View.VISIBLE);
            holder.removeFromList.setVisibility(View.GONE);
        }

        holder.adView = (AdView) view.findViewById(R.id.item_book_readinglist_vertical_adview);

        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Book item, int position) {
        if (view.getTag() != null) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.title.setText(item.getTitle());
            holder.category.setText(item.getGenresString());
            holder.author.setText(item.getAuthorsString());
            holder.publisher.setText(item.getPublisher().getName());
            // The bookmark is hidden on every bind, whatever the book.
            holder.bookmark.setVisibility(View.INVISIBLE);

            holder.rating.setRating(item.getRating());
            holder.thumb.setImageURI(ImageUtils.getImageUri(item.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            // Shows a number drawn at random from 0 to 99, redrawn on every bind rather than taken
            // from the book.
            holder.people.setText(String.format("%d", new Random().nextInt(100)));

            // When the book has no id, its four action buttons are detached from their listeners.
            if(item.getId() != null) {
                holder.addToListClickListener.updateDetails(itemOffset + position, item.getId());
                holder.removeFromListClickListener.updateDetails(itemOffset + position, item.getId(), mListId);
                holder.addReviewClickListener.updateDetails(itemOffset + position, item.getId());
                holder.shareClickListener.updateDetails(itemOffset + position, item.getId(), mListId);
            }
            // Listeners are attached on each bind rather than only in newView, because a recycled
            // row may last have shown a book without an id and had them cleared.
            holder.addToList.setOnClickListener(item.getId() != null ? holder.addToListClickListener : null);
            holder.removeFromList.setOnClickListener(item.getId() != null ? holder.removeFromListClickListener : null);
            holder.addReview.setOnClickListener(item.getId() != null ? holder.addReviewClickListener : null);
            holder.share.setOnClickListener(item.getId() != null ? holder.shareClickListener : null);

            // Stays 0 when there is no expiration date; otherwise it is the day count from
            // Utils.getDays, which may be zero or negative.
            final int durationInDays;
            if (item.getExpirationDate() != null) {
                durationInDays = Utils.getDays(item.getExpirationDate());
                // Only a positive count sets the label, e.g. 5 gives the offline_days plural for 5
                // in rdf_green; otherwise the old text stays, but the label is hidden below.
                if (durationInDays > 0) {
                    holder.purchasedLabel.setText(mContext.getResources().getQuantityString(R.plurals.offline_days, durationInDays, durationInDays));
                    holder.purchasedLabel.setTextColor(mContext.getResources().getColor(R.color.rdf_green));
                }
            } else {
                durationInDays = 0;
            }
            // Icon and label share one condition, so both show or both hide.
            holder.purchasedIcon.setVisibility(durationInDays > 0 ? View.VISIBLE : View.GONE);
            holder.purchasedLabel.setVisibility(durationInDays > 0 ? View.VISIBLE : View.GONE);

            // The swipe marker gets the same offset position as the action listeners.
            holder.swipeMarkerClickListener.updateDetails(itemOffset + position);

            // Passes the plain adapter position, not the offset one, together with the shared ad
            // request built in the constructor.
            AdUtils.getInst().showAdVerticalList(holder.adView, mAdRequest, position, TAG);
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = newView(parent);
        }
        bindView(convertView, getItem(position), position);
        return convertView;
    }

    /**
     * Rows already bound keep the old offset in their listeners until they are bound again.
     */
    public void setItemOffset(int itemOffset) {
        this.itemOffset = itemOffset;
    }

}
