/*
 * Shows a list of bookmarks or notes for a book, switched by two radio buttons, and sends the
 * chosen item back to the hosting ReadingActivity, which then hides this menu. The lists come
 * through the setters before the fragment is added, and the book id comes through the "book_id"
 * argument. When the view is created it shows bookmarks and asks for a bookmark sync for the book.
 */
package com.syrelia.app.pageturner.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.syrelia.app.R;
import com.syrelia.app.io.model.Bookmark;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.pageturner.adapters.ReadingSideMenuBookmarkAdapter;
import com.syrelia.app.pageturner.adapters.ReadingSideMenuNoteAdapter;
import com.syrelia.app.sync.SyncServiceHelper;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ReadingSideMenuFragment extends RoboFragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    public static final String KEY_BOOK_ID = "book_id";
    @InjectView(R.id.reading_sidemenu_bookmarks_button)
    RadioButton bookmarksRadioButton;
    @InjectView(R.id.reading_sidemenu_notes_button)
    RadioButton notesRadioButton;
    @InjectView(R.id.reading_sidemenu_listview)
    ListView listView;
    private ArrayAdapter adapter;
    private List<Note> notes;
    private List<Bookmark> bookmarks;
    private String bookId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bookmarksRadioButton.setOnCheckedChangeListener(this);
        notesRadioButton.setOnCheckedChangeListener(this);
        listView.setOnItemClickListener(this);
        // Runs before bookId is read; the bookmark adapter is built without the book id, while the
        // notes adapter needs it.
        showBookmarks();

        if (getArguments() != null) {
            bookId = getArguments().getString(KEY_BOOK_ID);
        }

        // bookId is still null here when the fragment was given no arguments.
        SyncServiceHelper.getInst().trySyncBookmarksForBook(bookId);


    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button acts; the button unchecked by the same switch reports
        // false and is ignored.
        if (isChecked) {
            if (buttonView.getId() == R.id.reading_sidemenu_bookmarks_button) {
                showBookmarks();
            } else {
                showNotes();
            }
        }
    }

    /**
     * A new adapter is made on each switch and replaces the previous list.
     */
    private void showNotes() {
        adapter = new ReadingSideMenuNoteAdapter(getActivity(), bookId);
        listView.setAdapter(adapter);
        if (notes != null) {
            adapter.addAll(notes);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the first bookmark of each text by comparing every bookmark with those already kept,
     * so texts [a, b, a] show as [a, b]; a null or empty list leaves the new adapter empty.
     */
    private void showBookmarks() {

        adapter = new ReadingSideMenuBookmarkAdapter(getActivity());
        listView.setAdapter(adapter);
        if (bookmarks != null && bookmarks.size() > 0) {

            ArrayList<Bookmark> bookmarksUniq = new ArrayList<>();
            bookmarksUniq.add(bookmarks.get(0));
            boolean isEquals = false;

            for (int i = 1; i < bookmarks.size(); i++) {
                isEquals = false;
                for (Bookmark tmpList : bookmarksUniq) {
                    if (tmpList.getText().equals(bookmarks.get(i).getText()))
                        isEquals = true;
                }
                if (!isEquals)
                    bookmarksUniq.add(bookmarks.get(i));
            }
            if (bookmarksUniq.size() > 0)
                adapter.addAll(bookmarksUniq);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item's type decides where to go: anything that is not a Note is cast to Bookmark,
        // and the menu is hidden after either jump.
        if (listView.getItemAtPosition(position) instanceof Note) {
            Note note = (Note) listView.getItemAtPosition(position);
            ((ReadingActivity) getActivity()).goToNote(note);
        } else {
            Bookmark bookmark = (Bookmark) listView.getItemAtPosition(position);
            ((ReadingActivity) getActivity()).goToBookmark(bookmark);
        }
        ((ReadingActivity) getActivity()).hideSideMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reading_sidemenu, container, false);
    }


    /**
     * Must be called before the view is created, because the list is read only when bookmarks are
     * shown.
     */
    public void setBookmarks(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }
}
