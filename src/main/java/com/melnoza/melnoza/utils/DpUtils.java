/*
 * Converts a dp value to whole pixels with the context's display metrics, truncating the scaled
 * value, and returns 0 when context or resources are missing.
 */
package com.melnoza.melnoza.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DpUtils {
    public static int getPixelsFromDP(Context c, int dp) {
        if (c != null && c.getResources() != null) {
            DisplayMetrics metrics = c.getResources().getDisplayMetrics();
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        } else return 0;
    }
}
