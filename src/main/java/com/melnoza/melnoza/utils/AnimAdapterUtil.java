/*
 * Attaches an adapter to a ListView along with a Universal Image Loader scroll listener that holds
 * back image loading while the list scrolls. The one-argument overload always uses the animated
 * wrapper.
 */
package com.melnoza.melnoza.utils;

import android.widget.ListView;

import com.melnoza.melnoza.adapter.BaseAnimatedAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class AnimAdapterUtil {

    public static void setAnimAdapterWithPauseScroll(ListView lv, BaseAnimatedAdapter adapter) {
        setAnimAdapterWithPauseScroll(lv, adapter, true);
    }


    public static void setAnimAdapterWithPauseScroll(ListView lv, BaseAnimatedAdapter adapter, boolean withAnimation) {
        // The flags pause loading during touch scrolling but not during flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
        lv.setOnScrollListener(listener);
        if (withAnimation) {
            // The list gets whatever getWithAnimation returns for it, not the adapter passed in.
            lv.setAdapter(adapter.getWithAnimation(lv));
        } else {
            lv.setAdapter(adapter);
        }
    }
}
