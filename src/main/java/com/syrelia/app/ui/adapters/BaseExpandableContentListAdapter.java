/*
 * Adapts a list of Book objects into the groups of an ExpandableListView, and leaves child
 * binding, child removal and group binding to subclasses. getGroupView and getChildView inflate a
 * row once, cache its widgets in a holder stored as the view tag, and then pass the holder to the
 * abstract bind method. The list view is taken from the parent on the first group inflation.
 * removeGroup and the toggle listener share it, and the listener expands or collapses a group when
 * its count button is checked. Group ids come from each book's id, so an id follows the book
 * rather than its index.
 */
package com.syrelia.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.Lists;

import java.util.List;

/**
 * An expandable list adapter that manages expandable parents.
 */
public abstract class BaseExpandableContentListAdapter extends BaseExpandableListAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Group data, where index i is group position i. It starts as an empty list, and the null
     * checks below keep the accessors from throwing if a subclass sets it to null.
     */
    protected List<Book> mBooks;
    /**
     * Set only in getGroupView when a new group row is inflated, so it stays null until the first
     * group view has been created.
     */
    protected ExpandableListView mList;

    public BaseExpandableContentListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mBooks = Lists.newArrayList();
    }

    /**
     * Removes the book at groupPosition and refreshes the list; each later group moves up one
     * position.
     */
    public void removeGroup(int groupPosition) {
        if (mBooks != null) {
            if (mList.isGroupExpanded(groupPosition)) {
                // If the group being removed is expanded, we need to remove it from the expanded list first.
                mList.collapseGroup(groupPosition);
            }

            mBooks.remove(groupPosition);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes all the items of the adapter.
     */
    public void clear() {
        // Unlike removeGroup, this does not call notifyDataSetChanged, so the list view shows the
        // change only after the caller notifies the adapter.
        if (mBooks != null) {
            mBooks.clear();
        }
    }

    /**
     * Adds all the items into the adapter.
     */
    public void addAll(List<Book> items) {
        if (mBooks != null) {
            // As with clear, no refresh is triggered here, and the caller must notify the adapter
            // afterwards.
            mBooks.addAll(items);
        }
    }

    /**
     * @return true if there are no items, false otherwise.
     */
    public boolean isEmpty() {
        return mBooks == null || mBooks.size() == 0;
    }

    public abstract void removeChild(int groupPosition, int childPosition);

    @Override
    public Object getGroup(int groupPosition) {
        if (mBooks != null) {
            return mBooks.get(groupPosition);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Hashes the book's id so the group id follows the book, not its index; a book with a null
        // id throws here.
        return mBooks.get(groupPosition).getId().hashCode();
    }

    @Override
    public int getGroupCount() {
        if (mBooks != null) {
            return mBooks.size();
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is given, so the fonts and lookups run once
        // per row; recycled rows reuse the holder in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            final FontUtils fontUtils = FontUtils.getInst();
            convertView = mInflater.inflate(R.layout.item_bookmark, parent, false);
            holder.bookmarkText = (TextView) convertView.findViewById(R.id.bookmark_text);
            holder.bookmarkLayout = convertView.findViewById(R.id.layout_bookmark_text);
            fontUtils.setDroidSerifItalic(holder.bookmarkText);
            holder.bookmarkImg = (ImageView) convertView.findViewById(R.id.bookmark_img);
            holder.commentImg = convertView.findViewById(R.id.comment_img);
            holder.noteImg = convertView.findViewById(R.id.note_img);
            holder.dismissView = convertView.findViewById(R.id.image_delete);
            holder.editView = convertView.findViewById(R.id.image_edit);
            holder.swipeMarker = convertView.findViewById(R.id.item_book_marker);
            holder.bookmarkProgress = (TextView) convertView.findViewById(R.id.bookmark_progress);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Subclasses must set every widget they use on each call, because the row may be recycled
        // from a different child.
        bindChildView(holder, groupPosition, childPosition, convertView);

        return convertView;
    }

    public abstract void bindChildView(ViewHolder holder, int groupPosition, int childPosition, View convertView);

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id, so group 2, child 5 gives 2 * 1000 + 5 = 2005; ids
        // stay distinct only while each group has fewer than 1000 children.
        return (groupPosition * 1000L) + childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;

        if (convertView == null) {
            holder = new GroupHolder();
            final FontUtils fontUtils = FontUtils.getInst();
            convertView = mInflater.inflate(R.layout.item_bookmark_group, parent, false);
            // Each group row gets its own listener, wired to the count toggle once; it acts on
            // whichever group position it was last given.
            holder.groupClickListener = new OnGroupClickListener();
            holder.thumb = (SimpleDraweeView) convertView.findViewById(R.id.image_thumb);
            holder.author = (TextView) convertView.findViewById(R.id.text_author);
            fontUtils.setDroidSerif(holder.author);
            holder.bookmarksNo = (ToggleButton) convertView.findViewById(R.id.bookmark_no);
            holder.bookmarksNo.setOnCheckedChangeListener(holder.groupClickListener);
            fontUtils.setBrandonMed(holder.bookmarksNo);
            holder.title = (TextView) convertView.findViewById(R.id.text_title);
            fontUtils.setDroidSerifBold(holder.title);
            // The cast requires this adapter to be attached to an ExpandableListView.
            mList = (ExpandableListView) parent;

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        bindGroupView(holder, groupPosition, isExpanded);

        return convertView;
    }

    public abstract void bindGroupView(GroupHolder holder, int groupPosition, boolean isExpanded);

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public List<Book> getItems() {
        return mBooks;
    }

    /**
     * Widget cache for one child row, stored as that row's tag.
     */
    protected static class ViewHolder {
        TextView bookmarkText;
        View bookmarkLayout;
        ImageView bookmarkImg;
        View commentImg, noteImg, dismissView, editView, swipeMarker;
        TextView bookmarkProgress;
    }

    protected static class GroupHolder {
        SimpleDraweeView thumb;
        TextView title;
        TextView author;
        ToggleButton bookmarksNo;
        OnGroupClickListener groupClickListener;
    }

    /**
     * Turns the count toggle into an expand or collapse of the group it was last pointed at, and
     * does nothing while mList is still null.
     */
    protected class OnGroupClickListener implements CompoundButton.OnCheckedChangeListener {

        private int mGroupPos;

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mList != null) {
                if (isChecked) {
                    mList.expandGroup(mGroupPos);
                } else {
                    mList.collapseGroup(mGroupPos);
                }
            }
        }

        /**
         * Group rows are recycled, so this must be refreshed on every bind; otherwise the toggle
         * would act on a group the row no longer shows.
         */
        public void updateGroupPosition(int groupPosition) {
            mGroupPos = groupPosition;
        }
    }
}
