/*
 * Third tutorial page whose three boards fade in one after another: upper at 0 ms, middle at 500
 * ms and lower at 1000 ms, each over 500 ms, for 1.5 seconds in all. The sequence is posted to a
 * caller-supplied handler on the first play only. Later calls do nothing because isSeen stays true
 * on this instance.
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

public class Tutorial3Fragment extends Fragment {

    private AnimationSet animationSet;
    private boolean isSeen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tuto3, container, false);
        return view;
    }


    /**
     * Call this only after the view exists and with a main-thread handler, since the posted
     * runnable looks up views through getView().
     */
    public void play(Handler mainThreadHandler) {
        if (!isSeen) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Animation up_board_anim = new AlphaAnimation(0.0f, 1.0f);
                    up_board_anim.setDuration(500);
                    up_board_anim.setFillAfter(true);
                    getView().findViewById(R.id.board_temp_upper).startAnimation(up_board_anim);


                    Animation mid_board_anim = new AlphaAnimation(0.0f, 1.0f);
                    mid_board_anim.setDuration(500);
                    // Offsets count from when startAnimation is called. All three boards start in
                    // the same runnable, so these offsets alone create the 500 ms stagger.
                    mid_board_anim.setStartOffset(500);
                    mid_board_anim.setFillAfter(true);
                    getView().findViewById(R.id.board_temp_mid).startAnimation(mid_board_anim);


                    Animation board_anim = new AlphaAnimation(0.0f, 1.0f);
                    board_anim.setDuration(500);
                    // A 1000 ms offset lets the upper and middle fades finish before the lower
                    // board begins.
                    board_anim.setStartOffset(1000);
                    board_anim.setFillAfter(true);
                    getView().findViewById(R.id.board_temp_lower).startAnimation(board_anim);
                    isSeen = true;
                }
            });
        }
    }

}
