/*
 * Runs Google Cloud Messaging registration until an id is stored. registerInBackground first
 * checks LoginManager for a saved device token. If there is none, it starts a worker thread that
 * registers, saves the id and posts it through UserControllerApi, whose callbacks only log.
 */
package com.melnoza.melnoza.gcm;

import android.app.Activity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.utils.RLog;

import java.io.IOException;

/**
 * Gets a GCM registration id once per install. The id is stored as the device token that sign-in
 * sends, and is also posted to the server.
 */
public class GCMController {

    private static final String TAG = "GCMController";

    public static void registerInBackground(final Activity activity) {

        // Once stored, the id is sent with every sign-in, so nothing more is needed here.
        if (LoginManager.getDeviceToken(activity) != null) {
            return;
        }

        // register blocks on the network, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Throws IOException on failure; then nothing is saved, and the next call
                    // tries again.
                    String regId = GoogleCloudMessaging.getInstance(activity).register(Config.GOOGLE_PROJECT_ID);
                    // Saved before posting, so the id stays stored even when the post fails and
                    // later calls return early.
                    LoginManager.saveDeviceToken(activity, regId);
                    RLog.d(TAG, "Device registered, registration ID=" + regId);

                    new UserControllerApi().registerGCMRegId(activity, regId, new TAction<String>() {
                        @Override
                        public void execute(String result) {
                            RLog.d(TAG, "Registration id sent to server");
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String error) {
                            RLog.d(TAG, "Registration id not sent to server: " + error);
                        }
                    });
                } catch (IOException e) {
                    RLog.d(TAG, "Error :" + e.getMessage());
                }
            }
        }).start();
    }
}
