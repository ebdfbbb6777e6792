/*
 * Builds the account screen: onViewCreated styles the texts and buttons and wires each one to a
 * dialog, an outside intent, or a call into the user, download or database helpers. Newsletter
 * subscription, account deletion and the two change dialogs show the shared progress dialog, and
 * the four receivers registered in onAttach hide it again when their broadcast arrives and update
 * the screen. mProgressDialog is the shared state: it exists only from onViewCreated until
 * onDetach sets it to null, so the show and hide helpers do nothing outside that window. Logout
 * and account deletion both end in logOut, which stops syncing, clears the stored user and opens
 * the login screen.
 */
package com.syrelia.app.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrelia.app.R;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.sync.SyncService;
import com.syrelia.app.sync.download.DownloadServiceHelper;
import com.syrelia.app.sync.user.UserServiceHelper;
import com.syrelia.app.ui.dialogs.ChangeEmailDialog;
import com.syrelia.app.ui.dialogs.ChangeUsernameDialog;
import com.syrelia.app.ui.dialogs.DeleteAccountDialog;
import com.syrelia.app.ui.tablet.CallbackReceiver;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.utils.DialogUtils;
import com.syrelia.app.utils.FontUtils;
import com.syrelia.app.utils.UserUtils;
import com.syrelia.app.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class MySyreliaFragment extends Fragment {

    /**
     * One spinner dialog serves every loading state on this screen; it is null before
     * onViewCreated and after onDetach, which is why showLoadingView and hideLoadingView check it
     * first.
     */
    private ProgressDialog mProgressDialog;
    private ChangeEmailDialog mChangeEmailDialog;
    private ChangeUsernameDialog mChangeUsernameDialog;
    /**
     * Kept as a field, unlike the other buttons, because mSubscribeNewsletterReceiver hides or
     * shows it once the subscription result arrives.
     */
    private Button mSubscribeNewsletterButton;
    private DeleteAccountDialog mDeleteAccountDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_syrelia, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressDialog = new ProgressDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Both change dialogs get a callback that shows this fragment's progress dialog; on
        // success mCallbackReceiver or mReceiver hides it and dismisses whichever dialog is still
        // showing.
        mChangeEmailDialog = new ChangeEmailDialog(getActivity(), new ChangeEmailDialog.IShowLoadingView() {
            @Override
            public void showLoadingView() {
                MySyreliaFragment.this.showLoadingView();
            }
        });

        mChangeUsernameDialog = new ChangeUsernameDialog(getActivity(), new ChangeUsernameDialog.IShowLoadingView() {
            @Override
            public void showLoadingView() {
                MySyreliaFragment.this.showLoadingView();
            }
        });

        TextView feedbackText = view.findViewById(R.id.fragment_my_syrelia_feedback_textview);
        FontUtils.getInst().setDroidSerifItalic(feedbackText);

        final TextView agbsText = view.findViewById(R.id.AGBS);
        FontUtils.getInst().setBrandonMed(agbsText);
        agbsText.setTextColor(getResources().getColor(R.color.rdf_black));
        // Any touch event turns the text red, and returning false lets the event go on to the
        // click listener, which sets the colour back to black after starting the view intent.
        agbsText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                agbsText.setTextColor(getResources().getColor(R.color.rdf_red));
                return false;
            }
        });

        agbsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with a web address lets the system pick an app, usually a browser,
                // to open the terms page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.books-app.example/agb/"));
                startActivity(intent);
                agbsText.setTextColor(getResources().getColor(R.color.rdf_black));
            }
        });

        TextView versionText = view.findViewById(R.id.version);
        FontUtils.getInst().setDroidSerifItalic(versionText);
        // The app_version format string is filled with a fixed version value rather than one read
        // from the package.
        versionText.setText(Utils.getContext().getString(R.string.app_version, "3.2.1"));

        Button changeUsernameButton = view.findViewById(R.id.change_username_button);
        Button changeEmailButton = view.findViewById(R.id.change_email_address_button);
        Button contactButton = view.findViewById(R.id.contact_syrelia_button);
        Button deleteCacheButton = view.findViewById(R.id.delete_syrelia_button);
        mSubscribeNewsletterButton = view.findViewById(R.id.subscribe_newsletter);
        Button deleteAccountButton = view.findViewById(R.id.delete_account);
        final Button switchMode = view.findViewById(R.id.profile_go_to_offline);
        // The label names the mode the button switches to, so a user now in offline mode sees
        // switch_to_online.
        switchMode.setText(UserUtils.isUserOfflineMode() ? R.string.switch_to_online : R.string.switch_to_offline);

        FontUtils.getInst().setBrandonBold(changeUsernameButton);
        FontUtils.getInst().setBrandonBold(changeEmailButton);
        FontUtils.getInst().setBrandonBold(contactButton);
        FontUtils.getInst().setBrandonBold(deleteCacheButton);
        FontUtils.getInst().setBrandonBold(switchMode);
        FontUtils.getInst().setBrandonBold(mSubscribeNewsletterButton);
        FontUtils.getInst().setBrandonBold(deleteAccountButton);

        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The change dialogs, like the newsletter and delete-account actions, open only
                // when Utils.isOnline reports a connection; otherwise a short no_internet toast is
                // shown and nothing else happens.
                if (Utils.isOnline()) {
                    mChangeEmailDialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        changeUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline()) {
                    mChangeUsernameDialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        deleteCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The yes button runs deleteOfflineFiles; no listener is passed for the no button.
                DialogUtils.showNoTitleDialog(getActivity(), R.style.AppBaseTheme_CustomProgressDialog
                        , R.string.profile_clear_cache_dialog_text, R.string.yes, R.string.no
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteOfflineFiles();
                            }
                        }, null);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that send email, with
                // the subject fixed to Android and the chooser titled with the contact_syrelia
                // string.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.fromParts("mailto", "support@books-app.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android");
                startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.contact_syrelia)));
            }
        });

        switchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag is flipped first and then read back, so the new label always
                // matches the value that was saved.
                UserUtils.setUserOfflineMode(!UserUtils.isUserOfflineMode());
                switchMode.setText(UserUtils.isUserOfflineMode() ? R.string.switch_to_online :
                        R.string.switch_to_offline);

                // Whichever way the mode was switched, reading progress and offline bookmarks are
                // pushed to the server only when a connection is present.
                if (Utils.isOnline()) {
                    Utils.syncBooksProgress();
                    DatabaseHelper.getInst().syncOfflineBookmarks(getActivity());
                }
            }
        });

        // The button is hidden only when the user is both active and already subscribed; in every
        // other case it is shown and gets a click listener.
        if (UserUtils.getUserIsActive() && UserUtils.getUserIsNewsletter()) {
            mSubscribeNewsletterButton.setVisibility(View.GONE);
        } else {
            mSubscribeNewsletterButton.setVisibility(View.VISIBLE);
            mSubscribeNewsletterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isOnline()) {
                        // The progress dialog stays up until mSubscribeNewsletterReceiver receives
                        // the result and hides it.
                        showLoadingView();
                        UserServiceHelper.trySubscribeNewsletter();
                    } else {
                        Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Confirming shows the progress dialog and starts deletion; mDeleteAccountReceiver hides
        // it and logs out when the result broadcast arrives.
        mDeleteAccountDialog = new DeleteAccountDialog(getActivity(), new DeleteAccountDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                showLoadingView();
                UserServiceHelper.tryDeleteAccount();
            }
        });
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline()) {
                    mDeleteAccountDialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final TextView logoutView = view.findViewById(R.id.logout_view);
        FontUtils.getInst().setBrandonMed(logoutView);
        logoutView.setTextColor(getResources().getColor(R.color.rdf_black));
        logoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logoutView.setTextColor(getResources().getColor(R.color.rdf_red));
                return false;
            }
        });

        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // logOut starts LoginActivity before finish closes the host activity, so the login
                // screen takes its place; the show and hide calls both run within this one click.
                if (Utils.isOnline()) {
                    showLoadingView();
                    logOut();
                    hideLoadingView();
                    getActivity().finish();
                } else {
                    // Offline, the text is turned gray and stays gray until the next touch turns
                    // it red again.
                    logoutView.setTextColor(getResources().getColor(R.color.rdf_gray));
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Handles ACTION_RECEIVED broadcasts through CallbackReceiver's onSuccess and onError
     * callbacks; on success the loading view is hidden and any open change dialog is dismissed,
     * with the confirm_email_text toast shown only when the email dialog was the one open.
     */
    private BroadcastReceiver mCallbackReceiver = new CallbackReceiver() {
        @Override
        public void onSuccess() {
            hideLoadingView();

            if (mChangeEmailDialog != null && mChangeEmailDialog.isShowing()) {
                mChangeEmailDialog.dismiss();
                Toast.makeText(getActivity(), R.string.confirm_email_text, Toast.LENGTH_LONG).show();
            }

            if (mChangeUsernameDialog != null && mChangeUsernameDialog.isShowing()) {
                mChangeUsernameDialog.dismiss();
            }
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            hideLoadingView();
        }
    };

    /**
     * For the USER action this does the same as mCallbackReceiver.onSuccess: hide the loading view
     * and dismiss whichever change dialog is showing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.appsrise.syrelia.action.USER".equals(intent.getAction())) {
                hideLoadingView();

                if (mChangeEmailDialog != null && mChangeEmailDialog.isShowing()) {
                    mChangeEmailDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.confirm_email_text, Toast.LENGTH_LONG).show();
                }

                if (mChangeUsernameDialog != null && mChangeUsernameDialog.isShowing()) {
                    mChangeUsernameDialog.dismiss();
                }
            }
        }
    };

    private BroadcastReceiver mSubscribeNewsletterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingView();

            // A missing extra reads as false and so takes the failure branch.
            boolean result = intent.getBooleanExtra("com.appsrise.syrelia.key.SUBSCRIBE_NEWSLETTER_SUCCESS", false);
            if (result) {
                // The confirmation and hiding the button need an attached activity, but the stored
                // newsletter and active flags are set either way, so the next onViewCreated hides
                // the button.
                if (getActivity() != null) {
                    Crouton.makeText(getActivity(), getString(R.string.subscribe_newsletter_success), Style.CONFIRM).show();
                    mSubscribeNewsletterButton.setVisibility(View.GONE);
                }

                UserUtils.setUserIsNewsletter(true);
                UserUtils.setUserIsActive(true);

            } else {
                // On failure the user is asked to confirm the email address, and the button stays
                // visible so the subscription can be tried again.
                Toast.makeText(context, getString(R.string.newsletter_confirm_email), Toast.LENGTH_LONG).show();
                mSubscribeNewsletterButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Any DELETE_ACCOUNT broadcast, whatever its extras, hides the loading view and logs the user
     * out.
     */
    private BroadcastReceiver mDeleteAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingView();

            logOut();
        }
    };

    @Override
    public void onAttach(Context context) {
        // Receivers are registered at attach time, before onViewCreated creates the progress
        // dialog, so a broadcast arriving in between reaches hideLoadingView while the dialog is
        // still null and is ignored by its check.
        super.onAttach(context);
        // All four receivers are registered on the host activity and not exported, so only
        // broadcasts from the app reach them: before Android 13, which ignores the flag, through
        // the app's signature permission.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"),
                    Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.appsrise.syrelia.action.USER"),
                    Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(mSubscribeNewsletterReceiver,
                    new IntentFilter("com.appsrise.syrelia.action.SUBSCRIBE_NEWSLETTER"), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(mDeleteAccountReceiver, new IntentFilter(
                    "com.appsrise.syrelia.action.DELETE_ACCOUNT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The permission name is built from the package name, so a package a.b requires
            // a.b.permission.APP_BROADCAST from the sender.
            String permission = getActivity().getPackageName() + ".permission.APP_BROADCAST";
            getActivity().registerReceiver(mCallbackReceiver, new IntentFilter("com.appsrise.syrelia.action.ACTION_RECEIVED"), permission, null);
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.appsrise.syrelia.action.USER"), permission, null);
            getActivity().registerReceiver(mSubscribeNewsletterReceiver, new IntentFilter("com.appsrise.syrelia.action.SUBSCRIBE_NEWSLETTER"), permission, null);
            getActivity().registerReceiver(mDeleteAccountReceiver, new IntentFilter("com.appsrise.syrelia.action.DELETE_ACCOUNT"), permission, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mCallbackReceiver);
            getActivity().unregisterReceiver(mReceiver);
            getActivity().unregisterReceiver(mSubscribeNewsletterReceiver);
            getActivity().unregisterReceiver(mDeleteAccountReceiver);
        }
        mProgressDialog = null;
    }

    /**
     * Stops SyncService before the user and auth token are cleared, then opens LoginActivity with
     * error_code set to user_is_not_logged.
     */
    private void logOut() {
        getActivity().stopService(new Intent(getActivity(), SyncService.class));
        UserUtils.unloadUser();
        UserUtils.setAuthToken(null);

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("error_code", "user_is_not_logged");
        startActivity(intent);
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

    /**
     * Runs on the calling thread: downloads are cancelled first, then the database is cleared and
     * the downloaded files are deleted, so the progress dialog is shown and hidden within this one
     * call.
     */
    private void deleteOfflineFiles() {
        showLoadingView();
        DownloadServiceHelper.cancelDownloads();
        DatabaseHelper.getInst().clearDatabase();

        Utils.deleteAllDownloads();
        hideLoadingView();
    }
}
