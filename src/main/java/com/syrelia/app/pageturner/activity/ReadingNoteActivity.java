/*
 * Collects the text of a note for a range of a book, with the range passed in the launching
 * intent, and sends it through SyncServiceHelper as an add-note sync. A loading receiver
 * registered between onResume and onPause waits for the add-note call to end. It then returns the
 * launching intent, with the typed text added as selected_text, as an OK result and closes the
 * activity.
 */
package com.syrelia.app.pageturner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class ReadingNoteActivity extends RoboActivity implements View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(ReadingNoteActivity.class.getName());
    @InjectView(R.id.create_note_edittext)
    EditText noteEditText;
    @InjectView(R.id.create_note_close_button)
    Button closeButton;
    @InjectView(R.id.create_note_finish_button)
    TextView finishButtonTextView;
    private String bookId;
    private int from;
    private int to;
    private double progress;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_create_note);
        finishButtonTextView.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The intent is kept so that onLoadEnded can add the text and return the same extras
        // (bookId, from, to, progress, index) as the result.
        data = getIntent();
        bookId = data.getStringExtra("bookId");
        from = data.getIntExtra("from", 0);
        to = data.getIntExtra("to", 0);
        progress = data.getDoubleExtra("progress", 0);
        index = data.getIntExtra("index", 0);

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.create_note_finish_button:
                sendNote();
                break;
            case R.id.create_note_close_button:
                finish();
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on each resume; it is unregistered in onPause, so an end of
        // loading that arrives while paused is not received.
        mCreateNoteLoadingReceiver = new CreateNoteLoadingReceiver();

        Utils.registerLoadingReceiver(this, mCreateNoteLoadingReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mCreateNoteLoadingReceiver);
    }

    private Intent data;

    /**
     * Only starts the request; the activity stays open until the receiver reports that the call
     * ended.
     */
    private void sendNote() {

        String note = noteEditText.getText().toString();


        LogUtils.LOGD(TAG, "POST: bookid: " + bookId + " from: " + from + " to: " + to +
                " note: " + note + " progress" + progress);
        SyncServiceHelper.getInst().trySyncAddNote(bookId, note, from, to, progress, index);
    }


    private CreateNoteLoadingReceiver mCreateNoteLoadingReceiver;


    private class CreateNoteLoadingReceiver extends LoadingReceiver {

        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onInfo(android.os.Bundle info) {
        }

        @Override
        public String getMethod() {
            // Ties this receiver to the add-note API method, so only that call's loading events
            // reach it.
            return ApiMethod.ADD_NOTE.getDescription();
        }

        @Override
        public void onLoadEnded(int error_code) {
            data.putExtra("selected_text", noteEditText.getText().toString());
            ReadingNoteActivity.this.setResult(RESULT_OK, data);
            finish();
        }

    }

}
