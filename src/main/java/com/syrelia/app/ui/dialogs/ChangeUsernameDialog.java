/*
 * Full-height dialog for entering a new username and sending it to the user service. An empty
 * field shows a short toast and sends nothing. A filled one first triggers the optional loading
 * callback, then calls the update with the username as the first argument and every other detail
 * as null. Submit leaves the dialog open, and dismissing it clears the field.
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

public class ChangeUsernameDialog extends Dialog {

    private EditText mUsernameEditText;

    public ChangeUsernameDialog(Context context, IShowLoadingView showLoadingView) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_username_change);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        TextView titleTextView = findViewById(R.id.titleTextView);
        FontUtils.getInst().setBrandonBold(titleTextView);

        mUsernameEditText = findViewById(R.id.newUsernameEditText);
        FontUtils.getInst().setDroidSerif(mUsernameEditText);

        Button mSubmitButton = findViewById(R.id.submitButton);
        mSubmitButton.setOnClickListener(view -> {
            if(TextUtils.isEmpty(mUsernameEditText.getText())) {
                Toast.makeText(context, R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            } else {
                if (showLoadingView != null)
                    showLoadingView.showLoadingView();
                UserServiceHelper.tryUpdateUserDetails(mUsernameEditText.getText().toString(),
                        null, null, null, null,
                        null, null, null);
            }
        });
        FontUtils.getInst().setBrandonMed(mSubmitButton);

        // Runs on every dismiss, whether from the close icon or the caller, so a reused instance
        // reopens with an empty field.
        setOnDismissListener(dialog -> mUsernameEditText.setText(""));
    }

    public interface IShowLoadingView {
        void showLoadingView();
    }
}
