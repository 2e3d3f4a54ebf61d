/*
 * Shows a static no-internet screen and, when its view is created, makes the action bar visible
 * with the main custom layout. Because it implements NonBackstackable,
 * BaseAppFragment.isNonBackstackable reports true for it, and BaseAppFragment.onStart checks for
 * this class so it does not push another copy of itself while offline.
 */
package com.melnoza.melnoza.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.interfaces.NonBackstackable;

public class NoInternetConnectionFragment extends BaseAppFragment implements NonBackstackable {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_no_internet_connection, container, false);

        setActionBarBehaviour();

        return view;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TYPE_NO_INTERNET_CONNECTION;
    }

    @Override
    public View getRootView() {
        // getView is null before onCreateView returns or after the view is destroyed, so call this
        // only while the view exists.
        return getView().findViewById(R.id.no_internet_connection_main);
    }

    private void setActionBarBehaviour() {

        // getActionBar can return null, in which case the action bar setup is skipped.
        ActionBar ab = getActivity().getActionBar();

        if (ab != null) {
            ab.show();

            ab.setCustomView(R.layout.action_bar_main);
            // setDisplayOptions with a single flag replaces all other display flags, so only the
            // custom view shows, without title or home icon.
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
}
