/*
 * Sends analytics events to Flurry: screen views, logins and user actions, each tagged with the
 * current date, the platform and the app version code. Screen views map an Activity or Fragment to
 * a screen name through a chain of instanceof checks, and objects that map to no name are not
 * logged. All state is static and shared by every caller. The lastEvent field links the calls: a
 * timed view stores its screen name so the next view call can end that timed event, and action
 * events attach it as "Page". A plain view clears it.
 */
package com.melnoza.melnoza.managers.outerservices;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.SplashActivity;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.CreateOrEditBoardFragment;
import com.melnoza.melnoza.fragments.NotificationListFragment;
import com.melnoza.melnoza.fragments.SettingsFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.home.FavoritesFragment;
import com.melnoza.melnoza.fragments.home.HomeFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.fragments.home.SearchFragment;
import com.melnoza.melnoza.utils.RLog;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FlurryManager {

    /**
     * Screen names returned by getFragmentName; each becomes the suffix of a view event name, e.g.
     * HOME_SCREEN gives "View Event - Home".
     */
    public static final String SINGLE_AD_SCREEN = "Ad";
    public static final String SINGLE_BOARD_SCREEN = "Board";
    public static final String HOME_SCREEN = "Home";
    public static final String SEARCH_SCREEN = "Search";
    public static final String FAVORITES_SCREEN = "Favorites";
    public static final String PROFILE_SCREEN = "Profile";
    public static final String MY_PROFILE_SCREEN = "My Profile";

    public static final String SETTINGS_SCREEN = "Settings";
    public static final String NOTIFICATION_SCREEN = "Notification";
    public static final String LOGIN_SCREEN = "Login";
    public static final String CREATE_EDIT_AD = "Create/Edit Ad";
    public static final String CREATE_EDIT_BOARD = "Create/Edit Board";
    /**
     * Event names logged by sendLoginEvent and sendActionEvent; the ACTION_ values below suit the
     * action argument of sendActionEvent.
     */
    public static final String LOGIN_EVENT = "Login Event";
    public static final String ACTION_EVENT = "Action Event";

    public static final String ACTION_EDIT_BACKGROUND_PIC = "Edit Background Picture";
    public static final String ACTION_EDIT_PROFILE_PIC = "Edit Profile Picture";
    public static final String ACTION_VIEW_OWNER_PROFILE = "View Owner's Profile";
    public static final String ACTION_VIEW_COMMENT_PROFILE = "View Commenter's Profile";
    public static final String ACTION_CREATE_BOARD = "Create Board";
    public static final String ACTION_DELETE_BOARD = "Delete Board";
    public static final String ACTION_EDIT_MODE = "Switch To Edit Mode";
    public static final String ACTION_FAVORITE_BOARDS = "Switch To Favorite Boards";
    public static final String ACTION_FAVORITE_ADS = "Switch To Favorite Ads";
    public static final String ACTION_VIEW_BOARD = "View Board From Ad";
    public static final String ACTION_SEARCH_LOCATION = "Search By Location";
    public static final String ACTION_SEARCH_KEYWORDS = "Search By Keywords";
    public static final String ACTION_SEARCH_TAGS = "Search By Tags";
    public static final String ACTION_FILTER_SCREEN = "Filter Screen Button";
    /**
     * Ends with a space so a FILTER_ value can follow it directly, e.g. "Filter By Distance".
     */
    public static final String ACTION_FILTER_BY = "Filter By ";
    public static final String ACTION_SAVE_SETTINGS = "Save Settings";
    public static final String ACTION_BOARD_DESCRIPTION = "Board Description";
    public static final String ACTION_WEBSITE = "Website Field Click";
    public static final String ACTION_PHONE = "Phone Number Field Click";
    public static final String ACTION_EMAIL = "Email Field Click";
    public static final String ACTION_MAP = "External Map";
    public static final String ACTION_CALENDAR = "Add To Calendar";
    public static final String ACTION_CREATE_AD = "Create Ad";
    public static final String ACTION_UPDATE_AD = "Update Ad";
    public static final String ACTION_DELETE_AD = "Delete Ad";
    public static final String ACTION_UPDATE_BOARD = "Update Board";
    public static final String ACTION_SHARE_AD = "Share Ad";
    public static final String ACTION_FAVORITE = "Favorite Button";
    public static final String ACTION_REPORT = "Report";
    public static final String ACTION_COMMENT = "Add A Comment";

    public static final String FILTER_TIMELINE = "Timeline";
    public static final String FILTER_DISTANCE = "Distance";
    public static final String FILTER_CURRENT_EVENT = "Current Event";
    public static final String FILTER_EVENTS_ONLY = "Events Only";

    /**
     * Values for the "Via" parameter of sendLoginEvent.
     */
    public static final String EMAIL_LOGIN = "Email";
    public static final String FACEBOOK_LOGIN = "Facebook";
    public static final String SKIP_LOGIN = "Skip";

    /**
     * Created on the first getCurrentDate call and reused after that.
     */
    private static SimpleDateFormat sdf;
    /**
     * Filled by getVersionNumber; a null or empty value makes the next call look the version up
     * again.
     */
    private static String versionNumber = null;

    /**
     * Bare screen name, without the VIEW_EVENT prefix, of the timed view that is still open; null
     * or empty when none is open.
     */
    private static String lastEvent;

    private static final String VIEW_EVENT = "View Event - "; //Fragment Name


    /**
     * Logs the view as a timed event. Before it starts, the previous timed event is ended by
     * rebuilding its full name from lastEvent. Example: a Home view followed by a Search view ends
     * "View Event - Home" and starts a timed "View Event - Search", leaving lastEvent as "Search".
     */
    public static void sendTimedViewEvent(Object object,
                                      Map<String, String> moreEventParams) {
        if (object != null
                && (object instanceof Activity || object instanceof Fragment)) {
            String currentEvent = getFragmentName(object);
            if (!currentEvent.isEmpty()) {
                currentEvent = VIEW_EVENT + currentEvent;
                Map<String, String> eventParams = new HashMap<String, String>();
                // General params go in first, so caller params with the keys "Date", "Platform" or
                // "Version" replace them.
                putGeneralParams(eventParams);
                if (moreEventParams != null && !moreEventParams.isEmpty()) {
                    eventParams.putAll(moreEventParams);
                }
                if (lastEvent != null && !lastEvent.isEmpty()) {
                    FlurryAgent.endTimedEvent(VIEW_EVENT + lastEvent);
                }
                // Stores the bare name, because the ending call above adds the prefix itself and
                // sendActionEvent reports the bare name as "Page".
                lastEvent = getFragmentName(object);
                FlurryAgent.logEvent(currentEvent,eventParams,true);
            }
        }
    }

    private static void fakeEndEvent(String lastEvent) {
        RLog.d("BoardsFlurry", "ending event: " + lastEvent);
    }

    private static void fakeLogEvent(String currentEvent, Map<String, String> eventParams) {
        RLog.d("BoardsFlurry", "fake event: " + currentEvent);
        RLog.d("BoardsFlurry", "fake event params: " + eventParams);
    }

    /**
     * Adds the three params that every event sent by this class carries; keys already in the map
     * are overwritten.
     */
    private static void putGeneralParams(Map<String, String> eventParams) {
        eventParams.put("Date", getCurrentDate());
        eventParams.put("Platform", "Android");
        eventParams.put("Version", getVersionNumber());
    }

    /**
     * The first matching branch wins, so the order of the checks matters. A MyProfileFragment maps
     * to MY_PROFILE_SCREEN or PROFILE_SCREEN depending on its fragment type. Any object with no
     * match gets "", which the senders treat as "do not log".
     */
    private static String getFragmentName(Object o) {
        return (o instanceof SplashActivity? LOGIN_SCREEN
                : o instanceof HomeFragment ? HOME_SCREEN
                : o instanceof NotificationListFragment ? NOTIFICATION_SCREEN
                : o instanceof AdsInBoardListFragment ? SINGLE_BOARD_SCREEN
                : o instanceof AdDetailsFragment ? SINGLE_AD_SCREEN
                : o instanceof FavoritesFragment ? FAVORITES_SCREEN
                : o instanceof CreateOrEditBoardFragment ? CREATE_EDIT_BOARD
                : o instanceof CreateOrEditAdFragment ? CREATE_EDIT_AD
                : o instanceof MyProfileFragment
                        && ((MyProfileFragment) o)
                                .getFragmentType().equals(BaseAppFragment.FragmentType.TYPE_MY_PROFILE) ? MY_PROFILE_SCREEN
                : o instanceof MyProfileFragment
                        && ((MyProfileFragment) o).getFragmentType().equals(BaseAppFragment.FragmentType.TYPE_PROFILE_OF_SOMEONE_ELSE) ? PROFILE_SCREEN
                : o instanceof SettingsFragment ? SETTINGS_SCREEN
                : o instanceof SearchFragment ? SEARCH_SCREEN : "");
    }

    /**
     * Same steps as sendTimedViewEvent, but the view is logged as an untimed event. lastEvent is
     * cleared, so the next view call ends nothing and later action events carry no "Page".
     */
    public static void sendViewEvent(Object object,
                                  Map<String, String> moreEventParams) {
        if (object != null
                && (object instanceof Activity || object instanceof Fragment)) {
            String currentEvent = getFragmentName(object);
            if (!currentEvent.isEmpty()) {
                currentEvent = VIEW_EVENT + currentEvent;
                Map<String, String> eventParams = new HashMap<String, String>();
                putGeneralParams(eventParams);
                if (moreEventParams != null && !moreEventParams.isEmpty()) {
                    eventParams.putAll(moreEventParams);
                }
                if (lastEvent != null && !lastEvent.isEmpty()) {
                    FlurryAgent.endTimedEvent(VIEW_EVENT + lastEvent);
                }
                lastEvent = "";
                FlurryAgent.logEvent(currentEvent,eventParams);
            }
        }
    }

    /**
     * Starts the agent's session for ctx; endSession closes the session for the same context.
     */
    public static void startSession(Context ctx) {
        FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
    }

    public static void endSession(Context ctx) {
        FlurryAgent.onEndSession(ctx);
    }



    /**
     * Formats today as a two-digit day, a two-digit month and a four-digit year joined by dots,
     * reusing one shared formatter.
     */
    public static String getCurrentDate() {
        if (sdf == null)
            sdf = new SimpleDateFormat("dd.MM.yyyy");

        return sdf.format(new Date());
    }

    /**
     * Reads the versionCode of the app's own package through the application context and caches it
     * as text, e.g. versionCode 42 is returned as "42".
     */
    public static String getVersionNumber() {
        if (versionNumber == null || versionNumber.isEmpty()) {
            PackageInfo pInfo = null;
            try {
                pInfo = MelnozaApplication
                        .getContext()
                        .getPackageManager()
                        .getPackageInfo(
                                MelnozaApplication.getContext()
                                        .getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionNumber = String.valueOf(pInfo.versionCode);
        }

        return versionNumber;
    }

    /**
     * "Via" is added only when loginWith is non-empty; the event name is always LOGIN_EVENT.
     */
    public static void sendLoginEvent(String loginWith) {
        Map<String, String> eventParams = new HashMap<String, String>();
        putGeneralParams(eventParams);

        if (loginWith != null && !loginWith.isEmpty())
            eventParams.put("Via", loginWith);

        FlurryAgent.logEvent(LOGIN_EVENT, eventParams);
    }

    public static void sendActionEvent(String action, Map<String, String> moreEventParams) {
        Map<String, String> eventParams = new HashMap<>();
        // "Action" and "Page" go in before the general and extra params, so moreEventParams can
        // replace any of them.
        if (action != null && !action.isEmpty())
            eventParams.put("Action", action);
        // lastEvent is set only by sendTimedViewEvent, so "Page" names the screen of the latest
        // timed view that has not yet been followed by a plain view.
        if (lastEvent != null && !lastEvent.isEmpty())
            eventParams.put("Page", lastEvent);
        putGeneralParams(eventParams);
        if (moreEventParams != null && !moreEventParams.isEmpty()) {
            eventParams.putAll(moreEventParams);
        }
        FlurryAgent.logEvent(ACTION_EVENT, eventParams);
    }
}
