/*
 * Shows reading lists as a cover image and the owner's avatar, and reuses rows through a holder
 * kept in the view tag. getView inflates a row only when no recycled view is given, and bindView
 * then loads both images for the reading list at that position.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public final class BooklistSimilarAdapter extends ArrayAdapter<ReadingList> {
    private LayoutInflater mInflater;

    public BooklistSimilarAdapter(Context context, ArrayList<ReadingList> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
    }

    public View newView(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.item_public_reading_lists_discovery, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.thumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);
        holder.avatar = (SimpleDraweeView) view.findViewById(R.id.image_user_profile);
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, ReadingList readingList) {
        final Object tag = view.getTag();
        // Rows without a holder tag are skipped.
        if (tag != null) {
            final ViewHolder holder = (ViewHolder) tag;

            holder.avatar.setImageResource(R.drawable.syrelia_profile_placeholder);
            // The cover is requested at the book header width dimension, while the avatar URI
            // below is built without a size.
            holder.thumb.setImageURI(ImageUtils.getImageUri(readingList.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            holder.avatar.setImageURI(ImageUtils.getImageUri(readingList.getUserProfileImage()));
        }
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is recycled; a recycled row is rebound in place.
        if (convertView == null) convertView = newView(parent);
        bindView(convertView, getItem(position));
        return convertView;
    }

    public List<ReadingList> getData() {
        // Copies the adapter's items in order into a new list that the caller can change without
        // affecting the adapter.
        List<ReadingList> itemDataList = new ArrayList<ReadingList>();
        for (int i = 0; i < getCount(); i++) {
            ReadingList item = getItem(i);
            itemDataList.add(item);
        }
        return itemDataList;
    }

    /**
     * Image widget cache for one row, stored as the view tag by newView.
     */
    private static class ViewHolder {
        SimpleDraweeView thumb;
        SimpleDraweeView avatar;
    }
}
