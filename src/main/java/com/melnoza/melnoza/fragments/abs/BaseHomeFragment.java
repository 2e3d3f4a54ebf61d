/*
 * Base for fragments that show the bottom menu. On each start it resets every menu button to its
 * normal image, then lets the subclass mark its own button as pressed; that order lets the
 * subclass's pressed image win. A static preventHomeLoad flag is true only while
 * executePreventHomeLoadBlock runs its action.
 */
package com.melnoza.melnoza.fragments.abs;

import android.widget.ImageButton;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;

abstract public class BaseHomeFragment extends BaseAppFragment {




    public static boolean preventHomeLoad = false;



    @Override
    public void onStart() {
        super.onStart();

        setAllNavigationButtonsNotPressed();

        turnOnRelevantButton();
    }

    // override that to turn on the right pressed button with pressed image
    protected abstract void turnOnRelevantButton();

    /**
     * Overrides BaseAppFragment's version with the same five-button reset.
     */
    protected void setAllNavigationButtonsNotPressed() {


        if (getActivity() != null) {
            ((ImageButton) getActivity().findViewById(R.id.menu_btn_plus)).setImageResource(R.drawable.btn_plus_normal);

            ((ImageButton) getActivity().findViewById(R.id.menu_btn_profile)).setImageResource(R.drawable.btn_profile_normal);

            ((ImageButton) getActivity().findViewById(R.id.menu_btn_favorites)).setImageResource(R.drawable.btn_favorites_normal);

            ((ImageButton) getActivity().findViewById(R.id.menu_btn_home)).setImageResource(R.drawable.btn_home_normal);

            ((ImageButton) getActivity().findViewById(R.id.menu_btn_search)).setImageResource(R.drawable.btn_search_menu_normal);
        }

    }

    /**
     * If the action throws, the reset line is never reached and the flag stays true.
     */
    public static void executePreventHomeLoadBlock(Action action) {
        preventHomeLoad = true;
        action.execute();
        preventHomeLoad = false;
    }
}
