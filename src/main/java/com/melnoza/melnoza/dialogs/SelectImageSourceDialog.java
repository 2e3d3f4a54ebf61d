/*
 * Dialog offering camera, video and gallery as image sources. Each button runs its optional Action
 * when that Action is not null, then dismisses the dialog. With withVideo false, the video row and
 * its divider are hidden and the video button gets no listener.
 */
package com.melnoza.melnoza.dialogs;

import android.content.Context;
import android.view.View;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;

public class SelectImageSourceDialog extends TransparentDialog {
    /**
     * Shows the video option.
     */
    public SelectImageSourceDialog(final Context context, final Action actionCamera, final Action actionVideo, final Action actionGallery) {
        this(context, actionCamera, actionVideo, actionGallery, true);
    }
    public SelectImageSourceDialog(final Context context, final Action actionCamera, final Action actionVideo, final Action actionGallery, boolean withVideo) {
        super(context);
        setContentView(R.layout.dialog_select_image_source);
        findViewById(R.id.btn_take_a_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionCamera != null) {
                    actionCamera.execute();
                }
                SelectImageSourceDialog.this.dismiss();
            }
        });
        if(withVideo) {
            findViewById(R.id.btn_take_a_movie).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionVideo != null) {
                        actionVideo.execute();
                    }
                    SelectImageSourceDialog.this.dismiss();
                }
            });
        } else {
            // The row and the divider are both hidden so no empty gap or stray separator remains.
            findViewById(R.id.take_a_movie_layout).setVisibility(View.GONE);
            findViewById(R.id.take_a_movie_layout_div).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_upload_from_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionGallery != null) {
                    actionGallery.execute();
                }
                SelectImageSourceDialog.this.dismiss();
            }
        });

    }
}
