/*
 * Keeps the signed-in user's profile, session tokens and a few app flags in a private
 * SharedPreferences file named by USER_PREFS, with most values mirrored in static fields so
 * repeated reads can skip the preferences lookup. String getters load lazily while their cached
 * field is null, and setters update the cached field and then write through with apply, or with
 * commit in a few places, which writes synchronously. Twitter and LinkedIn tokens, secrets and
 * their save times follow the same pattern through getPrefs, and a request-code layer routes
 * generic token calls to the Twitter methods. unloadUser wipes the preference stores, resets the
 * caches, clears the database and deletes downloads. clearCacheForUnknownAuthorIssue runs the same
 * database and download wipe once, guarded by a flag kept in the default preferences.
 */
package com.syrelia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrelia.app.provider.DatabaseHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds only static members. Most methods dereference Utils.getContext() with no null check, so
 * they must run after that context exists; getAuthToken alone returns null instead.
 */
public class UserUtils {

    private static final String TAG = LogUtils.makeLogTag(UserUtils.class);

    /**
     * Name of the private preferences file. getPrefs and every direct getSharedPreferences call
     * here use this name with MODE_PRIVATE, so they all see the same stored data.
     */
    private static final String USER_PREFS = "user.prefs";

    /**
     * Keys for the account profile inside USER_PREFS; the clear in unloadUser removes all of them
     * in one step.
     */
    private static final String AUTH_TOKEN = "authentication_token";
    private static final String USER_ID = "user_id";
    private static final String USER_USERNAME = "user_username";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_FIRST_NAME = "user_first_name";
    private static final String USER_LAST_NAME = "user_last_name";
    private static final String USER_GENDER = "user_gender";
    private static final String USER_DOB = "user_dob";
    private static final String USER_PROFILE_IMG = "user_profile_img";
    private static final String USER_BOUGHT_BOOKS = "user_bought_books";
    private static final String USER_OFFLINE_MODE = "user_offline_mode";
    private static final String USER_IS_FB = "user_is_fb";
    private static final String USER_SUBSCRIPTION = "user_subscription";
    private static final String USER_COMMENTS_NO = "user_comments_no";
    private static final String USER_RATINGS = "user_ratings";
    private static final String USER_LISTS_NO = "user_lists_no";
    private static final String USER_DATE_JOINED = "user_date_joined";

    /**
     * Keys for third-party tokens and secrets, read and written only through getPrefs.
     */
    private static final String PREF_AUTH_TOKEN_TWITTER = "prefered_auth_token_twitter";
    private static final String PREF_AUTH_SECRET_TWITTER = "prefered_auth_secret_twitter";
    private static final String PREF_AUTH_TOKEN_LINKEDIN = "prefered_auth_token_linkedin";
    private static final String PREF_AUTH_SECRET_LINKEDIN = "prefered_auth_secret_linkedin";


    /**
     * Keys for the System.currentTimeMillis value recorded whenever a Twitter or LinkedIn token is
     * saved.
     */
    private static final String PREF_AUTH_TWITTER_TIME = "prefered_auth_twitter_time";
    private static final String PREF_AUTH_LINKEDIN_TIME = "prefered_auth_linkedin_time";

    /**
     * Holds whatever long the caller passes to setLastSlowNetworkDialog; reads as 0 when never
     * set.
     */
    private static final String SLOW_NETWORK_DIALOG = "slow_network_dialog";

    /**
     * Key of the int returned by getListAdFrequency, which reads 0 when the key is absent.
     */
    private static final String BOOKLIST_AD_SETTINGS = "booklist_ad_settings";

    private static final String USER_IS_ACTIVE = "user_is_active";
    private static final String USER_IS_NEWSLETTER = "user_is_newsletter";

    /**
     * This key lives in the default shared preferences, not in USER_PREFS, so clearing the default
     * preferences in unloadUser resets it as well.
     */
    private static final String NEED_TO_CLEAR_CACHE_FOR_UNKNOWN_AUTHOR_ISSUE = "needToClearCacheForUnknownAuthorIssue";

    /**
     * Created lazily by getPrefs and reused afterwards; the other methods fetch the same file
     * through Utils.getContext() on each call instead.
     */
    private static SharedPreferences mUserPrefs;

    /**
     * In-memory copies of the social tokens and secrets. Null means not yet loaded, while a loaded
     * empty string counts as cached.
     */
    private static String mAuthTokenTwitter;
    private static String mAuthSecretTwitter;
    private static String mAuthTokenLinkedin;
    private static String mAuthSecretLinkedin;

    /**
     * Cached longs where 0 doubles as not loaded, so a stored or missing 0 is read from
     * preferences again on every getter call.
     */
    private static long mAuthTwitterTime;
    private static long mLastSlowNetworkDialog;
    private static long mAuthLinkedinTime;

    /**
     * Cached profile strings; null means not loaded, and the getter then reads preferences and
     * keeps the result. A missing key leaves null, so the lookup repeats on each call until a
     * value is stored.
     */
    private static String userId;
    private static String userUsername;
    private static String userEmail;
    private static String userFirstName;
    private static String userLastName;
    private static String userGender;
    private static String userDateJoined;
    private static String userDob;
    /**
     * Parsed form of userDob, filled by getUserDobDate and reset to null by setUserDob so that a
     * changed string is parsed again.
     */
    private static Date userDobDate;
    private static String userSubscription;
    /**
     * Overwritten by every getUserBoughtBooks call; the getter never returns it without reading
     * preferences first.
     */
    private static int userBoughtBooks;
    private static String userCommentsNo;
    private static String userRatingsNo;
    private static String userListsNo;
    private static String userProfileImg;
    /**
     * Like userBoughtBooks, these booleans are overwritten from preferences on every getter call,
     * so they mirror the last read or write rather than serving as a cache.
     */
    private static boolean userOfflineMode;
    private static boolean userIsFb;
    private static boolean userIsActive;
    private static boolean userIsNewsletter;

    /**
     * Derived from the stored subscription string by getUserSubscription; any unrecognized or
     * absent value maps to FREE.
     */
    public enum SubscriptionType { FREE, PREMLIGHT, PREMIUM }

    /**
     * Creates the preferences handle on the first call and returns the same object afterwards;
     * that first call throws a NullPointerException if Utils.getContext() is still null.
     */
    public static SharedPreferences getPrefs() {
        if (mUserPrefs == null) {
            mUserPrefs = Utils.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        }
        return  mUserPrefs;
    }


    /**
     * Reads the token fresh each time with no cached copy, so a clear done by unloadUser shows up
     * on the next call. Returns null both when no context is available and when no token is
     * stored.
     */
    public static String getAuthToken() {
        if(Utils.getContext() == null) {
            return null;
        }

        SharedPreferences prefs = Utils.getContext().getSharedPreferences(
                USER_PREFS, Context.MODE_PRIVATE);

        return prefs.getString(AUTH_TOKEN, null);
    }

    public static void setAuthToken(String authToken) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(
                USER_PREFS, Context.MODE_PRIVATE);

        // commit finishes the write before this method returns. A null token removes the key,
        // which makes isUserLoggedIn return false.
        prefs.edit()
                .putString(AUTH_TOKEN, authToken)
                .commit();
    }


    /**
     * Loads from preferences only while the cache is null; a missing key keeps it null, so each
     * call retries until an id is stored.
     */
    public static String getUserId() {
        if (userId == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userId = prefs.getString(USER_ID, null);
        }
        return userId;
    }

    public static void setUserId(String userId) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Unlike the other String setters, null or empty input here also removes the stored entry,
        // with a synchronous commit, so getUserId then returns null.
        if(userId == null || "".equals(userId)) {
            UserUtils.userId = null;
            editor.remove(USER_ID).commit();
        }
        else {
            UserUtils.userId = userId;
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.putString(USER_ID, userId).apply();
        }
    }


    /**
     * Same lazy load as getUserId: the stored value is read once and then served from the cache.
     */
    public static String getUserUsername() {
        if (userUsername == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userUsername = prefs.getString(USER_USERNAME, null);
        }
        return userUsername;
    }

    /**
     * Non-empty values update the cache and are saved with apply. A null or empty value only sets
     * the cache to null and leaves any stored entry in place, so the next getUserUsername reads
     * that entry back; the email, name, gender, date-joined, birth-date, subscription, list,
     * comment, image and rating setters behave the same way.
     */
    public static void setUserUsername(String userUsername) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userUsername == null || "".equals(userUsername))
            UserUtils.userUsername = null;
        else {
            UserUtils.userUsername = userUsername;
            editor.putString(USER_USERNAME, userUsername).apply();
        }
    }




    /**
     * Returns the stored email, or null when none is saved.
     */
    public static String getUserEmail() {
        if (userEmail == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userEmail = prefs.getString(USER_EMAIL, null);
        }
        return userEmail;
    }

    public static void setUserEmail(String userEmail) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userEmail == null || "".equals(userEmail))
            UserUtils.userEmail = null;
        else {
            UserUtils.userEmail = userEmail;
            editor.putString(USER_EMAIL, userEmail).apply();
        }
    }




    /**
     * Same lazy pattern as getUserUsername for the first name.
     */
    public static String getUserFirstName() {
        if (userFirstName == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userFirstName = prefs.getString(USER_FIRST_NAME, null);
        }
        return userFirstName;
    }

    public static void setUserFirstName(String userFirstName) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userFirstName == null || "".equals(userFirstName))
            UserUtils.userFirstName = null;
        else {
            UserUtils.userFirstName = userFirstName;
            editor.putString(USER_FIRST_NAME, userFirstName).apply();
        }
    }



    /**
     * Same lazy pattern for the last name; null when nothing is stored.
     */
    public static String getUserLastName() {
        if (userLastName == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userLastName = prefs.getString(USER_LAST_NAME, null);
        }
        return userLastName;
    }

    public static void setUserLastName(String userLastName) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userLastName == null || "".equals(userLastName))
            UserUtils.userLastName = null;
        else {
            UserUtils.userLastName = userLastName;
            editor.putString(USER_LAST_NAME, userLastName).apply();
        }
    }



    /**
     * The gender is returned as the raw stored string; no values are checked or mapped here.
     */
    public static String getUserGender() {
        if (userGender == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userGender = prefs.getString(USER_GENDER, null);
        }
        return userGender;
    }

    public static void setUserGender(String userGender) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userGender == null || "".equals(userGender))
            UserUtils.userGender = null;
        else {
            UserUtils.userGender = userGender;
            editor.putString(USER_GENDER, userGender).apply();
        }
    }




    /**
     * Kept as the string passed to setUserDateJoined; unlike the birth date it is never parsed in
     * this class.
     */
    public static String getUserDateJoined() {
        if (userDateJoined == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userDateJoined = prefs.getString(USER_DATE_JOINED, null);
        }
        return userDateJoined;
    }

    public static void setUserDateJoined(String userDateJoined) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userDateJoined == null || "".equals(userDateJoined))
            UserUtils.userDateJoined = null;
        else {
            UserUtils.userDateJoined = userDateJoined;
            editor.putString(USER_DATE_JOINED, userDateJoined).apply();
        }
    }




    /**
     * Returns the raw stored birth-date string; getUserDobDate and getUserAge parse it with
     * Utils.sdfYMD.
     */
    public static String getUserDob() {
        if (userDob == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userDob = prefs.getString(USER_DOB, null);
        }
        return userDob;
    }

    /**
     * Parses the stored string once and caches the Date. A missing or empty string gives null, and
     * a parse failure prints the trace and leaves the cache null, so the next call tries to parse
     * again.
     */
    public static Date getUserDobDate() {
        if (userDobDate == null) {
            String userDobTmp = getUserDob();
            if(userDobTmp != null && userDobTmp.length() > 0) {
                try {
                    userDobDate = Utils.sdfYMD.parse(userDobTmp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return userDobDate;
    }

    /**
     * Computes age as the plain difference of calendar years, ignoring month and day: a birth year
     * 30 below the current year yields 30 even when the birthday has not yet come this year.
     * Missing, empty or unparsable dates return 0.
     */
    public static int getUserAge() {
        int userAge = 0;
        String userDobTmp = getUserDob();
        if(userDobTmp != null && userDobTmp.length() > 0) {
            try {
                // Parses afresh instead of using the userDobDate cache, so it does not depend on
                // getUserDobDate having run.
                Date userDob = Utils.sdfYMD.parse(userDobTmp);
                Calendar birthday = Calendar.getInstance();
                birthday.setTime(userDob);
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());
                int yearNow = today.get(Calendar.YEAR);
                int birthYear = birthday.get(Calendar.YEAR);
                userAge = yearNow - birthYear;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return userAge;
    }

    public static void setUserDob(String userDob) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Dropping the parsed Date first makes getUserDobDate parse again after any change,
        // including a change to null.
        UserUtils.userDobDate = null;
        if(userDob == null || "".equals(userDob))
            UserUtils.userDob = null;
        else {
            UserUtils.userDob = userDob;
            editor.putString(USER_DOB, userDob).apply();
        }
    }



    /**
     * Loads the raw string lazily, then maps it ignoring case: "Premium" or "PREMIUM" gives
     * PREMIUM, "premlight" gives PREMLIGHT, and null or any other text, such as "gold", gives
     * FREE.
     */
    public static SubscriptionType getUserSubscription() {
        if (userSubscription == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userSubscription = prefs.getString(USER_SUBSCRIPTION, null);
        }

        if(userSubscription != null
           && userSubscription.equalsIgnoreCase("premium")) {
            return SubscriptionType.PREMIUM;
        }
        else if(userSubscription != null
                && userSubscription.equalsIgnoreCase("premlight")) {
            return SubscriptionType.PREMLIGHT;
        }
        else {
            return SubscriptionType.FREE;
        }
    }

    /**
     * Stores the raw string exactly as given; the enum is derived only on read, so unknown values
     * are kept and read back as FREE.
     */
    public static void setUserSubscription(String userSubscription) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userSubscription == null || "".equals(userSubscription))
            UserUtils.userSubscription = null;
        else {
            UserUtils.userSubscription = userSubscription;
            editor.putString(USER_SUBSCRIPTION, userSubscription).apply();
        }
    }




    /**
     * Always reads preferences, defaulting to 0 when nothing was stored; the static field is
     * simply overwritten with the result.
     */
    public static int getUserBoughtBooks() {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        userBoughtBooks = prefs.getInt(USER_BOUGHT_BOOKS, 0);
        return userBoughtBooks;
    }

    /**
     * Ints get no empty check: any value, including 0 or a negative count, is cached and saved
     * with apply.
     */
    public static void setUserBoughtBooks(int userBoughtBooks) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        UserUtils.userBoughtBooks = userBoughtBooks;
        editor.putInt(USER_BOUGHT_BOOKS, userBoughtBooks).apply();
    }




    /**
     * Returns the count as the stored String rather than a number, or null when nothing was saved.
     */
    public static String getUserListsNo() {
        if (userListsNo == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userListsNo = prefs.getString(USER_LISTS_NO, null);
        }
        return userListsNo;
    }

    public static void setUserListsNo(String userListsNo) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userListsNo == null || "".equals(userListsNo))
            UserUtils.userListsNo = null;
        else {
            UserUtils.userListsNo = userListsNo;
            editor.putString(USER_LISTS_NO, userListsNo).apply();
        }
    }



    /**
     * Same lazy String pattern as getUserListsNo; callers get text, not a parsed count.
     */
    public static String getUserCommentsNo() {
        if (userCommentsNo == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userCommentsNo = prefs.getString(USER_COMMENTS_NO, null);
        }
        return userCommentsNo;
    }

    public static void setUserCommentsNo(String userCommentsNo) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userCommentsNo == null || "".equals(userCommentsNo))
            UserUtils.userCommentsNo = null;
        else {
            UserUtils.userCommentsNo = userCommentsNo;
            editor.putString(USER_COMMENTS_NO, userCommentsNo).apply();
        }
    }


    /**
     * Returns the stored profile image string, or null; it is kept exactly as given to
     * setUserProfileImg.
     */
    public static String getUserProfileImg() {
        if (userProfileImg == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userProfileImg = prefs.getString(USER_PROFILE_IMG, null);
        }
        return userProfileImg;
    }

    public static void setUserProfileImg(String userProfileImg) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userProfileImg == null || "".equals(userProfileImg))
            UserUtils.userProfileImg = null;
        else {
            UserUtils.userProfileImg = userProfileImg;
            editor.putString(USER_PROFILE_IMG, userProfileImg).apply();
        }
    }


    /**
     * Defaults to false when the key is absent and reads preferences on every call.
     */
    public static boolean isUserOfflineMode() {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        userOfflineMode = prefs.getBoolean(USER_OFFLINE_MODE, false);
        return userOfflineMode;
    }

    /**
     * The getter reads preferences again, and apply updates the in-memory store at once, so the
     * new value is visible right after this call.
     */
    public static void setUserOfflineMode(boolean isUserOfflineMode) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        prefs.edit().putBoolean(USER_OFFLINE_MODE, isUserOfflineMode).apply();
        UserUtils.userOfflineMode = isUserOfflineMode;
    }
    /**
     * Unlike the other flags, this one defaults to true when absent; after unloadUser it reads
     * false because unloadUser writes false explicitly.
     */
    public static boolean getUserIsFb() {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        userIsFb = prefs.getBoolean(USER_IS_FB, true);
        return userIsFb;
    }

    public static void setUserIsFb(boolean userIsFb) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        UserUtils.userIsFb = userIsFb;
        editor.putBoolean(USER_IS_FB, userIsFb).apply();
    }





    /**
     * Reads the key USER_RATINGS, whose stored value is the ratings count as a String.
     */
    public static String getUserRatingsNo() {
        if (userRatingsNo == null) {
            SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                    Context.MODE_PRIVATE);
            userRatingsNo = prefs.getString(USER_RATINGS, null);
        }
        return userRatingsNo;
    }

    public static void setUserRatingsNo(String userRatingsNo) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if(userRatingsNo == null || "".equals(userRatingsNo))
            UserUtils.userRatingsNo = null;
        else {
            UserUtils.userRatingsNo = userRatingsNo;
            editor.putString(USER_RATINGS, userRatingsNo).apply();
        }
    }


    /**
     * Logged in means only that some token string is stored; an empty string saved through
     * setAuthToken still counts, since getString then returns "" rather than null.
     */
    public static boolean isUserLoggedIn() {
        return getAuthToken() != null;
    }





    /**
     * Caches the token, saves it with apply, and stamps the save time through setAuthTwitterTime,
     * so getAuthTwitterTime reflects when the token last changed.
     */
    public static void setAuthTokenTwitter(String token) {
        mAuthTokenTwitter = token;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_AUTH_TOKEN_TWITTER, mAuthTokenTwitter);
        editor.apply();
        setAuthTwitterTime(System.currentTimeMillis());
    }

    /**
     * Returns the cache if set; otherwise loads the stored token with an empty-string fallback and
     * caches that, so later calls skip preferences even when nothing was ever stored.
     */
    public static String getAuthTokenTwitter() {
        if (mAuthTokenTwitter != null) {
            return mAuthTokenTwitter;
        }
        mAuthTokenTwitter = getPrefs().getString(PREF_AUTH_TOKEN_TWITTER, "");
        return mAuthTokenTwitter;
    }

    /**
     * Saves the secret without touching the Twitter time stamp; only the token setter updates it.
     */
    public static void setAuthSecretTwitter(String secret) {
        mAuthSecretTwitter = secret;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_AUTH_SECRET_TWITTER, mAuthSecretTwitter);
        editor.apply();
    }

    /**
     * Same caching as getAuthTokenTwitter, with an empty-string default.
     */
    public static String getAuthSecretTwitter() {
        if (mAuthSecretTwitter != null) {
            return mAuthSecretTwitter;
        }
        mAuthSecretTwitter = getPrefs().getString(PREF_AUTH_SECRET_TWITTER, "");
        return mAuthSecretTwitter;
    }



    /**
     * Mirrors setAuthTokenTwitter for LinkedIn, stamping the current millis through
     * setAuthLinkedinTime.
     */
    public static void setAuthTokenLinkedin(String token) {
        mAuthTokenLinkedin = token;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_AUTH_TOKEN_LINKEDIN, mAuthTokenLinkedin);
        editor.apply();
        setAuthLinkedinTime(System.currentTimeMillis());
    }

    /**
     * Same caching as getAuthTokenTwitter; returns "" when no LinkedIn token was stored.
     */
    public static String getAuthTokenLinkedin() {
        if (mAuthTokenLinkedin != null) {
            return mAuthTokenLinkedin;
        }
        mAuthTokenLinkedin = getPrefs().getString(PREF_AUTH_TOKEN_LINKEDIN, "");
        return mAuthTokenLinkedin;
    }

    /**
     * Saves the LinkedIn secret only; the LinkedIn time stamp changes only when the token is set.
     */
    public static void setAuthSecretLinkedin(String secret) {
        mAuthSecretLinkedin = secret;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_AUTH_SECRET_LINKEDIN, mAuthSecretLinkedin);
        editor.apply();
    }

    /**
     * Returns the cached LinkedIn secret, or loads it once with an empty-string default.
     */
    public static String getAuthSecretLinkedin() {
        if (mAuthSecretLinkedin != null) {
            return mAuthSecretLinkedin;
        }
        mAuthSecretLinkedin = getPrefs().getString(PREF_AUTH_SECRET_LINKEDIN, "");
        return mAuthSecretLinkedin;
    }






    // Request code 1001 is Twitter
    public static void setAuthToken(int requestCode, String token) {
        // Only 1001 is handled; any other code is ignored without an error.
        switch (requestCode) {
            case 1001:
                setAuthTokenTwitter(token);
                break;
        }
    }

    /**
     * Returns null for codes other than 1001, while a missing Twitter token under 1001 comes back
     * as "".
     */
    public static String getAuthToken(int requestCode) {
        switch (requestCode) {
            case 1001:
                return getAuthTokenTwitter();
        }

        return null;
    }



    /**
     * Only 1001 is routed; LinkedIn values have no request code here and are reached only through
     * their own methods.
     */
    public static void setAuthSecret(int requestCode, String secret) {
        switch (requestCode) {
            case 1001:
                setAuthSecretTwitter(secret);
                break;
        }
    }

    /**
     * Mirrors getAuthToken(int): the Twitter secret for 1001, null for any other code.
     */
    public static String getAuthSecret(int requestCode) {
        switch (requestCode) {
            case 1001:
                return getAuthSecretTwitter();
        }

        return null;
    }


    /**
     * Sets the cache and saves it; passing 0 stores 0, which the getter treats as not loaded and
     * reads again on each call.
     */
    public static void setAuthTwitterTime(long twitterTime) {
        mAuthTwitterTime = twitterTime;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(PREF_AUTH_TWITTER_TIME, mAuthTwitterTime);
        editor.apply();
    }

    /**
     * Records the caller's value in both the cache and preferences; this class enforces no unit.
     */
    public static void setLastSlowNetworkDialog(long time) {
        mLastSlowNetworkDialog = time;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(SLOW_NETWORK_DIALOG, mLastSlowNetworkDialog);
        editor.apply();
    }

    /**
     * Since 0 marks an unloaded cache, every call reads preferences and returns 0 until a non-zero
     * value is set.
     */
    public static long getLastSlowNetworkDialog() {
        if (mLastSlowNetworkDialog != 0) {
            return mLastSlowNetworkDialog;
        }
        mLastSlowNetworkDialog = getPrefs().getLong(SLOW_NETWORK_DIALOG, 0);
        return mLastSlowNetworkDialog;
    }


    /**
     * Returns the cached save time when non-zero; otherwise reads the stored value, defaulting to
     * 0.
     */
    public static long getAuthTwitterTime() {
        if (mAuthTwitterTime != 0) {
            return mAuthTwitterTime;
        }
        mAuthTwitterTime = getPrefs().getLong(PREF_AUTH_TWITTER_TIME, 0);
        return mAuthTwitterTime;
    }


    /**
     * Called by setAuthTokenLinkedin with the current millis; it can also be set directly.
     */
    public static void setAuthLinkedinTime(long linkedinTime) {
        mAuthLinkedinTime = linkedinTime;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(PREF_AUTH_LINKEDIN_TIME, mAuthLinkedinTime);
        editor.apply();
    }

    /**
     * Same 0-as-unloaded rule as getAuthTwitterTime, for the LinkedIn save time.
     */
    public static long getAuthLinkedinTime() {
        if (mAuthLinkedinTime != 0) {
            return mAuthLinkedinTime;
        }
        mAuthLinkedinTime = getPrefs().getLong(PREF_AUTH_LINKEDIN_TIME, 0);
        return mAuthLinkedinTime;
    }


    /**
     * Returns the Twitter save time for 1001 and 0 for any other code, the same value seen when no
     * time was stored.
     */
    public static long getAuthTime(int requestCode) {
        switch (requestCode) {
            case 1001:
                return getAuthTwitterTime();
        }
        return 0;
    }

    /////////////////////////
    /////// AD
    ////////////////////////

    public static int getListAdFrequency() {
        // Reads the ad setting on each call with no cache; returns 0 when it was never set.
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        return prefs.getInt(BOOKLIST_AD_SETTINGS, 0);
    }

    public static void setListAdFrequency(int listAdFrequency) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        // commit blocks until the write finishes, unlike the apply used by most setters here.
        prefs.edit().putInt(BOOKLIST_AD_SETTINGS, listAdFrequency).commit();
    }


    /**
     * Defaults to false when absent and reads preferences again on every call.
     */
    public static boolean getUserIsActive() {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        userIsActive = prefs.getBoolean(USER_IS_ACTIVE, false);
        return userIsActive;
    }

    public static void setUserIsActive(boolean userIsActive) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        UserUtils.userIsActive = userIsActive;
        editor.putBoolean(USER_IS_ACTIVE, userIsActive).apply();
    }


    /**
     * Same pattern as getUserIsActive: false when absent, read fresh each time.
     */
    public static boolean getUserIsNewsletter() {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);
        userIsNewsletter = prefs.getBoolean(USER_IS_NEWSLETTER, false);
        return userIsNewsletter;
    }

    public static void setUserIsNewsletter(boolean userIsNewsletter) {
        SharedPreferences prefs = Utils.getContext().getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        UserUtils.userIsNewsletter = userIsNewsletter;
        editor.putBoolean(USER_IS_NEWSLETTER, userIsNewsletter).apply();
    }

    /**
     * Both preference stores are cleared first, so the setter calls below mainly reset the static
     * caches rather than erase stored data.
     */
    public static void unloadUser() {
        // commit makes the clearing finish before the caches are reset.
        UserUtils.getPrefs().edit().clear().commit();
        // Clearing the default preferences also drops the flag read by
        // clearCacheForUnknownAuthorIssue, so that wipe runs again on its next call.
        PreferenceManager.getDefaultSharedPreferences(Utils.getContext()).edit().clear().commit();

        Utils.clearSharedPreferences(Utils.getContext());

        // setUserBoughtBooks and setUserIsFb write their values back into the just-cleared file,
        // while the null String setters only null their cached fields, so later getters read the
        // cleared store afresh.
        UserUtils.setUserBoughtBooks(0);
        UserUtils.setUserCommentsNo(null);
        UserUtils.setUserUsername(null);
        UserUtils.setUserEmail(null);
        UserUtils.setUserFirstName(null);
        UserUtils.setUserLastName(null);
        UserUtils.setUserGender(null);
        UserUtils.setUserListsNo(null);
        UserUtils.setUserProfileImg(null);
        UserUtils.setUserIsFb(false);
        UserUtils.setUserSubscription(null);
        // Also drops the cached parsed birth date.
        UserUtils.setUserDob(null);
        UserUtils.setUserDateJoined(null);
        UserUtils.setUserRatingsNo(null);



        // Local data is wiped last, after the preferences and caches have been reset.
        DatabaseHelper.getInst().clearDatabase();
        Utils.deleteAllDownloads();

    }



    /**
     * Runs the database and download wipe only when the flag is true; it defaults to true, so a
     * store without the key triggers it.
     */
    public static void clearCacheForUnknownAuthorIssue(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


        if(prefs.getBoolean(NEED_TO_CLEAR_CACHE_FOR_UNKNOWN_AUTHOR_ISSUE, true)) {

            LogUtils.LOGE("needToClearCacheForUnkn", "true");
            // The flag is saved before the wipe starts, so later calls skip it until unloadUser
            // clears the default preferences again.
            prefs.edit().putBoolean(NEED_TO_CLEAR_CACHE_FOR_UNKNOWN_AUTHOR_ISSUE, false).apply();

            DatabaseHelper.getInst().clearDatabase();
            Utils.deleteAllDownloads();
        }
    }
}
