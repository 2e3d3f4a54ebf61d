/*
 * Base for the app's screen fragments. Each subclass names its FragmentType and root view. onStart
 * checks connectivity and either pushes a NoInternetConnectionFragment, or clears the unbind guard
 * and starts a location lookup that stores lat and lon for subclasses. unbindDrawables walks a
 * view tree, detaching background callbacks, clearing ImageView bitmaps and emptying containers,
 * unless this fragment is the one LoginManager records as pushed or preventUnbindDrawables is set.
 * StackedMetaFragment holds a FragmentType with an optional extra object.
 */
package com.melnoza.melnoza.fragments.abs;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.NoInternetConnectionFragment;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.utils.ConnectionUtil;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.RLog;

abstract public class BaseAppFragment extends Fragment {

    /**
     * The one-argument constructor leaves extra null, and the no-argument constructor leaves both
     * fields null.
     */
    public static class StackedMetaFragment {
        private FragmentType fragmentType;
        private Object extra;

        public StackedMetaFragment(FragmentType fragmentType) {
            this.fragmentType = fragmentType;
            extra = null;
        }

        public StackedMetaFragment(FragmentType fragmentType, Object extra) {
            this.fragmentType = fragmentType;
            this.extra = extra;
        }
        public StackedMetaFragment() {}

        public FragmentType getFragmentType() {
            return fragmentType;
        }

        public void setFragmentType(FragmentType fragmentType) {
            this.fragmentType = fragmentType;
        }

        public Object getExtra() {
            return extra;
        }

        public void setExtra(Object extra) {
            this.extra = extra;
        }
    }

    protected boolean uiCreated = false;
    /**
     * When true, unbindDrawables leaves the views alone. onStart resets it to false on the
     * connected path, and setPreventUnbindDrawables sets it from outside.
     */
    protected boolean preventUnbindDrawables = false;

    protected void initUI() { }


    private FragmentType fragmentType;

    public static enum FragmentType {
        TYPE_HOME, TYPE_BOARD_DETAILS, TYPE_MY_PROFILE, TYPE_FAVORITES, TYPE_ADS_IN_BOARDS, TYPE_SEARCH,
        TYPE_SETTINGS, TYPE_MY_PROFILE_BOARDS_ADS, TYPE_NO_INTERNET_CONNECTION, TYPE_AD_DETAILS, TYPE_CREATE_OR_EDIT_BOARD_DETAILS, TYPE_NO_LOCATION, TYPE_NOTIFICATIONS,
        TYPE_FAVORITES_BOARDS_ADS, TYPE_PROFILE_OF_SOMEONE_ELSE, TYPE_ADS_IN_BOARDS_HERE_AND_NOW, TYPE_CREATE_OR_EDIT_AD_DETAILS
    }

    public abstract FragmentType getFragmentType();

    public abstract View getRootView();

    /**
     * The class name serves as the tag, so all instances of one subclass share it; unbindDrawables
     * compares it with the pushed-fragment name.
     */
    public String getGeneratedTag() {
        return getClass().getName();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getView() must be non-null here, which holds once onCreateView has returned a view. The
        // instanceof check stops the offline screen from pushing another copy of itself. The
        // offline branch skips the location lookup and leaves preventUnbindDrawables unchanged.
        if (!ConnectionUtil.isConnected(getView().getContext()) && !(this instanceof NoInternetConnectionFragment) ) {
            FragmentLoader.loadAndPushBack(getActivity(), new NoInternetConnectionFragment());
        }
        else {
            preventUnbindDrawables = false;

            // The coordinates arrive through the callback, so lat and lon keep their previous
            // values, 0 at first, until it fires.
            new LocationGetter().get(getActivity(), new LocationGetter.LocationAction() {
                @Override
                public void execute(double lat, double lon) {
                    BaseAppFragment.this.lat = lat;
                    BaseAppFragment.this.lon = lon;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void unbindDrawables(View view) {

        // When the recorded pushed-fragment name equals this class's tag, the views are kept. The
        // check is made again for every child in the recursion.
        if (view != null && LoginManager.getPushedFragment(view.getContext()).equals(getGeneratedTag())) {
           RLog.d("KILLER", "WONT PERFORM");
        } else {

            RLog.d("KILLER", "WILL PERFORM");

            if (!preventUnbindDrawables && view != null) {
                if (view.getBackground() != null) {
                    // Detaching the callback stops the drawable from holding a reference back to
                    // the view.
                    view.getBackground().setCallback(null);
                }

                if (view instanceof ImageView) {
                    ImageView imgView = (ImageView) view;
                    imgView.setImageBitmap(null);
                } else if (view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) view;
                    // Children are unbound before the container is emptied. AdapterView subclasses
                    // keep their children because AdapterView does not support removeAllViews and
                    // throws if it is called.
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        unbindDrawables(vg.getChildAt(i));
                    }

                    if (!(view instanceof AdapterView))
                        vg.removeAllViews();
                } else if (view instanceof ListView) {
                    ListView lv = (ListView) view;
                    for (int i = 0; i < lv.getChildCount(); i++) {
                        unbindDrawables(lv.getChildAt(i));
                    }

                    if (!(view instanceof AdapterView))
                        lv.removeAllViews();
                }
            }
        }

    }

    private long getFreeMem() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes; dividing by 1048576 (1024 × 1024) gives whole megabytes, so
        // 157286400 bytes gives 150.
        long availableMegs = mi.availMem / 1048576L;

        return availableMegs;
    }

    protected boolean allChildrenDead() {
        // True when there is no view, or when the root view is a ViewGroup with no children, as
        // after unbindDrawables emptied it. A root that is not a ViewGroup gives false.
        return getView() == null || (getView() != null && getRootView() instanceof ViewGroup && ((ViewGroup) getRootView()).getChildCount() == 0);
    }

    public void setPreventUnbindDrawables(boolean preventUnbindDrawables) {
        this.preventUnbindDrawables = preventUnbindDrawables;
    }

    public boolean isNonBackstackable() {
        return this instanceof NonBackstackable;
    }

    /**
     * Last coordinates delivered by the location lookup in onStart; both are 0 until the first
     * result.
     */
    protected double lat = 0;
    protected double lon = 0;

    /**
     * Resets the five bottom menu buttons to their normal images. Each of the five IDs must exist
     * as an ImageButton in the activity's layout while an activity is attached.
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

}
