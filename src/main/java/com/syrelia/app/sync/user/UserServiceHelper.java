/*
 * Packages account operations as intents to SyncService. Each intent carries an ApiMethod under
 * CALL_METHOD and a parameter Bundle under CALL_PARAMS. Most also set a CALL_ID, the MD5 of the
 * method description joined with identifying arguments, so identical arguments always give the
 * same id. A few use ApiUtils.buildApiIntent instead. Login, register and reset lowercase the
 * username or email before sending; profile updates send values as given.
 */
package com.syrelia.app.sync.user;

import android.content.Intent;
import android.os.Bundle;

import com.syrelia.app.sync.ApiMethod;
import com.syrelia.app.sync.SyncService;
import com.syrelia.app.utils.ApiUtils;
import com.syrelia.app.utils.Utils;

/**
 * Helper class for making user related REST calls.
 */
public class UserServiceHelper {

    /**
     * Try login with username and password
     */
    public static void tryLogin(String username,
                                String password) {
        // No CALL_ID is set here, unlike the other explicit intents.
        final Intent intent = new Intent(Utils.getContext(), SyncService.class);
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_METHOD", ApiMethod.LOGIN);

        final Bundle params = new Bundle();
        params.putString("username", username.toLowerCase());
        params.putString("password", password);
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_PARAMS", params);

        Utils.getContext().startService(intent);
    }

    /**
     * Try login with facebook account
     */
    public static void tryFacebookLogin(String fbAccessToken, boolean subcribeToNewsletter) {
        final Intent intent = new Intent(Utils.getContext(), SyncService.class);
        // The id comes from the method description plus the token, so repeating a call with the
        // same token gives an identical id.
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_ID", Utils.md5(ApiMethod.LOGIN_FACEBOOK.getDescription() + fbAccessToken));
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_METHOD", ApiMethod.LOGIN_FACEBOOK);

        final Bundle params = new Bundle();
        params.putString("access_token", fbAccessToken);
        params.putBoolean("newsletter", subcribeToNewsletter);
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_PARAMS", params);

        Utils.getContext().startService(intent);
    }

    /**
     * Try register with username and password
     */
    public static void tryRegister(String username, String password, boolean subcribeToNewsletter) {
        final Intent intent = new Intent(Utils.getContext(), SyncService.class);
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_ID", Utils.md5(ApiMethod.REGISTER.getDescription() + username + password));
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_METHOD", ApiMethod.REGISTER);

        final Bundle params = new Bundle();
        // Registration uses the keys "user" and "pass", while tryLogin uses "username" and
        // "password".
        params.putString("user", username.toLowerCase());
        params.putString("pass", password);
        params.putBoolean("newsletter", subcribeToNewsletter);

        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_PARAMS", params);

        Utils.getContext().startService(intent);
    }

    public static void tryResetPassword(String email) {
        final Intent intent = new Intent(Utils.getContext(), SyncService.class);
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_ID", Utils.md5(ApiMethod.RESET_PASSWORD.getDescription() + email));
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_METHOD", ApiMethod.RESET_PASSWORD);

        final Bundle params = new Bundle();
        // The email is lowercased and stored under the "user" key.
        params.putString("user", email.toLowerCase());
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_PARAMS", params);

        Utils.getContext().startService(intent);
    }

    public static void tryGetUserDetails(){
        // A "started" loading broadcast goes out before the service is started; the intent carries
        // null params.
        sendLoadingBroadcast(ApiMethod.GET_USER_PROFILE.getDescription(),
                "com.appsrise.syrelia.action.started");
        Intent intent = ApiUtils.buildApiIntent(ApiMethod.GET_USER_PROFILE, null);
        Utils.getContext().startService(intent);
    }

    public static void tryUpdateUserDetails(String username, String firstName, String lastName,
                                            String gender, String dob, String image, String email, String password){
        final Intent intent = new Intent(Utils.getContext(), SyncService.class);
        // The id depends only on the username, so updates with different fields but the same
        // username share an id; a null username hashes the description plus "null".
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_ID", Utils.md5(ApiMethod.UPDATE_USER_PROFILE.getDescription() + username));
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_METHOD", ApiMethod.UPDATE_USER_PROFILE);

        final Bundle params = new Bundle();
        // Null arguments are left out of the bundle rather than sent as empty values.
        if(username != null){
            params.putString("username", username);
        }
        if(firstName != null){
            params.putString("first_name", firstName);
        }
        if(lastName != null){
            params.putString("last_name", lastName);
        }
        if(gender != null){
            params.putString("gender", gender);
        }
        if(dob != null){
            params.putString("dob", dob);
        }
        if(image != null){
            params.putString("profile_image", image);
        }
        if(email != null){
            params.putString("email", email);
        }
        if(password != null){
            params.putString("password", password);
        }
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_PARAMS", params);

        Utils.getContext().startService(intent);
    }

    public static void tryUpdateProfilePicture(String image){
        tryUpdateUserDetails(null, null, null, null, null, image, null, null);
    }

    public static void tryChangePassword(String oldPassword, String newPassword){
        final Intent intent = new Intent(Utils.getContext(), SyncService.class);
        // Password change reuses UPDATE_USER_PROFILE with old_password and new_password keys, and
        // its id is derived from the new password.
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_ID", Utils.md5(ApiMethod.UPDATE_USER_PROFILE.getDescription() + newPassword));
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_METHOD", ApiMethod.UPDATE_USER_PROFILE);

        final Bundle params = new Bundle();
        params.putString("old_password", oldPassword);
        params.putString("new_password", newPassword);
        intent.putExtra("com.appsrise.syrelia.android.extra.CALL_PARAMS", params);

        Utils.getContext().startService(intent);
    }

    public static void trySubscribeNewsletter(){
        // These pass an empty Bundle rather than null.
        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SUBSCRIBE_NEWSLETTER, new Bundle());
        Utils.getContext().startService(intent);
    }

    public static void tryDeleteAccount(){
        Intent intent = ApiUtils.buildApiIntent(ApiMethod.DELETE_ACCOUNT, new Bundle());
        Utils.getContext().startService(intent);
    }

    public static void trySendConfirmMail(){
        Intent intent = ApiUtils.buildApiIntent(ApiMethod.SEND_CONFIRM_MAIL, new Bundle());
        Utils.getContext().startService(intent);
    }

    /**
     * Wraps the method description under the method extra key for Utils.sendLoadingBroadcast.
     */
    private static void sendLoadingBroadcast(String method, String action){
        Bundle params = new Bundle();
        params.putString("com.appsrise.syrelia.extra.method", method);
        Utils.sendLoadingBroadcast(action, params);
    }
}
