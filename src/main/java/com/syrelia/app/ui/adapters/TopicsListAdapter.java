/*
 * Shows each ReadingList as a row with its name, book count, cover, owner name, date added, owner
 * avatar and an ad slot, and opens ListContainerActivity when a row is tapped. newView inflates
 * the row, applies the font helpers and stores a ViewHolder holding one ClickListener per row
 * view. getView calls bindView on every display, and bindView refreshes every field and the
 * listener's stored values, so recycled rows never keep data from an earlier item. A single ad
 * request built in the constructor is shared by all rows.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.syrelia.app.R;
import com.syrelia.app.io.model.ReadingList;
import com.syrelia.app.ui.tablet.ListContainerActivity;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import java.util.Date;
import java.util.List;

public class TopicsListAdapter extends ArrayAdapter<ReadingList> {

    private static final String TAG = TopicsListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    /**
     * Built once per adapter and passed to every row's ad, so rows do not create their own
     * requests.
     */
    private AdManagerAdRequest mAdRequest;
    private Context mContext;

    public TopicsListAdapter(Context context, List<ReadingList> objects) {
        super(context, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mAdRequest = AdUtils.getInst().createAdRequest();
    }

    public View newView(ViewGroup parent) {
        View result = mInflater.inflate(R.layout.item_topics_list, parent, false);

        FontUtils typefaceUtil = FontUtils.getInst();

        ViewHolder holder = new ViewHolder();
        holder.title = result.findViewById(R.id.text_title);
        typefaceUtil.setDroidSerifBold(holder.title);
        holder.bookNr = result.findViewById(R.id.text_books_number);
        typefaceUtil.setDroidSerif(holder.bookNr);
        holder.thumb = result.findViewById(R.id.image_thumb);
        holder.username = result.findViewById(R.id.text_username);
        typefaceUtil.setBrandonMed(holder.username);
        // The slash view only receives a font here; bindView never sets its text.
        holder.slash = result.findViewById(R.id.text_slash);
        typefaceUtil.setBrandonMed(holder.slash);
        holder.dateCreated = result.findViewById(R.id.text_date);
        typefaceUtil.setBrandonReg(holder.dateCreated);
        holder.avatar = result.findViewById(R.id.image_user_profile);
        holder.adView = result.findViewById(R.id.item_readinglist_vertical_adview);
        holder.relative = result.findViewById(R.id.relative_layout);
        // Created once per row view and reused across binds rather than allocated on every
        // getView.
        holder.clickEvent = new ClickListener();
        result.setTag(holder);
        return result;
    }

    public void bindView(View view, ReadingList item, int position) {
        // A view without a holder tag was not built by newView; it is returned unbound rather than
        // cast.
        if (view.getTag() == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(item.getName());
        // getQuantityString picks the plural form of book_number for getBooksNr(), and
        // String.format then fills that same count into it.
        holder.bookNr.setText(String.format(mContext.getResources().getQuantityString(R.plurals.book_number, item
            .getBooksNr()), item.getBooksNr()));

        // The avatar is first set to the placeholder drawable; the owner's profile image URI is
        // applied further down in this method.
        holder.avatar.setImageResource(R.drawable.syrelia_profile_placeholder);

        holder.thumb.setImageURI(ImageUtils.getImageUri(item.getCover(), getContext()
            .getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
        holder.username.setText(item.getUserName());
        // Values of -1 or lower mean no date, and the date text is then cleared; 0 still passes
        // and formats as the epoch start.
        if (item.getDateAdded() > -1) {
            // The value is used as milliseconds since the epoch for Date and rendered with the
            // shared day-month-year formatter from Utils.
            holder.dateCreated.setText(Utils.sdfDMY.format(new Date(item.getDateAdded())));
        } else {
            holder.dateCreated.setText("");
        }
        // Unlike the cover, the profile image URI is built without a pixel size.
        holder.avatar.setImageURI(ImageUtils.getImageUri(item.getUserProfileImage()));

        // isOthers is true when the list owner's id differs from the current id from UserUtils;
        // for example, an owner id of "a" and a current id of "b" give true, and matching ids give
        // false.
        holder.clickEvent.updatePosition(item.getId(), item.getName(), !item.getUserId()
            .equals(UserUtils.getUserId()), item.getBooksNr());
        holder.relative.setOnClickListener(holder.clickEvent);

        // The row's ad view is passed to AdUtils with the shared request, the list position and
        // this class's tag.
        AdUtils.getInst().showAdVerticalList(holder.adView, mAdRequest, position, TAG);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = newView(parent);
        }
        bindView(view, getItem(position), position);

        return view;
    }

    private static class ViewHolder {

        TextView title;
        TextView username;
        TextView dateCreated;
        TextView bookNr;
        TextView slash;
        SimpleDraweeView thumb;
        SimpleDraweeView avatar;
        AdView adView;
        RelativeLayout relative;
        ClickListener clickEvent;
    }

    /**
     * Keeps the values from the last bind and reads them only when tapped, so the launched screen
     * gets the list the row shows at that moment.
     */
    public class ClickListener implements View.OnClickListener {

        private String listId;
        private String listName;
        private boolean isOthers;
        private int totalBooks;

        @Override
        public void onClick(View v) {
            // The activity is started from the tapped view's context and receives the list's id,
            // owner flag, name and book count as extras under the keys below.
            Intent i = new Intent(v.getContext(), ListContainerActivity.class);
            i.putExtra("id", listId);
            i.putExtra("is_others", isOthers);
            i.putExtra("name", listName);
            i.putExtra("total_books", totalBooks);
            v.getContext().startActivity(i);
        }

        /**
         * Overwrites all four values together; bindView calls it before reattaching the listener
         * on every bind.
         */
        public void updatePosition(String id, String name, boolean isOthers, int totalBooks) {
            this.listId = id;
            this.listName = name;
            this.isOthers = isOthers;
            this.totalBooks = totalBooks;
        }

    }
}
