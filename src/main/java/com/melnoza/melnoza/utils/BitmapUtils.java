/*
 * Bitmap helpers with no state: one stacks a picture under a frame drawable for display, the other
 * shrinks a picture before it is uploaded.
 */
package com.melnoza.melnoza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class BitmapUtils {

    /**
     * Longest side, in pixels, of a picture made ready for upload.
     */
    private static final int DEFAULT_SIZE = 800;

    /**
     * The picture with the frame drawable on top of it. Without a picture, only the frame.
     */
    public static Drawable getLayeredDrawable(Context context, Bitmap bitmap, int frameRes) {
        Drawable frame = context.getResources().getDrawable(frameRes);
        if (bitmap == null) {
            return frame;
        }
        // LayerDrawable draws its array in order, so the picture is drawn first and the frame over
        // it.
        return new LayerDrawable(new Drawable[]{new BitmapDrawable(context.getResources(), bitmap), frame});
    }

    /**
     * Scales the bitmap down, keeping its proportions, so its longest side is DEFAULT_SIZE. A
     * smaller bitmap is returned as is.
     */
    public static Bitmap getResizedBitmapDefaultSize(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= DEFAULT_SIZE) {
            return bitmap;
        }
        // The float cast keeps the ratio from being cut to 0 by integer division. For example,
        // 1600×1200 gives scale 0.5 and 800×600, and 1000×300 gives 0.8 and 800×240.
        float scale = (float) DEFAULT_SIZE / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
