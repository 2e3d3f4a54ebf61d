/*
 * Adapts an Action to both animation listener styles, the view Animation listener and the Animator
 * listener, running the Action on the given Activity's UI thread when either kind of animation
 * ends; start, repeat and cancel callbacks do nothing.
 */
package com.melnoza.melnoza.interfacewrappers;

import android.animation.Animator;
import android.app.Activity;
import android.view.animation.Animation;

import com.melnoza.melnoza.interfaces.Action;

/**
 * Runs action on animation completed on UI thread
 *
 */
public class AnimationEndMainThreadPerformer implements Animator.AnimatorListener, Animation.AnimationListener {

    Action action;
    Activity act;

    public AnimationEndMainThreadPerformer(Activity act, Action action) {
        this.action = action;
        this.act = act;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // runOnUiThread runs the action at once when already on the UI thread, otherwise it posts
        // it to the UI thread's queue.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                action.execute();
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                action.execute();
            }
        });
    }

    /**
     * A cancelled Animator still calls onAnimationEnd afterwards, so the action runs after a
     * cancel too.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
