/*
 * Keeps navigation state in static fields and swaps fragments into the activity's home container.
 * loadAndPushBack replaces the shown fragment, records it as current and pushes an entry holding
 * its type onto a stack of meta entries. performBackLogic pops that stack and rebuilds the
 * previous screen from the entry's type and any extra saved on it. Fragments save restorable state
 * onto the top entry through setTopOfStackExtra. When back has nowhere to go, a second press
 * within two seconds finishes the activity. All of this state is static, so it is shared by every
 * caller in the process.
 */
package com.melnoza.melnoza.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.widget.Toast;

import com.melnoza.melnoza.MainActivity;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.CreateOrEditBoardFragment;
import com.melnoza.melnoza.fragments.NotificationListFragment;
import com.melnoza.melnoza.fragments.SettingsFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment.FragmentType;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.fragments.home.FavoritesFragment;
import com.melnoza.melnoza.fragments.home.HomeFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.fragments.home.SearchFragment;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.AdsInBoardsExtraData;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.temp.ProfileFragmentExtra;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FragmentLoader {


    /**
     * The last fragment handed to this class; set by both load methods, setCurFragment and
     * onBackPressed, and checked by type in most decisions below.
     */
    private static Fragment curFragment;
    /**
     * Entries hold only a fragment type and an optional extra, never the fragment itself; the top
     * entry normally describes the screen currently shown.
     */
    private static Stack<BaseAppFragment.StackedMetaFragment> backStack = new Stack<>();
    private static List<Fragment> loadedFragmentList = new ArrayList<>();


    private static FragmentType lastHomeLevelFragmentLoaded;
    private static FragmentType lastFragmentBeforeLoadingBoardDetails;

    private static boolean preventRisingBackFlag;

    /**
     * Board used to rebuild a TYPE_ADS_IN_BOARDS screen on back; stays null until
     * setLastBoardLoaded is called.
     */
    private static Board lastBoardLoaded = null;

    private static Ad lastAdLoaded = null;


    public static void setCurFragment(Fragment curFragment) {
        FragmentLoader.curFragment = curFragment;
    }

    /**
     * Returns the top entry's extra, or null when the stack is empty.
     */
    private static Object getTopOfStackExtra() {
        Object extra = null;
        if(backStack != null && !backStack.isEmpty()) {
            RLog.d("fragmentExtras", "get from extras:    " + backStack.peek().getExtra());
            extra = backStack.peek().getExtra();
            return extra;
        }
        return extra;
    }

    /**
     * Stores the extra only when its class fits the top entry's type: ProfileFragmentExtra on
     * TYPE_PROFILE_OF_SOMEONE_ELSE, AdsInBoardsExtraData on either ads-in-boards type, Ad on
     * TYPE_AD_DETAILS; any other pairing is dropped but still logged.
     */
    public static void setTopOfStackExtra(Object extra) {
        if(backStack != null && !backStack.isEmpty()) {
            if(extra instanceof ProfileFragmentExtra) {
                if(backStack.peek().getFragmentType() == FragmentType.TYPE_PROFILE_OF_SOMEONE_ELSE) {
                    backStack.peek().setExtra(extra);
                }
            }
            if(extra instanceof AdsInBoardsExtraData) {
                if(backStack.peek().getFragmentType() == FragmentType.TYPE_ADS_IN_BOARDS || backStack.peek().getFragmentType() == FragmentType.TYPE_ADS_IN_BOARDS_HERE_AND_NOW) {
                    backStack.peek().setExtra(extra);
                }
            }
            if(extra instanceof Ad) {
                if(backStack.peek().getFragmentType() == FragmentType.TYPE_AD_DETAILS) {
                    backStack.peek().setExtra(extra);
                }
            }
            RLog.d("fragmentExtras", "set to extras:    " + extra);
        }
    }


    /**
     * Armed by the first back press that finds nothing to go back to and cleared 2000 ms later by
     * a posted Runnable.
     */
    private static boolean doubleBackToExitPressedOnce = false;

    public static void performBackLogic(Activity act) {
        // Set before any check, so it is raised even when act is null.
        RuntimeStatusManager.setFromBack(true);

            if(act != null) {
                // Cast is unchecked, so act must be a MainActivity.
                MainActivity mainActivity = (MainActivity) act;
                // On the home screen back never walks the stack; it goes straight to the exit
                // logic.
                if (curFragment instanceof HomeFragment) {
                    handleEmptyBackStackPop(act);
                } else {
                    if(!backStack.isEmpty()) {
                        // A current fragment implementing NonBackstackable is treated as having no
                        // entry of its own, so only the target entry is popped.
                        if(!(curFragment instanceof NonBackstackable)) {
                            backStack.pop();
                        }

                        if(!backStack.isEmpty()) {
                            // The target is popped rather than peeked because loadAndPushBack
                            // pushes a fresh entry for it; e.g. [HOME, X, Y] showing Y pops Y,
                            // pops X, and reloading X leaves [HOME, X]. The fresh entry carries no
                            // extra until the fragment sets one again.
                            BaseAppFragment.StackedMetaFragment stackedMetaFragment = backStack.pop();
                            BaseAppFragment.FragmentType fragmentTypeToLoad = stackedMetaFragment.getFragmentType();

                            RLog.d("BACK BACK", fragmentTypeToLoad.toString());

                            // A type without a case loads nothing, though both entries have
                            // already been popped.
                            switch (fragmentTypeToLoad) {
                                case TYPE_MY_PROFILE:
                                    // instanceof is false for null, so the null check adds nothing
                                    // to the condition.
                                    if (stackedMetaFragment.getExtra() != null && stackedMetaFragment.getExtra() instanceof ProfileFragmentExtra) {
                                        loadAndPushBack(act, MyProfileFragment.getMyProfileInstance((ProfileFragmentExtra) stackedMetaFragment.getExtra()), true);
                                    }else{
                                        loadAndPushBack(act, MyProfileFragment.getMyProfileInstance(), true);
                                    }
                                    break;
                                case TYPE_PROFILE_OF_SOMEONE_ELSE:
                                    if (stackedMetaFragment.getExtra() != null && stackedMetaFragment.getExtra() instanceof ProfileFragmentExtra) {
                                        loadAndPushBack(act, MyProfileFragment.getOtherProfileInstance((ProfileFragmentExtra) stackedMetaFragment.getExtra()), false);
                                    }else{
                                        // Without a saved profile extra, the other-user entry
                                        // falls back to the user's own profile.
                                        loadAndPushBack(act, MyProfileFragment.getMyProfileInstance(), true);
                                    }
                                    break;
                                case TYPE_FAVORITES:
                                    loadAndPushBack(act, FavoritesFragment.getInstance(), true);
                                    break;
                                case TYPE_ADS_IN_BOARDS:
                                    AdsInBoardListFragment adsInBoardListFragment;
                                    if (stackedMetaFragment.getExtra() != null && stackedMetaFragment.getExtra() instanceof AdsInBoardsExtraData) {
                                        // The board comes from lastBoardLoaded, not from the stack
                                        // entry; only the list extra is restored from the entry.
                                        adsInBoardListFragment = new AdsInBoardListFragment(lastBoardLoaded, (AdsInBoardsExtraData) stackedMetaFragment.getExtra());
                                    }else{
                                        adsInBoardListFragment = new AdsInBoardListFragment(lastBoardLoaded);
                                    }
                                    setLastHomeLevelFragmentLoaded(adsInBoardListFragment.getFragmentType());
                                    loadAndPushBack(mainActivity, adsInBoardListFragment, true);
                                    break;
                                case TYPE_ADS_IN_BOARDS_HERE_AND_NOW:
                                    AdsInBoardListFragment adsInBoardListFragmentHereAndNow;
                                    if (stackedMetaFragment.getExtra() != null && stackedMetaFragment.getExtra() instanceof AdsInBoardsExtraData) {
                                        // The here-and-now board is regenerated on every back
                                        // rather than stored.
                                        adsInBoardListFragmentHereAndNow = new AdsInBoardListFragment(SpecialBoardGenerator.generateHereAndNow(), (AdsInBoardsExtraData) stackedMetaFragment.getExtra());
                                    }else{
                                        adsInBoardListFragmentHereAndNow = new AdsInBoardListFragment(SpecialBoardGenerator.generateHereAndNow());
                                    }
                                    setLastHomeLevelFragmentLoaded(adsInBoardListFragmentHereAndNow.getFragmentType());
                                    loadAndPushBack(mainActivity, adsInBoardListFragmentHereAndNow, true);
                                    break;
                                case TYPE_SEARCH:
                                    loadAndPushBack(act, new SearchFragment(), true);
                                    break;
                                case TYPE_HOME:
                                    loadAndPushBack(act, HomeFragment.getInstance(), true);
                                    break;
                                case TYPE_SETTINGS:
                                    loadAndPushBack(act, new SettingsFragment(), true);
                                    break;
                                case TYPE_AD_DETAILS:
                                    // The ad is only the extra that setTopOfStackExtra saved on
                                    // this entry, or null if none was saved.
                                    AdDetailsFragment adDetailsFragment = new AdDetailsFragment((Ad) stackedMetaFragment.getExtra());
                                    setLastHomeLevelFragmentLoaded(adDetailsFragment.getFragmentType());
                                    loadAndPushBack(mainActivity, adDetailsFragment, true);
                                    break;
                                case TYPE_NOTIFICATIONS:
                                    loadAndPushBack(act, new NotificationListFragment(), true);
                                    break;
                            }


                        }else{
                            // Only the current screen's entry was on the stack, so there is
                            // nothing earlier to show.
                            handleEmptyBackStackPop(act);
                        }
                    }else{
                        handleEmptyBackStackPop(act);
                    }
                }
            }
    }

    /**
     * First press shows a toast and arms the flag; a second press inside the 2000 ms window
     * finishes the activity. The Handler binds to the calling thread's Looper, so this must run on
     * a thread that has one, such as the main thread.
     */
    private static void handleEmptyBackStackPop(Activity mainActivity) {
        if (doubleBackToExitPressedOnce) {
            mainActivity.finish();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(mainActivity, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Forward navigation: fromBack is false, so the already-shown checks below apply.
     */
    public static void loadAndPushBack(Activity act, BaseAppFragment fragmentToLoad) {
        loadAndPushBack(act, fragmentToLoad, false);
    }


    /**
     * Flow: skip duplicates, record the tag, replace the container content with animation, mark it
     * current, then update the stack unless the fragment is non-backstackable. Any exception is
     * swallowed.
     */
    public static void loadAndPushBack(Activity act, BaseAppFragment fragmentToLoad, boolean fromBack) {
        try{

            if(act != null && fragmentToLoad != null) {

                // Skip reloading what is already shown, unless leaving a create/edit screen, going back or the back stack is empty
                if (isNotPlusFragment() && !fromBack && backStack != null && backStack.size() > 0) {
                    // Home and own profile are compared with the current fragment; favorites and
                    // search are compared with the top stack entry's type.
                    if (fragmentToLoad instanceof HomeFragment && getCurFragment() instanceof HomeFragment) {
                        return;
                    } else if(fragmentToLoad instanceof FavoritesFragment && backStack.get(backStack.size()-1).getFragmentType() == FragmentType.TYPE_FAVORITES){
                        return;
                    } else if(fragmentToLoad instanceof MyProfileFragment && getCurFragment() instanceof  MyProfileFragment && ((MyProfileFragment) getCurFragment()).getFragmentType() == FragmentType.TYPE_MY_PROFILE){
                        return;
                    } else if(fragmentToLoad instanceof SearchFragment && backStack.get(backStack.size()-1).getFragmentType() == FragmentType.TYPE_SEARCH){
                        return;
                    }
                }

                // Hands the fragment's generated tag to LoginManager before the transaction runs.
                LoginManager.storePushedFragment(act, fragmentToLoad.getGeneratedTag());
                fragmentToLoad.isAdded();
                FragmentManager fragmentManager = act.getFragmentManager();
                // The last two animators are the pop pair, which the FragmentManager uses only
                // when popping its own back stack.
                FragmentTransaction ft = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                                R.animator.card_flip_left_in, R.animator.card_flip_left_out);

                // No addToBackStack here, so the framework's back stack is untouched and backStack
                // alone drives back navigation.
                ft.replace(R.id.home_fragment_container, fragmentToLoad);
                // commit is asynchronous, so curFragment is set before the fragment is attached;
                // committing after the activity saved its state throws IllegalStateException,
                // which lands in the catch below.
                ft.commit();
                curFragment = fragmentToLoad;
                FragmentType type = fragmentToLoad.getFragmentType();
                if (!fragmentToLoad.isNonBackstackable()) {
                    // Every BaseHomeFragment except another user's profile resets the stack to a
                    // single HOME entry before its own entry is pushed, giving [HOME, type].
                    if(fragmentToLoad instanceof BaseHomeFragment && (type != FragmentType.TYPE_PROFILE_OF_SOMEONE_ELSE)){
                        initBackStackWithHome();
                    }
                    backStack.push(new BaseAppFragment.StackedMetaFragment(type));
                }
            }
        }catch (Exception e){
            // Errors are only logged, and only when they carry a message.
            if(e.getMessage() != null) {
                RLog.d("fragmentLoader", "Error : " + (e != null ? e.getMessage() : ""));
            }
        }
    }


    /**
     * Replaces the stack object, so references to the old stack no longer see changes.
     */
    public static void initBackStackWithHome(){
        backStack = new Stack<>();
        backStack.push(new BaseAppFragment.StackedMetaFragment(FragmentType.TYPE_HOME));
    }

    /**
     * Three HOME entries let several back presses pop stack entries before handleEmptyBackStackPop
     * is reached.
     */
    public static void initBackStackWithHomeDouble(){
        backStack = new Stack<>();
        backStack.push(new BaseAppFragment.StackedMetaFragment(FragmentType.TYPE_HOME));
        backStack.push(new BaseAppFragment.StackedMetaFragment(FragmentType.TYPE_HOME));
        backStack.push(new BaseAppFragment.StackedMetaFragment(FragmentType.TYPE_HOME));
    }

    /**
     * Pops the FragmentManager's own back stack down to the entry named by the tag, keeping that
     * entry since flags is 0. If no entry has that name, it replaces the container content without
     * animation; neither path touches backStack or LoginManager.
     */
    public static void loadAndPushBackNoEffect(Activity act, BaseAppFragment fragmentToLoad) {
        boolean fragmentPopped = act.getFragmentManager().popBackStackImmediate(fragmentToLoad.getGeneratedTag(), 0);

        if (!fragmentPopped) { //fragment not in back stack, create it.
            FragmentManager fragmentManager = act.getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.home_fragment_container, fragmentToLoad)
                    .commit();
        }
        curFragment = fragmentToLoad;
    }


    public static Fragment getCurFragment() {
        return curFragment;
    }

    /**
     * Only records the fragment as current; no stack change or navigation.
     */
    public static void onBackPressed(Fragment fragment) {
        curFragment = fragment;
    }

    public static FragmentType getLastHomeLevelFragmentLoaded() {
        return lastHomeLevelFragmentLoaded;
    }

    public static void setLastHomeLevelFragmentLoaded(FragmentType lastHomeLevelFragmentLoaded) {
        FragmentLoader.lastHomeLevelFragmentLoaded = lastHomeLevelFragmentLoaded;
    }

    public static FragmentType getLastFragmentBeforeLoadingBoardDetails() {
        return lastFragmentBeforeLoadingBoardDetails;
    }

    public static void setLastFragmentBeforeLoadingBoardDetails(FragmentType lastFragmentBeforeLoadingBoardDetails) {
        FragmentLoader.lastFragmentBeforeLoadingBoardDetails = lastFragmentBeforeLoadingBoardDetails;
    }

    public static boolean isPreventRisingBackFlag() {
        return preventRisingBackFlag;
    }

    public static void setPreventRisingBackFlag(boolean preventRisingBackFlag) {
        FragmentLoader.preventRisingBackFlag = preventRisingBackFlag;
    }

    public static void setLastBoardLoaded(Board lastBoardLoaded) {
        FragmentLoader.lastBoardLoaded = lastBoardLoaded;
    }


    public static void setLastAdLoaded(Ad lastAdLoaded) {
        FragmentLoader.lastAdLoaded = lastAdLoaded;
    }

    /**
     * Any screen other than home is reported as coming from a refresh.
     */
    public static boolean getIsFromRefresh() {
        return (curFragment instanceof HomeFragment) ? HomeFragment.isIsFromRefresh() : true;
    }

    /**
     * Returns 0 for home, 1 for search, -1 for anything else including null.
     */
    public static int getCurrActivity() {
        return (curFragment instanceof HomeFragment) ? 0 : (curFragment instanceof SearchFragment) ? 1 : -1;
    }

    /**
     * && binds tighter than ||, so this is true when nothing is shown or the current fragment is
     * neither create/edit screen.
     */
    public static boolean isNotPlusFragment() {
        return curFragment == null || !(curFragment instanceof CreateOrEditBoardFragment) && !(curFragment instanceof CreateOrEditAdFragment);
    }
}
