/*
 * Collects e-mail and password or a Facebook token, passes them to UserServiceHelper, and then
 * waits for the outcome on a broadcast. Password login starts from the login button or the
 * keyboard Done action and goes through login(), which checks the fields before calling tryLogin.
 * Facebook login first shows a terms dialog and keeps its answer in facebookLoginIsNewsletter
 * until the Facebook result returns through onActivityResult to the registered callback. Both
 * paths show a spinner dialog that mCallbackReceiver dismisses on any outcome, and errors go on to
 * showError. The receiver is registered in onAttach and unregistered in onDetach, and onResume
 * rebuilds the spinner after onPause drops it.
 */
package com.syrelia.app.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syrelia.app.R;
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.ui.dialogs.TermsAndNewsletterDialog;
import com.syrelia.app.ui.tablet.CallbackReceiver;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.utils.Constants;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.Lists;
import com.syrelia.app.utils.LogUtils;
import com.syrelia.app.utils.Utils;

import java.util.List;

public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener 
{
    /**
     * Error code that login() passes to showError when either field is empty; showError compares
     * incoming codes against this value.
     */
    public static final String PLEASE_FILL_THE_FIELDS = "please_fill_the_fields";
    private static final String TAG = LogUtils.makeLogTag(LoginFragment.class);
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private TextView mLoginButton;
    private ProgressDialog mProgressDialog;
    private CallbackManager callbackManager;
    /**
     * Newsletter choice from the terms dialog. It is reset to false whenever Facebook login starts
     * and read when the token arrives, so it carries the choice across the round trip through
     * onActivityResult.
     */
    private boolean facebookLoginIsNewsletter = false;

    // EVENTO PARA AUTO-LOGEO
    public static final String KEY_AUTO_LOGIN = "autoLogin";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The SDK is initialised and the callback registered before any click can start a Facebook
        // login; callbackManager must exist before onActivityResult forwards to it.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, loginResultFacebookCallback);

        return view;
    }
    
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) 
    {
        super.onViewCreated(v, savedInstanceState);
        if(getActivity() != null && getActivity().getActionBar() != null ) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().getActionBar().setHomeButtonEnabled(false);
        }

        setProgressDialog();
        mUsernameEditText = (EditText) v.findViewById(R.id.username);
        mPasswordEditText = (EditText) v.findViewById(R.id.password);
        mLoginButton = (TextView) v.findViewById(R.id.login_loginButton);
        mLoginButton.setOnClickListener(this);
        
        // Prefills the form from Constants only when the user name has at least one character and
        // the password at least three. login() clears both values after sending a request, so they
        // fill the form only once.
        if ( Constants.REGISTER_USER != null && !"".equals(Constants.REGISTER_USER) &&
                Constants.REGISTER_PASS != null && !"".equals(Constants.REGISTER_PASS) &&
                Constants.REGISTER_USER.length() >= 1 && Constants.REGISTER_PASS.length() >= 3 ) {

            mUsernameEditText.setText(Constants.REGISTER_USER);
            mPasswordEditText.setText(Constants.REGISTER_PASS);
            mLoginButton.setEnabled(true);
         }

        v.findViewById(R.id.login_facebook).setOnClickListener(this);
        v.findViewById(R.id.login_signup).setOnClickListener(this);
        mPasswordEditText.setOnEditorActionListener(this);
        v.findViewById(R.id.forgot_password).setOnClickListener(this);

        FontUtils.getInst().setBrandonMed((TextView) v.findViewById(R.id.forgot_password));
        FontUtils.getInst().setBrandonBold((TextView) v.findViewById(R.id.login_facebook));
        FontUtils.getInst().setBrandonBold((TextView) v.findViewById(R.id.login_signup));

        // Restores typed values after recreation; this runs after the Constants prefill, so saved
        // text wins over it.
        if (savedInstanceState != null) {
            mUsernameEditText.setText(savedInstanceState.getString("username"));
            mPasswordEditText.setText(savedInstanceState.getString("password"));
        }
        // Auto-login needs the key present and true, and takes username and password from the
        // arguments. The key is removed afterwards because fragment arguments survive recreation,
        // and the request would otherwise repeat, for example on rotation.
        if( getArguments() != null && getArguments().get(KEY_AUTO_LOGIN) != null && getArguments().getBoolean(KEY_AUTO_LOGIN) ) {
            showLoadingView();
            UserServiceHelper.tryLogin(getArguments().getString("username"), getArguments().getString("password"));
            getArguments().remove(KEY_AUTO_LOGIN);
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FontUtils.getInst().setDroidSerif(mUsernameEditText);
        FontUtils.getInst().setDroidSerif(mPasswordEditText);
        FontUtils.getInst().setBrandonMed(mLoginButton);
    }


    /**
     * Builds the spinner against the current activity. It is called from onViewCreated and again
     * from onResume when onPause has dropped the dialog.
     */
    private void setProgressDialog() 
    {
        mProgressDialog = new ProgressDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.logging_in));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Lets the Facebook SDK finish the login started by logInWithReadPermissions; the SDK then
        // calls loginResultFacebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode,intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // The fields exist only after onViewCreated; before that, nothing is saved, and the
        // restore in onViewCreated gets null values.
        if (mUsernameEditText != null && mPasswordEditText != null && mUsernameEditText.getText() != null && mPasswordEditText.getText() != null) {
            outState.putString("username", mUsernameEditText.getText().toString());
            outState.putString("password", mPasswordEditText.getText().toString());
        }
    }
    
    // Manage Progress dialog
    private void showLoadingView() 
    {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        // The dialog is shown even without an activity, but hiding the keyboard needs the activity
        // to reach the InputMethodManager.
        if(getActivity() == null) {
           return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mUsernameEditText.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
        }
    }

    private void hideLoadingView() 
    {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Runs after onClick has already shown the spinner. The empty-field branch therefore dismisses
     * the spinner itself, because no request is sent.
     */
    private void login()
    {
        LogUtils.LOGE(TAG, "[USER]: " + mUsernameEditText.getText());
        if(mUsernameEditText == null || mUsernameEditText.getText() == null || mPasswordEditText == null || mPasswordEditText.getText() == null) {
            return;
        }
        mUsernameEditText.setError(null);
        String password = mPasswordEditText.getText().toString();
        String email = mUsernameEditText.getText().toString();

        // Example: e-mail filled and password empty gives a toast, and showError then shakes and
        // focuses only the password field.
        if (password.equals("")  || email.equals("")) {
            hideLoadingView();
            Toast.makeText(getActivity(), R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            showError(PLEASE_FILL_THE_FIELDS,null);
            return;
        }
        // Try login
        UserServiceHelper.tryLogin(email, password);
        // Prefilled credentials are cleared once a request is sent, so a later onViewCreated does
        // not refill the form.
        Constants.REGISTER_PASS = null;
        Constants.REGISTER_USER = null;
        
    }

    private void loginWithFacebook()
    {
      // Resets the newsletter choice. Facebook login starts only when the terms dialog is
      // submitted, and it asks only for the email read permission.
      facebookLoginIsNewsletter = false;
      TermsAndNewsletterDialog dialog = new TermsAndNewsletterDialog(getContext(), new TermsAndNewsletterDialog.OnSubmitListener() {
          @Override
          public void onSubmit(boolean facebookLoginIsNewsletter) {
              // The parameter shadows the field, so the qualified name is needed to store the
              // choice.
              LoginFragment.this.facebookLoginIsNewsletter = facebookLoginIsNewsletter;
              List<String> permissionNeeds = Lists.newArrayList();
              permissionNeeds.add("email");
              LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, permissionNeeds);
          }
      });
      dialog.show();

    }
    /**
     * On success the access token and the stored newsletter choice go to tryFacebookLogin, and the
     * spinner stays up until mCallbackReceiver reports back. Cancel and error only dismiss the
     * spinner and log.
     */
    private FacebookCallback<LoginResult> loginResultFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            showLoadingView();
            UserServiceHelper.tryFacebookLogin(loginResult.getAccessToken().getToken(), facebookLoginIsNewsletter);
        }

        @Override
        public void onCancel() {
            hideLoadingView();
            LogUtils.LOGE(TAG,"User canceled facebook authentication.");
        }

        @Override
        public void onError(FacebookException e) {
            hideLoadingView();
            LogUtils.LOGE("FACEBOOK", "Exception", e);
        }
    };


    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
    {
        // Only Done on the password field is consumed. It reuses the button click, so the online
        // check and the spinner apply as well; other actions return false and keep default
        // handling.
        if (view == mPasswordEditText && actionId == EditorInfo.IME_ACTION_DONE) {
            mLoginButton.performClick();
            return true;
        }
        return false;
    }

    private class TextValidator implements TextWatcher 
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {

        }

        @Override
        public void afterTextChanged(Editable editable) 
        {
            if ((mPasswordEditText.length() >= 1) && (mUsernameEditText.length() >= 3) ) {
                mLoginButton.setEnabled(true);
            } else {
                mLoginButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) 
    {
        switch (view.getId()) {
            case R.id.login_loginButton:
                // Offline, only a toast appears: no spinner is shown and no request is sent.
                if(Utils.isOnline()) {
                    showLoadingView();
                    login();
                }else{
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.login_facebook:
                if(Utils.isOnline()) {
                    loginWithFacebook();
                }else{
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }

                break;
            // Both navigation cases cast the host to LoginActivity, so this fragment must be
            // hosted by that activity.
            case R.id.login_signup:
                ((LoginActivity) getActivity()).switchToFragment(new RegisterFragment(), true, true);
                break;
            case R.id.forgot_password:
                ((LoginActivity) getActivity()).switchToFragment(new ForgotPasswordFragment(), true, true);
                break;
        }
    }

    /**
     * invalid_login opens an error dialog with the given message, PLEASE_FILL_THE_FIELDS shakes
     * each empty field, and any other code shows nothing here.
     */
    private void showError(String error_code, String error_message) {
        Animation shake = AnimationUtils.loadAnimation(Utils.getContext(), R.anim.shake);
        if(error_code.equals("invalid_login")){
            if (mUsernameEditText != null) {
                DialogUtils.showSimpleErrorDialog(getActivity(), error_message, R.string.invalid_login_message, R.style.AppBaseTheme_CustomProgressDialog);
            }
        }else if(error_code.equals(PLEASE_FILL_THE_FIELDS)){
            if(mPasswordEditText != null && mPasswordEditText.getText().toString().equals("")){
                mPasswordEditText.startAnimation(shake);
                mPasswordEditText.requestFocus();
            }
            // The username is handled last, so when both fields are empty, focus ends on the
            // username field.
            if(mUsernameEditText != null && mUsernameEditText.getText().toString().equals("")){
                mUsernameEditText.startAnimation(shake);
                mUsernameEditText.requestFocus();
            }
        }
    }
    

    /**
     * Receives login outcomes broadcast on the action registered in onAttach. Every outcome
     * dismisses the spinner, and errors pass their code and message to showError.
     */
    private BroadcastReceiver mCallbackReceiver = new CallbackReceiver() {
        @Override
        public void onSuccess() 
        {
            LogUtils.LOGE(TAG, "mCallbackReceiver onSuccess");
            hideLoadingView();
        }

        @Override
        public void onError(String input, String error_message) 
        {
            LogUtils.LOGE(TAG, "mCallbackReceiver onError " + error_message);
            hideLoadingView();
            showError(input,error_message);
        }
    };
    
    @Override
    public void onAttach(Context context) 
    {
        // The receiver is registered on the host activity, not the fragment, so onDetach must
        // unregister it from that same activity.
        super.onAttach(context);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver;
        // before Android 13, which ignores the flag, the app's signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
        }else{
            getActivity().registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"),
                    getActivity().getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }
    
    @Override
    public void onDetach() 
    {
        super.onDetach();
        if(getActivity()!=null) {
            getActivity().unregisterReceiver(mCallbackReceiver);
        }
        // Without a dialog reference, a broadcast that arrives later has no dialog left to
        // dismiss.
        mProgressDialog = null;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        // onPause drops the dialog, so it is rebuilt here before any later login can show it.
        if (mProgressDialog == null) {
            setProgressDialog();
        }
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
        // Dismissing here keeps a spinner from staying on screen while the fragment is paused; the
        // null reference tells onResume to rebuild it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
}
