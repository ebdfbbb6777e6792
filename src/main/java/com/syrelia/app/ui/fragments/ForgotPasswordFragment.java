/*
 * Lets a user ask for a password reset by username. A click on the submit view checks that the
 * device is online and the trimmed username is not empty, shows a spinner dialog and hands the
 * name to UserServiceHelper.tryResetPassword. The result comes back as a broadcast to a receiver
 * that is registered from attach to detach. Success or error both close the dialog, and the error
 * codes for an invalid or unknown email also mark the username field. The dialog is dropped on
 * pause and rebuilt on resume, so show and hide both check it for null.
 */
package com.syrelia.app.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.ui.tablet.CallbackReceiver;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.Utils;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener
{
	private EditText mUsername;

	private ProgressDialog mProgressDialog;

	/**
	 * Broadcast results of the reset request end here; both paths close the dialog, which is a
	 * no-op if a pause has already cleared it.
	 */
	private BroadcastReceiver mCallbackReceiver = new CallbackReceiver()
	{
		@Override
		public void onSuccess()
		{
			hideLoadingView();
		}

		@Override
		public void onError(String code, String description)
		{
			hideLoadingView();
			// Only two error codes give the user feedback; any other code just closes the dialog.
			showError(code, description);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (getActivity() != null && getActivity().getActionBar() != null)
		{
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Built here for the first display; onResume rebuilds it only after onPause has set it to
		// null.
		mProgressDialog = new ProgressDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.caching));

		// get the view
		TextView tvSubmit = (TextView)view.findViewById(R.id.forgot_password_submit);
		tvSubmit.setOnClickListener(this);

		mUsername = (EditText)view.findViewById(R.id.username);

		FontUtils.getInst().setDroidSerif(mUsername);
		FontUtils.getInst().setDroidSerif(tvSubmit);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The receiver stays registered from attach to detach, so results arriving outside that
		// window are not handled. It is not exported, so broadcasts from other apps are not
		// delivered to it: before Android 13, which ignores the flag, through the app's signature
		// permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			activity.registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"), Context.RECEIVER_NOT_EXPORTED);
		else
			activity.registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"),
					activity.getPackageName() + ".permission.APP_BROADCAST", null);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		if (getActivity() != null)
		{
			getActivity().unregisterReceiver(mCallbackReceiver);
		}

		// Cleared so that any later show or hide call does nothing.
		mProgressDialog = null;
	}

	@Override
	public void onClick(View v)
	{
		// When offline, only a toast appears and the dialog is never shown.
		if (Utils.isOnline())
		{
			String username = mUsername.getText().toString().trim();

			// The dialog is shown before the empty check, so the empty case has to hide it again
			// before returning.
			showLoadingView();

			if (TextUtils.isEmpty(username))
			{
				hideLoadingView();
				Toast.makeText(getActivity(), R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
				return;
			}

			// Nothing is returned here; the dialog stays up until a broadcast reaches
			// mCallbackReceiver or the fragment pauses.
			UserServiceHelper.tryResetPassword(username);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
		}
	}

	private void showLoadingView()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.show();
		}
	}

	private void hideLoadingView()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The first resume after onViewCreated finds the dialog already set, so this runs only
		// after a pause.
		if (mProgressDialog == null && getActivity() != null)
		{
			mProgressDialog = new ProgressDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getString(R.string.caching));
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// After a pause the dialog is gone; onResume builds a new one.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();

			mProgressDialog = null;
		}
	}

	private void showError(String errorCode, String errorMsg)
	{
		Animation shake = AnimationUtils.loadAnimation(Utils.getContext(), R.anim.shake);

		// Comparing with the literal first keeps a null code from throwing; a null code simply
		// marks nothing.
		if ("email_invalid".equals(errorCode) || "email_not_exists".equals(errorCode))
		{
			mUsername.startAnimation(shake);
			mUsername.setError(errorMsg);
			mUsername.requestFocus();
		}
	}
}
