/*
 * Static helpers used across the app for device identity, connectivity checks, date parsing,
 * broadcasts, file and preference cleanup, dp and pixel conversion, and scheduling. Most methods
 * reach Android services through getContext, which returns the application-wide context, so they
 * need no Activity. The in-app message flow runs from showInAppMessage to getInAppMessage, which
 * issues a Volley GET, then to HandlerHelper's parser and finally showInAppMessageDialog. That
 * flow is throttled by a timestamp kept in the default shared preferences. The only mutable static
 * state is the cached uniqueID, guarded by the synchronized getUUID.
 */
package com.syrelia.app.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.text.SpannableString;
import android.util.DisplayMetrics;

import androidx.core.net.ConnectivityManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syrelia.app.SyreliaApplication;
import com.syrelia.app.io.HandlerHelper;
import com.syrelia.app.io.events.BaseEvent;
import com.syrelia.app.io.model.BooksProgress;
import com.syrelia.app.provider.DatabaseHelper;
import com.syrelia.app.sync.ApiHelper;
import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.LoadingReceiver;
import com.syrelia.app.sync.SyncServiceHelper;
import com.syrelia.app.sync.alarms.AlarmReceiver;
import com.syrelia.app.sync.download.DownloadReceiver;
import com.syrelia.app.ui.dialogs.WebContentDialog;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import de.greenrobot.event.EventBus;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Utils {

	private final static String TAG = LogUtils.makeLogTag(Utils.class);

	/**
	 * In-memory copy of the install id; null means getUUID has not loaded it yet in this process.
	 */
	private static String uniqueID = null;
	/**
	 * Used both as the name of the preferences file and as the key inside it.
	 */
	private static String PREFS_UNIQUE_ID = "prefs_unique_id";

	/**
	 * Locale.ENGLISH keeps parsing and formatting of digits and separators independent of the
	 * device language.
	 */
	public static final SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	public static final SimpleDateFormat sdfDMY = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
	/**
	 * The layout getDays expects for expiration timestamps.
	 */
	public static final SimpleDateFormat sdfHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	public static final String BOOK_PAGES = "book_pages";
	/**
	 * Action of the local broadcast sent by sendTotalPagesBroadcast, which carries the page count
	 * under BOOK_PAGES.
	 */
	public static final String BOOK_TOTAL_PAGES = "com.syrelia.app.bookTotalPages";

	public static final String KEY_TYPE = "type";
	public static final String KEY_DATA_TYPE = "dataType";
	public static final String KEY_NR_OF_CHARS = "nr_of_chars";
	public static final String KEY_METHOD = "method";
	public static final String KEY_PAGETYPE = "pagetype";
	public static final String KEY_FROM = "from";
	public static final String KEY_TO = "to";
	public static final String KEY_QUERY = "query";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_BOOK_ID = "bookId";
	public static final String KEY_SHARED_ID = "sharedId";
	public static final String KEY_TEXT = "text";
	public static final String KEY_NOTE_ID = "noteId";
	public static final String KEY_NOTE_IDS = "noteIds";
	public static final String KEY_NOTE = "note";
	public static final String KEY_NOTE_TEXT = "note_text";
	public static final String KEY_COMMENT_ID = "commentId";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_AUTHOR_ID = "authorId";
	public static final String KEY_ID = "id";
	public static final String KEY_PUBLISHER_ID = "publisherId";
	public static final String KEY_TOPIC_ID = "topicId";
	public static final String KEY_GENRE_ID = "genreId";
	public static final String KEY_SERIES_ID = "seriesId";
	public static final String KEY_BOOK_IDS = "bookIds";
	public static final String KEY_LIST_ID = "listId";
	public static final String KEY_USER = "user";
	public static final String KEY_PASS = "pass";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_DOB = "dob";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_IS_PUBLIC = "is_public";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_REVIEW_ID = "reviewId";
	public static final String KEY_SORT = "sort";
	public static final String KEY_ORDER = "order";
	public static final String KEY_URL = "url";
	public static final String KEY_TARGET = "target";
	public static final String KEY_POSITION = "position";
	public static final String KEY_INDEX = "index";
	public static final String KEY_COVER_URL = "cover_url";
	public static final String KEY_LINK = "link";
	public static final String KEY_OFFSET = "offset";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_FILTER = "filter";
	public static final String KEY_IS_FOLLOWED = "is_followed";
	public static final String KEY_IS_OTHERS = "is_others";
	public static final String KEY_BOOK_TITLE = "book_title";
	public static final String KEY_LIST_NAME = "list_name";
	public static final String KEY_LIST_IS_OTHERS = "list_is_others";
	public static final String KEY_START_POSITIONL = "start_position";
	public static final String KEY_END_POSITION = "end_position";
	public static final String KEY_SELECTED_TEXT = "selected_text";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_PROFILE_IMAGE = "profile_image";
	public static final String KEY_TOTAL_BOOKS = "total_books";
	public static final String KEY_DELETE = "delete";
	public static final String KEY_PROGRESS = "progress";
	public static final String KEY_PROGRESS_INDEX = "a_index";
	public static final String KEY_PROGRESS_POSITION = "a_position";
	public static final String KEY_NEWSLETTER = "newsletter";
	public static final String KEY_BATCH_SIZE = "batch_size";
	public static final String KEY_EXCEPTION = "exception";
	public static final String KEY_ERROR_MESSAGE = "error_message";
	public static final String KEY_ERROR_CODE = "error_code";
	public static final String KEY_NAME = "name";
	public static final String KEY_BOOKMARK_IDS = "bookmarkIds";
	public static final String KEY_BOOKMARK_ID = "bookmarkId";
	public static final String KEY_ERROR_USER_NOT_LOGGED = "user_is_not_logged";
	public static final String KEY_ADDITIONAL_ARG = "additional_arg";
	public static final String KEY_DEEPLINKING = "deeplink";
	public static final String KEY_IN_APP_MESSAGE_TIMESTAMP = "in_app_message_timestamp";
	public static final String KEY_AUTO_LOGIN = "autoLogin";
	public static final String KEY_ERROR_INVALID_EMAIL = "email_invalid";
	public static final String KEY_ERROR_EMAIL_NO_EXIST = "email_not_exists";
	public static final String KEY_FRG_TYPE = "fragment_type";
	public static final String KEY_MODEL_TYPE = "model_type";
	public static final String KEY_ZOOM = "zoom";
	public static final String KEY_CLOSE_ACCOUNT = "close_account";
	public static final String KEY_PURCHASEMENT_OK_LABEL = "purchasement_ok_label";
	public static final String KEY_PURCHASEMENT_CANCEL_LABEL = "purchasement_cancel_label";
	public static final String KEY_PURCHASEMENT_URL = "purchasement_url";
	public static final String KEY_ERROR_INVALID_RATING = "invalid_rating";
	public static final String KEY_ERROR_INVALID_REVIEW = "invalid_review";
	public static final String KEY_ERROR_INVALID_LOGIN = "invalid_login";
	public static final String KEY_NEW_PASSWORD = "new_password";
	public static final String KEY_OLD_PASSWORD = "old_password";
	public static final String KEY_ERROR_DUPLICATED_RATING = "duplicate_rating";
	public static final String KEY_ACCESS_TOKEN = "access_token";

	/**
	 * Snake_case spellings of keys that also exist above in camelCase.
	 */
	public static final String _KEY_BOOK_ID = "book_id";
	public static final String _KEY_USER_ID = "user_id";
	public static final String _KEY_LIST_ID = "list_id";

	/**
	 * Looks the id up in three places in turn: the static cache, then the private preferences
	 * file, then a fresh random UUID that is stored. Being synchronized keeps two threads from
	 * each generating a different id on first use. apply writes in the background, and the static
	 * cache serves later reads in the same process.
	 */
	public static synchronized String getUUID() {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = getContext().getSharedPreferences(
					PREFS_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREFS_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREFS_UNIQUE_ID, uniqueID);
				editor.apply();
			}
		}
		return uniqueID;
	}

	public static String eliminateDiacritics(String value) {
		// NFKD splits an accented letter into its base letter plus combining marks, and the regex
		// then drops every non-ASCII char. So "é" becomes "e", while a char with no ASCII
		// decomposition disappears entirely.
		return Normalizer.normalize(value, Normalizer.Form.NFKD)
				.replaceAll("[^\\p{ASCII}]", "");
	}
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
	 * if the MD5 algorithm is unavailable.
	 */
	public static String md5(String s)
	{
	    try 
	    {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        BigInteger bigInt = new BigInteger(1,messageDigest);
	        String hashString = bigInt.toString(16);
	        // Now we need to zero pad it if you actually want the full 32 chars.
	        while(hashString.length() < 32 ){
	          hashString = "0"+hashString;
	        }
	        return hashString;
	    }
	    catch (NoSuchAlgorithmException e) 
	    {
	    }
	    return null;
	}

	public static Context getContext() {
		return SyreliaApplication.getAppContext();
	}

	/**
	 * Returns versionCode as a decimal string, or "0" when the package lookup fails.
	 * getInAppMessage puts this value into its request URL.
	 */
	public static String getVersionCode() {
		try {
			PackageManager manager = getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					getContext().getPackageName(), 0);

			return Integer.toString(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.LOGE(e.getClass().getName(), e.getMessage(), e);
		}

		return "0";
	}

	public static boolean isTablet(Context context) {
		// The size bits are compared numerically, so both LARGE and XLARGE count as tablet. SMALL,
		// NORMAL and an undefined size of 0 do not.
		int large = Configuration.SCREENLAYOUT_SIZE_LARGE;

		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		return screenSize >= large;
	}

	public static boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			return false;
		} else {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();

			// A connected network is not enough: user offline mode also makes this return false,
			// so the whole app treats the device as offline.
			return info != null && info.isConnected()
					&& !UserUtils.isUserOfflineMode();
		}
	}

	/**
	 * Checks if the active network is "metered" (i.e. expensive in terms of cost, performance and
	 * battery usage). See
	 * http://developer.android.com/reference/android/net/NetworkInfo.html#isMetered()
	 *
	 * @return true if the network is metered
	 */
	public static boolean isConnectionMetered() {

		// Unlike isOnline, this passes the system service on without a null check.
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);

	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The startsWith check is case-sensitive. With manufacturer "acme", model "acme X1" gives
		// "Acme X1", and model "X1" gives "Acme X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases only the first char and leaves the rest as is. Null or empty input returns "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * The caller must later unregister the receiver on the same activity. On API 26 and above
	 * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void registerDownloadReceiver(Activity act,
			DownloadReceiver recv) {
		// create a filter
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.appsrise.syrelia.downloadreceiver.action.STARTED");
		filter.addAction("com.appsrise.syrelia.downloadreceiver.action.FINISHED");
		filter.addAction("com.appsrise.syrelia.downloadreceiver.action.UPDATE_PROGRESS");
		if (Build.VERSION.SDK_INT >= 26) {
			act.registerReceiver(recv, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			act.registerReceiver(recv, filter);
		}

	}

	/*
	 * Show retrieved in-APP messages
	 */
	public static void showInAppMessage() {
		// check time and use
		long now = System.currentTimeMillis();
		// Fetches at most once per hour. The timestamp is stored as soon as the request is queued,
		// not when it succeeds, so a failed fetch also waits an hour. On first run the stored
		// value defaults to 0, so the first call always fetches.
		if (now
				- TimeUnit.HOURS.toMillis(1) > getLastInAppMessage()) {
			getInAppMessage();
			setLastInAppMessage();
		}

	}

	/*
	 * Download in-APP message
	 */
	private static void getInAppMessage() {
		// The URL is built from the IN_APP_MESSAGES path and the version code. A non-null response
		// is parsed, and only a non-null parse result is shown.
		StringRequest sr = new StringRequest(
				Request.Method.GET,
				ApiUtils.buildUrl(
						ApiMethod.IN_APP_MESSAGES.getDescription(),
						Utils.getVersionCode()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (response != null) {

							// parse content from server
							String resp = HandlerHelper
									.parseInAppMessage(response);
							if (resp != null) {

								// show using dialog
								showInAppMessageDialog(resp);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors are only logged. No retry happens until the hourly window in
						// showInAppMessage opens again.
						LogUtils.LOGE(TAG, "ErrorResponse", error.getCause());
					}
				});
		ApiHelper.getInst().execute(sr);

	}

	/*
	 * Show WebContentDialog with downloaded in-APP message
	 */
	private static void showInAppMessageDialog(String url) {
		// The parsed string is used as the URL. The session token is appended after '?', so the
		// URL is expected to have no query string of its own.
		WebContentDialog dialog = WebContentDialog.newInstance(url
				+ "?session_token=" + UserUtils.getAuthToken());
		FragmentTransaction tran = SyreliaApplication.getFragmentManager()
				.beginTransaction();
		tran.add(dialog, "inappmessagesdialog");
		// commitAllowingStateLoss avoids an exception when the fragment manager's host has already
		// saved its state. In that case the dialog may be dropped on restore.
		tran.commitAllowingStateLoss();
	}

	/**
	 * Schedules an hourly, inexact broadcast to AlarmReceiver. ELAPSED_REALTIME does not wake a
	 * sleeping device, and a trigger time of 0 fires as soon as possible. The same request code
	 * and intent resolve to the same PendingIntent, so a repeat call replaces the schedule instead
	 * of adding one.
	 */
	public static void setAlarm(Context context) {
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(SyreliaApplication.getAppContext(), AlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE
				);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0,
				AlarmManager.INTERVAL_HOUR, pIntent);
	}

	// needed to destroy the activities stack
	private static int getIntentFlags() {
		// From Honeycomb on, CLEAR_TASK empties the whole task. Older versions can only clear the
		// activities above an existing instance. NEW_TASK is always set because callers start
		// activities from the application context.
		if (Utils.hasHoneycomb())
			return Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK;
		return Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Returns a count of days that includes the current day when the expiry is in the future. It
	 * returns -1 when the expiry is now or past, and 0 when the string does not match sdfHMS. Null
	 * input is not handled here; isExpired checks for it first.
	 */
	public static int getDays(String expirationDate) {
		int remainingDays = -1;

		try {
			Date expDate = sdfHMS.parse(expirationDate);
			long diffMillis = expDate.getTime() - System.currentTimeMillis();
			// Integer division truncates toward zero, then the current day is added. 36 hours left
			// gives 1 + 1 = 2, and 10 hours left gives 0 + 1 = 1. Any time past stays at -1.
			long remDays = (diffMillis / (1000 * 60 * 60 * 24)) + 1;
			
			// A difference of exactly 0 ms also leaves the result at -1.
			if (diffMillis > 0) {
				remainingDays = (int) remDays;
			}
		} catch (ParseException e) {
			LogUtils.LOGE(TAG,
					"[" + TAG + "][Cannot parse the expiration timestamp]");
			// 0 marks a parse failure as distinct from the -1 of a past date, but isExpired treats
			// both as expired.
			remainingDays = 0;
		}
		return remainingDays;
	}

	/**
	 * Expired means null, unparsable, or at or past the expiry time.
	 */
	public static boolean isExpired(String expirationDate) {
		return expirationDate == null || getDays(expirationDate) <= 0;
	}

    /**
     * The handler passes the Throwable, which is Serializable, as an extra to LoginActivity and
     * requests that start before killing its own process. Nothing from the dying process's
     * in-memory state survives.
     */
    public static void setUncaughtExHandler(Thread currentThread) {
        currentThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable exception) {
				Intent intent = new Intent(getContext(), LoginActivity.class);
				intent.putExtra(KEY_EXCEPTION, exception);
				intent.setFlags(getIntentFlags());
				getContext().startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
        });
    }

    /**
     * Gets back to the {@link MainActivity} after clearing all previous tasks.
     */
    public static void catchServerError() {
    	// Starting from the application context requires NEW_TASK, which getIntentFlags always
    	// includes.
    	Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setFlags(getIntentFlags());
        getContext().startActivity(intent);
    }

    /**
     * Does not navigate. It posts a TYPE_SLOW_INTERNET event on the default EventBus, and
     * subscribers decide how to react.
     */
    public static void catchServerErrorWithMessage() {
    	EventBus.getDefault().post(
				new BaseEvent(BaseEvent.TYPE_SLOW_INTERNET));
    }
    
	/**
	 * setPackage limits delivery to receivers in this app. With a null bundle only the action is
	 * sent.
	 */
	public static void sendLoadingBroadcast(String action, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(action);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.setPackage(getContext().getPackageName());
		getContext().sendBroadcast(intent);
	}
	
	/**
	 * Sent through LocalBroadcastManager, not the Context used by sendLoadingBroadcast. A listener
	 * must register with LocalBroadcastManager for BOOK_TOTAL_PAGES, since a Context-registered
	 * receiver will not get it.
	 */
	public static void sendTotalPagesBroadcast(int bookPages) {
		Intent intent = new Intent();
		intent.setAction(BOOK_TOTAL_PAGES);
		intent.putExtra(BOOK_PAGES, bookPages);
		intent.setPackage(getContext().getPackageName());
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
	
	/**
	 * A broadcast sent via sendLoadingBroadcast reaches this receiver only if its action is one of
	 * these three strings. The caller must unregister the receiver on the same activity.
	 */
	public static void registerLoadingReceiver(Activity activity,
			LoadingReceiver mLoadingReceiver) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.appsrise.syrelia.action.ended");
		filter.addAction("com.appsrise.syrelia.action.started");
		filter.addAction("com.appsrise.syrelia.action.info");
		if (Build.VERSION.SDK_INT >= 26) {
			activity.registerReceiver(mLoadingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(mLoadingReceiver, filter);
		}
	}

	public static void changeActivityTitle(FragmentActivity activity, String str) {
		// toUpperCase uses the default locale. The font span is applied before the title is set,
		// and with no framework action bar the title stays unchanged.
		SpannableString s = new SpannableString(str.toUpperCase());
		FontUtils.getInst().setSpanBrandonBold(activity, s);
		if (activity.getActionBar() != null) {
			activity.getActionBar().setTitle(s);
		}
	}
	
	/*
	 * @return The Android ID
	 */
	public static String getAndroidId() {
		// Returns the raw ANDROID_ID, unhashed, unlike getDeviceId.
		return Secure.getString(getContext().getContentResolver(),
				Secure.ANDROID_ID);
	}

	/*
	 * @return The Android ID digest
	 */
    public static String getDeviceId() {
    	
    	// Hashes ANDROID_ID with MD5. %032X gives 32 uppercase hex digits with zero padding,
    	// unlike md5 above, which is lowercase.
    	final String aid =  Secure.getString(getContext()
				.getContentResolver(), Secure.ANDROID_ID);
    	StringBuilder result = null;
    	
    	try {
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		md.update(aid.getBytes(), 0, aid.length());
    		result = new StringBuilder(String.format("%032X",
					new BigInteger(1, md.digest())));
		} catch (NoSuchAlgorithmException e) {
			// can't be usefull return readable aid
			result = new StringBuilder(aid.substring(0, 32));
		}
    	LogUtils.LOGE("device", "!!!![AID]: "+aid+" [digest]: "+result.toString());
		return result.toString();

	}

	/**
	 * Removes the app's external Downloads directory along with its contents. getExternalFilesDir
	 * can return null when storage is unavailable, and delete then returns at once.
	 */
	public static void deleteAllDownloads() {

		File downloadsDir = getContext().getExternalFilesDir(
				Environment.DIRECTORY_DOWNLOADS);

		try {
			delete(downloadsDir);
		} catch (IOException e) {
			LogUtils.LOGE(TAG,
					"[" + TAG + "][Cannot delete downloads dir]");
		}
	}

	/**
	 * Recursively deletes the given file or directory.
	 */
	private static void delete(File path) throws IOException {
		// Deletes depth-first: children first, then the directory itself, but only if it is empty
		// by then. File.delete results are ignored, so one undeletable child leaves its parent
		// directories in place.
		if (path == null) {
			return;
		}
		if (path.isDirectory()) {
			if (path.list().length == 0) {
				path.delete();
			} else {
				for (String s : path.list()) {
					File nestedFile = new File(path, s);
					delete(nestedFile);
				}
				if (path.list().length == 0) {
					path.delete();
				}
			}
		} else {
			path.delete();
		}
	}
	
	/**
	 * Default 0 means no fetch has been recorded, so the first hourly check passes.
	 */
	private static long getLastInAppMessage() {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPreferences.getLong(Utils.KEY_IN_APP_MESSAGE_TIMESTAMP, 0);
	}
	
	/**
	 * Public, so a caller can also push the next in-app message fetch back by an hour.
	 */
	public static void setLastInAppMessage() {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		sharedPreferences.edit().putLong(Utils.KEY_IN_APP_MESSAGE_TIMESTAMP, System.currentTimeMillis()).apply();
	}
	
	/**
	 * Each preferences file is first cleared through the SharedPreferences API, with a synchronous
	 * commit. That also empties the in-memory instances the platform keeps for those names, so
	 * open objects do not keep old values. The files are then deleted after a pause. getUUID's
	 * static cache is not reset, so it returns the old id until the process restarts.
	 */
	public static void clearSharedPreferences(Context ctx)
	{
	    File dir = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");
	    String[] children = dir.list();

	    for(String name: children) {
	    	// The preferences name is the file name without ".xml", e.g. "prefs_unique_id.xml"
	    	// maps to "prefs_unique_id".
	    	SharedPreferences preferences = ctx.getSharedPreferences(name.replace(".xml", ""), Context.MODE_PRIVATE);
			preferences.edit().clear().commit();
	    }

	    try {
			// Blocks the calling thread for one second between clearing and deleting the files.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LogUtils.LOGE(TAG,
					"[" + TAG + "][Thread interrupted]");
		}
	    
	    for (String name: children)
	    {
	        new File(dir, name).delete();
	    }
	}
	
	public static int ConvertDpToPx(int dp)
	{
	  // Scales by the physical horizontal dpi, not the density bucket that ConvertDpToPixel uses.
	  // With xdpi 320 the scale is 2.0, so 10 dp becomes 20 px.
	  final float SCALE = getContext().getResources().getDisplayMetrics().xdpi / 160.0f;
	  return (Math.round((dp) * SCALE));
	}
	
	public static int ConvertDpToPixel(int dp){
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 px.
		int px = Math.round(dp * metrics.density);
		return px;
	}
	
	
	public static int ConvertPixelToDp(int px){
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Truncates instead of rounding: at density 2.0, 25 px gives 12 dp.
		int dp = (int) (px / metrics.density);
		return dp;
	}
	
	public static int ConvertPxToDp(int px)
	{
	  // Inverse of ConvertDpToPx, with rounding: at xdpi 240 the scale is 1.5, so 25 px gives
	  // 16.67, rounded to 17 dp.
	  final float SCALE = getContext().getResources().getDisplayMetrics().xdpi / 160.0f;
	  return (Math.round((px) / SCALE));
	}

	public static void installAppRate() {
		// The rating prompt is gated on 7 days since install and 15 launches, with a 4-day remind
		// interval. monitor records this launch toward those counts, and a button click is only
		// logged.
		AppRate.with(SyreliaApplication.getAppContext())
				.setInstallDays(7)
				.setLaunchTimes(15)
				.setRemindInterval(4)
				.setDebug(true)
				.setOnClickButtonListener(which -> LogUtils.LOGD(TAG, "Rate button clicked")) // callback listener.
				.monitor();
	}



    /**
     * Tries to sync the locally stored reading progress of every book.
     * */
    public static void syncBooksProgress() {
        // Makes one sync attempt per locally stored entry. A null or empty list does nothing.
        List<BooksProgress> progress = DatabaseHelper.getInst().getBooksProgress();
        if (progress != null && progress.size() > 0) {
            for (BooksProgress item : progress) {

                SyncServiceHelper.getInst().trySyncBookProgress(item.getBookId(),
                        item.getProgress(), item.getProgressIndex(),
                        item.getProgressPosition());
            }
        }
    }

    /**
     * Checks if the initial timestamp is greater than the final timestamp or not.
     *
     * @param timestampInitial Startpoint
     * @param timestampFinal Endpoint
     * @return True if timestamp is greater then the timestamp final
     */
    public static boolean isTimeGreater(long timestampInitial, long timestampFinal) {
        // Strict comparison, so equal timestamps return false.
        return timestampInitial > timestampFinal;
    }
}
