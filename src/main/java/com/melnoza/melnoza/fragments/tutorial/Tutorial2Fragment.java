/*
 * Shows the second tutorial page and animates it only when play is called, not when the view is
 * inflated, so the host decides when the page counts as active. The first play posts the work to
 * the given handler. The board then fades in over 500 ms, and the upper arrow slides down from
 * half a parent height above over the next 500 ms.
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
import android.view.animation.TranslateAnimation;

import com.melnoza.melnoza.R;

public class Tutorial2Fragment extends Fragment {

    private AnimationSet animationSet;
    private boolean isSeen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tuto2, container, false);

        return view;
    }

    /**
     * The handler must run on the main thread because the runnable touches views. play must come
     * after onCreateView, since getView() is read when the runnable runs.
     */
    public void play(Handler mainThreadHandler) {
        if (!isSeen) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Animation board_anim = new AlphaAnimation(0.0f, 1.0f);
                    board_anim.setDuration(500);
                    board_anim.setFillAfter(true);
                    getView().findViewById(R.id.board_temp2).startAnimation(board_anim);


                    // A from-Y of -0.5 of the parent height gives a shorter drop than the first
                    // page's full-height slide.
                    Animation upper_anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, -0.5f,
                            Animation.RELATIVE_TO_PARENT, 0.0f
                    );

                    upper_anim.setStartOffset(500);
                    upper_anim.setDuration(500);
                    upper_anim.setFillAfter(true);
                    getView().findViewById(R.id.upper_arrow2).startAnimation(upper_anim);
                    // Any later play call skips posting because this flag stays true on the
                    // instance.
                    isSeen = true;
                }
            });
        }
    }

}
