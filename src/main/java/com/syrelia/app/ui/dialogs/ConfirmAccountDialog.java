/*
 * Full-height dialog asking the user to confirm their account. Tapping confirm asks the user
 * service to send the confirmation mail, shows a long success toast and closes; the close icon
 * just dismisses.
 */
package com.syrelia.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.app.R;
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.utils.FontUtils;

public class ConfirmAccountDialog extends Dialog {

    public ConfirmAccountDialog(Context context) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_confirm_account);

        TextView confirmAccountDialogText = findViewById(R.id.confirmTextView);
        FontUtils.getInst().setDroidSerif(confirmAccountDialogText);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        Button confirm = findViewById(R.id.button_submit);
        confirm.setOnClickListener(v -> {
            // No result of this call is checked before the success toast is shown.
            UserServiceHelper.trySendConfirmMail();
            Toast.makeText(context, context.getText(R.string.confirm_account_dialog_success), Toast.LENGTH_LONG).show();
            dismiss();
        });
    }
}
