/*
 * Serves three tutorial pages from fields made once with the adapter, so every getItem for a
 * position returns the same fragment object.
 */
package com.melnoza.melnoza.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.melnoza.melnoza.fragments.tutorial.TutorialFadeIn1;
import com.melnoza.melnoza.fragments.tutorial.TutorialFadeIn2;
import com.melnoza.melnoza.fragments.tutorial.TutorialFadeIn3;

/**
 * The three tutorial pages. getItem returns the same instances every time, because TutorialDialog
 * calls play on the page that is already shown.
 */
public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Created with the adapter and never replaced.
     */
    private final TutorialFadeIn1 page1 = new TutorialFadeIn1();
    private final TutorialFadeIn2 page2 = new TutorialFadeIn2();
    private final TutorialFadeIn3 page3 = new TutorialFadeIn3();

    public TutorialPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:
                return page1;
            case 1:
                return page2;
            // Any index other than 0 and 1 gets the third page; getCount keeps the pager to 0
            // through 2.
            default:
                return page3;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
