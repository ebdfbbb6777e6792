/*
 * Full-height confirmation dialog whose title comes from the caller. Pressing confirm runs the
 * optional listener and then dismisses; the close icon dismisses without calling it.
 */
package com.syrelia.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.utils.FontUtils;

public class ConfirmAgeDialog extends Dialog {

    public ConfirmAgeDialog(Context context, String title, OnConfirmListener onConfirmListener) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_confirm_age);

        TextView dialogTitleText = findViewById(R.id.titleTextView);
        dialogTitleText.setText(title);

        TextView deleteAccountDialogText = findViewById(R.id.deleteTextView);
        FontUtils.getInst().setDroidSerifItalic(deleteAccountDialogText);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        Button confirm = findViewById(R.id.button_submit);
        // The listener runs before dismiss, so it executes while the dialog is still showing. With
        // a null listener the button only closes the dialog.
        confirm.setOnClickListener(v -> {
            if (onConfirmListener != null)
                onConfirmListener.onConfirm();

            dismiss();
        });
    }

    public interface  OnConfirmListener {
        void onConfirm();
    }
}
