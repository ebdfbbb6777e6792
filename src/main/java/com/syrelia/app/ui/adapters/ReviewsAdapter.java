/*
 * Binds Review items to read-only rows with author avatar, name, optional title, text, rating,
 * date and a share button that opens a share list. newView builds the row, applies fonts and
 * attaches one ButtonClickListener per row, whose last-clicked state lives in two adapter fields
 * shared by all rows. bindView hides the share list, restores the share icon and sets the
 * listener's review id on each bind, so a recycled row never keeps another review's open share
 * list. Rows themselves cannot be selected, since isEnabled returns false for every position.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Review;
import com.syrelia.app.ui.listeners.ButtonClickListener;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.Utils;

import java.util.List;

/** {@link ArrayAdapter} used to show a set of {@link Review} */
public final class ReviewsAdapter extends ArrayAdapter<Review> {

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Shared by all rows through the listener overrides below, so only one last click is
     * remembered for the whole list.
     */
    private View lastClicked = null;
    private View lastClickedButton = null;

    public ReviewsAdapter(Context context, List<Review> objects) {
        super(context, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    private static class ViewHolder {
        SimpleDraweeView userProfileImage;
        TextView username;
        TextView title;
        TextView desc;
        RatingBar rating;
        ImageView share;
        ViewGroup shareList;
        ButtonClickListener click;

        TextView date;
    }

    public View newView(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.item_review, parent, false);

        // Get FontUtils instance
        FontUtils fontUtils = FontUtils.getInst();

        // Find the views
        final ViewHolder holder = new ViewHolder();

        holder.share = (ImageView) view.findViewById(R.id.share);

        holder.rating = (RatingBar) view.findViewById(R.id.rating);

        holder.username = (TextView) view.findViewById(R.id.review_username);
        fontUtils.setBrandonBold(holder.username);

        holder.title = (TextView) view.findViewById(R.id.review_title);
        fontUtils.setDroidSerifBold(holder.title);

        holder.desc = (TextView) view.findViewById(R.id.text_desc);
        fontUtils.setDroidSerif(holder.desc);

        holder.date = (TextView) view.findViewById(R.id.text_date);
        fontUtils.setBrandonReg(holder.date);

        holder.shareList = (ViewGroup) view.findViewById(R.id.list_share);

        // Apply the bold font to every TextView in the share list
        for(int i = 0; i < holder.shareList.getChildCount(); i++) {
            // Only direct children are checked; TextViews nested deeper keep the font from the
            // layout.
            View v = holder.shareList.getChildAt(i);
            if(v instanceof TextView) {
                FontUtils.getInst().setBrandonBold((TextView) v);
            }
        }

        // Two constructor arguments are null; the listener reads and writes its last-clicked views
        // through the adapter fields instead of its own state.
        holder.click = new ButtonClickListener(mContext, null, holder.share, null, holder.shareList) {
            @Override
            public void setLastClickedButton(View view) {
                lastClickedButton = view;
            }

            @Override
            public void setLastClicked(View view) {
                lastClicked = view;
            }

            @Override
            public View getLastClickedButton() {
                return lastClickedButton;
            }

            @Override
            public View getLastClicked() {
                return lastClicked;
            }
        };
        holder.share.setOnClickListener(holder.click);

        holder.userProfileImage = (SimpleDraweeView) view.findViewById(R.id.user_profile_image);

        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Review item) {
        if (view.getTag() != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.username.setText(item.getUserName());
            // A null title removes the title view from the layout; an empty string still shows it.
            if(item.getTitle() != null) {
                holder.title.setText(item.getTitle());
                holder.title.setVisibility(View.VISIBLE);
            }
            else {
                holder.title.setVisibility(View.GONE);
            }
            holder.desc.setText(item.getReviewText());
            holder.rating.setRating(item.getRating());
            // Collapses any share list a recycled row left open and restores the default share
            // icon.
            holder.shareList.setVisibility(View.GONE);
            holder.share.setImageResource(R.drawable.syrelia_button_share);

            // Points the share listener at this review's id.
            holder.click.updateDetails(item.getId());

            // The date is prefixed with "/ " and formatted with the shared Utils.sdfDMY.
            holder.date.setText("/ " + Utils.sdfDMY.format(item.getReviewDate()));

            // Without a profile image the placeholder is shown instead.
            if(item.getUserProfileImage() != null)
                holder.userProfileImage.setImageURI(ImageUtils.getImageUri(item.getUserProfileImage()));
            else
                holder.userProfileImage.setImageResource(R.drawable.syrelia_profile_placeholder);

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
     * Returning false for every position means no row can be selected or clicked as a list item;
     * only the share button inside a row responds.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
