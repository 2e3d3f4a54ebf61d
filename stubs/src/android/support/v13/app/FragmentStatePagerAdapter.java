// Replacement for support-v13's FragmentStatePagerAdapter (no registry here serves support-v13) for
// this app's local runs: a support-v4 PagerAdapter whose pages are android.app.Fragments from
// getItem. A page leaving the pager is removed and its saved state kept, to be handed to the
// fragment that replaces it at that position.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private final SparseArray<Fragment> pages = new SparseArray<Fragment>();
    private final SparseArray<Fragment.SavedState> states = new SparseArray<Fragment.SavedState>();
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = pages.get(position);
        if (page != null) {
            return page;
        }
        page = getItem(position);
        if (states.get(position) != null) {
            page.setInitialSavedState(states.get(position));
        }
        page.setMenuVisibility(false);
        page.setUserVisibleHint(false);
        pages.put(position, page);
        transaction().add(container.getId(), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        // The support library saves state only for a fragment that is added and stores null
        // otherwise; here the manager is asked for every page, and it throws for a fragment it
        // does not hold.
        states.put(position, fragmentManager.saveFragmentInstanceState(page));
        pages.remove(position);
        transaction().remove(page);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page == primary) {
            return;
        }
        if (primary != null) {
            primary.setMenuVisibility(false);
            primary.setUserVisibleHint(false);
        }
        if (page != null) {
            page.setMenuVisibility(true);
            page.setUserVisibleHint(true);
        }
        primary = page;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = new Bundle();
        for (int i = 0; i < states.size(); i++) {
            bundle.putParcelable("state" + states.keyAt(i), states.valueAt(i));
        }
        for (int i = 0; i < pages.size(); i++) {
            fragmentManager.putFragment(bundle, "page" + pages.keyAt(i), pages.valueAt(i));
        }
        // Always a Bundle here, while the support library returns null when there is no saved
        // state and no added page, and writes only added pages.
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        states.clear();
        pages.clear();
        for (String key : bundle.keySet()) {
            if (key.startsWith("state")) {
                states.put(Integer.parseInt(key.substring(5)), (Fragment.SavedState) bundle.getParcelable(key));
            } else if (key.startsWith("page")) {
                Fragment page = fragmentManager.getFragment(bundle, key);
                if (page != null) {
                    page.setMenuVisibility(false);
                    pages.put(Integer.parseInt(key.substring(4)), page);
                }
            }
        }
    }
}
