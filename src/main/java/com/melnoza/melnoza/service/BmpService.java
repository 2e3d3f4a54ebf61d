/*
 * Downloads one image over HTTP in a background IntentService, writes it as a PNG named temp.png
 * at the root of external storage, and announces the result with a BMP_ACTION broadcast.
 * startService passes the URL as an extra; onHandleIntent calls loadImage, which decodes the
 * stream that openHttpConnection opens, then saves the bitmap and broadcasts. Receivers subscribe
 * through registerBroadcast and are removed with unregisterReciever. MediaUploadService uses the
 * same action string and category, so a receiver registered here also gets its broadcasts.
 */
package com.melnoza.melnoza.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.melnoza.melnoza.utils.RLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BmpService extends IntentService {

    public static final String URL_PARAM_EXTRA = "url_param";
    public static final String SUCCESS_EXTRA = "success";
    public static final String BMP_ACTION = "BMP_ACTION";

    public static ArrayList<Bitmap> bmps = new ArrayList<>();

    public BmpService() {
        super("BMPService");
    }

    public BmpService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        intent.getData();
         BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps full colour with alpha at four bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        RLog.d("SERVICESERVICE","STARTED");

        String url = intent.getStringExtra(URL_PARAM_EXTRA);
        Bitmap bmp = loadImage(url, options);
        if (bmp == null) {
            // Nothing was downloaded or decoded: the broadcast goes without the "success" extra.
            sendBroadcast(new Intent(BMP_ACTION).addCategory(Intent.CATEGORY_DEFAULT));
            return;
        }

        // The same file name is used for every request, so each download overwrites the previous
        // one.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.png";
        File file = new File(path);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 85 has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        RLog.d("SERVICESERVICE","FINISHED " + bmp.getWidth() + "   " + bmps.size());

        Intent intentUpdate = new Intent();
        intentUpdate.setAction(BMP_ACTION);
        intentUpdate.addCategory(Intent.CATEGORY_DEFAULT);
        // On success the extra is text such as "BYTE COUNT 4000000" for a 1000x1000 ARGB_8888
        // bitmap; receivers tell success from failure by whether this extra is present.
        intentUpdate.putExtra(SUCCESS_EXTRA, "BYTE COUNT " + bmp.getByteCount());
        sendBroadcast(intentUpdate);
    }

    private Bitmap loadImage(String URL, BitmapFactory.Options options) {
        // Several failures end in null. A malformed URL throws an IOException, which is swallowed
        // here. A failed connection or a non-200 reply makes openHttpConnection return null, and
        // decodeStream gives null for a null stream.
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = openHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            if (in != null)
                in.close();
        } catch (IOException e1) {
        }
        return bitmap;
    }

    private InputStream openHttpConnection(String strURL) throws IOException{
         InputStream inputStream = null;
         URL url = new URL(strURL);
         URLConnection conn = url.openConnection();

        try {
            // The cast sits inside the try, so a URL that does not open an HTTP connection also
            // yields a null stream rather than an exception.
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpConn.getInputStream();
            }
        }
        catch (Exception ex) {
        }
        return inputStream;
    }


    public static void startService(Context context, String url) {
        Intent intent = new Intent(context, BmpService.class);
        intent.putExtra(URL_PARAM_EXTRA, url);
        context.startService(intent);
    }

    public static void registerBroadcast(Context context, BroadcastReceiver broadcastReceiver) {
        IntentFilter intentFilter = new IntentFilter(BMP_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    public static void unregisterReciever(Context context, BroadcastReceiver broadcastReceiver) {
        context.unregisterReceiver(broadcastReceiver);
    }
}
