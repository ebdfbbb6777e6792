/*
 * Turns PublicReadingList items into list rows showing title, book count, cover, owner name,
 * creation date and owner avatar, and reports row taps on the default EventBus. getView inflates a
 * row through newView only when no recycled view is given. newView stores a ViewHolder in the
 * view's tag, and bindView reads that tag to fill the row. Each holder owns one ClickListener that
 * bindView refreshes with the current item's id, name, book count and ownership, so a recycled row
 * posts the data of the item it now shows.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.PublicReadingList;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/** {@link ArrayAdapter} used to show a set of {@link PublicReadingList} */
public final class PublicReadingListsAdapter extends ArrayAdapter<PublicReadingList> {

    private LayoutInflater mInflater;
    private Context mContext;

    public PublicReadingListsAdapter(Context context, List<PublicReadingList> publicReadingLists) {
        super(context, 0, publicReadingLists);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Caches the row's child views so bindView does not search the layout again on each recycle;
     * there is one instance per inflated row, kept in the view tag.
     */
    private static class ViewHolder {
        TextView title;
        TextView bookNr;
        TextView slash;
        SimpleDraweeView thumb;

        TextView username;
        TextView dateCreated;
        SimpleDraweeView avatar;

        RelativeLayout relative;

        ClickListener clickEvent;
    }

    /**
     * Row-level tap handler whose fields hold the item last bound to its row; it is reused across
     * recycles rather than recreated.
     */
    public class ClickListener implements View.OnClickListener {
        private String listId, listName;
        private boolean isOthers;
        private int totalBooks;

        @Override
        public void onClick(View view) {
            // The keys "list_id", "list_name", "list_is_others" and "total_books" are what a
            // receiver of TYPE_READING_LIST_CLICK reads, so renaming one here changes what that
            // side finds.
            Bundle bundle = new Bundle();
            bundle.putString("list_id", listId);
            bundle.putString("list_name", listName);
            bundle.putBoolean("list_is_others", isOthers);
            bundle.putInt("total_books", totalBooks);
            EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_READING_LIST_CLICK, bundle));
        }

        /**
         * Called from bindView on every bind; despite its name it stores the item's details, not a
         * position.
         */
        public void updatePosition(String listId, String listName, boolean isOthers, int totalBooks) {
            this.listId = listId;
            this.listName = listName;
            this.isOthers = isOthers;
            this.totalBooks = totalBooks;
        }
    }

    public View newView(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.item_public_reading_lists, parent,
                false);

        FontUtils fontUtils = FontUtils.getInst();

        final ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.text_title);
        fontUtils.setDroidSerifBold(holder.title);

        holder.bookNr = (TextView) view.findViewById(R.id.text_books_number);
        fontUtils.setDroidSerif(holder.bookNr);

        holder.thumb = (SimpleDraweeView) view.findViewById(R.id.image_thumb);

        holder.username = (TextView) view.findViewById(R.id.text_username);
        fontUtils.setBrandonMed(holder.username);

        holder.slash = (TextView) view.findViewById(R.id.text_slash);
        fontUtils.setBrandonMed(holder.slash);

        holder.dateCreated = (TextView) view.findViewById(R.id.text_date);
        fontUtils.setBrandonReg(holder.dateCreated);

        holder.avatar = (SimpleDraweeView) view.findViewById(R.id.image_user_profile);

        holder.relative = (RelativeLayout) view.findViewById(R.id.relative_layout);


        // Created once per row; its contents are filled in bindView, which also attaches it to the
        // row layout.
        holder.clickEvent = new ClickListener();

        view.setTag(holder);
        return view;
    }

    public void bindView(View view, PublicReadingList item) {
        // A view without a holder tag is left unchanged; views built by newView always carry one.
        if (view.getTag() != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(item.getName());
            // The plural form is picked from the book count and then the count is formatted into
            // it, e.g. 1 gives the singular string with 1 and 7 the plural string with 7.
            holder.bookNr.setText(String.format(mContext.getResources().getQuantityString(R.plurals.book_number, item.getBooksNr()), item.getBooksNr()));
            // Resets the avatar to the placeholder on every bind, before the profile image request
            // below.
            holder.avatar.setImageResource(R.drawable.syrelia_profile_placeholder);
            // The cover is requested at the pixel width of header_details_image_width_book.
            holder.thumb.setImageURI(ImageUtils.getImageUri(item.getCover(), getContext().getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            holder.username.setText(item.getUserName());
            holder.dateCreated.setText(Utils.sdfDMY.format(item.getDateCreated()));
            holder.avatar.setImageURI(ImageUtils.getImageUri(item.getUserProfileImage()));

            // The list counts as someone else's when its owner id differs from the signed-in
            // user's id returned by UserUtils.
            holder.clickEvent.updatePosition(item.getId(), item.getName(), !item.getUserId().equals(UserUtils.getUserId()), item.getBooksNr());

            holder.relative.setOnClickListener(holder.clickEvent);

        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; only a null convertView costs an inflation.
        if (convertView == null) {
            convertView = newView(parent);
        }
        bindView(convertView, getItem(position));
        return convertView;
    }

    /**
     * Returns a new list with the adapter's items in display order, so adding to or removing from
     * it leaves the adapter's data alone.
     */
    public List<PublicReadingList> getData(){
        List<PublicReadingList> list = new ArrayList<PublicReadingList>();
        for(int i = 0; i < getCount(); i++) {
            list.add(getItem(i));
        }
        return list;
    }

}
