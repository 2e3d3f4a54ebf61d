// Stand-in for the Flurry analytics SDK for this app's local runs: the calls do nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    public static void setLogEnabled(boolean enabled) { }

    public static void onStartSession(Context context, String apiKey) { }

    public static void onEndSession(Context context) { }

    public static void logEvent(String event, Map<String, String> params) { }

    public static void logEvent(String event, Map<String, String> params, boolean timed) { }

    public static void endTimedEvent(String event) { }
}
