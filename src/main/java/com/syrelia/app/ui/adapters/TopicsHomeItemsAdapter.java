/*
 * Shows each Topic as a cover thumbnail through the standard ArrayAdapter row cycle. getView
 * reuses the row it is given or inflates a new one with newView, which keeps a ViewHolder in the
 * view's tag. bindView reads that holder, loads the topic's cover image and hides the profile
 * image of the shared layout. getData copies the current items out in adapter order.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Topic;
import com.syrelia.app.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class TopicsHomeItemsAdapter extends ArrayAdapter<Topic> {

    private LayoutInflater mInflater;

    public TopicsHomeItemsAdapter(Context context, ArrayList<Topic> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
    }

    public View newView(ViewGroup parent) {
        View result = mInflater.inflate(R.layout.item_public_reading_lists_discovery, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.thumb = result.findViewById(R.id.image_thumb);
        holder.avatar = result.findViewById(R.id.image_user_profile);
        result.setTag(holder);
        return result;
    }

    public void bindView(View view, Topic item) {
        // A view without a holder tag was not built by newView, so it is left unbound rather than
        // cast.
        if (view.getTag() == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // The image URI is built from the topic's cover image and the book-width dimension,
        // converted to pixels on each bind.
        holder.thumb.setImageURI(ImageUtils.getImageUri(item.getCover_image(), getContext()
            .getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
        // The inflated layout includes a user profile image that topic rows do not use, so it is
        // hidden again on every bind, recycled rows included.
        holder.avatar.setVisibility(View.GONE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = newView(parent);
        }
        bindView(view, getItem(position));

        return view;
    }

    /**
     * Walks getItem from 0 to getCount() into a new ArrayList, so adding to or removing from the
     * result leaves the adapter unchanged; an empty adapter gives an empty list.
     */
    public List<Topic> getData() {
        List<Topic> list = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            list.add(getItem(i));
        }
        return list;
    }

    private static class ViewHolder {

        SimpleDraweeView thumb;
        SimpleDraweeView avatar;
    }

}
