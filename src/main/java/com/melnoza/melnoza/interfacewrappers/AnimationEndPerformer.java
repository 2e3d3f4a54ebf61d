/*
 * Adapts an Action to Animation.AnimationListener so a caller can chain work after an animation
 * with one callback; start and repeat events are ignored.
 */
package com.melnoza.melnoza.interfacewrappers;

import android.view.animation.Animation;

import com.melnoza.melnoza.interfaces.Action;

/**
 * Runs action on animation end, on the thread that ends the animation (the UI thread)
 */
public class AnimationEndPerformer implements Animation.AnimationListener {

    Action action;

    public AnimationEndPerformer(Action action) {
        this.action = action;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Called once at the final end, not after each repeat.
        action.execute();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
