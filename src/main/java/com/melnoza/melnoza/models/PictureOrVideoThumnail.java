/*
 * Pairs a bitmap with a flag telling whether it is a video thumbnail rather than a picture; the
 * constructor sets both, and the setters can change either later.
 */
package com.melnoza.melnoza.models;

import android.graphics.Bitmap;

public class PictureOrVideoThumnail {
    public PictureOrVideoThumnail(Bitmap bitmap, boolean isVideoThumbnail) {
        this.bitmap = bitmap;
        this.isVideoThumbnail = isVideoThumbnail;
    }

    /**
     * Package-private, so classes in this package can reach both fields without the accessors.
     */
    Bitmap bitmap;
    /**
     * The false initializer is always overwritten by the only constructor, so the flag comes from
     * the caller.
     */
    boolean isVideoThumbnail = false;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isVideoThumbnail() {
        return isVideoThumbnail;
    }

    public void setVideoThumbnail(boolean isVideoThumbnail) {
        this.isVideoThumbnail = isVideoThumbnail;
    }
}
