/*
 * Builds the first tutorial page and, the first time its view is created, plays a 1.5-second
 * intro. The board fades in over 0–500 ms, the upper arrow slides down into place over 500–1000
 * ms, and the lower arrow slides up over 1000–1500 ms. The isSeen flag lives on the fragment
 * instance, so when the same instance rebuilds its view later, the page appears in its final
 * layout with no animation.
 */
package com.melnoza.melnoza.fragments.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.melnoza.melnoza.R;

public class Tutorial1Fragment extends Fragment {

    private AnimationSet animationSet;
    private boolean isSeen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tuto1, container, false);

        if (!isSeen) {
            Animation board_anim = new AlphaAnimation(0.0f, 1.0f);
            board_anim.setDuration(500);
            // Fill-after keeps the final alpha of 1 once the fade ends, so the board does not snap
            // back to its layout state.
            board_anim.setFillAfter(true);
            view.findViewById(R.id.board_temp1).startAnimation(board_anim);


            // A from-Y of -1.0 relative to the parent starts the arrow one full parent height
            // above its spot, and a to-Y of 0 ends it at its layout position.
            Animation upper_anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f
            );

            // The arrow waits for the board's 500 ms fade so the steps play one after another
            // rather than together.
            upper_anim.setStartOffset(500);
            upper_anim.setDuration(500);
            upper_anim.setFillAfter(true);


            view.findViewById(R.id.upper_arrow1).startAnimation(upper_anim);


            // A from-Y of 1.0 starts this arrow one parent height below its spot, so it rises into
            // place.
            Animation lower_anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f
            );

            // The 1000 ms offset covers the board fade plus the upper arrow's slide.
            lower_anim.setStartOffset(1000);
            lower_anim.setDuration(500);
            lower_anim.setFillAfter(true);


            view.findViewById(R.id.lower_arrow1).startAnimation(lower_anim);
            isSeen = true;
        }


        return view;
    }

}
