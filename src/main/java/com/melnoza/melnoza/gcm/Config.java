package com.melnoza.melnoza.gcm;

/**
 * Application configuration
 */
public interface Config {

    /**
     * If your server is running in local computer and you are deploying your APK to Genymotion AVD
     * then replace localhost with ip address. like http://192.168.1.101/gcm/gcm.php
     */
    public static final String APP_SERVER_URL = "http://localhost/gcm/gcm.php?shareRegId=1";
    public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
    /**
     * Extra keys read from each GCM message bundle by GCMNotificationIntentService, so the server
     * payload must use these exact names.
     */
    public static final String TITLE_KEY = "title";
    public static final String MESSAGE_KEY = "message";
    public static final String NOTIFICATION_TYPE_KEY = "notification_type";
    public static final String OBJECT_ID_KEY = "object_id";
    public static final String IMAGE_URL_KEY = "image_url";
}
