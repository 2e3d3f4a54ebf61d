// Stand-in for the Facebook SDK 3.x for this app's local runs:
// no account signs in unless a test or run sets one with
// Session.setTestAccount(id, name, token, friends). With one, opening a session reports OPENED to
// the callback. With none, the login is cancelled as a user would cancel it: the activity gets
// RESULT_CANCELED in onActivityResult, and Session.onActivityResult reports CLOSED_LOGIN_FAILED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final int LOGIN_REQUEST_CODE = 64206;

    static GraphUser account;
    static String accountToken;
    static List<GraphUser> accountFriends = new ArrayList<GraphUser>();
    private static Session activeSession;

    private final StatusCallback callback;
    private SessionState state = SessionState.OPENING;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    /** Test hook of this stand-in: the account that signs in from now on (id null: none), and its friends (null: none). */
    public static void setTestAccount(String id, String name, String token, List<GraphUser> friends) {
        account = id == null ? null : new GraphUser(id, name);
        accountToken = token;
        accountFriends = friends == null ? new ArrayList<GraphUser>() : friends;
    }

    /**
     * allowLoginUI is not used here. In the SDK, passing false with no cached token returns null
     * and opens nothing; here a session is always made and returned.
     */
    public static Session openActiveSession(final Activity activity, boolean allowLoginUI, StatusCallback callback) {
        final Session session = new Session(callback);
        activeSession = session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    session.report(SessionState.OPENED);
                    return;
                }
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * resultCode and data are ignored here: any result with this request code, while the session
     * is opening, ends the login as failed.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || state != SessionState.OPENING) {
            return false;
        }
        report(SessionState.CLOSED_LOGIN_FAILED);
        return true;
    }

    private void report(SessionState state) {
        this.state = state;
        callback.call(this, state, null);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return isOpened() ? accountToken : null;
    }
}
