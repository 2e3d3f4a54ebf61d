/*
 * Shows one image full screen, using the disk-cached copy held by Universal Image Loader when
 * there is one and the remote address otherwise. show() picks the address, puts it in the
 * "imageUrl" extra and starts the activity. onCreate reads that extra and gives it, with the
 * ImageView, to ImageLoaderUtils.loadBigPictureImage.
 */
package com.melnoza.melnoza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class FullScreenImageActivity extends Activity {
    public static void show(Context ctx, String imgURl) {

        String imageURL;

        File cacheFile = ImageLoader.getInstance().getDiskCache().get(imgURl);
        // A picture not yet on disk is loaded from its remote url.
        String filePath = cacheFile != null && cacheFile.exists() ? cacheFile.getAbsolutePath() : null;

        if(filePath == null || filePath.isEmpty()) {
            imageURL = imgURl;
        }
        else {
            imageURL = "file://" + filePath;
        }

        Intent i = new Intent(ctx, FullScreenImageActivity.class);
        i.putExtra("imageUrl", imageURL);
        // NEW_TASK allows ctx to be a context that is not an Activity, and NO_ANIMATION skips the
        // opening transition.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ctx.startActivity(i);
    }

    private String imgURl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress feature has to be requested before setContentView; its indicator is then
        // turned off from the start.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_full_screen_image);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("imageUrl")) {
                imgURl = intent.getStringExtra("imageUrl");
            }
        }

        ImageView iv = (ImageView)this.findViewById(R.id.big_picture_image);
        iv.setTag(null);
        // A one-element array lets the anonymous callback change a flag held in a final local; it
        // is set when ImageLoaderUtils runs the action.
        final boolean[] isLoaded = {false};
        ImageLoaderUtils.loadBigPictureImage(imgURl, iv, new Action() {
            @Override
            public void execute() {
                isLoaded[0] = true;
            }
        });
    }
}
