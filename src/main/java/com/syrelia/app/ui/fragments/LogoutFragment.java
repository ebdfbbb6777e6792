/*
 * Shows a logout screen whose button clears the stored user and auth token, opens LoginActivity,
 * and finishes the hosting activity. The spinner is built only in onViewCreated and is dropped in
 * onPause and onDetach.
 */
package com.syrelia.app.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.UserUtils;

public class LogoutFragment extends Fragment {
    private ProgressDialog mProgressDialog;
    private TextView mLogoutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_logout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mProgressDialog = new ProgressDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.logging_out));

        mLogoutButton = (TextView) v.findViewById(R.id.logout_btn);
        mLogoutButton.setOnClickListener(mLogoutListener);

        FontUtils.getInst().setDroidSerif((TextView) v.findViewById(R.id.logout_msj));
        FontUtils.getInst().setBrandonReg(mLogoutButton);

    }

    /**
     * logOut runs synchronously between show and dismiss, so the spinner appears only briefly.
     * finish() comes after LoginActivity is started, so only the login screen remains.
     */
    private View.OnClickListener mLogoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showLoadingView();
            logOut();
            hideLoadingView();
            getActivity().finish();
        }
    };

    private void logOut() {
        UserUtils.unloadUser();
        // The auth token is cleared separately from unloadUser.
        UserUtils.setAuthToken(null);
        Intent i = new Intent(getActivity(), LoginActivity.class);
        // The login screen receives error_code set to user_is_not_logged.
        i.putExtra("error_code", "user_is_not_logged");
        startActivity(i);
    }

    // Manage Progress dialog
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
    public void onDetach() {
        super.onDetach();
        mProgressDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
