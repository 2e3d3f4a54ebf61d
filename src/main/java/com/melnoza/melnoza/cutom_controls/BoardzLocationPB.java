/*
 * Loading indicator that shows a GPS icon with a spinning overlay above a caption. The
 * constructors call start, which builds the child views in code and begins an endlessly repeating
 * rotation. stop clears the animation, both images and all children, and isOn reports which of the
 * two ran last. Each start call adds a new set of children, and stop removes them all.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.utils.DpUtils;

public class BoardzLocationPB extends LinearLayout {

    private ImageView spinning;
    private ImageView bg;
    private boolean isOn = false;
    private TextView textView;

    public BoardzLocationPB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BoardzLocationPB(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BoardzLocationPB(Context context) {
        super(context);
        init(context);
    }
    
    public void init(Context context){
        start(context);
    }

    public void start(Context context){
        setOrientation(LinearLayout.VERTICAL);
        
        RelativeLayout relativeLayout = new RelativeLayout(context);
        
        bg = new ImageView(context);
        bg.setImageResource(R.drawable.icon_gps);
        
        spinning = new ImageView(context);
        spinning.setImageResource(R.drawable.icon_gps_mistovev );
        
        textView = new TextView(context);
        
        textView.setText(context.getString(R.string.txtBoardzLocationPbText));
        textView.setTextColor(getResources().getColor(R.color.nice_turkiz));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, DpUtils.getPixelsFromDP(context, 10), 0, 0);
        
        
        // bg is added before spinning, so the rotating overlay draws on top of the static icon.
        relativeLayout.addView(bg);
        relativeLayout.addView(spinning);
        
        relativeLayout.setGravity(Gravity.CENTER);
        this.addView(relativeLayout);
        this.addView(textView);
        
        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.boardz_pb_anim_rotate);
        // The repeat count is forced to INFINITE whatever the animation resource sets, so the
        // rotation runs until stop clears it.
        rotation.setRepeatCount(Animation.INFINITE);
        spinning.startAnimation(rotation);
        isOn = true;
    }
    public void stop(){
        spinning.clearAnimation();
        // Both images are dropped before the children are removed, so the removed views no longer
        // hold their drawables.
        spinning.setImageBitmap(null);
        bg.setImageBitmap(null);
        this.removeAllViews();
        isOn = false;
    }
    
    public boolean isOn(){
        return isOn;
    }
}
