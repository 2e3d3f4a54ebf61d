/*
 * A two-page pager of favourites fragments: page 0 builds FavoriteBoardsAdsFragment with true, and
 * page 1 builds it with false.
 */
package com.melnoza.melnoza.adapter.page_adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.melnoza.melnoza.fragments.forpagers.FavoriteBoardsAdsFragment;

public class FavoriteBoardsAdsPagerAdapter extends FragmentStatePagerAdapter {

    public FavoriteBoardsAdsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /**
     * POSITION_NONE makes every page be recreated on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int index) {
        // Every branch replaces this Fragment; the default case is reached only for an index above
        // 1.
        Fragment fragment = new Fragment();
        switch (index) {
            case 0:
                fragment = new FavoriteBoardsAdsFragment(true);
                break;
            case 1:
                fragment = new FavoriteBoardsAdsFragment(false);
                break;
            default:
                fragment = new FavoriteBoardsAdsFragment(true);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
