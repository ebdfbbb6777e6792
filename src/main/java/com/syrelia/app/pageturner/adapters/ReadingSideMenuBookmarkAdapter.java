/*
 * Fills each row from the bookmark at its position, reusing a recycled row when the list offers
 * one; the items live in ArrayAdapter's own list.
 */
package com.syrelia.app.pageturner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.io.model.Bookmark;

/**
 * Bookmark rows of the reader's side menu: the bookmark text and its progress, e.g. "42%".
 */
public class ReadingSideMenuBookmarkAdapter extends ArrayAdapter<Bookmark> {

    public ReadingSideMenuBookmarkAdapter(Context context) {
        super(context, R.layout.item_bookmark);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bookmark, parent, false);
        }
        // The progress below is rounded to whole percents: 41.5 shows as "42%", 41.4 as "41%".
        Bookmark bookmark = getItem(position);
        // Shown on every bind because the same item_bookmark layout also serves the note rows,
        // which show note_img instead.
        convertView.findViewById(R.id.bookmark_img).setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.bookmark_text)).setText(bookmark.getText());
        ((TextView) convertView.findViewById(R.id.bookmark_progress))
                .setText(Math.round(bookmark.getProgress()) + "%");
        return convertView;
    }
}
