/*
 * Shows a list of ReadingList items as rows with the list name, book count, cover, owner name,
 * creation date and owner avatar. getView reuses the recycled row when the list passes one in;
 * otherwise newView inflates the layout, sets the fonts once and stores a ViewHolder as the view's
 * tag. bindView then fills that holder from the item at the position. Fonts are set only at
 * inflation, so recycled rows keep them across every later bind.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.Utils;

import java.util.List;

public class BooklistSimilarListAdapter extends ArrayAdapter<ReadingList> {

    private Context mContext;
    private LayoutInflater mInflater;

    public BooklistSimilarListAdapter(Context context, List<ReadingList> books) {
        super(context, 0, books);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    private static class ViewHolder {
        public SimpleDraweeView thumb;
        public TextView title;
        public TextView bookNr;
        public TextView dateCreated;
        public TextView username;
        public TextView slash;
        public SimpleDraweeView avatar;
    }

    /**
     * Inflates a row, looks up each child view once and applies its font, then tags the row with
     * the holder so bindView can reach the views without searching again.
     */
    public View newView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_public_reading_lists, parent, false);
        FontUtils fontUtils = FontUtils.getInst();
        ViewHolder holder = new ViewHolder();

        holder.title = (TextView) v.findViewById(R.id.text_title);
        fontUtils.setDroidSerifBold(holder.title);

        holder.bookNr = (TextView) v.findViewById(R.id.text_books_number);
        fontUtils.setDroidSerif(holder.bookNr);

        holder.thumb = (SimpleDraweeView) v.findViewById(R.id.image_thumb);

        holder.username = (TextView) v.findViewById(R.id.text_username);
        fontUtils.setBrandonMed(holder.username);

        holder.slash = (TextView) v.findViewById(R.id.text_slash);
        fontUtils.setBrandonMed(holder.slash);

        holder.dateCreated = (TextView) v.findViewById(R.id.text_date);
        fontUtils.setBrandonReg(holder.dateCreated);

        holder.avatar = (SimpleDraweeView) v.findViewById(R.id.image_user_profile);

        v.setTag(holder);

        return v;
    }

    public void bindView(View v, ReadingList readingList) {
        // Views without a holder tag are left untouched; only rows built by newView carry one.
        if (v.getTag() != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.title.setText(readingList.getName());
            // getQuantityString picks the plural form from the count, and String.format then puts
            // the count into it, so 1 gives the singular form and 5 the plural.
            holder.bookNr.setText(String.format(mContext.getResources().getQuantityString(R.plurals.book_number, readingList.getBooksNr()), readingList.getBooksNr()));
            // The avatar is set to the placeholder before the profile image URI is assigned at the
            // end of this method.
            holder.avatar.setImageResource(R.drawable.syrelia_profile_placeholder);
            // The cover is requested at the pixel width of the book header image dimension.
            holder.thumb.setImageURI(ImageUtils.getImageUri(readingList.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            holder.username.setText(readingList.getUserName());
            holder.dateCreated.setText(Utils.sdfDMY.format(readingList.getDateCreated()));
            holder.avatar.setImageURI(ImageUtils.getImageUri(readingList.getUserProfileImage()));
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row that newView already tagged, so it is only
        // rebound.
        View view = convertView;
        if (view == null) {
            view = newView(parent);
        }
        bindView(view, getItem(position));
        return view;
    }
}
