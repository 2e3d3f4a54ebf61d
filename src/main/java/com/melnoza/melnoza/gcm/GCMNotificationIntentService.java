/*
 * Receives Google Cloud Messaging intents on an IntentService worker thread and turns regular
 * messages with a numeric type into system notifications that open SplashActivity. onHandleIntent
 * filters by message type and hands the extras to sendNotification. That method parses the
 * notification type, runs cache or blocked-board refreshes for some types, builds a launch intent
 * carrying an action and an object id, and posts the notification either after an optional image
 * loads or at once without one. The wakeful intent is released at the end of onHandleIntent.
 */
package com.melnoza.melnoza.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.MainActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.SplashActivity;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.NotificationShadow;
import com.melnoza.melnoza.utils.RLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Service to handle Google Cloud Messaging (GCM)
 * notifications and alerts sent to the device.
 * The manifest must have a receiver and service entry for this to be active.
 */
public class GCMNotificationIntentService extends IntentService {

    public static final String TAG = "GCMNotificationIntentService";
    public static final int NOTIFICATION_ID = 1024;

    /**
     * These are the values of the notification_type extra. Types 4, 6 and 8 also trigger side
     * effects in sendNotification before any notification is built.
     */
    public static final int TYPE_AD_COMMENT = 0;

    public static final int TYPE_AD_DELETED_BY_BOARD_OWNER = 1;

    public static final int TYPE_AD_UPDATED = 2;

    public static final int TYPE_BOARD_UPDATED = 3;

    public static final int TYPE_BOARD_OWNER_ADDED = 4;

    public static final int TYPE_BOARD_DELETED_AD_MOVED = 5;

    public static final int TYPE_USER_BLOCKED_IN_BOARD = 6;

    public static final int TYPE_AD_CREATED_IN_BOARD = 7;

    public static final int TYPE_BOARD_REMOVE_ADMIN = 8;

    /**
     * Display categories returned by NotificationShadow.notificationTypeToDisplayType; they choose
     * which action extra MainActivity receives.
     */
    public static final int TYPE_DISPLAY_AD = 0;
    public static final int TYPE_DISPLAY_BOARD = 1;

    NotificationCompat.Builder builder;

    public GCMNotificationIntentService() {
        // The name is given to the service's worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only a regular message with non-empty extras reaches sendNotification; send-error and
        // deleted types fall through with no action.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM will be
             * extended in the future with new message types, just ignore any message types you're
             * not interested in, or that you don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, post a notification.
                sendNotification(extras);

                RLog.d(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * All five extras are read as strings. Concatenating with "" turns a missing key into the text
     * "null" rather than a null reference.
     */
    private void sendNotification(Bundle extras) {
        final NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        final String title = extras.get(Config.TITLE_KEY) + "";
        final String message = extras.get(Config.MESSAGE_KEY) + "";
        String notificationType = extras.get(Config.NOTIFICATION_TYPE_KEY) + "";
        String objectId = extras.get(Config.OBJECT_ID_KEY) + "";
        String imageUrl = extras.get(Config.IMAGE_URL_KEY) + "";

        RLog.d("notificationType", notificationType);

        Integer notificationTypeNumber = 0;
        // The type must parse as an integer. Otherwise the method returns with no side effects and
        // no notification; for example, a missing key gives "null", which throws here.
        try {
            notificationTypeNumber = Integer.parseInt(notificationType);
        } catch (Exception e) {
            return;
        }

        // These side effects run for every message of the listed types, independently of whether
        // the notification later shows an image.
        if (notificationTypeNumber == TYPE_BOARD_OWNER_ADDED || notificationTypeNumber == TYPE_BOARD_REMOVE_ADMIN) {
            MyProfileFragment.getMyProfileInstance();
            MyProfileFragment.clearCache();
        }

        if (notificationTypeNumber == TYPE_USER_BLOCKED_IN_BOARD) {
            reloadBlockBoards();
        }

        final Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK plus CLEAR_TASK start SplashActivity in a fresh task, replacing whatever the
        // app had open. NO_HISTORY keeps it out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // A unique action keeps each notification's PendingIntent distinct
        intent.setAction("com.sample.myapp" + System.currentTimeMillis() % 100000000);


        // A display type other than 0 or 1 leaves the intent without an action extra.
        switch (NotificationShadow.notificationTypeToDisplayType(notificationTypeNumber)) {
            case TYPE_DISPLAY_AD:
                intent.putExtra(MainActivity.ACTION_EXTRA, MainActivity.AD_ACTION_KEY);
                break;
            case TYPE_DISPLAY_BOARD:
                intent.putExtra(MainActivity.ACTION_EXTRA, MainActivity.BOARD_ACTION_KEY);
                break;
        }
        // A missing or non-numeric object_id leaves nothing to open: the tap then starts the app
        // without an action.
        try {
            intent.putExtra(MainActivity.OBJECT_ID_EXTRA, Integer.parseInt(objectId));
        } catch (NumberFormatException e) {
            intent.removeExtra(MainActivity.ACTION_EXTRA);
        }


        // Request code 0 is shared, so distinct PendingIntents come only from the unique action
        // set above. FLAG_ONE_SHOT lets each one be sent only once.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // Vibration pattern in milliseconds: wait 1000, vibrate 500, pause 250, vibrate 100, pause
        // 50.
        final long[] vibration = new long[]{1000, 500, 250, 100, 50};
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The image loads asynchronously, so the notification is posted from one of these
            // callbacks, possibly after this method and onHandleIntent have returned. Failure and
            // cancellation fall back to the text-only notification, and onLoadingStarted does
            // nothing.
            ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    createNotificationWithoutImage(title, vibration, message, contentIntent, mNotificationManager);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GCMNotificationIntentService.this)
                            .setSmallIcon(R.drawable.loader_search)
                            .setLights(0xFF00FFFF, 100, 50) // ARGB   100 and 50 are in milliseconds
                            .setContentTitle(title)
                            .setLargeIcon(loadedImage)
                            .setTicker(title)
                            .setVibrate(vibration)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setAutoCancel(true)
                            .setContentText(message);
                    mBuilder.setContentIntent(contentIntent);
                    // The cast binds before the modulo, so the id comes from the truncated int
                    // value. Ids that differ by the millisecond keep each notification separate
                    // rather than replacing an earlier one.
                    mNotificationManager.notify((int) (System.currentTimeMillis()) % 100000000, mBuilder.build());
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    createNotificationWithoutImage(title, vibration, message, contentIntent, mNotificationManager);
                }
            });
        } else {
            createNotificationWithoutImage(title, vibration, message, contentIntent, mNotificationManager);
        }

        // This is logged once posting has been started; on the image path the notification may not
        // exist yet.
        RLog.d(TAG, "Notification sent successfully.");
    }

    /**
     * Runs only when the application context is available. The blocked-board list is fetched with
     * the stored login token; on success it replaces the list held by BoardControllerApi, while
     * failure only writes a debug log.
     */
    private void reloadBlockBoards() {
        if (MelnozaApplication.getContext() != null) {
            BoardControllerApi boardControllerApi = new BoardControllerApi();
            boardControllerApi.getBlockedBoards(LoginManager.getToken(MelnozaApplication.getContext()), new TAction<List<Board>>() {
                @Override
                public void execute(List<Board> boards) {
                    BoardControllerApi.setBlockedBoards(boards);
                }
            }, new TAction() {
                @Override
                public void execute(Object o) {
                    RLog.d("DD", "DD");
                }
            });
        }
    }

    /**
     * Uses the same builder as the image path minus the large icon: default sound, the shared
     * vibration pattern, light blinks, expandable big text, and auto-cancel so that a tap
     * dismisses it and fires contentIntent.
     */
    private void createNotificationWithoutImage(String title, long[] vibration, String message, PendingIntent contentIntent, NotificationManager mNotificationManager) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.loader_search)
                        .setLights(0xFF00FFFF, 100, 50) // ARGB   100 and 50 are in milliseconds
                        .setContentTitle(title)
                        .setTicker(title)
                        .setVibrate(vibration)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify((int) (System.currentTimeMillis()) % 100000000, mBuilder.build());
    }
}
