/*
 * Pages through a list of media entries, building one ImageView per page that loads the entry's
 * image URL synchronously or asynchronously, depending on shouldLoadSync. Clicks are reported
 * through onImageClickAction. The list can be appended to, removed from or edited in place. Adding
 * and removing call notifyDataSetChanged, and because getItemPosition returns POSITION_NONE, all
 * pages are rebuilt. Each view is tagged with its position, which editBitmap uses to reload one
 * page directly.
 */
package com.melnoza.melnoza.adapter.page_adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {


    private List<MediaURLAndType> urls;
    private TAction<MediaURLAndType> onImageClickAction;
    private boolean shouldLoadSync = false;

    /**
     * Swaps the list without calling notifyDataSetChanged.
     */
    public void setUrls(List<MediaURLAndType> urls) {
        this.urls = urls;
    }

    public ImagePagerAdapter()
    {
        super();
        urls = new ArrayList<>();
    }

    /**
     * The given list is kept as passed, so addBitmap and removeBitmap change the caller's list as
     * well.
     */
    public ImagePagerAdapter(List<MediaURLAndType> urls)
    {
        super();
        this.urls = urls;
    }

    public List<MediaURLAndType> getUrls() {
        return urls;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, so after a removal no page keeps a
        // removed picture or a position past the end of the list.
        return POSITION_NONE;
    }

    public void addBitmap(MediaURLAndType bitmap) {
        this.urls.add(bitmap);
        notifyDataSetChanged();
    }

    /**
     * Same as addBitmap, then also invalidates the pager and refreshes its drawable state.
     */
    public void addBitmap(MediaURLAndType bitmap, ViewPager vp) {
        this.urls.add(bitmap);
        notifyDataSetChanged();
        vp.invalidate();
        vp.refreshDrawableState();
    }


    public void removeBitmap(int index, ViewPager vp) {
        // An index at or past the end is ignored, but the pager is still notified and redrawn.
        if(this.urls != null  && this.urls.size() > index)
            this.urls.remove(index);
        notifyDataSetChanged();
        vp.invalidate();
        vp.refreshDrawableState();
    }

    public int getCount() {
        return this.urls == null ? 0 : this.urls.size();
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Each page gets a fresh ImageView built from the application context, padded 5px at the sides
     * and 10px at the top and bottom.
     */
    public Object instantiateItem(ViewGroup container, final int position) {
        Context context = MelnozaApplication.getContext();
        ImageView imageView = new ImageView(context);
        int padding = 10;
        imageView.setPadding(5, padding, 5, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The position tag is what editBitmap finds through findViewWithTag.
        imageView.setTag(position);
        if (shouldLoadSync) {
            ImageLoaderUtils.loadImageToImageViewSync(imageView, urls.get(position).getImageUrl());
        } else {
            ImageLoaderUtils.loadImageToImageViewASync(imageView, urls.get(position).getImageUrl());
        }
        container.addView(imageView, 0);

        // The listener keeps the page's position and reads urls at click time, so it reports
        // whatever entry sits at that index then.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onImageClickAction != null)
                    onImageClickAction.execute(urls.get(position));
            }
        });

        return imageView;
    }

    public void setOnImageClickAction(TAction<MediaURLAndType> action) {
        onImageClickAction = action;
    }



    /**
     * With more than one picture, each page takes 80% of the pager width so the next one shows at
     * the edge; a single picture fills the whole width.
     */
    public float getPageWidth(int position) {
        return (this.urls.size() > 1)?(0.8f):(1f);
    }

    public void destroyItem(ViewGroup container, final int position, Object object) {
        RLog.d("SESTROY", "++++" + position);
        container.removeView((ImageView) object);
    }

    public boolean isShouldLoadSync() {
        return shouldLoadSync;
    }

    /**
     * Returns this for chaining; the setting affects pages built afterwards and editBitmap.
     */
    public ImagePagerAdapter setShouldLoadSync(boolean shouldLoadSync) {
        this.shouldLoadSync = shouldLoadSync;
        return  this;
    }

    /**
     * Replaces the entry at indexToEdit with a new MediaURLAndType for fileName, then loads
     * fileName straight into the page tagged with that index without notifying the pager. The
     * progress bar, if given, is shown before the load call and hidden after it. Returns the entry
     * that was replaced.
     */
    public MediaURLAndType editBitmap(String fileName, int indexToEdit, ViewPager vp, ProgressBar pb) {
        MediaURLAndType premediaURLAndType = urls.get(indexToEdit);
        urls.set(indexToEdit, new MediaURLAndType(fileName));
        ImageView imageView = (ImageView) vp.findViewWithTag(indexToEdit);
        if(pb != null)
            pb.setVisibility(View.VISIBLE);
        if(shouldLoadSync)
            ImageLoaderUtils.loadImageToImageViewSync(imageView, fileName);
        else
            ImageLoaderUtils.loadImageToImageViewASync(imageView, fileName);
        if(pb != null)
            pb.setVisibility(View.GONE);


        return premediaURLAndType;
    }
}
