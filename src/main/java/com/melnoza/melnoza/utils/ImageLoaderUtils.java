/*
 * Wraps the universal image loader for the app's pictures. Every entry point uses getOption, and
 * the view-less ones go through loadImage, which decodes to a square bound and reports to a
 * listener. The public methods differ only in the bound they ask for and in what they do with the
 * bitmap: set it on a view, pass it to a TAction, or crop it to a circle first. No state is kept
 * here beyond the loader's own caches.
 */
package com.melnoza.melnoza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loads pictures (http and file:// urls) through the image loader, cached in memory and on disk.
 * Every callback runs on the UI thread.
 */
public class ImageLoaderUtils {

    /**
     * Bound of the pictures shown in lists and headers, in pixels.
     */
    private static final int FIXED_SIZE = 400;

    /**
     * Bound of a local picture decoded for editing, in pixels.
     */
    private static final int SAMPLE_SIZE = 800;

    /**
     * Builds a new options object on each call. The handler on the main looper is what makes the
     * listeners run on the UI thread, and considerExifParams turns pictures by their EXIF
     * orientation. Every loading path here uses these options, so a change reaches all of them.
     */
    public static DisplayImageOptions getOption() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .handler(new Handler(Looper.getMainLooper()))
                .build();
    }

    /**
     * Decodes the picture subsampled to about SAMPLE_SIZE pixels. A failed load gives null.
     */
    public static void loadPicture(String url, final TAction<Bitmap> action) {
        // The action runs once either way, with the bitmap or with null, so callers must handle
        // null.
        loadImage(url, SAMPLE_SIZE, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                action.execute(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                action.execute(null);
            }
        });
    }

    /**
     * Sets the picture only if the view's tag still holds this url, since list rows are reused.
     * onLoaded, when given, runs after the picture is set.
     */
    public static void loadImageToImageViewWithFixedSizeComapareTag(final ImageView imageView, final String url, final Action onLoaded) {
        loadImage(url, FIXED_SIZE, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The caller must set the view's tag to url before calling. A null url or a tag
                // changed in the meantime drops the bitmap, and a failed load leaves the view as
                // it was.
                if (url != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(loadedImage);
                    if (onLoaded != null) {
                        onLoaded.execute();
                    }
                }
            }
        });
    }

    public static void loadImageToImageViewWithFixedSize(final ImageView imageView, String url) {
        loadImage(url, FIXED_SIZE, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // There is no tag check here: the bitmap is set whenever the load completes,
                // whatever the view shows by then.
                imageView.setImageBitmap(loadedImage);
            }
        });
    }

    /**
     * Loads on the calling thread.
     */
    public static void loadImageToImageViewSync(ImageView imageView, String url) {
        // Blocks the calling thread until the bitmap is decoded, and passes no size bound of its
        // own.
        imageView.setImageBitmap(ImageLoader.getInstance().loadImageSync(url, getOption()));
    }

    public static void loadImageToImageViewASync(ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, getOption());
    }

    /**
     * Shows the picture at the size of the view; onLoaded runs once it is shown.
     */
    public static void loadBigPictureImage(String url, ImageView imageView, final Action onLoaded) {
        ImageLoader.getInstance().displayImage(url, imageView, getOption(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // onLoaded is called without a null check, so it must be given; a failed load
                // never calls it.
                onLoaded.execute();
            }
        });
    }

    /**
     * Gives the picture cropped to a circle. A failed load gives nothing, so the placeholder stays.
     */
    public void loadPictureToCircle(Context context, String url, final TAction<Bitmap> action) {
        loadImage(url, FIXED_SIZE, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The null check keeps toCircle from ever being called without a bitmap.
                if (loadedImage != null) {
                    action.execute(toCircle(loadedImage));
                }
            }
        });
    }

    /**
     * The same as loadPicture, in the instance form its callers use.
     */
    public void loadPictureInSampleSize(Context context, String url, final TAction<Bitmap> action) {
        loadPicture(url, action);
    }

    /**
     * Loads without a view. Each call has its own target, so loads of the same url at the same
     * time all get their callback.
     */
    private static void loadImage(String url, int size, SimpleImageLoadingListener listener) {
        // NonViewAware gives the loader a size and a scale type without a view. With CROP, the
        // decoded picture only has to cover the size×size square, so it may stay larger than size
        // on one side.
        ImageLoader.getInstance().displayImage(url, new NonViewAware(new ImageSize(size, size), ViewScaleType.CROP), getOption(), listener);
    }

    private static Bitmap toCircle(Bitmap bitmap) {
        // The circle's diameter is the shorter side: 400×300 gives 300.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn opaque, which is why
        // the circle has to be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centring the bitmap cuts the longer side equally. A 400×300 bitmap is drawn at x = -50,
        // so it loses 50 pixels on each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
