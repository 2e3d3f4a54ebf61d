/*
 * Serves a user's boards and ads as two pager pages and tracks which page fragments are currently
 * attached. instantiateItem and destroyItem keep registeredFragments in step with the pager, and
 * getItemPosition forces both pages to be rebuilt on every data change.
 */
package com.melnoza.melnoza.adapter.page_adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.melnoza.melnoza.fragments.forpagers.MyProfileBoardsAdsFragment;
import com.melnoza.melnoza.models.User;

/**
 * Two fixed pages of one user's profile: page 0 holds the boards and page 1 the ads. The pages
 * that currently exist are kept, so their edit actions can be reached.
 */
public class ProfileBoardsAdsPagerAdapter extends FragmentStatePagerAdapter {

    private final User user;
    /**
     * Position to live fragment; it holds at most the two pages, and only while they are attached.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public ProfileBoardsAdsPagerAdapter(Context context, FragmentManager fm, User user) {
        super(fm);
        this.user = user;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged rebuild both fragments.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int index) {
        // Position 0 makes the boards page (true) and 1 the ads page (false); each call builds a
        // new fragment.
        return new MyProfileBoardsAdsFragment(index == 0, user);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a restored fragment or one from getItem, so recording it here
        // catches both.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the fragment goes, so a destroyed page is no longer returned.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null when the page at this position is not created.
     */
    public MyProfileBoardsAdsFragment getRegisteredFragment(int position) {
        return (MyProfileBoardsAdsFragment) registeredFragments.get(position);
    }
}
