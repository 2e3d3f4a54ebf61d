/*
 * Tutorial built as a swipe pager inside the host returned by getActivityDialog, whose pages 0 to
 * 2 each play a fade-in fragment. Selecting a page starts that fragment's animation with a new
 * Handler and cross-fades the home and plus menu icons. The done button fades in the first time
 * page 1 is reached and finishes the host. changePageIcons remembers the previous page so it can
 * tell which way the user swiped.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.TutorialPagerAdapter;
import com.melnoza.melnoza.fragments.tutorial.TutorialFadeIn1;
import com.melnoza.melnoza.fragments.tutorial.TutorialFadeIn2;
import com.melnoza.melnoza.fragments.tutorial.TutorialFadeIn3;

public class TutorialDialog extends InflatableDialog {

    ImageButton btnClose;
    ImageButton btnOk;
    /**
     * Set once the done button has faded in, so returning to page 1 doesn't replay that fade.
     */
    boolean isOkVisible = false;
    /**
     * Shared by both icons and created on the first changePageIcons call.
     */
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    /**
     * Page shown before the current selection; starts at 0 to match the first page.
     */
    private int lastPageIndex = 0;

    @Override
    public int getLayout() {
        return R.layout.pop_up_tutorial;
    }

    @Override
    public void initUI(Context activity) {
        getActivityDialog().enableBackPress(false);

        final ViewPager viewPager = (ViewPager) getActivityDialog().findViewById(R.id.viewPager);
        viewPager.setAdapter(new TutorialPagerAdapter(getActivityDialog(), getActivityDialog().getFragmentManager()));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                final Handler handler = new Handler();
                // The item is cast to the fragment class expected at that position, so the
                // adapter's page order has to match the cases below.
                Fragment currentFragment = ((TutorialPagerAdapter) viewPager.getAdapter()).getItem(position);

                switch (position) {
                    case 0:
                        ((TutorialFadeIn1) currentFragment).play(handler);
                        break;
                    case 1:
                        if (!isOkVisible) {
                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setDuration(500);
                            // Fill-after keeps the button fully visible once the half-second fade
                            // ends.
                            fadeIn.setFillAfter(true);
                            getActivityDialog().findViewById(R.id.done_btn).startAnimation(fadeIn);
                            isOkVisible = true;
                        }
                        ((TutorialFadeIn2) currentFragment).play(handler);
                        break;
                    case 2:
                        ((TutorialFadeIn3) currentFragment).play(handler);
                        break;
                }

                changePageIcons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With a limit of 2, pages 0 to 2 all stay created whichever one is showing.
        viewPager.setOffscreenPageLimit(2);

        // ViewPager doesn't report the initial page through onPageSelected, so the icons are set
        // here; with lastPageIndex at 0 this fades the home icon in.
        changePageIcons(0);

        getActivityDialog().findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityDialog().finish();
            }
        });
    }

    private void performCloseAnimation() {

    }

    private void changePageIcons(int newPosition) {
        if (fadeInAnim == null || fadeOutAnim == null) {
            fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(500);
            fadeInAnim.setFillEnabled(true);
            fadeInAnim.setFillAfter(true);

            fadeOutAnim = new AlphaAnimation(1, 0);
            fadeOutAnim.setDuration(500);
            fadeOutAnim.setFillEnabled(true);
            fadeOutAnim.setFillAfter(true);
        }

        // Only moves between pages 0 and 1 change the icons: 1 to 0 shows home and hides plus, 0
        // to 1 does the reverse, and 0 to 0 is the initial call. Moves involving page 2, such as 1
        // to 2 and back, leave the icons as the last fade left them, since fill-after holds the
        // end state.
        if (newPosition == 0 && lastPageIndex == 1) {
            // Clearing first lets the shared animation objects start again on these views.
            getActivityDialog().findViewById(R.id.menu_btn_home_tuto).clearAnimation();
            getActivityDialog().findViewById(R.id.menu_btn_plus_tuto).clearAnimation();

            ((ImageView) getActivityDialog().findViewById(R.id.menu_btn_home_tuto)).startAnimation(fadeInAnim);
            ((ImageView) getActivityDialog().findViewById(R.id.menu_btn_plus_tuto)).startAnimation(fadeOutAnim);
        } else if (newPosition == 1 && lastPageIndex == 0) {
            getActivityDialog().findViewById(R.id.menu_btn_home_tuto).clearAnimation();
            getActivityDialog().findViewById(R.id.menu_btn_plus_tuto).clearAnimation();

            ((ImageView) getActivityDialog().findViewById(R.id.menu_btn_home_tuto)).startAnimation(fadeOutAnim);
            ((ImageView) getActivityDialog().findViewById(R.id.menu_btn_plus_tuto)).startAnimation(fadeInAnim);
        } else if (newPosition == 0 && lastPageIndex == 0) {
            getActivityDialog().findViewById(R.id.menu_btn_home_tuto).clearAnimation();

            ((ImageView) getActivityDialog().findViewById(R.id.menu_btn_home_tuto)).startAnimation(fadeInAnim);
        }

        // Updated on every call, including ones that change no icons.
        lastPageIndex = newPosition;
    }

}
