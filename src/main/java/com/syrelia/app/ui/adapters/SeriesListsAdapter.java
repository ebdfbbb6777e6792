/*
 * Shows each Series as a row with its name, book count, cover, first category and an ad slot, and
 * reports taps over EventBus. newView inflates the row, applies the font helpers and stores a
 * ViewHolder that owns one ClickListener for the life of that row view. getView calls bindView on
 * every display, and bindView rewrites the listener's fields, so a recycled row's listener always
 * carries the series it currently shows. A tap posts a BaseEvent of type TYPE_SERIES_LIST_CLICK
 * whose Bundle uses the KEY_ constants below. One ad request made in the constructor serves every
 * row.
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.syrelia.app.R;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.Category;
import com.syrelia.app.io.model.Series;
import com.syrelia.app.utils.AdUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class SeriesListsAdapter extends ArrayAdapter<Series> {

    private Context mContext;
    private static final String TAG = SeriesListsAdapter.class.getSimpleName();

    /**
     * Bundle keys under which the click event carries the series id, name and book count;
     * receivers read the values back with these keys.
     */
    public static final String KEY_SERIES_ID = "series_id";
    public static final String KEY_SERIES_NAME = "series_name";
    public static final String KEY_SERIES_BOOK_NUMBER = "series_book_number";

    private LayoutInflater mInflater;
    /**
     * Built once per adapter and passed to every row's ad, so rows do not create their own
     * requests.
     */
    private AdManagerAdRequest mAdRequest;

    public SeriesListsAdapter(Context context, List<Series> objects) {
        super(context, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mAdRequest = AdUtils.getInst().createAdRequest();
    }

    public View newView(ViewGroup parent) {
        View result = mInflater.inflate(R.layout.item_series, parent, false);

        FontUtils typefaceUtil = FontUtils.getInst();

        ViewHolder holder = new ViewHolder();
        holder.title = result.findViewById(R.id.text_title);
        typefaceUtil.setDroidSerifBold(holder.title);
        holder.bookNr = result.findViewById(R.id.text_books_number);
        typefaceUtil.setDroidSerif(holder.bookNr);
        holder.thumb = result.findViewById(R.id.image_thumb);
        holder.category = result.findViewById(R.id.text_category);
        typefaceUtil.setBrandonMed(holder.category);
        holder.relative = result.findViewById(R.id.relative_layout);
        // Created once per row view and then reused, so scrolling does not allocate a new listener
        // for each bind.
        holder.clickEvent = new ClickListener();
        holder.adView = result.findViewById(R.id.item_readinglist_vertical_adview);
        result.setTag(holder);
        return result;
    }

    public void bindView(View view, Series item, int position) {
        // A view without a holder tag was not built by newView; it is returned unbound rather than
        // cast.
        if (view.getTag() == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(item.getName());
        // getQuantityString selects the plural form of the book_number resource for
        // getTotalBooks(), and String.format then puts that same count into the chosen text.
        holder.bookNr.setText(String.format(mContext.getResources().getQuantityString(R.plurals.book_number, item
            .getTotalBooks()), item.getTotalBooks()));

        holder.thumb.setImageURI(ImageUtils.getImageUri(item.getCover(), getContext()
            .getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));

        // Only the first category is shown; with a null or empty list the category text is
        // cleared.
        if (item.getCategoriesList() != null && !item.getCategoriesList().isEmpty()) {
            holder.category.setText(((Category) item.getCategoriesList().get(0)).getName());
        } else {
            holder.category.setText("");
        }

        // The listener is refreshed before it is attached, so a tap on a recycled row reports this
        // item and not the one previously shown there.
        holder.clickEvent.updatePosition(item.getId(), item.getName(), item.getTotalBooks());
        holder.relative.setOnClickListener(holder.clickEvent);

        // The row's ad view is passed to AdUtils along with the shared request, the list position
        // and this class's tag.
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

        SimpleDraweeView thumb;
        TextView title;
        TextView bookNr;
        TextView category;
        RelativeLayout relative;
        ClickListener clickEvent;
        AdView adView;
    }

    /**
     * Holds the values from the last bind and reads them only when tapped, so the Bundle reflects
     * whatever the row showed at that moment.
     */
    public class ClickListener implements View.OnClickListener {

        private String seriesId;
        private String seriesName;
        private int booksNumber;

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_SERIES_ID, seriesId);
            bundle.putString(KEY_SERIES_NAME, seriesName);
            bundle.putInt(KEY_SERIES_BOOK_NUMBER, booksNumber);
            EventBus.getDefault().post(new BaseEvent(BaseEvent.TYPE_SERIES_LIST_CLICK, bundle));
        }

        /**
         * Overwrites all three values together; bindView calls it on every bind before reattaching
         * the listener.
         */
        public void updatePosition(String id, String name, int booksNumber) {
            this.seriesId = id;
            this.seriesName = name;
            this.booksNumber = booksNumber;
        }

    }
}
