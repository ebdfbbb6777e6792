/*
 * Shows books as groups of an expandable list, each with its comments as text-only children. The
 * group header shows cover, authors, title and a comment count through the shared holder's
 * bookmarksNo toggle, checked while expanded. No child row is selectable.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.View;

import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Comment;
import com.syrelia.app.utils.ImageUtils;

/**
 *  Grupare comentarii:
 *  Child = Comentariu
 *  Parinte = Carte
 */
public class CommentsListAdapter extends BaseExpandableContentListAdapter {

    public CommentsListAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Removes by index from the book's own comment list; does nothing while mBooks is null.
     */
    @Override
    public void removeChild(int groupPosition, int childPosition) {
        if (mBooks != null) {
            mBooks.get(groupPosition).getComments().remove(childPosition);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only mBooks is checked for null. A null book or comment list, or an index outside the
        // list, throws.
        if (mBooks != null) {
            return mBooks.get(groupPosition).getComments().get(childPosition);
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mBooks != null) {
            return mBooks.get(groupPosition).getComments().size();
        }
        return 0;
    }


    /**
     * Returns false for every child, so comment rows never take selection.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void bindGroupView(GroupHolder holder, int groupPosition, boolean isExpanded) {
        Book book = (Book) getGroup(groupPosition);
        holder.thumb.setImageURI(ImageUtils.getImageUri(book.getCover(), mContext.getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
        holder.author.setText(book.getAuthorsString());
        holder.title.setText(book.getTitle());
        holder.groupClickListener.updateGroupPosition(groupPosition);
        holder.bookmarksNo.setChecked(isExpanded);

        // The comment count picks and fills the plural form, so 2 gives the "comments" form with
        // 2.
        int comments = book.getComments().size();
        holder.bookmarksNo.setText(mContext.getResources().getQuantityString(R.plurals.comments, comments, comments));
    }

    @Override
    public void bindChildView(ViewHolder holder, int groupPosition, int childPosition, View view) {
        // The comment icon is shown, and the text goes into the holder's bookmarkText view.
        holder.commentImg.setVisibility(View.VISIBLE);
        Comment item = (Comment) getChild(groupPosition, childPosition);
        holder.bookmarkText.setText(item.getCommentText());
    }
}
