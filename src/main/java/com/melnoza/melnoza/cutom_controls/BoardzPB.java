/*
 * Image view that shows a spinner drawable and rotates it endlessly from construction; stop clears
 * the rotation and the image, and start can be called again with a Context to restore both.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melnoza.melnoza.R;

public class BoardzPB extends ImageView {

    
    public BoardzPB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BoardzPB(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BoardzPB(Context context) {
        super(context);
        init(context);
    }
    
    public void init(Context context){
        start(context);
    }

    public void start(Context context){
        this.setImageResource(R.drawable.loading_spinner);
        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.boardz_pb_anim_rotate);
        // Forced to INFINITE whatever the animation resource sets.
        rotation.setRepeatCount(Animation.INFINITE);
        startAnimation(rotation);
    }
    public void stop(){
        clearAnimation();
        setImageBitmap(null);
    }
}
