/*
 * Base for list adapters that can be wrapped in a SwingBottomInAnimationAdapter, which animates
 * rows as they come in. The two methods differ only in the timing value passed: 300 or 50.
 */
package com.melnoza.melnoza.adapter;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

abstract public class BaseAnimatedAdapter extends BaseAdapter {

    public BaseAdapter getWithAnimation(ListView listView)
    {
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new  SwingBottomInAnimationAdapter(this,300);
        if(listView != null)
            swingBottomInAnimationAdapter.setAbsListView(listView);
        // Callers set this wrapper, not the adapter itself, on the list to get the animation.
        return swingBottomInAnimationAdapter;
    }
    public BaseAdapter getWithFastAnimation(ListView listView)
    {
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new  SwingBottomInAnimationAdapter(this,50);
        if(listView != null)
            swingBottomInAnimationAdapter.setAbsListView(listView);
        return swingBottomInAnimationAdapter;
    }
}
