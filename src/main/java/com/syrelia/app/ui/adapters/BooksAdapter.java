/*
 * Shows Book items as grid-layout rows inside a SwipeListView, with title, genres, authors,
 * publisher, rating, cover, an optional rank and buttons for add-to-list, add-review, share and a
 * swipe marker. newView inflates each row once, sets the fonts and creates one listener per
 * button, tied to the list view. bindView then passes the current position and book id into those
 * same listeners instead of creating new ones. The four-argument constructor sets whether the rank
 * is shown. mAuthorsReverse chooses the author string order, and clear() resets it to false.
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
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.ui.listeners.AddReviewClickListener;
import com.syrelia.app.ui.listeners.AddToListClickListener;
import com.syrelia.app.ui.listeners.ShareClickListener;
import com.syrelia.app.ui.listeners.SwipeMarkerClickListener;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;

import java.util.List;
import java.util.Random;

/**
 * Books {@link android.widget.ArrayAdapter}.
 */
public final class BooksAdapter extends ArrayAdapter<Book> {

    private LayoutInflater mInflater;
    private Context mContext;
    private SwipeListView mListView;

    /**
     * Chooses between the reversed and normal author strings in bindView; clear() sets it back to
     * false.
     */
    private boolean mAuthorsReverse = false;
    private boolean mShowPosition = false;

    public BooksAdapter(Context ctx, List<Book> books, SwipeListView listView) {
        super(ctx, 0, books);
        mContext = ctx;
        mListView = listView;
        mInflater = LayoutInflater.from(ctx);
    }

    /**
     * showPosition lets bindView show the book's rank when it is non-zero.
     */
    public BooksAdapter(Context ctx, List<Book> books, SwipeListView listView, boolean showPosition) {
        this(ctx, books, listView);
        mShowPosition = showPosition;
    }

    /**
     * Along with the items, the author ordering goes back to its default.
     */
    @Override
    public void clear() {
        super.clear();
        mAuthorsReverse = false;
    }

    private static class ViewHolder {

        public SimpleDraweeView thumb;
        public ImageView swipeMarker;
        public ImageView addToList;
        public ImageView addReview;
        public ImageView share;
        public TextView title;
        public TextView author;
        public TextView publisher;
        public TextView people;
        public TextView category;
        public RatingBar rating;

        public TextView counter;
        public TextView position;

        public View bookmark;

        /**
         * Listeners are kept in the holder so each bind only updates their details rather than
         * allocating new ones.
         */
        public AddToListClickListener addToListClickListener;
        public AddReviewClickListener addReviewClickListener;
        public ShareClickListener shareClickListener;
        public SwipeMarkerClickListener swipeMarkerClickListener;
    }

    public View newView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_grid, parent, false);
        FontUtils fontUtils = FontUtils.getInst();
        ViewHolder holder = new ViewHolder();

        holder.thumb = (SimpleDraweeView) v.findViewById(R.id.image_thumb);

        holder.counter = (TextView) v.findViewById(R.id.counterTextView);
        FontUtils.getInst().setBrandonMed(holder.counter);

        holder.position = (TextView) v.findViewById(R.id.positionTextView);
        FontUtils.getInst().setBrandonMed(holder.position);

        holder.bookmark = v.findViewById(R.id.image_bookmark);

        holder.category = (TextView) v.findViewById(R.id.text_category);
        fontUtils.setBrandonMed(holder.category);

        holder.rating = (RatingBar) v.findViewById(R.id.rating);

        holder.title = (TextView) v.findViewById(R.id.text_title);
        fontUtils.setDroidSerifBold(holder.title);

        holder.author = (TextView) v.findViewById(R.id.text_author);
        fontUtils.setDroidSerif(holder.author);

        holder.publisher = (TextView) v.findViewById(R.id.text_publisher);
        fontUtils.setBrandonMed(holder.publisher);

        holder.people = (TextView) v.findViewById(R.id.text_people);
        fontUtils.setBrandonBold(holder.people);

        holder.addToList = (ImageView) v.findViewById(R.id.item_grid_addtolist);
        holder.addReview = (ImageView) v.findViewById(R.id.item_grid_addreview);
        holder.share = (ImageView) v.findViewById(R.id.item_grid_share);

        // Each action listener receives the context and the swipe list view when it is created,
        // once per inflated row.
        holder.addToListClickListener = new AddToListClickListener(mContext, mListView);
        holder.addReviewClickListener = new AddReviewClickListener(mContext, mListView);
        holder.shareClickListener = new ShareClickListener(mContext, mListView);

        holder.addToList.setOnClickListener(holder.addToListClickListener);
        holder.addReview.setOnClickListener(holder.addReviewClickListener);
        holder.share.setOnClickListener(holder.shareClickListener);

        holder.swipeMarkerClickListener = new SwipeMarkerClickListener(mListView);
        holder.swipeMarker = (ImageView) v.findViewById(R.id.item_grid_marker);
        holder.swipeMarker.setOnClickListener(holder.swipeMarkerClickListener);

        v.setTag(holder);

        return v;
    }

    public void bindView(View v, Book book, int position) {
        if (v.getTag() != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.title.setText(book.getTitle());
            holder.category.setText(book.getGenresString());
            holder.author.setText(mAuthorsReverse ? book.getAuthorsReverseString() : book.getAuthorsString());
            holder.publisher.setText(book.getPublisher().getName());
            // The bookmark marker is hidden on every bind.
            holder.bookmark.setVisibility(View.INVISIBLE);
            holder.rating.setRating(book.getRating());
            holder.thumb.setImageURI(ImageUtils.getImageUri(book.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            // The people count shows a random value from 0 to 99 from a new Random, not a book
            // field, so it changes each time the row is bound.
            holder.people.setText(String.valueOf(new Random().nextInt(100)));

            // The counter text is filled with the total readers but kept invisible.
            holder.counter.setVisibility(View.INVISIBLE);
            holder.counter.setText(String.valueOf(book.getTotalReaders()));

            // A null or empty position leaves pos at 0, which hides the rank. A text that is not a
            // number makes parseInt throw NumberFormatException. For example, "3" is shown as "3."
            // when mShowPosition is true.
            int pos = 0;
            if (book.getPosition() != null && !book.getPosition().isEmpty()) {
                pos = Integer.parseInt(book.getPosition());
            }
            holder.position.setVisibility(mShowPosition && pos != 0 ? View.VISIBLE : View.INVISIBLE);
            holder.position.setText(String.valueOf(pos).concat("."));

            // A book without an id has its three action buttons detached from their listeners.
            // The swipe marker is updated on every bind.
            if (book.getId() != null) {
                // Without a book id these listeners keep the details of whatever book the row last
                // showed, but the lines below detach them from the buttons.
                holder.addToListClickListener.updateDetails(position, book.getId());
                holder.addReviewClickListener.updateDetails(position, book.getId());
                holder.shareClickListener.updateDetails(position, book.getId());
            }
            holder.addToList.setOnClickListener(book.getId() != null ? holder.addToListClickListener : null);
            holder.addReview.setOnClickListener(book.getId() != null ? holder.addReviewClickListener : null);
            holder.share.setOnClickListener(book.getId() != null ? holder.shareClickListener : null);
            // The swipe marker listener always gets the current position, whether or not the book
            // has an id.
            holder.swipeMarkerClickListener.updateDetails(position);
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries a tagged holder and listeners from newView, so only
        // bindView runs on it.
        View view = convertView;
        if (view == null) {
            view = newView(parent);
        }
        bindView(view, getItem(position), position);
        return view;
    }
}
