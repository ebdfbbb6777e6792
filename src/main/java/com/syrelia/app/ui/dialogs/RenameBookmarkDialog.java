/*
 * Full-height dialog for editing a bookmark title. The caller may prefill the field with setText,
 * and submit passes the typed title to the listener and closes. An empty title is rejected with a
 * short toast and the dialog stays open. The close icon dismisses without calling the listener.
 */
package com.syrelia.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.app.R;
import com.syrelia.app.utils.FontUtils;

public class RenameBookmarkDialog extends Dialog {

    private EditText mBookmarkTitle;

    public RenameBookmarkDialog(Context context, OnSubmitListener onSubmitListener) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_rename_bookmark);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        TextView titleTextView = findViewById(R.id.titleTextView);
        FontUtils.getInst().setBrandonBold(titleTextView);

        mBookmarkTitle = findViewById(R.id.bookmarkTitleEditText);
        FontUtils.getInst().setDroidSerif(mBookmarkTitle);

        Button mSubmitButton = findViewById(R.id.submitButton);
        mSubmitButton.setOnClickListener(view -> {
            // TextUtils.isEmpty treats only zero-length text as empty, so a title made only of
            // spaces is accepted.
            if(TextUtils.isEmpty(mBookmarkTitle.getText())) {
                Toast.makeText(context, R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            } else {
                if (onSubmitListener != null)
                    onSubmitListener.onSubmit(mBookmarkTitle.getText().toString());

                dismiss();
            }
        });
        FontUtils.getInst().setBrandonMed(mSubmitButton);
    }

    public interface  OnSubmitListener {
        void onSubmit(String bookmarkTitle);
    }

    /**
     * The field is bound in the constructor, so this works on any constructed instance. It
     * replaces whatever text the field holds, and nothing clears it on dismiss.
     */
    public void setText(String text) {
        mBookmarkTitle.setText(text);
    }
}
