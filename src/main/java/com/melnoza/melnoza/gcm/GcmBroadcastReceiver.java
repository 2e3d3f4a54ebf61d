/*
 * Redirects each incoming GCM intent to GCMNotificationIntentService by setting its component on
 * the same intent, then starts that service under a wake lock.
 */
package com.melnoza.melnoza.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GCMNotificationIntentService, keeping the device awake
 * until that service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GCMNotificationIntentService.class)));
        // Marks the broadcast as handled for senders of ordered broadcasts.
        setResultCode(Activity.RESULT_OK);
    }
}
