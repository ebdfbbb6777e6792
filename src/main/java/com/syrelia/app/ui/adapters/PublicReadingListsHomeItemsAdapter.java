/*
 * Binds PublicReadingList items to compact rows holding only a cover image and the owner's avatar,
 * with no text and no click handling. getView inflates a row through newView only when no recycled
 * view is supplied, and newView stores a ViewHolder in the view tag for bindView to fill. getData
 * copies the current items out into a separate list.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.PublicReadingList;
import com.syrelia.app.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/** {@link ArrayAdapter} used to show a set of {@link PublicReadingList} covers in the discovery feed */
public final class PublicReadingListsHomeItemsAdapter extends ArrayAdapter<PublicReadingList> {

    private LayoutInflater mInflater;

    public PublicReadingListsHomeItemsAdapter(Context context, ArrayList<PublicReadingList> publicReadingLists) {
        super(context, 0, publicReadingLists);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Holds the two image views of one row, kept in its tag so recycled rows skip the view lookup.
     */
    private static class ViewHolder {

        SimpleDraweeView thumb;

        SimpleDraweeView avatar;

    }
    
    public View newView(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.item_public_reading_lists_discovery, parent,
                false);

        final ViewHolder holder = new ViewHolder();
        holder.thumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);
        holder.avatar = (SimpleDraweeView) view.findViewById(R.id.image_user_profile);
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, PublicReadingList item) {
        // Rows without a holder tag are skipped; every view built by newView has one.
        if (view.getTag() != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The avatar is reset to the placeholder on each bind, before the profile image
            // request below.
            holder.avatar.setImageResource(R.drawable.syrelia_profile_placeholder);
            // The cover is requested at the pixel width of header_details_image_width_book.
            holder.thumb.setImageURI(ImageUtils.getImageUri(item.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            holder.avatar.setImageURI(ImageUtils.getImageUri(item.getUserProfileImage()));

        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = newView(parent);
        }
        bindView(convertView, getItem(position));
        return convertView;
    }

    /**
     * New list with the items in adapter order; adding to or removing from it leaves the adapter's
     * data alone.
     */
    public List<PublicReadingList> getData(){
        List<PublicReadingList> list = new ArrayList<PublicReadingList>();
        for(int i = 0; i < getCount(); i++) {
            list.add(getItem(i));
        }
        return list;
    }
}
