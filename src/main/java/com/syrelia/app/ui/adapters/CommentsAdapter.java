/*
 * Shows Comment items as rows with the commenter's name, the comment text, a date and a profile
 * image, plus a share button that toggles a share panel. newView inflates the layout and sets
 * fonts, including on the share panel's TextView children. It also creates an anonymous
 * ButtonClickListener whose last-clicked getters and setters read and write the adapter's own
 * fields, so every row shares one record of the last clicked views. bindView collapses the share
 * panel and resets the share icon on each bind. Rows are disabled for list selection.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Comment;
import com.syrelia.app.ui.listeners.ButtonClickListener;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.Utils;

import java.util.List;

public final class CommentsAdapter extends ArrayAdapter<Comment> {

    private LayoutInflater mInflater;
    private Context mContext;

    public CommentsAdapter(Context context, List<Comment> comments) {
        super(context, 0, comments);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    private static class ViewHolder {
        public ImageView share;
        public TextView title;
        public TextView desc;
        public TextView date;
        public ViewGroup shareList;
        public ButtonClickListener click;
        SimpleDraweeView userProfileImage;
    }

    public View newView(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_comment, parent, false);
        FontUtils fontUtils = FontUtils.getInst();
        ViewHolder holder = new ViewHolder();

        holder.share = (ImageView) v.findViewById(R.id.share);

        holder.title = (TextView) v.findViewById(R.id.text_title);
        fontUtils.setBrandonBold(holder.title);

        holder.desc = (TextView) v.findViewById(R.id.text_desc);
        fontUtils.setDroidSerif(holder.desc);

        holder.date = (TextView) v.findViewById(R.id.text_date);
        fontUtils.setBrandonReg(holder.date);

        holder.shareList = (ViewGroup) v.findViewById(R.id.list_share);
        // Only direct children of the share panel that are TextViews get the bold font.
        for (int i = 0; i < holder.shareList.getChildCount(); i++) {
            View view = holder.shareList.getChildAt(i);
            if (view instanceof TextView) {
                FontUtils.getInst().setBrandonBold((TextView) view);
            }
        }

        // The overrides keep the click state in the adapter's fields, not in the listener, so it
        // is shared across rows.
        holder.click = new ButtonClickListener(mContext, null, holder.share, null, holder.shareList) {

            @Override
            public void setLastClickedButton(View button) {
                lastClickedButton = button;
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
        holder.userProfileImage = (SimpleDraweeView) v.findViewById(R.id.user_profile_image);


        v.setTag(holder);

        return v;
    }

    /**
     * Written and read only through the row listeners' overrides, so they hold the last clicked
     * views across all rows.
     */
    private View lastClicked = null;
    private View lastClickedButton = null;

    public void bindView(View v, Comment comment) {
        if (v.getTag() != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.title.setText(comment.getUserName());
            holder.desc.setText(comment.getCommentText());
            // The panel is collapsed and the icon reset so a recycled row does not keep the
            // previous comment's open share state.
            holder.shareList.setVisibility(View.GONE);
            holder.share.setImageResource(R.drawable.syrelia_button_share);
            // The listener is pointed at the current comment's id on every bind.
            holder.click.updateDetails(comment.getId());
            // The date follows a "/ " separator, giving "/ " plus the day-month-year format.
            holder.date.setText("/ " + Utils.sdfDMY.format(comment.getCommentDate()));
            // A null profile image falls back to the placeholder drawable.
            if (comment.getUserProfileImage() != null) {
                holder.userProfileImage.setImageURI(ImageUtils.getImageUri(comment.getUserProfileImage()));
            } else {
                holder.userProfileImage.setImageResource(R.drawable.syrelia_profile_placeholder);
            }
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(parent);
        }
        bindView(view, getItem(position));
        return view;
    }

    /**
     * Every row returns false, so the list treats none as clickable; the share button still
     * handles its own clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
