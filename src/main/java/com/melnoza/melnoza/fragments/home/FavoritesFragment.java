package com.melnoza.melnoza.fragments.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.page_adapters.FavoriteBoardsAdsPagerAdapter;
import com.melnoza.melnoza.cutom_controls.AdsBoardsSlidingTab;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.fragments.forpagers.FavoriteBoardsAdsFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.RLog;

public class FavoritesFragment extends BaseHomeFragment {

    public static FavoritesFragment instance = null;
    public static int currPage = 0;

    /**
     * Held statically so the scroll state outlives this fragment's view; onPause writes them and
     * the getters expose them for restoring.
     */
    private static int lastListViewBoardsTopY = 0;
    private static int lastListViewBoardsOffsetY = 0;

    private static int lastListViewAdsTopY = 0;
    private static int lastListViewAdsOffsetY = 0;


    public static int getLastListViewBoardsTopY() { return lastListViewBoardsTopY; }

    public static int getLastListViewBoardsOffsetY() { return lastListViewBoardsOffsetY; }

    public static int getLastListViewAdsTopY() { return lastListViewAdsTopY; }

    public static int getLastListViewAdsOffsetY() { return lastListViewAdsOffsetY; }

    
	
	/**
	 * Gets the single instance of FavoritesFragment.
	 *
	 * @return single instance of FavoritesFragment
	 */
	public static FavoritesFragment getInstance(){
		if(instance == null){
            // Runs only when the singleton is first created, so a reused instance keeps whatever
            // the favorites cache already holds.
            FavoriteBoardsAdsFragment.forceCacheReload();
			instance = new FavoritesFragment();
		}
		return instance;
	}

	@Override
	public BaseAppFragment.FragmentType getFragmentType() {
		return BaseAppFragment.FragmentType.TYPE_FAVORITES;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// call flurry view event
		FlurryManager.sendTimedViewEvent(this, null);
		
		return inflater.inflate(R.layout.fragment_favorites_new, container, false);
	}
	
	
	@Override
	public void onStart(){
		super.onStart();

		// set action bar custom view
		ActionBarSetter.setNakedActionBarWithText(getActivity(), getResources().getString(R.string.favorites_fragment_txt_header));

		initUI();
	}
	
	
	@Override
	public View getRootView(){
		// Valid only while the view exists; getView() is not checked for null.
		return getView().findViewById(R.id.fragment_favorites_main);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override 
	public void onStop(){
		super.onStop();
		
		// Drawables are released on every stop, and onStart rebuilds the pager through initUI.
		unbindDrawables(getRootView());
		
		System.gc();
	}
	
	@Override
	public void initUI(){
		super.initUI();
		final ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewpager);

        final AdsBoardsSlidingTab tab = (AdsBoardsSlidingTab) getView().findViewById(R.id.profile_sliding_tab);

		try{
			FavoriteBoardsAdsPagerAdapter viewPagerAdapter = new FavoriteBoardsAdsPagerAdapter(getView().getContext(), getFragmentManager());
			viewPager.setAdapter(viewPagerAdapter);

			// first section click! change page
			((AdsBoardsSlidingTab) getView().findViewById(R.id.profile_sliding_tab)).setOnFirstAction(new Action() {

                @Override
                public void execute() {
                    viewPager.setCurrentItem(0);
                    currPage = 0;
                }
            });

			// Second section click! change page
			((AdsBoardsSlidingTab) getView().findViewById(R.id.profile_sliding_tab)).setOnSecondAction(new Action() {

                @Override
                public void execute() {
                    viewPager.setCurrentItem(1);
                    currPage = 1;
                }
            });

			// change tabs selection when user swipe on the view
			// 0 - favorite boards, 1 - favorite ads
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageSelected(int position) {
					
					if(position == 0){
						FlurryManager.sendActionEvent("Switch To Favorite Boards", null);
						tab.setFirstSelected(false);
					}
					if(position == 1){
						FlurryManager.sendActionEvent("Switch To Favorite Ads", null);
						tab.setSecondSelected(false);
					}

                    // Kept in step with swipes as well as tab taps, so the page can be restored
                    // after the view is rebuilt.
                    currPage = position;
				}

				@Override
				public void onPageScrollStateChanged(int state) {}
			});

            // A newly set adapter starts the pager at page 0, so the page kept in currPage is
            // selected again here on every onStart.
            if(currPage == 1){
                tab.setSecondSelected(false);
                viewPager.setCurrentItem(1);
            }

		} catch(Exception e){
			RLog.d("AAAA", e.getMessage());
		}
	}
	
	
	@Override
	protected void turnOnRelevantButton() {
		if(getActivity() != null){
			((ImageButton)getActivity().findViewById(R.id.menu_btn_favorites)).setImageResource(R.drawable.btn_favorites_pressed);
		}
	}

    @Override
    public void onPause() {
        // Without a view there is nothing to read, so the previously saved positions are left
        // unchanged.
        if(getView() != null){

            ListView favoriteBoardsListView = (ListView)getView().findViewById(R.id.favorite_boards_list_view);

            if(favoriteBoardsListView != null){

                lastListViewBoardsTopY = favoriteBoardsListView.getFirstVisiblePosition();

                // Save the top position of the first item.
                // This is for when we scroll up and down through the ListView;
                // without this, it would always scroll to the top when we come back
                // to our ListView. (Instead of the position where we left off.)
                View v = favoriteBoardsListView.getChildAt(0);
                // Pixel top of the first visible row, negative when it is partly scrolled off (for
                // example -30 means 30 px hidden above the list). An empty list has no child, so
                // the offset falls back to 0.
                lastListViewBoardsOffsetY = (v == null) ? 0 : v.getTop();
            }

            ListView favoriteAdsListView = (ListView)getView().findViewById(R.id.favorite_ads_list_view);
            if(favoriteAdsListView != null){

                lastListViewAdsTopY = favoriteAdsListView.getFirstVisiblePosition();

                // Save the top position of the first item.
                // This is for when we scroll up and down through the ListView;
                // without this, it would always scroll to the top when we come back
                // to our ListView. (Instead of the position where we left off.)
                View v = favoriteAdsListView.getChildAt(0);
                lastListViewAdsOffsetY = (v == null) ? 0 : v.getTop();
            }
        }

        super.onPause();
    }



    /**
     * Resets both lists, so the next restore starts each of them at its first row with no offset.
     */
    public static void clearAllLastListViewY(){
        lastListViewBoardsTopY = 0;
        lastListViewBoardsOffsetY = 0;
        lastListViewAdsTopY = 0;
        lastListViewAdsOffsetY = 0;
    }

    public static void clearLastListViewBoardsY(){
        lastListViewBoardsTopY = 0;
        lastListViewBoardsOffsetY = 0;
    }

    public static void clearLastListViewAdsY(){
        lastListViewAdsTopY = 0;
        lastListViewAdsOffsetY = 0;
    }
}
