/*
 * Builds and shows the app's AlertDialogs. It covers note and list editing and list creation,
 * which pass the typed text to SyncServiceHelper; a paid/free reading choice; generic one- and
 * two-button message dialogs; a dialog that shows a web page; connection prompts that can restart
 * MainActivity on the offline books page; and a store-rating prompt. Most generic helpers come in
 * pairs: createX returns null for a null context and otherwise builds the dialog with
 * Builder.show(), so it is already on screen. The matching showX calls createX and calls show()
 * only when the result is non-null. Every method is static and the class keeps no state.
 */
package com.syrelia.app.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StyleRes;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syrelia.app.R;
import com.syrelia.app.io.model.Note;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.ui.tablet.MainActivity;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.Date;

public class DialogUtils {

	/**
	 * The dialog cannot be cancelled, so its close button is the only way out, and that button
	 * ends the screen. The context must therefore be an Activity, or the cast in the click handler
	 * throws ClassCastException.
	 */
	public static void showCannotReadSameBookOnMoreDevicesDialog (final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent because the AlertDialog supplies the container once the view is
		// set.
		View view = inflater.inflate(R.layout.dialog_can_read, null);
		builder.setView(view)
				.setCancelable(false)
				.setNegativeButton(R.string.can_read_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((Activity) context).finish();
					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * The text field is pre-filled with the note's current text. OK stores non-empty text in the
	 * note, asks SyncServiceHelper to sync it by note id and refreshes the adapter. Empty text
	 * only shows a toast and leaves the note unchanged.
	 */
	public static void showEditNoteDialog (final Context context, final BaseAdapter adapter,
	                                       final Note note) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_rename_note_old, null);
		builder.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogview, int id) {
						// The dialog is looked up again from the DialogInterface because the
						// inflated view is not captured by this listener.
						Dialog dialog = (Dialog) dialogview;
						TextView titleTV = (TextView) dialog.findViewById(R.id.dialog_rename_textview);
						EditText editText = (EditText) dialog.findViewById(R.id.dialog_rename_edittext);
						FontUtils.getInst().setBrandonReg(titleTV);
						FontUtils.getInst().setBrandonReg(editText);
						String text = editText.getText().toString();
						if (!TextUtils.isEmpty(text)) {
							// The in-memory note is updated before notifyDataSetChanged so that
							// the list redraws with the new text at once, without waiting for the
							// sync.
							note.setNote(text);
							SyncServiceHelper.getInst().trySyncEditNote(note.getId(), text);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(context, R.string.note_edit_error, Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		// The inflated view already holds the EditText, so it can be filled before the dialog is
		// shown.
		EditText editText = (EditText) view.findViewById(R.id.dialog_rename_edittext);
		editText.setText(note.getNote());

		dialog.show();
	}

	/**
	 * Nothing is pre-filled and no local model is changed here. A non-empty name is only handed to
	 * SyncServiceHelper together with listId, and an empty one shows the
	 * rename_list_dialog_same_name toast.
	 */
	public static void showRenameDialog (final Context context, final String listId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.dialog_rename_list, null);
		builder.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogview, int id) {
						Dialog dialog = (Dialog) dialogview;
						TextView titleTV = (TextView) dialog.findViewById(R.id.dialog_rename_list_textview);
						EditText editText = (EditText) dialog.findViewById(R.id.dialog_rename_list_edittext);
						FontUtils.getInst().setBrandonReg(titleTV);
						FontUtils.getInst().setBrandonReg(editText);
						String text = editText.getText().toString();
						if (!TextUtils.isEmpty(text)) {
							SyncServiceHelper.getInst().trySyncRenameBookList(listId, text);
						} else {
							Toast.makeText(context, context.getString(R.string.rename_list_dialog_same_name), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * The input field is built in code as a single line about 30 ems wide. The dialog uses the
	 * custom progress-dialog theme and reuses the add string both as its message and as its button
	 * label.
	 */
	public static void showCreateListDialog (final Context context) {

		final EditText editText = new EditText(context);
		editText.setMaxLines(1);
		editText.setEms(30);

		new AlertDialog.Builder(context, R.style.AppBaseTheme_CustomProgressDialog)
				.setMessage(R.string.add)
				.setView(editText)
				.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only a zero-length name is rejected, since the text is not trimmed; a
						// name of one space has length 1 and still creates a list. The new list
						// starts with an empty item list.
						if (editText.getText().length() != 0) {
							SyncServiceHelper.getInst().trySyncCreateList(editText.getText().toString(), new ArrayList<String>());
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Displays a dialog letting the user choose between the paid and the free way of reading a book.
	 *
	 * @param context context the dialog is shown in.
	 */
	public static void showBookReadDialog (final Context context, boolean isOnline,
			View.OnClickListener paidListener, View.OnClickListener freeListener) {

		AlertDialog.Builder bookReadDialogBuilder = new AlertDialog.Builder(context);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		@SuppressLint("InflateParams")
		View view = layoutInflater.inflate(R.layout.dialog_book_read, null);
		bookReadDialogBuilder.setView(view);
		// The dialog is created before the listeners are attached so that each lambda can capture
		// it and dismiss it.
		AlertDialog dialog = bookReadDialogBuilder.create();
		ImageView closeImageView = (ImageView) view.findViewById(R.id.closeImageView);
		closeImageView.setOnClickListener(v -> dialog.dismiss());
		Button paidButton = (Button) view.findViewById(R.id.button_paid);
		// The caller's listener runs before the dismiss, so it still sees the dialog's views while
		// the dialog is open.
		paidButton.setOnClickListener(buttonView -> {
			paidListener.onClick(buttonView);
			dialog.dismiss();
		});
		Button freeButton = (Button) view.findViewById(R.id.button_free);
		freeButton.setOnClickListener(buttonView -> {
			freeListener.onClick(buttonView);
			dialog.dismiss();
		});

		//Disable the paid option when offline.
		if (!isOnline) {
			paidButton.setEnabled(false);
		}

		dialog.show();
	}


	//Helper methods for Alerts
	public static Dialog createSingleSelectionDialog(final Context context, int title, int message,
												  int buttonText, DialogInterface.OnClickListener listener) {
		// Stays null when no context is given, which is what the show variant checks for.
		Dialog ret = null;
		if (context != null) {
			// Builder.show() creates and displays the dialog in one step. Because it cannot be
			// cancelled, back and outside taps are ignored and only the button closes it.
			ret = new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(buttonText, listener)
					.setCancelable(false)
					.show();
		}

		return ret;
	}

	public static Dialog createSimpleErrorDialog(final Context context, String title, int message,
			@StyleRes int themeResId) {
		// The title is a plain String while the message is a resource id.
		Dialog ret = null;
		if (context != null) {
			// The OK button has a null listener, so it only closes the dialog. This dialog can
			// also be cancelled with back or an outside tap.
			ret = new AlertDialog.Builder(context, themeResId)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(true)
					.show();
		}
		return ret;
	}

	public static void showSingleSelectionDialog(final Context context, int title, int message,
												   int buttonText, DialogInterface.OnClickListener listener) {
		// Nothing is shown when the context is null, because createSingleSelectionDialog then
		// returns null.
		Dialog dialog = createSingleSelectionDialog(context, title , message, buttonText,
				listener);
		if (dialog != null) {
			dialog.show();
		}
	}

	public static void showSimpleErrorDialog(final Context context, String title, int message,
			@StyleRes int themeResId) {
		Dialog dialog = createSimpleErrorDialog(context, title , message, themeResId);
		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Same as the untitled-theme overload above, except that the dialog is built with the given
	 * style resource.
	 */
	public static Dialog createSingleSelectionDialog(final Context context, @StyleRes int theme, int title,
	                                                 int message, int buttonText,
	                                                 DialogInterface.OnClickListener listener) {
		Dialog ret = null;
		if (context != null) {
			ret = new AlertDialog.Builder(context, theme)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(buttonText, listener)
					.setCancelable(false)
					.show();
		}

		return ret;
	}

	public static void showSingleSelectionDialog(final Context context,  @StyleRes int theme,
	                                             int title, int message, int buttonText,
	                                             DialogInterface.OnClickListener listener) {
		Dialog dialog = createSingleSelectionDialog(context, theme, title , message, buttonText,
				listener);
		if (dialog != null) {
			dialog.show();
		}
	}

	public static Dialog createDoubleSelectionDialog(final Context context,
			@StyleRes int theme, int title, int message,
			int positiveButtonText, int negativesButtonText,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		// Both buttons close the dialog after their listeners run. Back and outside taps are
		// ignored because the dialog cannot be cancelled.
		Dialog ret = null;
		if (context != null) {
			ret = new AlertDialog.Builder(context, theme)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(positiveButtonText, positiveListener)
					.setNegativeButton(negativesButtonText, negativeListener)
					.setCancelable(false)
					.show();
		}

		return ret;
	}

	public static void showDoubleSelectionDialog(final Context context,
			@StyleRes int theme, int title, int message,
			int positiveButtonText, int negativesButtonText,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		// Delegates the build to createDoubleSelectionDialog and adds a red tint to the platform
		// title divider before showing.
		Dialog dialog = createDoubleSelectionDialog(context, theme, title , message, positiveButtonText,
				negativesButtonText, positiveListener, negativeListener);
		if (dialog != null) {
			// Tint the dialog's title divider, if there is one
			int titleDividerId = dialog.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null);
			// getIdentifier returns 0 when no resource of that name exists, so the tint is skipped
			// on platforms without the divider id.
			if (titleDividerId != 0) {
				// The id can exist while the current dialog layout lacks the view, so the lookup
				// result is also checked.
				View divider = dialog.findViewById(titleDividerId);
				if (divider != null) {
					divider.setBackgroundColor(context.getResources().getColor(R.color.rdf_red));
				}
			}

			dialog.show();
		}
	}


	public static Dialog createNoTitleDialog(final Context context,
	                                                @StyleRes int theme, int message,
	                                                int positiveButtonText, int negativesButtonText,
	                                                DialogInterface.OnClickListener positiveListener,
	                                                DialogInterface.OnClickListener negativeListener) {
		// Same as createDoubleSelectionDialog but with no title, so only the message and the two
		// buttons appear.
		Dialog ret = null;
		if (context != null) {
			ret = new AlertDialog.Builder(context, theme)
					.setMessage(message)
					.setPositiveButton(positiveButtonText, positiveListener)
					.setNegativeButton(negativesButtonText, negativeListener)
					.setCancelable(false)
					.show();
		}

		return ret;
	}

	public static void showNoTitleDialog(final Context context,
	                                                @StyleRes int theme,
	                                                int message,
	                                                int positiveButtonText,
	                                                int negativesButtonText,
	                                                DialogInterface.OnClickListener positiveListener,
	                                                DialogInterface.OnClickListener negativeListener) {
		Dialog dialog = createNoTitleDialog(context, theme, message, positiveButtonText,
				negativesButtonText, positiveListener, negativeListener);
		if (dialog != null) {
			dialog.show();
		}
	}


	/**
	 * Unlike the createX helpers, this returns the dialog without showing it, so the caller must
	 * call show(); a null context gives null. positiveButtonText must not be null, because its
	 * length is read to color it.
	 */
	public static AlertDialog showDialogWithWebView(Context context, String url,
	                                                String positiveButtonText,
	                                                DialogInterface.OnClickListener positiveListener,
	                                                String negativeButtonText,
	                                                DialogInterface.OnClickListener negativeListener,
	                                                WebChromeClient webChromeClient) {

		if (context != null) {
			WebView alertContent = new WebView(context);
			alertContent.loadUrl(url);
			// With a wide viewport and overview mode together, the WebView zooms out so the page
			// fits the dialog width.
			alertContent.getSettings().setLoadWithOverviewMode(true);
			alertContent.getSettings().setUseWideViewPort(true);
			alertContent.setWebChromeClient(webChromeClient);

			// The span covers the whole label, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps
			// text later inserted at either edge uncolored.
			SpannableString positiveString = new SpannableString(positiveButtonText);

			//Set Text Color to red:
			positiveString.setSpan(new ForegroundColorSpan(0xFFFF0000), 0,
					positiveButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			return new AlertDialog.Builder(context)
					.setView(alertContent)
					.setPositiveButton(positiveString, positiveListener)
					.setNegativeButton(negativeButtonText, negativeListener)
					.create();
		}

		return null;
	}



	public static Dialog createSimpleNoTitleDialog(final Context context, int message,
	                                                int buttonText, DialogInterface.OnClickListener listener) {
		// Message-only dialog that cannot be cancelled, where only the single button closes it.
		Dialog ret = null;
		if (context != null) {
			ret = new AlertDialog.Builder(context)
					.setMessage(message)
					.setPositiveButton(buttonText, listener)
					.setCancelable(false)
					.show();
		}

		return ret;
	}

	public static void showSimpleNoTitleDialog(final Context context, int message,
	                                                int buttonText, DialogInterface.OnClickListener listener) {
		Dialog dialog = createSimpleNoTitleDialog(context, message , buttonText,
				listener);
		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must either retry or go offline. Cancel closes
	 * this activity and reopens MainActivity on the offline books page with additional_arg
	 * "offline". The NEW_TASK and CLEAR_TOP flags reuse an existing MainActivity on top of the
	 * task.
	 */
	public static void noInternetAlert(final Activity activity) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setCancelable(false)
				.setTitle(R.string.no_internet)
				.setMessage(R.string.no_internet_message)
				.setPositiveButton(R.string.try_again, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
						activity.startActivity(new Intent(activity, MainActivity.class)
								.putExtra("pagetype", R.string.offline_books)
								.putExtra("additional_arg", "offline")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				}).create();

		// The retry handler is installed in onShow because the dialog's buttons exist only once it
		// is shown. Replacing the button's own OnClickListener skips the automatic dismiss, so the
		// dialog stays open while offline.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Only closes once Utils.isOnline() reports a connection; otherwise a
						// toast appears and the prompt remains.
						if (Utils.isOnline()) {
							dialog.dismiss();
						} else {
							Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		dialog.show();
	}

	/**
	 * Unlike noInternetAlert, the dialog can be cancelled and "try again" simply closes it.
	 * Switching to offline passes additional_arg "profile" instead of "offline".
	 */
	public static void goToOfflineMode(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.bad_internet_connection)
				.setMessage(R.string.bad_internet_message)
				.setPositiveButton(R.string.try_again, null)
				.setNegativeButton(R.string.switch_to_offline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
						activity.startActivity(new Intent(activity, MainActivity.class)
								.putExtra("pagetype", R.string.offline_books)
								.putExtra("additional_arg", "profile")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				}).create().show();
	}

	/**
	 * The dialog cannot be cancelled. OK starts the Play in-app review flow, and each outcome
	 * except a failure turns off further AppRate prompts. The neutral button stores the current
	 * time under the remind-interval key, and never turns the prompts off without a review.
	 */
	public static void showRateDialog(final Activity activity) {

			new AlertDialog.Builder(activity)
				.setTitle(R.string.appstore_rate_dialog_title)
				.setMessage(R.string.appstore_rate_dialog_message)
				.setPositiveButton(R.string.appstore_rate_dialog_ok, (dialog, which) -> {
					ReviewManager manager = ReviewManagerFactory.create(activity);
					// requestReviewFlow is asynchronous, so the flow is only launched from its
					// completion listener once a ReviewInfo is available.
					Task<ReviewInfo> request = manager.requestReviewFlow();
					request.addOnCompleteListener(task1 -> {
						if (task1.isSuccessful()) {
							// We got the ReviewInfo object
							ReviewInfo reviewInfo = task1.getResult();
							Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
							// The completion listener fires on any outcome, including failure. A
							// failed flow therefore also turns off AppRate prompts, in addition to
							// being recorded by the failure listener.
							flow.addOnCompleteListener(task2 -> {
								AppRate.with(activity).setAgreeShowDialog(false);
								dialog.dismiss();
							});

							flow.addOnSuccessListener(unused -> {
								AppRate.with(activity).setAgreeShowDialog(false);
								dialog.dismiss();
							});
							flow.addOnCanceledListener(() -> {
								AppRate.with(activity).setAgreeShowDialog(false);
								dialog.dismiss();
							});
							flow.addOnFailureListener(e -> {
								FirebaseCrashlytics.getInstance().recordException(e);
								e.printStackTrace();
								dialog.dismiss();
							});
						} else {
							// The task may end without a stored exception, so recording is guarded
							// and the dialog is closed either way.
							if (task1.getException() != null) {
								FirebaseCrashlytics.getInstance().recordException(task1.getException());
								task1.getException().printStackTrace();
							}
							dialog.dismiss();
						}
					});
				})
				.setNeutralButton(R.string.rate_dialog_cancel, (dialog, which) -> {
					// Mode 0 is Context.MODE_PRIVATE. The value written is the current epoch time
					// in milliseconds.
					SharedPreferences prefs = activity.getSharedPreferences(
							"android_rate_pref_file", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("android_rate_remind_interval");
					editor.putLong("android_rate_remind_interval", new Date().getTime());
					editor.apply();
				})
				.setNegativeButton(R.string.appstore_rate_dialog_never, (dialog, which) -> {
					AppRate.with(activity).setAgreeShowDialog(false);
				})
				.setCancelable(false)
				.show();
	}
}
