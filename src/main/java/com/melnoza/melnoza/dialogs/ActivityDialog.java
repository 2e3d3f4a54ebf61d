/*
 * Activity that shows a layout supplied by a static `InflatableDialog` over a dark translucent
 * full-screen backdrop. The static field must be set before the activity starts, because
 * `onCreate` registers the activity with it and inflates its layout. Unless a replacement
 * animation is requested, the backdrop fades in and the content scales up from its centre with
 * overshoot, and `initUI` runs only when the scale ends. `finish` fades everything out before
 * really finishing. Back presses are swallowed unless `enableBackPress(true)` was called.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfacewrappers.AnimationEndPerformer;

public class ActivityDialog extends Activity {

    /**
     * Static, so all instances share one dialog description.
     */
    protected static InflatableDialog inflatableDialog = null;
    /**
     * Milliseconds, used by both the opening and the closing animations.
     */
    public int ANIMATION_DURATION = 400;
    /**
     * Defaults to false, so back is ignored until enabled.
     */
    private boolean isBackEnabled;

    private RelativeLayout allScreenLayout = null;
    private View activityInflatedLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        inflatableDialog.setActivityDialog(this);
        allScreenLayout = new RelativeLayout(this);
        allScreenLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        activityInflatedLayout = getLayoutInflater().inflate(inflatableDialog.getLayout(), null);
        allScreenLayout.addView(activityInflatedLayout);
        activityInflatedLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // ARGB hex: black with alpha 0xD0, which is 208 of 255.
        allScreenLayout.setBackgroundColor(Color.parseColor("#D0000000"));
        setContentView(allScreenLayout);

        // With a replacement animation requested, no animation starts here and this method does
        // not call `initUI`.
        if (!inflatableDialog.getReplacementAnimation()) {

            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(ANIMATION_DURATION);
            allScreenLayout.startAnimation(alphaAnimation);

            final ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setInterpolator(new OvershootInterpolator());
            scaleAnimation.setDuration(ANIMATION_DURATION);
            activityInflatedLayout.startAnimation(scaleAnimation);

            scaleAnimation.setAnimationListener(new AnimationEndPerformer(new Action() {
                @Override
                public void execute() {
                    inflatableDialog.initUI(ActivityDialog.this);
                }
            }));
        }
    }

    @Override
    public void finish() {

        // The real finish is deferred until the fade-out has ended.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        alphaAnimation.setAnimationListener(new AnimationEndPerformer(new Action() {
            @Override
            public void execute() {

                // Hiding first stops the layout snapping back to full opacity, since the ended
                // animation does not keep its final alpha.
                allScreenLayout.setVisibility(View.GONE);
                if (allScreenLayout.getAnimation() != null)
                    allScreenLayout.clearAnimation();

                ActivityDialog.super.finish();
            }
        }));
        allScreenLayout.startAnimation(alphaAnimation);
    }

    public RelativeLayout getAllScreenLayout() {
        return allScreenLayout;
    }

    public View getActivityInflatedLayout() {
        return activityInflatedLayout;
    }

    public void enableBackPress(boolean enable) {
        isBackEnabled = enable;
    }

    @Override
    public void onBackPressed() {
        if (isBackEnabled)
            super.onBackPressed();
    }
}
