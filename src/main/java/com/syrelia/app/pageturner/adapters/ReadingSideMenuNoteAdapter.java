/*
 * Binds each note row and wires its three controls anew on every call, so a recycled row's
 * listeners act on the note now at that position. The row first returns to its closed state; the
 * marker then toggles it by shifting the text layout left by the close view's width.
 */
package com.syrelia.app.pageturner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Note rows of the reader's side menu: the note text and its progress. The marker slides the row
 * open to show edit (through DialogUtils.showEditNoteDialog) and delete (removed from the book on
 * the server and from this list). The row's buttons are not focusable, so taps on the row still
 * reach the list.
 */
public class ReadingSideMenuNoteAdapter extends ArrayAdapter<Note> {

    /**
     * Only used to tell the sync call which book the deleted note belongs to.
     */
    private final String bookId;

    public ReadingSideMenuNoteAdapter(Context context, String bookId) {
        super(context, R.layout.item_bookmark);
        this.bookId = bookId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bookmark, parent, false);
        }
        // Final so the click listeners below can capture the note and views of this bind.
        final Note note = getItem(position);
        final View textLayout = convertView.findViewById(R.id.layout_bookmark_text);
        final View closeView = convertView.findViewById(R.id.image_close);
        // A recycled row may have been left open.
        textLayout.setTranslationX(0);
        // Hiding the close view too keeps translation and visibility in step, which the marker's
        // toggle relies on.
        closeView.setVisibility(View.GONE);

        convertView.findViewById(R.id.note_img).setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.bookmark_text)).setText(note.getNote());
        ((TextView) convertView.findViewById(R.id.bookmark_progress))
                .setText(Math.round(note.getProgress()) + "%");

        View marker = convertView.findViewById(R.id.item_book_marker);
        marker.setVisibility(View.VISIBLE);
        marker.setFocusable(false);
        marker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero shift means the row is open, so this click closes it; otherwise it
                // opens.
                if (textLayout.getTranslationX() != 0) {
                    textLayout.setTranslationX(0);
                    closeView.setVisibility(View.GONE);
                } else {
                    closeView.setVisibility(View.VISIBLE);
                    // The close view was GONE, so it has no laid-out width yet; measuring
                    // unspecified gives its natural width, e.g. 120 px, and the text then shifts
                    // by -120.
                    closeView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    textLayout.setTranslationX(-closeView.getMeasuredWidth());
                }
            }
        });

        View edit = convertView.findViewById(R.id.image_edit);
        edit.setFocusable(false);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showEditNoteDialog(getContext(), ReadingSideMenuNoteAdapter.this, note);
            }
        });

        View delete = convertView.findViewById(R.id.image_delete);
        delete.setFocusable(false);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> noteIds = new ArrayList<>();
                noteIds.add(note.getId());
                // The note is dropped from the list as soon as this call returns; its result is
                // not checked here.
                SyncServiceHelper.getInst().trySyncRemoveNotes(bookId, noteIds);
                // ArrayAdapter.remove also notifies the list, so the row disappears without a
                // separate refresh.
                remove(note);
            }
        });
        return convertView;
    }
}
