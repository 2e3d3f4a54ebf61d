/*
 * Runs a Facebook login or a friend-list fetch, picked by an int intent extra, then hands the
 * result to a callback held in a static field and closes itself. A caller sets loginAction or
 * friendsAction, then starts the activity with COMMAND_EXTRA set to COMMAND_LOGIN or
 * COMMAND_GET_FRIENDS. Both commands open the active Facebook session, which may leave for a login
 * screen; onActivityResult passes that result back to the session so its status callback can fire.
 * Once the session is open, an asynchronous Graph request runs, and its callback turns Graph users
 * into User objects, calls the stored action if one is set, and finishes.
 */
package com.melnoza.melnoza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.RLog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FacebookActivity extends Activity {

    /**
     * Values for COMMAND_EXTRA that onCreate switches on; a missing extra reads as
     * COMMAND_NOTHING.
     */
    public final static int COMMAND_NOTHING = 0;
    public final static int COMMAND_LOGIN = 1;
    public final static int COMMAND_GET_FRIENDS = 2;

    public final static String COMMAND_EXTRA = "command_extra";

    /**
     * Static, so a caller can register them before starting the activity, and they outlive each
     * instance until replaced; each is read only when its Graph request completes, and a null
     * action just skips delivery.
     */
    public static TAction<User> loginAction = null;
    public static TAction<List<User>> friendsAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);

        Intent intent = getIntent();
        // Example: COMMAND_EXTRA = 2 fetches friends, while no extra gives the default 0, which
        // has no case and falls to finish().
        int command = intent.getIntExtra(COMMAND_EXTRA, COMMAND_NOTHING);

        switch (command) {
            case COMMAND_LOGIN:
                loginToFacebook();
                break;
            case COMMAND_GET_FRIENDS:
                getFriendFromFacebook();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Logs one Base64 SHA digest per signing certificate under the tag "KeyHash:". With
     * Base64.DEFAULT, each value ends with a newline.
     */
    private void genHash() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo("com.melnoza.melnoza", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        for (Signature signature : info.signatures) {
            MessageDigest md = null;
            try {
                // A new digest is made for each signature, so each certificate is hashed from a
                // fresh state.
                md = MessageDigest.getInstance("SHA");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md.update(signature.toByteArray());
            String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            RLog.d("KeyHash:", keyHash);
        }
    }

    private void loginToFacebook() {
        // Passing true lets the SDK show its login UI; the callback can run more than once as the
        // session changes state, and only an opened session goes on to the Graph request.
        Session.openActiveSession(this, true, new Session.StatusCallback() {

            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            User u = new User();
                            RLog.d("AAA", "Welcome " + user.getName());
                            RLog.d("AAA", "Welcome " + user.getUsername());
                            RLog.d("AAA", "Welcome " + user.getId());
                            u.setName(user.getName());
                            // The Graph id is stored as the user name and the session's access
                            // token as the password, so the receiver gets both in those fields.
                            u.setUserName(user.getId());
                            u.setPassword(session.getAccessToken());
                            if (loginAction != null) {
                                loginAction.execute(u);
                            }
                            // Finishing only inside the request callback keeps the activity alive
                            // until the asynchronous request returns.
                            FacebookActivity.this.finish();
                        }
                    }).executeAsync();
                } else {
                    // A session that is not open only logs its state name here; closing is left to
                    // onActivityResult.
                    RLog.d("AAA", session.getState().name());
                }
            }
        });

        // Runs as soon as the session open has been started, not after login completes.
        genHash();
    }

    private void getFriendFromFacebook() {
        Session.openActiveSession(this, true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    Request frindsRequest = Request.newMyFriendsRequest(
                            Session.getActiveSession(),
                            new Request.GraphUserListCallback() {

                                @Override
                                public void onCompleted(List<GraphUser> users, Response response) {
                                    List<User> friends = new ArrayList<User>();
                                    for (GraphUser graphUser : users) {
                                        RLog.d("AAA", graphUser.getName() + "  " + graphUser.getId());
                                        // Each friend keeps only its id, as user name, and its
                                        // name; no token is set, unlike the login path.
                                        User u = new User();
                                        u.setUserName(graphUser.getId());
                                        u.setName(graphUser.getName());
                                        friends.add(u);
                                    }

                                    // An empty friend list is still passed to the action before
                                    // the activity finishes.
                                    if (friendsAction != null) {
                                        friendsAction.execute(friends);
                                    }
                                    FacebookActivity.this.finish();
                                }

                            });
                    frindsRequest.executeAsync();
                } else {
                    RLog.d("AAA", session.getState().name());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the login screen's result to the session so it can change state and fire the
        // status callback set in loginToFacebook or getFriendFromFacebook.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

        // If the session did not open, the activity closes and neither action is called.
        if (Session.getActiveSession().isOpened()) {
            RLog.d("AAA", "restarted");
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } else {
            RLog.d("AAA", "Ahh?");
            FacebookActivity.this.finish();
        }
    }

    //region Action
    public static TAction<User> getLoginAction() {
        return loginAction;
    }

    /**
     * Replaces any earlier callback; it stays set for later launches until changed again.
     */
    public static void setLoginAction(TAction<User> loginAction) {
        FacebookActivity.loginAction = loginAction;
    }

    public static TAction<List<User>> getFriendsAction() {
        return friendsAction;
    }

    public static void setFriendsAction(TAction<List<User>> friendsAction) {
        FacebookActivity.friendsAction = friendsAction;
    }
    //endregion
}
