/*
 * Shows books as rows. getView reuses a recycled row or inflates one through newView, then
 * bindView fills it with the book's cover, rating and reader count. newView stores a ViewHolder as
 * the row's tag, and bindView relies on that tag, so a row without one is left untouched. The
 * counter is shown only when the adapter was built with the counter flag.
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
import java.util.Set;

public final class HomeItemsAdapter extends ArrayAdapter<Book> {
    private LayoutInflater mInflater;
    /**
     * Set once at construction and applied to every row. The two-argument constructor passes
     * false.
     */
    private boolean mWithCounter;

    private static class ViewHolder {
        SimpleDraweeView thumb;
        RatingBar rating;
        TextView counter;
    }

    public HomeItemsAdapter(Context context, ArrayList<Book> initList) {
        this(context, initList, false);
    }

    public HomeItemsAdapter(Context context, ArrayList<Book> objects, boolean withCounter) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        mWithCounter = withCounter;
    }

    public View newView(ViewGroup parent) {
        final View v = mInflater.inflate(R.layout.item_discovery, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.thumb = (SimpleDraweeView) v.findViewById(R.id.image_thumb);
        holder.rating = (RatingBar) v.findViewById(R.id.rating);
        holder.counter = (TextView) v.findViewById(R.id.counterTextView);

        final FontUtils fonts = FontUtils.getInst();
        fonts.setBrandonMed(holder.counter);

        v.setTag(holder);
        return v;
    }

    public void bindView(View v, Book item) {
        if (v.getTag() != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.thumb.setImageURI(ImageUtils.getImageUri(item.getCover(),
                    getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));

            holder.rating.setRating(item.getRating());

            // INVISIBLE rather than GONE keeps the counter's space in the layout, and the text is
            // set even while hidden.
            holder.counter.setVisibility(mWithCounter ? View.VISIBLE : View.INVISIBLE);
            holder.counter.setText(String.valueOf(item.getTotalReaders()));
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final View v = convertView == null ? newView(parent) : convertView;
        bindView(v, getItem(position));
        return v;
    }

    /**
     * True only when the adapter holds exactly the set's books, each once, in any order. With
     * equal sizes, containing every distinct set element leaves no slot for a duplicate. For
     * example, [a, b] against {b, a} gives true, while [a, a] against {a, b} gives false.
     */
    public boolean equals(Set<Book> data) {
        List<Book> thisData = getData();
        return thisData.size() == data.size() && thisData.containsAll(data);
    }

    private List<Book> getData() {
        List<Book> data = new ArrayList<>();

        for (int i = 0; i < getCount(); i++) {
            data.add(getItem(i));
        }

        return data;
    }
}
