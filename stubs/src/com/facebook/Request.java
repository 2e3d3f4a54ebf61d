// Stand-in for the Facebook SDK 3.x for this app's local runs:
// "me" answers the account set with Session.setTestAccount, "my friends" its friends; the
// callback runs on the main thread after executeAsync().
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Runnable answer;

    private Request(Runnable answer) {
        this.answer = answer;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(new Runnable() {
            @Override
            public void run() {
                // The response is always null here, while the SDK passes a Response; the session
                // argument is not used.
                callback.onCompleted(Session.account, null);
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new ArrayList<GraphUser>(Session.accountFriends), null);
            }
        });
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
