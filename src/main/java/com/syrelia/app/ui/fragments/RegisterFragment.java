/*
 * Collects a username, a password typed twice and two checkbox choices, checks them locally, and
 * passes a valid entry to UserServiceHelper.tryRegister while a spinner dialog is shown. Results
 * come back as broadcasts. The callback receiver dismisses the dialog and passes any error code to
 * showError, and the second receiver dismisses it on either registered action. Local checks use
 * the same showError, so local and broadcast errors share one highlighting path. The dialog is
 * built in onViewCreated and onResume and dropped in onPause and onDetach, so each show or dismiss
 * first checks it for null.
 */
package com.syrelia.app.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.ui.tablet.CallbackReceiver;
import com.syrelia.app.utils.Constants;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.Utils;

public class RegisterFragment extends Fragment {

    /**
     * Codes matched by showError; doSignUp raises these three itself.
     */
    public static final String NEED_TO_AGREE_TERMS = "need_to_agree_terms";
    public static final String PLEASE_FILL_THE_FIELDS = "please_fill_the_fields";
    public static final String PASSWORDS_DONT_MATCH = "passwords_dont_match";

    private TextView mSignUp;

    private EditText mUsername;

    private EditText mPassword;

    private EditText mPasswordRe;

    private TextView mAgreeTermsTextView;

    private TextView mSubscribeTextView;

    private CheckBox mAgreeTermsCheckbox;

    private CheckBox mSubscribeNewsletter;

    /**
     * Null between onPause and the next onResume, and again after onDetach.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The up arrow is enabled only when the host activity has a framework action bar; without
        // one the call is skipped.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mUsername = (EditText) view.findViewById(R.id.username);
        mPassword = (EditText) view.findViewById(R.id.password);
        mPasswordRe = (EditText) view.findViewById(R.id.repassword);
        mAgreeTermsCheckbox = (CheckBox) view.findViewById(R.id.agree_terms_check);
        mAgreeTermsTextView = ((TextView) view.findViewById(R.id.agree_terms_text));
        // Lets links inside the terms text respond to taps.
        mAgreeTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mSubscribeNewsletter = (CheckBox) view.findViewById(R.id.subscribe_newsletter);
        mSubscribeTextView = ((TextView) view.findViewById(R.id.subscribe_newsletter_text));

        mSignUp = (TextView) view.findViewById(R.id.signup);
        // Clicks go through the online check in mSignUpClik before doSignUp runs.
        mSignUp.setOnClickListener(mSignUpClik);

        // Spinner dialog shown while a registration request is pending; onResume builds an
        // identical one again after a pause.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.registering));

        FontUtils.getInst().setDroidSerif(mUsername);
        FontUtils.getInst().setDroidSerif(mPassword);
        FontUtils.getInst().setDroidSerif(mPasswordRe);
        FontUtils.getInst().setBrandonMed(mSignUp);
        FontUtils.getInst().setDroidSerifItalic(mAgreeTermsTextView);
        FontUtils.getInst().setDroidSerifItalic(mSubscribeTextView);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: any empty field, then the terms
     * box, then the password match. Only the username is trimmed, so "  " counts as empty there,
     * while a password of spaces is kept as typed.
     */
    private void doSignUp() {
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        String passwordRe = mPasswordRe.getText().toString();
        boolean agreeTerms = mAgreeTermsCheckbox.isChecked();
        boolean subscribe = mSubscribeNewsletter.isChecked();
        // Example: username "ann", password "x" and an empty repeat give a toast, and the repeat
        // field shakes.
        if ("".equals(username) || "".equals(password) || "".equals(passwordRe)) {
            Toast.makeText(getActivity(), R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            showError(PLEASE_FILL_THE_FIELDS, null);
            return;
        }
        if (!agreeTerms) {
            Toast.makeText(getActivity(), R.string.need_to_agree_terms, Toast.LENGTH_SHORT).show();
            showError(NEED_TO_AGREE_TERMS, null);
            return;
        }
        // Once the local checks pass, earlier inline errors are cleared before the dialog appears,
        // including any set by a previous callback error.
        mUsername.setError(null);
        mPassword.setError(null);
        mPasswordRe.setError(null);
        showLoadingView();
        Constants.REGISTER_USER = username;
        Constants.REGISTER_PASS = password;
        // Both fields are non-empty at this point, so a mismatch is the only way into the else
        // branch. That branch takes the dialog down again because no request was sent.
        if (!TextUtils.isEmpty(password) && password.equals(passwordRe)) {
            // The dialog stays up until one of the receivers reports success, an error or a
            // registration.
            UserServiceHelper.tryRegister(username, password, subscribe);
        } else if (!password.equals(passwordRe)) {
            hideLoadingView();
            showError(PASSWORDS_DONT_MATCH, getString(R.string.passwords_dont_match));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the dialog that onPause discarded, with the same style and message as in
        // onViewCreated. This is skipped while the fragment has no activity.
        if (mProgressDialog == null && getActivity() != null) {
            mProgressDialog = new ProgressDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.registering));
        }
    }

    private void showLoadingView() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    private void hideLoadingView() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Not exported, so other apps' broadcasts do not reach the receivers: before Android 13,
        // which ignores the flag, through the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(mReceiver, new IntentFilter("com.appsrise.syrelia.action.REGISTERED"), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(mReceiver, new IntentFilter("com.appsrise.syrelia.action.REGISTERED_AUTO_LOGIN"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            String permission = activity.getPackageName() + ".permission.APP_BROADCAST";
            activity.registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"), permission, null);
            activity.registerReceiver(mReceiver, new IntentFilter("com.appsrise.syrelia.action.REGISTERED"), permission, null);
            activity.registerReceiver(mReceiver, new IntentFilter("com.appsrise.syrelia.action.REGISTERED_AUTO_LOGIN"), permission, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // unregisterReceiver drops every filter of a receiver, so one call for mReceiver covers
        // both actions registered in onAttach.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mCallbackReceiver);
            getActivity().unregisterReceiver(mReceiver);
        }
        // Cleared so that a later onResume builds a new dialog for whatever activity then hosts
        // the fragment.
        mProgressDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is created in onViewCreated. After a pause, onResume creates it again.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Marks the control tied to an error code with a shake and, where the branch calls setError,
     * an inline message; a null message there clears it. Unknown codes only load the animation and
     * change nothing.
     */
    private void showError(String errorCode, String message) {
        Animation shake = AnimationUtils.loadAnimation(Utils.getContext(), R.anim.shake);

        // doSignUp never raises this code, so it arrives here only through the callback receiver's
        // onError.
        if ("email_invalid".equals(errorCode)) {
            mUsername.startAnimation(shake);
            mUsername.setError(message);
            mUsername.requestFocus();

        } else if (PASSWORDS_DONT_MATCH.equals(errorCode)) {
            mPassword.startAnimation(shake);
            mPassword.setError(message);
            mPassword.requestFocus();

        } else if (NEED_TO_AGREE_TERMS.equals(errorCode)) {
            mAgreeTermsCheckbox.startAnimation(shake);
            mAgreeTermsTextView.startAnimation(shake);

        } else if (PLEASE_FILL_THE_FIELDS.equals(errorCode)) {
            // Fields are checked bottom to top and each empty one takes focus, so the topmost
            // empty field keeps it. With the username and repeat empty, both shake and focus ends
            // on the username.
            if (mPasswordRe.getText().toString().equals("")) {
                mPasswordRe.startAnimation(shake);
                mPasswordRe.requestFocus();
            }
            if (mPassword.getText().toString().equals("")) {
                mPassword.startAnimation(shake);
                mPassword.requestFocus();
            }
            if (mUsername.getText().toString().equals("")) {
                mUsername.startAnimation(shake);
                mUsername.requestFocus();
            }
        }
    }

    /**
     * Offline, only a toast is shown and no field is checked.
     */
    private View.OnClickListener mSignUpClik = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.isOnline()) {
                doSignUp();
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Both hooks close the dialog; errors also go through showError with the code and message that
     * CallbackReceiver hands over.
     */
    private BroadcastReceiver mCallbackReceiver = new CallbackReceiver() {
        @Override
        public void onSuccess() {
            hideLoadingView();
        }

        @Override
        public void onError(String errorCode, String message) {
            hideLoadingView();
            showError(errorCode, message);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both registered actions close the dialog in the same way; auto login gets no
            // separate handling here.
            if ("com.appsrise.syrelia.action.REGISTERED".equals(action)
                    || "com.appsrise.syrelia.action.REGISTERED_AUTO_LOGIN".equals(action)) {
                hideLoadingView();
            }
        }
    };
}
