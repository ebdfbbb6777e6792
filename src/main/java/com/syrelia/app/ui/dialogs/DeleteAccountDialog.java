/*
 * Full-height dialog that puts account deletion behind a checkbox. The submit button's enabled
 * state and opacity follow the checkbox, and pressing the button calls the optional listener and
 * then dismisses.
 */
package com.syrelia.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrelia.app.R;
import com.syrelia.app.utils.FontUtils;

public class DeleteAccountDialog extends Dialog {

    public DeleteAccountDialog(Context context, OnConfirmListener onConfirmListener) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_delete_account);

        TextView dialogTitleText = findViewById(R.id.deleteTextView);
        FontUtils.getInst().setDroidSerifItalic(dialogTitleText);

        CheckBox checkBox = findViewById(R.id.checkbox_confirm);
        FontUtils.getInst().setDroidSerif(checkBox);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        Button submitButton = findViewById(R.id.button_submit);
        submitButton.setOnClickListener(v -> {
            if (onConfirmListener != null)
                onConfirmListener.onConfirm();

            dismiss();
        });

        // Only changes to the box update the button, so its starting state comes from the layout.
        // Checked gives full opacity and enables the button; unchecked gives half opacity and
        // disables it.
        checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            submitButton.setAlpha(checked ? 1f : 0.5f);
            submitButton.setEnabled(checked);
        });
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
