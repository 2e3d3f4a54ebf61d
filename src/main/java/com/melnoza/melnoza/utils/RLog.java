/*
 * Sends debug messages to the Android log only while shouldLog, which starts false, is true.
 */
package com.melnoza.melnoza.utils;

import android.util.Log;

public class RLog {

	private static boolean shouldLog = false;

	public static void d(String TAG, String text) {
		if(RLog.shouldLog) {
			Log.d(TAG, text);
		}
	}
}
