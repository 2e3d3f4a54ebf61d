/*
 * Fade-in tutorial page whose single board goes from transparent to opaque over 500 ms the first
 * time play is called. The work is posted to the given handler, and isSeen, set inside that
 * runnable, stops later calls from replaying it.
 */
package com.melnoza.melnoza.fragments.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.melnoza.melnoza.R;

public class TutorialFadeIn1 extends Fragment {

    private AnimationSet animationSet;
    private boolean isSeen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tuto_fade_in_1, container, false);

        return view;
    }

    /**
     * Call this after onCreateView with a main-thread handler, because the runnable reads
     * getView().
     */
    public void play(Handler mainThreadHandler) {
        if (!isSeen) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Animation board_anim = new AlphaAnimation(0.0f, 1.0f);
                    board_anim.setDuration(500);
                    // Fill-after keeps the board opaque once the fade ends.
                    board_anim.setFillAfter(true);
                    getView().findViewById(R.id.board_temp2).startAnimation(board_anim);
                    isSeen = true;
                }
            });
        }
    }

    public void TutorialFadeIn() {
    }
}
