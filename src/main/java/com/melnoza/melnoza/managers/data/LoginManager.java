/*
 * Stores login and app state as small values in the default SharedPreferences. These are the auth
 * token, user id, display name, a login-type flag, a pushed fragment name, and flags for terms
 * read and splash screen seen. Login status comes from the token alone. saveDeviceToken stores the
 * registration id together with the app's versionCode. The user name lives in the calling
 * Activity's own preferences, and board categories are held only in memory.
 */
package com.melnoza.melnoza.managers.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.melnoza.melnoza.models.BoardCategory;
import com.melnoza.melnoza.utils.RLog;

import java.util.List;

public class LoginManager {

    /**
     * Preference keys; renaming one leaves values saved under the old string unreachable.
     */
    private static final String IS_FACEBOOK_KEY = "is_facebook";
    private static final String APP_VERSION = "app_version";
    private static final String REG_ID = "reg_id";
    private static final String IN_APP_TOKEN_KEY = "in_app_token";
    private static final String NAME_KEY = "name";
    private static final String USER_ID_KEY = "user_id";
    private static final String USER_NAME_KEY = "user_name";
    private static final String SEEN_SPLASH_SCREEN = "seen_splash_Screen";
    private static final String PUSHED_FRAGMENT = "pushed_fragment";
    private static final String READ_TOS = "read_tos";

    public static void storePushedFragment(Context activity, String pushedFragment) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PUSHED_FRAGMENT, pushedFragment);
        editor.commit();
    }

    public static String getPushedFragment(Context activity) {
        // Null when nothing has been stored.
        String pushedFragment = PreferenceManager.getDefaultSharedPreferences(activity).getString(PUSHED_FRAGMENT, null);
        return pushedFragment;
    }

    public static void markTosRead(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(READ_TOS, true);
        editor.commit();
    }

    public static boolean isTosRead(Context context) {
        boolean isTosRead = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(READ_TOS, false);
        return isTosRead;
    }

    public static void storeToken(Activity activity, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // Storing null here makes isUserLogedIn return false.
        editor.putString(IN_APP_TOKEN_KEY, token);
        editor.commit();
    }

    public static String getToken(Context context) {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString(IN_APP_TOKEN_KEY, null);
        return token;
    }

    public static Long getUserId(Context context) {
        // Returns 0L when no id is stored, which callers can't tell apart from a stored 0.
        Long id = PreferenceManager.getDefaultSharedPreferences(context).getLong(USER_ID_KEY, 0L);
        return id;
    }

    public static void storeUserId(Context context, Long id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // putLong unboxes id, so a null id throws NullPointerException.
        editor.putLong(USER_ID_KEY, id);
        editor.commit();
    }

    public static void storeUserName(Activity activity, String userName) {
        // Activity.getPreferences uses a file private to that Activity class, not the default
        // preferences, so getUserName finds the value only when called from the same Activity
        // class.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(USER_NAME_KEY, userName);
        editor.commit();
    }

    public static String getUserName(Activity activity) {
        String userName = activity.getPreferences(Context.MODE_PRIVATE).getString(USER_NAME_KEY, null);
        return userName;
    }

    public static void storeName(Activity activity, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NAME_KEY, name);
        editor.commit();
    }

    public static String getName(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(NAME_KEY, null);
        return name;
    }

    public static void storeIsFacebook(Context context, boolean isFacebook) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_FACEBOOK_KEY, isFacebook);
        editor.commit();
    }

    public static boolean getIsFacebook(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_FACEBOOK_KEY, false);
    }

    public static boolean isUserLogedIn(Context context) {
        String token = getToken(context);
        // Logged in means a non-null, non-empty token; nothing is checked with the server.
        return token != null && token.length() > 0;
    }

    public static void saveDeviceToken(Activity activity, String regId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        int appVersion = getAppVersion(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        // The versionCode is stored next to the registration id under APP_VERSION.
        editor.putInt(APP_VERSION, appVersion);
        editor.commit();
    }

    public static String getDeviceToken(Context activity) {
        String regId = PreferenceManager.getDefaultSharedPreferences(activity).getString(REG_ID, null);
        return regId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode of this app's own package, read from PackageManager with no flags.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            RLog.d("RegisterActivity", "I never expected this! Going down, going down!" + e);
            // The checked exception is rethrown unchecked, so saveDeviceToken fails instead of
            // storing a made-up version.
            throw new RuntimeException(e);
        }
    }

    public static void setSeenSplashScreen(Context con) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        SharedPreferences.Editor editor = prefs.edit();
        // Only ever set to true; nothing here resets it.
        editor.putBoolean(SEEN_SPLASH_SCREEN, true);
        editor.commit();
    }

    public static boolean seenSplashScreen(Context activity) {
        boolean seen = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SEEN_SPLASH_SCREEN, false);
        return seen;
    }
    /**
     * In memory only: null until saveCategories runs and lost when the process ends. The list
     * reference is kept as passed.
     */
    private static List<BoardCategory> categories = null;

    public static void saveCategories(List<BoardCategory> categories) {
        LoginManager.categories = categories;
    }

    public static List<BoardCategory> getCategories() {
        return categories;
    }
}
