/*
 * Full-height dialog that collects a new email address and the current password and submits them
 * to the user service. Submit requires both fields to be non-empty; otherwise a short toast asks
 * the user to fill them. When both are filled, it first calls the optional loading callback and
 * then requests the update. Submit does not dismiss the dialog, and both fields are cleared
 * whenever it is dismissed.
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
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.Utils;

public class ChangeEmailDialog extends Dialog {

    private EditText mEmailAddressEditText;
    private EditText mPasswordEditText;

    public ChangeEmailDialog(Context context, IShowLoadingView showLoadingView) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_change_email);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        TextView titleTextView = findViewById(R.id.titleTextView);
        FontUtils.getInst().setBrandonBold(titleTextView);

        mEmailAddressEditText = findViewById(R.id.emailAddressEditText);
        FontUtils.getInst().setDroidSerif(mEmailAddressEditText);

        mPasswordEditText = findViewById(R.id.passwordEditText);
        FontUtils.getInst().setDroidSerif(mPasswordEditText);

        Button mSubmitButton = findViewById(R.id.submitButton);
        mSubmitButton.setOnClickListener(view -> {
            if(!TextUtils.isEmpty(mEmailAddressEditText.getText()) && !TextUtils.isEmpty(mPasswordEditText.getText())) {
                if (showLoadingView != null)
                    showLoadingView.showLoadingView();
                // Only the last two positional arguments are set: the typed email and the password
                // after passing through Utils.md5. Every other detail is passed as null.
                UserServiceHelper.tryUpdateUserDetails(null, null,
                        null, null, null, null,
                        mEmailAddressEditText.getText().toString(), Utils.md5(mPasswordEditText.getText().toString()));
            } else {
                Toast.makeText(context, R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            }
        });
        FontUtils.getInst().setBrandonMed(mSubmitButton);

        // Because the fields are cleared here, reopening the same instance starts blank and does
        // not keep the typed password.
        setOnDismissListener(dialog -> {
            mEmailAddressEditText.setText("");
            mPasswordEditText.setText("");
        });
    }

    public interface IShowLoadingView {
        void showLoadingView();
    }
}
