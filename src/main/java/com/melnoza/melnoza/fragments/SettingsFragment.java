package com.melnoza.melnoza.fragments;

import android.view.View;

import com.melnoza.melnoza.fragments.abs.BaseAppFragment;

/**
 * Settings screen, opened from the own profile.
 */
public class SettingsFragment extends BaseAppFragment {

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_SETTINGS;
    }

    @Override
    public View getRootView() {
        return getView();
    }
}
