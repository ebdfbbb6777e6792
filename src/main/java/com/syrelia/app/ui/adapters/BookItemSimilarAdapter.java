/*
 * Shows books as a cover, a star rating and an optional counter badge, taken from a list supplied
 * by the caller. getView inflates a row through newView only when no recycled view is given, and
 * bindView then fills it from the book at that position through the holder in the view tag.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public final class BookItemSimilarAdapter extends ArrayAdapter<Book> {
    private LayoutInflater mInflater;
    /**
     * When false, the counter badge stays hidden for every book.
     */
    private boolean mWithCounter;

    public BookItemSimilarAdapter(Context context, ArrayList<Book> objects, boolean withCounter) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        mWithCounter = withCounter;
    }

    public View newView(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.item_discovery, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.thumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);
        holder.rating = (RatingBar) view.findViewById(R.id.rating);
        holder.counter = (TextView) view.findViewById(R.id.counterTextView);
        FontUtils.getInst().setBrandonMed(holder.counter);

        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Book book) {
        // Views without a holder tag are left untouched.
        final Object tag = view.getTag();
        if (tag != null) {
            final ViewHolder holder = (ViewHolder) tag;

            holder.thumb.setImageURI(ImageUtils.getImageUri(book.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            holder.rating.setRating(book.getRating());

            holder.counter.setBackgroundResource(R.drawable.counter_square_background);
            // The position arrives as a string: null or empty counts as 0, and a non-numeric value
            // makes parseInt throw NumberFormatException.
            int position = 0;
            if (book.getPosition() != null && !book.getPosition().isEmpty()) {
                position = Integer.parseInt(book.getPosition());
            }
            // Zero always hides the badge; otherwise the counter flag decides. For example, "3"
            // shows 3 when withCounter is true and stays invisible when it is false; INVISIBLE
            // still keeps the badge's space in the layout.
            if (position == 0) {
                holder.counter.setVisibility(View.INVISIBLE);
            } else {
                holder.counter.setVisibility(mWithCounter ? View.VISIBLE : View.INVISIBLE);
            }
            holder.counter.setText(String.valueOf(position));
        }
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is recycled; a recycled row is rebound in place.
        if (convertView == null) convertView = newView(parent);
        bindView(convertView, getItem(position));
        return convertView;
    }

    public List<Book> getData() {
        // Returns a new list holding the current items in order, so changing it does not change
        // the adapter.
        List<Book> itemDataList = new ArrayList<Book>();
        for (int i = 0; i < getCount(); i++) {
            Book item = getItem(i);
            itemDataList.add(item);
        }
        return itemDataList;
    }

    private static class ViewHolder {
        SimpleDraweeView thumb;
        RatingBar rating;
        TextView counter;
    }

}
