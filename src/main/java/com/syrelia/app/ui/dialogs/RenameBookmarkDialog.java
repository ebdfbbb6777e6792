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

    private EditText mBoookmarkTitle;

    public RenameBookmarkDialog(Context context, OnSubmitListener onSubmitListener) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_rename_bookmark);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        TextView titleTextView = findViewById(R.id.titleTextView);
        FontUtils.getInst().setBrandonBold(titleTextView);

        mBoookmarkTitle = findViewById(R.id.bookmarkTitleEditText);
        FontUtils.getInst().setDroidSerif(mBoookmarkTitle);

        Button mSubmitButton = findViewById(R.id.submitButton);
        mSubmitButton.setOnClickListener(view -> {
            if(TextUtils.isEmpty(mBoookmarkTitle.getText())) {
                Toast.makeText(context, R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            } else {
                if (onSubmitListener != null)
                    onSubmitListener.onSubmit(mBoookmarkTitle.getText().toString());

                dismiss();
            }
        });
        FontUtils.getInst().setBrandonMed(mSubmitButton);
    }

    public interface  OnSubmitListener {
        void onSubmit(String bookmarkTitle);
    }

    public void setText(String text) {
        mBoookmarkTitle.setText(text);
    }
}
