/*
 * Shows the user's books in an expandable list, grouped with their bookmarks, comments or notes,
 * with the kind chosen by an argument at creation. Each kind has a cursor loader query over the
 * content provider and a sync request. A sync writes to the provider, mObserver restarts the
 * loader, and onLoadFinished sorts the books and fills the adapter. When a reload returns as many
 * books as the one before, another sync is requested with that count, so paging continues from the
 * server. Receivers registered in onResume and unregistered in onPause drive the empty view's
 * progress and carry the place to open a book at.
 */
package com.syrelia.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.syrelia.app.R;
import com.syrelia.app.data.ErrorHandlingObserver;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepository;
import com.syrelia.app.data.repositories.bookmarks.BookmarksRepositoryImpl;
import com.syrelia.app.io.QueryBooks;
import com.syrelia.app.io.model.Book;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.sync.download.EpubDownloadReceiver;
import com.syrelia.app.ui.adapters.BaseExpandableContentListAdapter;
import com.syrelia.app.ui.adapters.BookmarksAdapter;
import com.syrelia.app.ui.adapters.CommentsListAdapter;
import com.syrelia.app.ui.adapters.NotesAdapter;
import com.syrelia.app.ui.listeners.EndlessScrollListener;
import com.syrelia.app.ui.listeners.SwipeTouchListListener;
import com.syrelia.app.ui.tablet.BookActivity;
import com.syrelia.app.utils.ContentUtils;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;
import com.syrelia.app.views.EmptyView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment that owns the list, its adapter and empty view, and acts as the LoaderManager callback
 * for every query it runs.
 */
public class ExpandableContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(ExpandableContentFragment.class);
    /**
     * Loader ids used with LoaderManager and in the switches of onCreateLoader, onLoadFinished and
     * doSync; the offline id is used only for the bookmarks type while offline.
     */
    private static final int LOADER_BOOKMARKS = 1;
    private static final int LOADER_COMMENTS = 2;
    private static final int LOADER_NOTES = 3;
    private static final int LOADER_OFFLINE_BOOKS = 18;
    /**
     * Values accepted under FRG_TYPE; 0 is rejected in onCreate as "no type".
     */
    public static final int TYPE_BOOKMARKS = 101;
    public static final int TYPE_COMMENTS = 102;
    public static final int TYPE_NOTES = 103;
    public static final String FRG_TYPE = "frg_type";
    private int mFragmentType = 0;
    /**
     * Stays -1 until onCreate maps the type; it can later move between the offline id and the
     * bookmarks id, and restartLoader always uses its current value.
     */
    private int mLoaderId = -1;
    private ExpandableListView mList;
    private EpubDownloadReceiver mDownloadReceiver;
    private BookmarksLoadingReceiver mBookmarksLoadingReceiver;
    private CommentsLoadingReceiver mCommentsLoadingReceiver;
    private NotesLoadingReceiver mNotesLoadingReceiver;
    private BaseExpandableContentListAdapter mAdapter;
    private EmptyView mEmpty;
    /**
     * Id of the last group that made the endless scroll listener reload; null means no scroll load
     * yet, and restartLoader puts it in the loader arguments under "id".
     */
    private String lastLoaded = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Check incoming arguments
        final Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("No arguments specified");
        }
        // Bundle.getInt returns 0 for a missing key, so a bundle without FRG_TYPE fails the check
        // below.
        mFragmentType = arguments.getInt(FRG_TYPE);
        if (mFragmentType == 0) {
            throw new IllegalArgumentException("No fragment type specified");
        }
        // Each type picks its loader id and its empty view; only the bookmarks empty view has a
        // button, which pops the back stack.
        switch (mFragmentType) {
            case TYPE_BOOKMARKS:
                mLoaderId = LOADER_BOOKMARKS;
                mEmpty = new EmptyView(getActivity(),
                        R.string.empty_bookmarks_title,
                        R.string.empty_bookmarks_subtitle,
                        R.drawable.r_button_discover, mEmptyBookmarksButtonListener);
                break;
            case TYPE_COMMENTS:
                mEmpty = new EmptyView(getActivity(),
                        R.string.empty_kommentare, 0, 0, null);
                mLoaderId = LOADER_COMMENTS;
                break;
            case TYPE_NOTES:
                mEmpty = new EmptyView(getActivity(),
                        R.string.empty_notes, 0, 0, null);
                mLoaderId = LOADER_NOTES;
                break;
        }
        // Progress stays visible until one of the loading receivers hides it.
        mEmpty.showProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_expandable, container, false);
        mList = (ExpandableListView)view.findViewById(R.id.expandable);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Everything registered here must be unregistered in onPause. Receivers are created again
        // on every resume, so each pause unregisters the current instances. notifyForDescendants
        // is true, so changes under any Books child URI also restart the loader, and so do changes
        // to notes (a note deleted on the server's answer).
        activity.getContentResolver().
                registerContentObserver(SyreliaContract.Books.CONTENT_URI, true, mObserver);
        activity.getContentResolver().
                registerContentObserver(SyreliaContract.Notes.CONTENT_URI, true, mObserver);
        // A new receiver is made on each resume, and the child click listeners write the place to
        // open into whichever instance is current.
        mDownloadReceiver = new EpubDownloadReceiver(activity);
        Utils.registerDownloadReceiver(activity, mDownloadReceiver);

        mBookmarksLoadingReceiver = new BookmarksLoadingReceiver();
        Utils.registerLoadingReceiver(activity, mBookmarksLoadingReceiver);

        mCommentsLoadingReceiver = new CommentsLoadingReceiver();
        Utils.registerLoadingReceiver(activity, mCommentsLoadingReceiver);

        mNotesLoadingReceiver = new NotesLoadingReceiver();
        Utils.registerLoadingReceiver(activity, mNotesLoadingReceiver);

        // Notes are cleared and fetched again from offset "0" on every resume instead of reloading
        // the provider; the observer registered above restarts the loader when the sync writes
        // rows.
        if (mLoaderId == LOADER_NOTES) {
            mEmpty.showProgress();
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            doSync(mLoaderId, "0");
        } else {
            // Bookmarks and comments just reread the provider on resume.
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each unregister pairs with a register in onResume; without it the receivers and observer
        // would outlive the pause.
        if(getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
            getActivity().unregisterReceiver(mDownloadReceiver);
            getActivity().unregisterReceiver(mBookmarksLoadingReceiver);
            getActivity().unregisterReceiver(mCommentsLoadingReceiver);
            getActivity().unregisterReceiver(mNotesLoadingReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child click handling and swipe touch depend on the type; comments get no swipe listener
        // and a child click handler that does nothing.
        switch (mFragmentType) {
            case TYPE_BOOKMARKS:
                mAdapter = new BookmarksAdapter(getActivity());
                mList.setOnChildClickListener(mOnBookmarkClickListener);
                mList.setOnTouchListener(new SwipeTouchListListener(mList));
                break;
            case TYPE_COMMENTS:
                mAdapter = new CommentsListAdapter(getActivity());
                mList.setOnChildClickListener(mOnCommentClickListener);
                break;
            case TYPE_NOTES:
                mAdapter = new NotesAdapter(getActivity());
                mList.setOnChildClickListener(mOnNoteClickListener);
                mList.setOnTouchListener(new SwipeTouchListListener(mList));
                break;
        }
        // The empty view is added next to the list in the same parent so setEmptyView can swap
        // between them as the adapter gains or loses groups.
        if(mEmpty != null) {
            ((ViewGroup)mList.getParent()).addView(mEmpty);
            mList.setEmptyView(mEmpty);
        }
        mList.setAdapter(mAdapter);
        mList.setOnGroupClickListener(mOnBookClickListener);
        // Called when scrolling nears the end; returning true reports that a reload was started.
        mList.setOnScrollListener(new EndlessScrollListener(3) {
            @Override
            public boolean onLoad() {
                // With no groups there is no last book id to compare, so nothing is loaded.
                if (mAdapter.getGroupCount() - 1 < 0) {
                    return false;
                }
                String lastId = ((Book)mAdapter.getGroup(mAdapter.getGroupCount() - 1)).getId();
                int bid = -1;
                int lid = -1;
                // The parsed ids are only logged; a non-numeric id, or lastLoaded still null,
                // leaves the value at -1.
                try {
                    bid = Integer.parseInt(lastId);
                    lid = Integer.parseInt(lastLoaded);
                } catch (NumberFormatException e) {}
                LogUtils.LOGE(TAG, "[BID]: " + bid + " [LID]: " + lid);
                if (mEmpty != null) {
                    mList.setEmptyView(mEmpty);
                }
                // A reload happens only when the last group changed since the previous scroll
                // load. Example: last id "42" when lastLoaded is null restarts and stores "42";
                // scrolling to the end again with "42" still last returns false.
                if (!lastId.equals(lastLoaded)){
                    lastLoaded = lastId;
                    restartLoader();
                    return true;
                }
                return false;
            }
        });

        // A new view starts with progress shown and no scroll load recorded.
        mEmpty.showProgress();
        lastLoaded = null;

        // Offline, bookmarks go through the offline loader first and the other types read what the
        // provider already holds; online, a sync from offset "0" fills the provider and the
        // observer reloads.
        if (!Utils.isOnline()) {
            if(mFragmentType == TYPE_BOOKMARKS) {
                mLoaderId = LOADER_OFFLINE_BOOKS;
            }
            restartLoader();
        } else {
            doSync(mLoaderId, "0");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id not handled below.
        CursorLoader loader = null;
        switch (id) {
            case LOADER_BOOKMARKS:
                // Books with more than zero bookmarks and the given content value. Casting the id
                // to INTEGER sorts numerically, so "10" comes before "9" in descending order,
                // which plain text order would reverse.
                String[] args1 = new String[]{"0", "5"};
                loader = new CursorLoader(Utils.getContext(),
                        SyreliaContract.Books.buildWithBookmarksUri(),
                        QueryBooks.PROJECTION_WITH_ALL_WITH_BOOKMARKS,
                        "books.has_bookmarks >? AND books_content.content=?", args1,
                        "CAST (bookmarks.id AS INTEGER) DESC");
                break;
            case LOADER_COMMENTS:
                // Books commented by the current user, newest book id first.
                String[] args2 = new String[]{UserUtils.getUserId(), "10"};
                loader = new CursorLoader(Utils.getContext(),
                        SyreliaContract.Books.buildWithCommentsUri(),
                        QueryBooks.PROJECTION_WITH_ALL_WITH_COMMENTS,
                        "comments.user_id=? AND books_content.content=?", args2,
                        "CAST (books.id AS INTEGER) DESC");
                break;
            case LOADER_NOTES:
                // Books with notes by the current user, newest note id first.
                String[] args3 = new String[]{UserUtils.getUserId(), "19"};
                loader = new CursorLoader(Utils.getContext(),
                        SyreliaContract.Books.buildWithNotesUri(),
                        QueryBooks.PROJECTION_WITH_ALL_WITH_NOTES,
                        "notes.user_id=? AND books_content.content=?", args3,
                        "CAST (notes.id AS INTEGER) DESC");
                break;
            case LOADER_OFFLINE_BOOKS:
                // Offline query with only the content filter, in local _id order.
                String[] args4 = new String[]{"29"};
                loader = new CursorLoader(Utils.getContext(),
                        SyreliaContract.Books.buildWithAllUri(),
                        QueryBooks.PROJECTION_WITH_ALL,
                        "books_content.content=?", args4,
                        "books._id ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A load can finish after the fragment is detached; the adapter is left alone then.
        if (getActivity() == null) {
            return;
        }

        boolean needSyncToLoadMore = false;
        String id = null;
        List<Book> books;
        // An empty or closed cursor changes nothing: the adapter keeps its rows and no sync is
        // requested.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
            books = DatabaseHelper.getInst().getBooksForCursor(cursor);
            if (books == null) {
                return;
            }
            switch (loader.getId()) {
                case LOADER_BOOKMARKS:
                    // Books ordered by the id of their first bookmark, highest first; ids 30 and
                    // 12 give 30 first. A non-numeric id compares as equal, and Collections.sort
                    // is stable, so such books keep the cursor order.
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            try {
                                int a = Integer.parseInt(lhs.getBookmarks().get(0).getId());
                                int b = Integer.parseInt(rhs.getBookmarks().get(0).getId());
                                return b - a;
                            } catch (NumberFormatException e) {
                                return 0;
                            }
                        }
                    });
                    BookmarksRepository repository = BookmarksRepositoryImpl.getInstance(
                            getActivity());
                    for (Book book : books) {
                        // Only offline, each book's bookmarks are merged with the lists the
                        // repository returns for creating and deleting.
                        if (!Utils.isOnline()) {
                            // The callbacks change this list in place on the main thread after the
                            // io work, so they notify the adapter themselves rather than
                            // rebuilding it.
                            final List<Bookmark> bookmarksOfBook = book.getBookmarks();
                            repository.getBookmarksToCreateForBookById(book.getId()).
                                    subscribeOn(Schedulers.io()).
                                    observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ErrorHandlingObserver<List<Bookmark>>("") {
                                @Override
                                public void onNext(List<Bookmark> bookmarks) {
                                    // Bookmarks to create are appended after the loaded ones and
                                    // are not sorted again.
                                    bookmarksOfBook.addAll(bookmarks);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            repository.getBookmarksToDeleteForBookById(book.getId()).subscribeOn(
                                    Schedulers.io()).
                                    observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ErrorHandlingObserver<List<Bookmark>>("") {
                                @Override
                                public void onNext(List<Bookmark> bookmarks) {
                                    // A bookmark to delete matches a loaded one by index, not by
                                    // id.
                                    for (Bookmark deletedBookmark : bookmarks) {
                                        // The break matters: removing from the list while
                                        // iterating over it with for-each would throw on the next
                                        // step. Each deleted entry removes at most one bookmark
                                        // with the same index.
                                        for (Bookmark oldBookmark : bookmarksOfBook) {
                                            if (oldBookmark.getIndex() == deletedBookmark.getIndex()) {
                                                bookmarksOfBook.remove(oldBookmark);
                                                break;
                                            }
                                        }
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            book.setBookmarks(bookmarksOfBook);
                        }
                    }
                    // The adapter is replaced wholesale because each load returns every matching
                    // row, not just a new page.
                    mAdapter.clear();
                    mAdapter.addAll(books);
                    mAdapter.notifyDataSetChanged();
                    // An unchanged count means the provider has nothing new, so the server is
                    // asked for more. Example: previous load 20 books, this load 20 books, so
                    // doSync runs with "20"; once the sync adds rows the next load has more and no
                    // sync follows.
                    if (previousCount == books.size()) {
                        id = "" + previousCount;
                        needSyncToLoadMore = true;
                    }
                    // Stored after the comparison so the next load is measured against this one.
                    previousCount = books.size();
                    break;
                case LOADER_COMMENTS:
                    // Commented books ordered by numeric book id, highest first; non-numeric ids
                    // compare as equal.
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            try {
                                int a = Integer.parseInt(lhs.getId());
                                int b = Integer.parseInt(rhs.getId());
                                return b - a;
                            } catch (NumberFormatException e) {
                                return 0;
                            }
                        }
                    });
                    mAdapter.clear();
                    mAdapter.addAll(books);
                    mAdapter.notifyDataSetChanged();
                    if (previousCount == books.size()) {
                        id = "" + previousCount;
                        needSyncToLoadMore = true;
                    }
                    previousCount = books.size();
                    break;
                case LOADER_NOTES:
                    // Books ordered by the id of their first note, highest first, the same way as
                    // bookmarks.
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            try {
                                int a = Integer.parseInt(lhs.getNotes().get(0).getId());
                                int b = Integer.parseInt(rhs.getNotes().get(0).getId());
                                return b - a;
                            } catch (NumberFormatException e) {
                                return 0;
                            }
                        }
                    });
                    mAdapter.clear();
                    mAdapter.addAll(books);
                    mAdapter.notifyDataSetChanged();
                    if (previousCount == books.size()) {
                        id = "" + previousCount;
                        needSyncToLoadMore = true;
                    }
                    previousCount = books.size();
                    break;
                // The offline pass fills nothing; it switches mLoaderId back to bookmarks and
                // restarts, so the bookmarks query supplies the rows.
                case LOADER_OFFLINE_BOOKS:
                    mLoaderId = LOADER_BOOKMARKS;
                    restartLoader();
                    return;
            }
        }
        // Only set when the count did not change, in which case id holds that count.
        if (needSyncToLoadMore) {
            doSync(loader.getId(), id);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is emptied when the loader's data is reset.
        mAdapter.clear();
    }

    /**
     * restartLoader drops any running loader with this id and runs the query again, which is how
     * every reload here happens.
     */
    private void restartLoader() {
        Bundle args = new Bundle();
        args.putString("id", lastLoaded);
        getLoaderManager().restartLoader(mLoaderId, args, this);
    }

    /**
     * Returns true, so the list does not run its own expand or collapse for the group. Online it
     * opens the book screen; offline only the bookmarks loader opens the book content, from index
     * and position -1.
     */
    private ExpandableListView.OnGroupClickListener mOnBookClickListener
            = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                long id) {
            String bookId = ((Book)mAdapter.getGroup(groupPosition)).getId();
            if (Utils.isOnline()) {
                Intent intent = new Intent(getActivity(), BookActivity.class);
                intent.putExtra("bookId", bookId);
                getActivity().startActivity(intent);
            } else if (mLoaderId == LOADER_BOOKMARKS) {
                ContentUtils.getInst().open(getActivity(), bookId, -1, -1);
            }
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener mOnBookmarkClickListener
            = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {

            // The child comes from the list's own adapter and is cast to Bookmark, so this
            // listener is set only for the bookmarks type.
            Bookmark bookmark = (Bookmark)parent.getExpandableListAdapter().getChild(
                    groupPosition, childPosition);
            LogUtils.LOGE(TAG, "[Bookmark text]: " + bookmark.getText());
            String bookId = ((Book)mAdapter.getGroup(groupPosition)).getId();
            if (Utils.isOnline()) {
                if (getActivity() != null) {
                    LogUtils.LOGE(TAG, "[Open Book][BookId]: " + bookId + " [Index]: " +
                            bookmark.getIndex() + " [Position]: " + bookmark.getPosition());
                    // Index, position and book id go on the current download receiver before the
                    // content is opened at the same place.
                    mDownloadReceiver.setBookmarkIndex(bookmark.getIndex());
                    mDownloadReceiver.setBookmarkPosition(bookmark.getPosition());
                    mDownloadReceiver.setCurrentItemId(bookId);
                    if (mLoaderId == LOADER_BOOKMARKS && !Utils.isOnline()) {
                        ContentUtils.getInst().open(getActivity(), bookId,
                                bookmark.getIndex(), bookmark.getPosition());
                    } else {
                        ContentUtils.getInst().open(getActivity(), bookId,
                                bookmark.getIndex(), bookmark.getPosition());
                    }
                }
            } else {
                // Offline, a bookmark tap shows the no-connection alert instead of opening the
                // book.
                DialogUtils.noInternetAlert(getActivity());
            }
            // Returning false leaves the click unconsumed for the list.
            return false;
        }
    };

    private ExpandableListView.OnChildClickListener mOnCommentClickListener
            = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            // Comment rows have no action; returning false leaves the click to the list.
            return false;
        }
    };

    private ExpandableListView.OnChildClickListener mOnNoteClickListener
            = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {

            // Unlike bookmarks, a note tap opens the book without an online check, using the
            // note's start position as the place.
            Note note = (Note)parent.getExpandableListAdapter().getChild(
                    groupPosition, childPosition);
            LogUtils.LOGE(TAG, "[Note text]: " + note.getNote());
            String bookId = ((Book)mAdapter.getGroup(groupPosition)).getId();
            if (getActivity() != null) {
                LogUtils.LOGE(TAG, "[Open Book][BookId]: " + bookId + " [Index]: " +
                        note.getIndex() + " [Start]: " + note.getStartPosition());
                // The note's index and start position are stored on the download receiver in the
                // bookmark fields.
                mDownloadReceiver.setBookmarkIndex(note.getIndex());
                mDownloadReceiver.setBookmarkPosition(note.getStartPosition());
                mDownloadReceiver.setCurrentItemId(bookId);
                ContentUtils.getInst().open(getActivity(), bookId,
                        note.getIndex(), note.getStartPosition());
            }
            return false;
        }
    };

    /**
     * Maps a loader id to the matching sync call; the first argument is "0" for a fresh fetch or
     * the previous book count when paging, and the offline loader id starts no sync.
     */
    private void doSync(int loader_id, String id) {
        switch (loader_id) {
            case LOADER_COMMENTS:
                SyncServiceHelper.getInst().trySyncCommentedBooks(id, "20");
                break;
            case LOADER_BOOKMARKS:
                SyncServiceHelper.getInst().trySyncBooksWithBookmarks(id, "20");
                break;
            case LOADER_NOTES:
                SyncServiceHelper.getInst().trySyncBooksWithNotes(id, "20");
                break;
        }
    }

    /**
     * Book count of the last finished load; starts at 0, so a first load only syncs for more if it
     * returns no books, which never reaches the comparison.
     */
    private int previousCount;
    /**
     * The Handler is created on the thread that builds the fragment, so onChange runs there; any
     * change under the watched URIs restarts the current loader.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            restartLoader();
        }
    };

    /**
     * Pops every back stack entry, from the first one inclusive, leaving the state before it.
     */
    private View.OnClickListener mEmptyBookmarksButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.popBackStackImmediate(
                        manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    };

    /**
     * Hides the bookmarks progress; the three receivers are all registered for every type.
     */
    private class BookmarksLoadingReceiver extends LoadingReceiver {
        @Override
        public void onLoadEnded(int totalCount) {
            // A nonzero total leaves progress showing; loaded rows then hide the empty view
            // through setEmptyView.
            if (mEmpty != null && totalCount == 0) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle b) {
            if (mEmpty != null) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public String getMethod() {
            // Returns the description of GET_BOOKMARKS to the LoadingReceiver base.
            return ApiMethod.GET_BOOKMARKS.getDescription();
        }

        @Override
        public void onLoadStarted() {

        }
    }

    /**
     * Same progress handling as the bookmarks receiver, for the commented-books method.
     */
    private class CommentsLoadingReceiver extends LoadingReceiver {
        @Override
        public void onLoadEnded(int totalCount) {
            if (mEmpty != null && totalCount == 0) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle b) {
            if (mEmpty != null) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public String getMethod() {
            // Returns the description of GET_COMMENTED_BOOKS to the LoadingReceiver base.
            return ApiMethod.GET_COMMENTED_BOOKS.getDescription();
        }

        @Override
        public void onLoadStarted() {

        }
    }

    /**
     * Same progress handling again, for the notes method.
     */
    private class NotesLoadingReceiver extends LoadingReceiver {
        @Override
        public void onLoadEnded(int totalCount) {
            if (mEmpty != null && totalCount == 0) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public void onInfo(Bundle b) {
            if (mEmpty != null) {
                mEmpty.hideProgress();
            }
        }

        @Override
        public String getMethod() {
            // Returns the description of GET_All_NOTES to the LoadingReceiver base.
            return ApiMethod.GET_All_NOTES.getDescription();
        }

        @Override
        public void onLoadStarted() {

        }
    }
}
