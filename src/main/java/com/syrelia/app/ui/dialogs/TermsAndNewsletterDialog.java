/*
 * Full-height dialog where the user must accept the terms before submitting and may opt into a
 * newsletter. The terms checkbox toggles the submit button's enabled state and opacity. Submit
 * passes the newsletter checkbox state to the optional listener and then dismisses.
 */
package com.syrelia.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.CheckBox;

import com.syrelia.app.R;
import com.syrelia.app.utils.FontUtils;

public class TermsAndNewsletterDialog extends Dialog {

    public TermsAndNewsletterDialog(Context context, OnSubmitListener onSubmitListener) {
        super(context, R.style.FullHeightDialog);
        setContentView(R.layout.dialog_terms_newsletter);

        // Termsofuse
        CheckBox checkBoxTerms = findViewById(R.id.checkbox_terms);
        // LinkMovementMethod makes links inside the checkbox text tappable, so they are followed
        // rather than only toggling the box.
        checkBoxTerms.setMovementMethod(LinkMovementMethod.getInstance());
        FontUtils.getInst().setDroidSerifItalic(checkBoxTerms);

        // Newsletter
        CheckBox checkBoxNewsletter = findViewById(R.id.checkbox_newsletter);
        FontUtils.getInst().setDroidSerifItalic(checkBoxNewsletter);

        findViewById(R.id.closeImageView).setOnClickListener(view -> dismiss());

        Button submitButton = findViewById(R.id.button_submit);
        submitButton.setOnClickListener(v -> {
            if (onSubmitListener != null)
                onSubmitListener.onSubmit(checkBoxNewsletter.isChecked());

            dismiss();
        });

        // Only the terms box controls submit; the newsletter box has no effect until submit reads
        // it.
        checkBoxTerms.setOnCheckedChangeListener((compoundButton, checked) -> {
            submitButton.setAlpha(checked ? 1f : 0.5f);
            submitButton.setEnabled(checked);
        });
    }

    public interface  OnSubmitListener {
        void onSubmit(boolean newsletter);
    }
}
