/*
 * Shows notes grouped under their books in an expandable list. Groups are books from mBooks and
 * children are each book's notes. bindGroupView and bindChildView fill the holders and attach new
 * click listeners that capture the group and child positions at bind time. Those listeners slide a
 * note row open, edit a note through a dialog or delete it. Edits and deletions change the local
 * Book objects, send the change through SyncServiceHelper and then call notifyDataSetChanged, so
 * rows rebind with fresh positions.
 */
package com.syrelia.app.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syrelia.app.R;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.dialogs.RenameNoteDialog;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class NotesAdapter extends BaseExpandableContentListAdapter {
    public NotesAdapter(Context context) {
        super(context);
    }

    /**
     * Removes only from the in-memory notes list. Removing the emptied book group is left to
     * DismissListener.
     */
    @Override
    public void removeChild(int groupPosition, int childPosition) {
        if (mBooks != null) {
            mBooks.get(groupPosition).getNotes().remove(childPosition);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null, and the children count returns 0, while no books are set. bindChildView
        // casts this result without checking.
        if (mBooks != null) {
            return mBooks.get(groupPosition).getNotes().get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mBooks != null) {
            return mBooks.get(groupPosition).getNotes().size();
        } else {
            return 0;
        }
    }

    @Override
    public void bindChildView(ViewHolder holder, int groupPosition, int childPosition, View view) {
        holder.noteImg.setVisibility(View.VISIBLE);
        Note n = (Note) getChild(groupPosition, childPosition);

        holder.bookmarkText.setText(n.getNote());
        // New listeners are created on every bind so the captured positions always match the row
        // currently shown.
        holder.swipeMarker.setOnClickListener(new OpenContextListener(view));
        holder.swipeMarker.setVisibility(View.VISIBLE);
        holder.editView.setOnClickListener(new EditListener(groupPosition, childPosition));
        holder.dismissView.setOnClickListener(new DismissListener(groupPosition, childPosition));
        // Progress is shown as a whole percentage string, for example 42 becomes "42%".
        holder.bookmarkProgress.setText(n.getProgress() + "%");
    }

    @Override
    public void bindGroupView(GroupHolder holder, int groupPosition, boolean isExpanded) {
        Book b = (Book) getGroup(groupPosition);
        holder.thumb.setImageURI(ImageUtils.getImageUri(b.getCover(), mContext.getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)
        ));

        holder.author.setText(b.getAuthorsString());
        holder.title.setText(b.getTitle());
        holder.groupClickListener.updateGroupPosition(groupPosition);
        // The checked state mirrors whether the group is expanded.
        holder.bookmarksNo.setChecked(isExpanded);
        // The note count both selects the plural form and fills the format argument.
        int quantity = b.getNotes().size();
        holder.bookmarksNo.setText(
                mContext.getResources().getQuantityString(R.plurals.notes, quantity, quantity));
    }

    /**
     * Toggles a note row between closed and slid left by the close view's width, which exposes the
     * close view.
     */
    private class OpenContextListener implements View.OnClickListener {

        private final View downView;
        private final View closeView;
        private final int animationTime;

        public OpenContextListener(View container) {
            this.downView = container.findViewById(R.id.layout_bookmark_text);
            this.closeView = container.findViewById(R.id.image_close);

            // Measured up front with unspecified specs so its width is known before the view is
            // first shown.
            closeView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
            animationTime = mList.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        @Override
        public void onClick(View v) {
            // A non-zero offset means the row is open. It slides back to 0, and the close view is
            // hidden only after the animation ends.
            if (downView.getTranslationX() != 0) {
                downView
                        .animate()
                        .translationX(0)
                        .setDuration(animationTime)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                closeView.setVisibility(View.GONE);
                            }
                        });
            } else {
                closeView.setVisibility(View.VISIBLE);
                // The listener is cleared so an earlier close animation's end callback cannot hide
                // the close view that was just shown.
                downView.animate().translationX(-closeView.getMeasuredWidth()).setDuration(animationTime).setListener(null);
            }
        }

    }

    private class EditListener implements View.OnClickListener {
        private final int groupPosition;
        private final int childPosition;

        public EditListener(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(final View v) {
            // Supplies only the dialog's starting text. The submit callback reads the note again
            // at the same captured positions.
            Note note = (Note) getChild(groupPosition, childPosition);
            RenameNoteDialog renameNoteDialog = new RenameNoteDialog(mContext, new RenameNoteDialog.OnSubmitListener() {
                @Override
                public void onSubmit(String text) {
                    // Null or empty text leaves the note unchanged and shows an error toast
                    // instead.
                    if (text != null && !"".equals(text)) {
                        Note note = (Note) getChild(groupPosition, childPosition);
                        note.setNote(text);
                        SyncServiceHelper.getInst().trySyncEditNote(note.getId(), text);
                        // The local note is updated before the refresh, so the list shows the new
                        // text at once.
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(mContext, R.string.note_edit_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            renameNoteDialog.setText(note.getNote());
            renameNoteDialog.show();
        }
    }

    private class DismissListener implements View.OnClickListener {
        private final int groupPosition;
        private final int childPosition;

        public DismissListener(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(final View v) {
            // Group, note and id are read before removeChild, because the removal shifts the
            // following notes down one position.
            Book book = (Book) getGroup(groupPosition);
            Note note = (Note) getChild(groupPosition, childPosition);
            List<String> bookmarks = new ArrayList<>();
            bookmarks.add(note.getId());
            removeChild(groupPosition, childPosition);
            SyncServiceHelper.getInst().trySyncRemoveNotes(book.getId(), bookmarks);
            LogUtils.LOGE("NotesAdapter", "[Book][Id]: " + book.getId() + " [Notes size]: " + book.getNotes().size());
            // A book left with no notes loses its group as well, for example after deleting the
            // only note of the book at group 0.
            if (book.getNotes().size() == 0) {
                LogUtils.LOGE("NotesAdapter", "[Removed group][Position]: " + groupPosition);
                removeGroup(groupPosition);
            }
            // Forces a rebind, which gives every row listeners with positions that match the
            // shrunken lists.
            notifyDataSetChanged();
        }
    }
}
