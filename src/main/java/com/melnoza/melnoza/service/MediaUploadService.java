/*
 * Prepares an image file for use. It decodes the file, scales it to a fixed width, turns it
 * upright from its EXIF orientation, and then either uploads it as the profile or cover photo or
 * just returns it. startService queues the work with the file path, a type constant and an
 * optional video URL, and onHandleIntent runs it on the service's worker thread. Results are
 * announced as BMP_ACTION broadcasts: success carries true with a cached PNG path, and failure
 * carries false with an empty path. The static orientation and videoUrl fields carry per-request
 * state from onHandleIntent to the scaling and result methods.
 */
package com.melnoza.melnoza.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.utils.RLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MediaUploadService extends IntentService {

    public static final String URL_PARAM_EXTRA = "url_param";
    public static final String URL_VIDEO_PARAM_EXTRA = "url_video_param";
    public static final String URL_EXTRA = "url";
    public static final String URL_VIDEO_EXTRA = "url_video";
    public static final String SUCCESS_EXTRA = "success";
    public static final String BMP_ACTION = "BMP_ACTION";

    public static final String TYPE_PARAM_EXTRA = "type_param";
    public static final int TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD = 0;
    public static final int TYPE_PROFILE_COVER_SCALE_AND_UPLOAD = 1;
    public static final int TYPE_BOARD_PHOTO_SCALE_ONLY = 2;
    public static final int TYPE_AD_PHOTO_SCALE_ONLY = 3;

    public static ArrayList<Bitmap> bmps = new ArrayList<>();
    /**
     * Written by onHandleIntent and read by getScaledAndRotatedByType; holds an ExifInterface
     * orientation constant.
     */
    public static int orientation = 0;
    public static String videoUrl = null;

    public MediaUploadService() {
        super("MediaUploadService");
    }

    public MediaUploadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, halving memory at the cost of alpha
        // and colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        String url = intent.getStringExtra(URL_PARAM_EXTRA);
        videoUrl = intent.getStringExtra(URL_VIDEO_PARAM_EXTRA);
        // Without a type extra the request is treated as a profile picture upload.
        int type = intent.getIntExtra(TYPE_PARAM_EXTRA, TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);

        RLog.d("OUTERNICE","---->" + url);
        Bitmap bmp = BitmapFactory.decodeFile(url.replaceAll("file://", ""), options);
        // A missing or undecodable file is reported as a failure.
        if (bmp == null) {
            returnFailResult();
            return;
        }

        ExifInterface exif;
        try {
            exif = new ExifInterface(url.replaceAll("file://", ""));
            // If the EXIF read throws, orientation keeps the value left by the previous request,
            // since the field is static.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            RLog.d("AAAAAAAAAAAAAAAA", "WWWWWWWWWWWOOOOWWW" + orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Bitmap scaled = getScaledAndRotatedByType(bmp, type);
        // An upright picture already at the target width comes back as the original itself
        if (scaled != bmp) {
            bmp.recycle();
        }

        // The upload types broadcast only from their callbacks, once the server call ends; the
        // scale-only types broadcast at once.
        switch (type) {
            case TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD:
                UserControllerApi userControllerApi = new UserControllerApi();
                userControllerApi.uploadProfilePhoto(LoginManager.getToken(getApplicationContext()), scaled, new TAction<String>() {
                    @Override
                    public void execute(String obj) {
                        returnSuccessResult(scaled);
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String obj) {
                        returnFailResult();
                    }
                });
                break;
            case TYPE_PROFILE_COVER_SCALE_AND_UPLOAD:
                UserControllerApi userControllerApi1 = new UserControllerApi();
                userControllerApi1.uploadCoverPhoto(LoginManager.getToken(getApplicationContext()), scaled, new TAction<String>() {
                    @Override
                    public void execute(String obj) {
                        returnSuccessResult(scaled);
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String obj) {
                        returnFailResult();
                    }
                });
                break;
            case TYPE_BOARD_PHOTO_SCALE_ONLY:
                returnSuccessResult(scaled);
                break;
            case TYPE_AD_PHOTO_SCALE_ONLY:
                returnSuccessResult(scaled);
                break;
        }
    }

    private void returnSuccessResult(Bitmap scaled) {
        Intent intentUpdate = new Intent();
        intentUpdate.setAction(BMP_ACTION);
        intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        // The millisecond timestamp gives each result its own file in the app cache, so successive
        // results do not overwrite each other.
        String path = getCacheDir() + "/temp" + new Date().getTime() + ".png";
        saveFileToTemp(scaled, path);
        // The bitmap is recycled once written, so it must not be used after this call; only the
        // saved path reaches the receiver.
        scaled.recycle();
        intentUpdate.putExtra(SUCCESS_EXTRA, true);
        intentUpdate.putExtra(URL_EXTRA, path);
        // videoUrl is null when the request came through the three-argument startService, which
        // sets no video extra.
        intentUpdate.putExtra(URL_VIDEO_EXTRA, videoUrl);
        sendBroadcast(intentUpdate);
    }

    private void returnFailResult() {
        // Failure broadcasts carry no video URL, and the scaled bitmap is not saved.
        Intent intentUpdate = new Intent();
        intentUpdate.setAction(BMP_ACTION);
        intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        intentUpdate.putExtra(URL_EXTRA, "");
        intentUpdate.putExtra(SUCCESS_EXTRA, false);
        sendBroadcast(intentUpdate);
    }

    private void saveFileToTemp(Bitmap scaled, String path) {
        File file = new File(path);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void startService(Context context, String url, int type) {
        Intent intent = new Intent(context, MediaUploadService.class);
        intent.putExtra(URL_PARAM_EXTRA, url);
        intent.putExtra(TYPE_PARAM_EXTRA, type);
        context.startService(intent);
    }

    public static void startService(Context context, String url, String videoUrl, int type) {
        Intent intent = new Intent(context, MediaUploadService.class);
        intent.putExtra(URL_PARAM_EXTRA, url);
        intent.putExtra(URL_VIDEO_PARAM_EXTRA, videoUrl);
        intent.putExtra(TYPE_PARAM_EXTRA, type);
        context.startService(intent);
    }

    /**
     * Receivers registered here also get BmpService broadcasts, which share this action and
     * category but put a String, not a boolean, in the success extra.
     */
    public static void registerBroadcast(Context context, BroadcastReceiver broadcastReceiver) {
        IntentFilter intentFilter = new IntentFilter(BMP_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    public static void unregisterReciever(Context context, BroadcastReceiver broadcastReceiver) {
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Only the four type constants are handled; for any other, rot stays null. Example: a
     * 2048x1536 cover photo tagged ORIENTATION_ROTATE_90 is scaled to 512x384 and then rotated to
     * 384x512, while a profile picture is scaled to 128 wide instead.
     */
    public Bitmap getScaledAndRotatedByType(Bitmap original, int type) {
        Bitmap rot = null;
        if (type == TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD) {
            rot = getScaled(original, 128);
        } else if (type == TYPE_PROFILE_COVER_SCALE_AND_UPLOAD) {
            rot = getScaled(original, 512);
        } else if (type == TYPE_BOARD_PHOTO_SCALE_ONLY) {
            rot = getScaled(original, 512);
        } else if (type == TYPE_AD_PHOTO_SCALE_ONLY) {
            rot = getScaled(original, 512);
        }
        // Rotation comes after scaling, so the target width limits the scaled width; after a 90 or
        // 270 degree turn it becomes the height of the result.
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        // With filter set to true, the rotated pixels are smoothed.
        Bitmap rotatedBitmap = Bitmap.createBitmap(rot, 0, 0, rot.getWidth(), rot.getHeight(), matrix, true);

        // createBitmap may hand back the source itself when there is nothing to rotate
        if (rotatedBitmap != rot) {
            rot.recycle();
            rot = rotatedBitmap;
        }

        return rot;
    }

    /**
     * Both axes are scaled by newWidth / width to keep the aspect ratio, and smaller images are
     * enlarged: 100x80 at 128 wide gives a factor of 1.28 and about 128x102. Filtering is off, so
     * pixels are sampled without smoothing.
     */
    public Bitmap getScaled(Bitmap bm, int newWidth) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = scaleWidth;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }
}
