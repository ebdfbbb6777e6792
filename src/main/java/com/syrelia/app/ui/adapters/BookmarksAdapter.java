/*
 * Groups bookmarks under their books in an expandable list: each group is a Book from the
 * inherited mBooks, and its children are that book's bookmark list. Each child row has a swipe
 * marker that slides the text aside to reveal a close control, an edit button that opens a rename
 * dialog, and a dismiss button that deletes the bookmark. A deletion first changes the in-memory
 * list. When online it then asks SyncServiceHelper to sync the removal; when offline it queues the
 * bookmark in the repository instead. A book left with no bookmarks is removed as a group.
 * Listeners capture the group and child positions at bind time, so they depend on
 * notifyDataSetChanged rebinding the rows after each removal.
 */
package com.syrelia.app.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syrelia.app.R;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepository;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepositoryImpl;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.dialogs.RenameBookmarkDialog;
import com.syrelia.app.utils.ImageUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

public class BookmarksAdapter extends BaseExpandableContentListAdapter {

        public BookmarksAdapter(Context ctx) {
            super(ctx);
        }

        /**
         * Removes by index from the book's own bookmark list, so getChild and getChildrenCount see
         * the change at once. Does nothing while mBooks is null.
         */
        @Override
        public void removeChild(int groupPosition, int childPosition) {
            if (mBooks != null) {
                mBooks.get(groupPosition).getBookmarks().remove(childPosition);
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null if mBooks, the book or its bookmark list is null. An index outside the
            // list still throws from get().
            if (mBooks != null && mBooks.get(groupPosition) != null && mBooks.get(groupPosition).getBookmarks() != null && mBooks.get(groupPosition).getBookmarks().get(childPosition) != null) {
                return mBooks.get(groupPosition).getBookmarks().get(childPosition);
            } else {
                return null;
            }

        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // When mBooks is set, the book at groupPosition must have a non-null bookmark list,
            // because it is dereferenced here without a check.
            if (mBooks != null) {
                return mBooks.get(groupPosition).getBookmarks().size();
            }

            return 0;
        }

        /**
         * New listener objects are created on every bind, each capturing this row view and the
         * current positions.
         */
        @Override
        public void bindChildView(ViewHolder holder, int groupPosition, int childPosition, View v) {
            holder.bookmarkImg.setVisibility(View.VISIBLE);
            Bookmark item = (Bookmark) getChild(groupPosition, childPosition);
            holder.bookmarkText.setText(item.getText());
            holder.swipeMarker.setOnClickListener(new OpenContextListener(v));

            holder.swipeMarker.setVisibility(View.VISIBLE);
            holder.editView.setOnClickListener(new EditListener(groupPosition, childPosition));
            holder.dismissView.setOnClickListener(new DismissListener(v, groupPosition, childPosition));



            // Shows the progress value as a percentage, for example 42 becomes "42%".
            holder.bookmarkProgress.setText(String.valueOf(item.getProgress()).concat("%"));
        }

        /**
         * Toggles a child row between closed (text at translation 0) and open (text slid left to
         * uncover the close view).
         */
        private class OpenContextListener implements View.OnClickListener {

            private final View closeView;
            private final View downView;
            private final int animationTime;

            public OpenContextListener(View v) {
                downView = v.findViewById(R.id.layout_bookmark_text);
                closeView = v.findViewById(R.id.image_close);
                // Measuring with UNSPECIFIED lets the close view report its natural width even
                // while it is GONE, so getMeasuredWidth is ready for the slide distance.
                closeView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));

                // The slide uses the platform's short animation duration.
                animationTime = mList.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
            }

            @Override
            public void onClick(View view) {

                // A non-zero translation means the row is open. It slides back, and the close view
                // is hidden only when the animation ends, so it does not vanish mid-slide.
                if (downView.getTranslationX() != 0) {
                    downView.animate().translationX(0).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            closeView.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // The close view is made visible first, then the text slides left by its
                    // width; a 48 px close view gives translationX -48. A null listener drops any
                    // earlier end listener that would otherwise hide the close view.
                    closeView.setVisibility(View.VISIBLE);
                    downView.animate().translationX(-closeView.getMeasuredWidth()).setDuration(animationTime).setListener(null);
                }
            }
        };

        /**
         * Deletes one bookmark when the row's dismiss control is clicked, then closes the row.
         */
        private class DismissListener implements View.OnClickListener {

            private View downView;
            private View closeView;

            private int animationTime;

            private int groupPosition;
            private int childPosition;

            public DismissListener(View v, int groupPosition, int childPosition) {

                downView = v.findViewById(R.id.layout_bookmark_text);
                closeView = v.findViewById(R.id.image_close);
                closeView.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));

                animationTime = mList.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

                this.groupPosition = groupPosition;
                this.childPosition = childPosition;
            }

            @Override
            public void onClick(View v) {

                // The book and the bookmark are read before removeChild, because removal shifts
                // the child indexes.
                Book book = (Book) getGroup(groupPosition);

                Bookmark bookmarkToRemove = (Bookmark) getChild(groupPosition, childPosition);

                // The sync call takes a list of ids; here the list holds only the one bookmark
                // being removed.
                List<String> bookmarkIds = new ArrayList<String>();
                bookmarkIds.add(bookmarkToRemove.getId());
                removeChild(groupPosition, childPosition);
                if (Utils.isOnline()) {
                    SyncServiceHelper.getInst().trySyncRemoveBookmarks(book.getId(), bookmarkIds);
                } else {
                    // Offline: store the bookmark so its deletion can be synced later
                    for (int i = 0; i < bookmarkIds.size(); i++) {
                        bookmarkToRemove.setBookId(book.getId());
                        BookmarksRepository bookmarksRepositoryImpl = BookmarksRepositoryImpl.getInstance(mContext);
                        bookmarksRepositoryImpl.addBookmarkToDelete(bookmarkToRemove)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.computation())
                                .subscribe(new ErrorHandlingObserver("addBookmarkToDelete"));
                    }
                }

                // This is checked after the removal, so removing the last bookmark of a book also
                // removes the book's group.
                if (book.getBookmarks().size() == 0) {
                    LogUtils.LOGE("BookmarksAdapter", "[Removed group][Position]: " + groupPosition);
                    removeGroup(groupPosition);
                }

                // Rebinding gives every row listeners with fresh positions; without it, listeners
                // would keep indexes that point past the removed entry.
                notifyDataSetChanged();

                // Same toggle as OpenContextListener. Since the row was open when dismiss was
                // clicked, this normally slides it back closed.
                if (downView.getTranslationX() != 0) {
                    downView.animate().translationX(0).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            closeView.setVisibility(View.GONE);
                        }
                    });
                } else {
                    closeView.setVisibility(View.VISIBLE);
                    downView.animate().translationX(-closeView.getMeasuredWidth()).setDuration(animationTime).setListener(null);
                }
            }
        };

        /**
         * Opens a rename dialog for the bookmark at the captured positions.
         */
        private class EditListener implements View.OnClickListener {

            private final int groupPosition;
            private final int childPosition;

            public EditListener(int groupPosition, int childPosition) {
                this.groupPosition = groupPosition;
                this.childPosition = childPosition;
            }

            @Override
            public void onClick(View view) {
                // Used only to prefill the dialog. The bookmark is looked up again on submit, at
                // the same positions.
                final Bookmark bookmark = (Bookmark) getChild(groupPosition, childPosition);
                RenameBookmarkDialog dialog = new RenameBookmarkDialog(mContext, new RenameBookmarkDialog.OnSubmitListener() {
                    @Override
                    public void onSubmit(String bookmarkName) {
                        // An empty name changes nothing and only shows an error toast.
                        if (!TextUtils.isEmpty(bookmarkName)) {
                            Bookmark edited = (Bookmark) getChild(groupPosition, childPosition);
                            edited.setText(bookmarkName);
                            // The in-memory text is updated first, then a sync of the new name is
                            // requested by bookmark id.
                            SyncServiceHelper.getInst().trySyncEditBookmark(edited.getId(), bookmarkName);
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(mContext, R.string.bookmark_edit_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                dialog.setText(bookmark.getText());
                dialog.show();
            }
        }

        /**
         * The header shows the cover, authors and title. It passes the current position to the
         * group click listener and checks the count toggle when the group is expanded.
         */
        @Override
        public void bindGroupView(GroupHolder holder, int groupPosition, boolean isExpanded) {
            Book book = (Book) getGroup(groupPosition);
            holder.thumb.setImageURI(ImageUtils.getImageUri(book.getCover(), mContext.getResources().getDimensionPixelSize(R.dimen.header_details_image_width_book)));
            holder.author.setText(book.getAuthorsString());
            holder.title.setText(book.getTitle());
            holder.groupClickListener.updateGroupPosition(groupPosition);
            holder.bookmarksNo.setChecked(isExpanded);

            // The bookmark count chooses the plural form and also fills it, so 3 gives the
            // "bookmarks" form with 3.
            int bookmarks = book.getBookmarks().size();
            holder.bookmarksNo.setText(mContext.getResources().getQuantityString(R.plurals.bookmarks, bookmarks, bookmarks));
        }
    }
