/*
 * Full-height dialog with a single text field for a new list name. Submit checks only that the
 * field is non-empty. An empty name shows a short toast, and a filled one calls the optional
 * loading callback. The dialog stays open after submit, and the field is cleared on every dismiss.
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

public class CreateNewListDialog extends Dialog {

    private EditText mListName;

    public CreateNewListDialog(Context context, IShowLoadingView showLoadingView) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_create_new_list);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        TextView titleTextView = findViewById(R.id.titleTextView);
        FontUtils.getInst().setBrandonBold(titleTextView);

        mListName = findViewById(R.id.newListNameEditText);
        FontUtils.getInst().setDroidSerif(mListName);

        Button mSubmitButton = findViewById(R.id.submitButton);
        mSubmitButton.setOnClickListener(view -> {
            if(TextUtils.isEmpty(mListName.getText())) {
                Toast.makeText(context, R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            } else {
                // The loading interface method takes no arguments, so the typed name is not handed
                // to it.
                if (showLoadingView != null)
                    showLoadingView.showLoadingView();
            }
        });
        FontUtils.getInst().setBrandonMed(mSubmitButton);

        // Because the field is cleared here, a later show of the same instance starts with an
        // empty name.
        setOnDismissListener(dialog -> mListName.setText(""));
    }

    public interface IShowLoadingView {
        void showLoadingView();
    }
}
