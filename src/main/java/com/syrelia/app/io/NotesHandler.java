/*
 * Applies note changes to the local Notes table after the server replies, chosen by the ApiMethod
 * given at construction. Removals and edits are built from the request parameters; an added note
 * comes from the reply. Each case has its own helper that appends to the batch, and other methods
 * produce nothing.
 */
package com.syrelia.app.io;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import com.syrelia.app.provider.SyreliaContract;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class NotesHandler extends SimpleJsonHandler {
    private Bundle mParams;
    private ApiMethod mMethod;

    public NotesHandler(Bundle params, ApiMethod method) {
        super();
        mParams = params;
        mMethod = method;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            LogUtils.LOGE(TAG, "Response: " + json);
            final JSONObject response = new JSONObject(json);
            // A failed note removal without error messages is still applied locally
            boolean isError = response.getJSONArray("error").length() > 0 ? false
                    : !response.getBoolean("success") && mMethod == ApiMethod.REMOVE_NOTES;

            // Worked cases for REMOVE_NOTES: success false with an empty "error" array still
            // deletes locally, while success false with one error message goes to handleErrors
            // instead.
            if (response.getBoolean("success") || isError) {
                switch (mMethod) {
                    case REMOVE_NOTES:
                        handleRemoveNotes(batch);
                        break;

                    case ADD_NOTE:
                        // HandlerHelper.parseNote turns the returned note object into its database
                        // operation.
                        JSONObject newNote = response.getJSONObject("response");
                        if (newNote != null) {
                            handleAddNote(batch, newNote);
                        }
                        break;

                    case EDIT_NOTE:
                        handleUpdateNote(batch);
                        break;
                    default:
                        break;
                }
            } else {
                HandlerHelper.handleErrors(response);
            }
        } catch (final JSONException e) {
            LogUtils.LOGE(TAG, "JSONException", e);
        }
        return batch;
    }

    /**
     * Each delete matches both the book id and the note id, so a note with the same id under
     * another book is left alone.
     */
    private void handleRemoveNotes(ArrayList<ContentProviderOperation> batch) {
        if (mParams == null) {
            return;
        }
        ArrayList<String> noteIds = mParams.getStringArrayList("noteIds");
        String bookId = mParams.getString("bookId");

        // Needs mParams to hold a "noteIds" list and a "bookId"; an empty list adds no operations.
        for (String noteId : noteIds) {
            String[] args = new String[] {bookId, noteId};
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(SyreliaContract.Notes.CONTENT_URI);
            builder.withSelection("book_id=? AND id=?", args);
            batch.add(builder.build());
        }
    }
    
    private void handleAddNote(ArrayList<ContentProviderOperation> batch, JSONObject jsonObject) {
        jsonObject.getString("book_id");

        HandlerHelper.parseNote(batch, jsonObject);
    }

    /**
     * Edits only the note text, selected by the "noteId" parameter, with the new body taken from
     * "text".
     */
    private void handleUpdateNote(ArrayList<ContentProviderOperation> batch) {
        if (mParams == null) {
            return;
        }
        String[] args = new String[] {mParams.getString("noteId")};
        String noteBody = mParams.getString("text");

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(SyreliaContract.Notes.CONTENT_URI);
        builder.withSelection("id=?", args);
        builder.withValue("note", noteBody);
        batch.add(builder.build());
    }
}
