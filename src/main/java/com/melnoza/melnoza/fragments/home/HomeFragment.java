/*
 * Shows a list of boards near the device's last known location, with a category filter header,
 * pull-to-refresh and paging driven by scrolling. onCreateView checks whether GPS or network
 * location is on and, while uiCreated is false, calls initUI. initUI either shows a no-location
 * notice or gets a location and then calls loadBoards. loadBoards fetches boards, installs an
 * adapter over the shared loaded-boards list and hands later pages to setupPagination's scroll
 * listener. Static fields carry state across pauses and instances: the cached coordinates, the
 * saved scroll position and the isFromRefresh flag. refresh and setupCategoryByName both clear the
 * current results and reload through loadBoards.
 */
package com.melnoza.melnoza.fragments.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.SelectCategoryActivity;
import com.melnoza.melnoza.adapter.NewBoardItemAdapter;
import com.melnoza.melnoza.cutom_controls.BoardzLocationPB;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.NoInternetConnectionFragment;
import com.melnoza.melnoza.fragments.NotificationListFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TActionListReloader;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.managers.serverapi.pageable.AbstractPageableCachedControllerApi;
import com.melnoza.melnoza.managers.serverapi.pageable.CachcablePagableGetBoardsInLocation;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.BoardCategory;
import com.melnoza.melnoza.utils.AnimAdapterUtil;
import com.melnoza.melnoza.utils.ConnectionUtil;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.LocationStringGetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class HomeFragment extends BaseHomeFragment {

	@Override
	public FragmentType getFragmentType() {
		return BaseAppFragment.FragmentType.TYPE_HOME;
	}
	/**
	 * Single shared instance handed out by getInstance, so for callers that use it, fields such as
	 * currentCategory and isLocationOn keep their values between showings of the home screen.
	 */
	private static HomeFragment instance = null;
	/**
	 * First visible list position and that row's top offset in pixels. onPause saves them and
	 * loadBoards restores them when the fetch reports reload; being static, they outlive the view.
	 */
	private static int lastListViewY =  0;
	private static int lastListViewOffsetY =  0;
	private boolean didLoadBoards = false;
	/**
	 * Starts true. onCreateView sets it false when neither GPS nor network provider is enabled,
	 * and only in that case does initUI check the providers again.
	 */
	private boolean isLocationOn =  true;
	/**
	 * Pager for the current list. loadBoards replaces it on every load, and the scroll listener
	 * reads this field rather than a captured copy, so isLoadingNextPage always refers to the
	 * latest pager.
	 */
	private CachcablePagableGetBoardsInLocation cachcablePagableGetBoardsInLocation = new CachcablePagableGetBoardsInLocation();
	/**
	 * Request code for SelectCategoryActivity; onActivityResult matches it to apply the chosen
	 * category.
	 */
	public static final int SELECT_CATEGORY = 123;
	/**
	 * Creates the instance lazily, and only that first call forces isFromRefresh to true; later
	 * calls return the same object and leave the flag alone.
	 */
	public static HomeFragment getInstance(){
		if(instance == null){
			isFromRefresh = true;
			instance = new HomeFragment();
		}
		return instance;
	}
	/**
	 * Category filter, where null means all categories. While a category is set, setupPagination
	 * requests no further pages.
	 */
	private BoardCategory currentCategory = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.home_fragment, container, false); 
	    FlurryManager.sendTimedViewEvent(this, null);
	    //Init and stop location progress bar
	    BoardzLocationPB locationPB = (BoardzLocationPB) view.findViewById(R.id.fragment_home_location_pb);
	    if(locationPB != null){
	    	locationPB.stop();
	    }
	    // Buttons start unlocked; initUI locks them again only while it waits for a first location
	    // fix.
	    lockOrUnlockAllButtons(false);
	    
	    //Check if location is on
	   	LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
	      //getting GPS status
	    if ( ! locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )  && ! locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
	    	// With neither provider enabled, location is marked off so that initUI re-checks and
	    	// stops before loading, and the notice with an underlined link to the system location
	    	// settings is shown.
	    	if(view != null){
	    		isLocationOn = false;
	    	}
			TextView locationTextButton = (TextView) view.findViewById(R.id.locationTextButton);
			String htmlString="<u>location settings</u>";
			locationTextButton.setText(Html.fromHtml(htmlString));
			
			locationTextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			view.findViewById(R.id.no_location_layout).setVisibility(View.VISIBLE);
	    }
	    // preventHomeLoad comes from the base class; when it is set, the action bar is left
	    // unchanged.
	    if(getActivity() != null && !preventHomeLoad){
			//Change action bar icons
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.show();
				actionBar.setCustomView(R.layout.action_bar_main);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
		}
	    // init UI
	    didLoadBoards = false;
	    // The UI setup and the swipe listener run only while the base class reports uiCreated as
	    // false.
	    if(!uiCreated){
	    	initUI(view);
	    	initSwifeRefresh(view);
	    }
	    
	    return view;
	}
	
	/**
	 * Shows the spinner at once, runs the same reload as a pull gesture and then re-attaches the
	 * swipe listener. getView() must be non-null when this is called.
	 */
	public void refresh(){
		((SwipeRefreshLayout)getView().findViewById(R.id.refresher)).setRefreshing(true);
		refresh(getView());
		initSwifeRefresh(getView());
	}
	
	/**
	 * Reload sequence. Without a connection it pushes NoInternetConnectionFragment and stops.
	 * Otherwise it asks LocationGetter for the current location and disables swiping. After 300 ms
	 * it fades the list out over another 300 ms, and only when the fade ends does it clear the
	 * list and load again, so loading starts about 600 ms after the call.
	 */
	public void refresh( View view){
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresher);
		if(!ConnectionUtil.isConnected(getView().getContext())){
			FragmentLoader.loadAndPushBack(getActivity(), new NoInternetConnectionFragment());
			return;
		}
		
		new LocationGetter().getCurrentLocation(getActivity());
		// Swiping stays disabled until loadBoards' success or failure callback enables it again,
		// which prevents a second pull from starting an overlapping reload.
		swipeLayout.setEnabled(false);
		final ListView lv = (ListView) view.findViewById(R.id.home_fragment_list);
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		final int heightPixels = displaymetrics.heightPixels;

		final Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(300);
		final Handler handler = new Handler();
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lv.clearAnimation();
				
				lv.setAdapter(null);
				// Zeroing the cached coordinates makes loadBoards read the position from
				// LocManager again instead of reusing the coordinates of the previous load.
				lastLat = 0.0;
				lastLon = 0.0;
				HomeFragment.setIsFromRefresh(true);
				CachcablePagableGetBoardsInLocation.clearAfter();
				loadBoards(handler);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		Handler handlerParent = new Handler();

		handlerParent.postDelayed(new Runnable() {
			@Override
			public void run() {
				lv.startAnimation(animation);
			}
		}, 300);
	}
	/**
	 * Does nothing if the view or its refresher is missing. It leaves the spinner showing, and
	 * loadBoards clears it when boards arrive or the load fails.
	 */
	private void initSwifeRefresh(final View view){		
		if(view == null || view.findViewById(R.id.refresher) == null){
			return;
		}
		
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresher);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh(view);
			}
		});

		// Scheme colors for animation
		swipeLayout.setColorScheme(
				android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light
				);
		//Show initial state
		swipeLayout.setRefreshing(true);
	}
	
	/**
	 * Saves the scroll position so that a later load with reload set can restore it. For example,
	 * position 12 scrolled 40 px past the top stores 12 and -40. If there is no child row, the
	 * offset is stored as 0.
	 */
	@Override
	public void onPause() {
		if(getView() != null){
			ListView listView = (ListView) getView().findViewById(R.id.home_fragment_list);
			if(listView != null){
				lastListViewY = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				lastListViewOffsetY = (v == null)? 0:v.getTop();
			}
		}
		// isFromRefresh is static. Pausing lowers it, while refresh, the first getInstance call
		// and each next-page request raise it.
		setIsFromRefresh(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * Finishes setup once the view exists. It re-checks location if it was found off, wires the
	 * notifications button and its count badge, then starts the first board load. The load runs at
	 * once when LocManager already has coordinates, or after LocationGetter delivers a fix and the
	 * short address string arrives.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void initUI(final View view){
		super.initUI();
		
		// Check location status
		if(!isLocationOn){
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		     //getting GPS status
		   if ( ! locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )  && ! locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
		    	isLocationOn = false;
		    	if(getActivity() != null){
					isLocationOn = false;
				}
		    	
				TextView locationTextButton =  (TextView) view.findViewById(R.id.locationTextButton);
				String htmlString="<u>location settings</u>";
				locationTextButton.setText(Html.fromHtml(htmlString));
				
				locationTextButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				view.findViewById(R.id.no_location_layout).setVisibility(View.VISIBLE);
				// Returns before the notifications and board-loading steps, so while location is
				// off the list stays empty until initUI runs again.
				return;
		    } else{
		    	// Providers are back on, so the notice is hidden, location is marked on and setup
		    	// continues to loading.
		    	view.findViewById(R.id.no_location_layout).setVisibility(View.GONE);
		    	isLocationOn = true;
		    }
		}
	    
	    //Check for new notifications
		if(getActivity() != null){
			View notificationButton = getActivity().findViewById(R.id.action_bar_notifications);
			if(notificationButton != null){
				notificationButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View btn) {
						FragmentLoader.loadAndPushBack(getActivity(), new NotificationListFragment());	
					}
				});
			}
			if(view != null){
				final Activity activity = getActivity();
				// Fetches the notification count for the stored login token. The badge update is
				// posted through runOnUiThread on the activity captured before the request was
				// made.
				new UserControllerApi().getNotificationsOfUserCount(LoginManager.getToken(view.getContext()), new TAction<Integer>() {
					
					@Override
					public void execute(final Integer count) {
						if(activity != null){
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// A count of 0 or less leaves the badge as it was.
									if(count>0){
										NullVerifier.setVisible(activity.findViewById(R.id.action_bar_notifications_c));
										NullVerifier.setTextViewText(activity.findViewById(R.id.action_bar_notifications_c), "" + String.valueOf(count));
									}
								}
							});
							
						}
					}
				}, new TAction() {
					
					@Override
					public void execute(Object param) {
					}
				});
			}
		}
		
		// Created on the thread running initUI, which is the main thread for a fragment callback,
		// so the runnables that the load callbacks post run on the UI thread.
		final Handler handler = new Handler();
		
		//Start location verification
		if(getActivity() != null){
			RLog.d("LCOLOCLOCLOCLOCLOCLOCLCO", LocationGetter.lastLat +" , " +LocationGetter.lastLon);
			// Both coordinates being exactly 0 is read as no fix yet. The progress bar runs, the
			// buttons and swipe are locked, and loading waits for LocationGetter.
			if(LocManager.getInstance().getLastLat() == 0 && LocManager.getInstance().getLastLon() == 0){
				final BoardzLocationPB locationPB = (BoardzLocationPB) view.findViewById(R.id.fragment_home_location_pb);
			    if(locationPB != null){
			    	locationPB.start(view.getContext());
			    }
			    lockOrUnlockAllButtons(true);
			    final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresher);
				swipeLayout.setEnabled(false);
				
				new LocationGetter().get(getActivity(), new LocationGetter.LocationAction() {

					@Override
					public void execute(double lat, double lon) {
						if(locationPB != null){
					    	locationPB.stop();
					    }
						lockOrUnlockAllButtons(false);
						swipeLayout.setEnabled(true);
						SwipeRefreshLayout swipeLayout1 = (SwipeRefreshLayout)view.findViewById(R.id.refresher);
						if(!swipeLayout1.isRefreshing()){
							swipeLayout1.setRefreshing(true);
						}
						// The board load starts only after the short address string arrives; that
						// string is stored in LocationGetter.lastShortAddress.
						LocationStringGetter.getMyShortLocationString(new TAction<String>() {
							
							@Override
							public void execute(String locationString) {
								LocationGetter.lastShortAddress = locationString;
								loadBoards(handler);
								
							}
						});
						

					}
				});
			} else{
				loadBoards(handler);
			}
		}
	}
	
	/**
	 * lock true disables the bottom menu and notification buttons; lock false enables them.
	 */
	private void lockOrUnlockAllButtons(boolean lock) {
		if(getActivity() != null){
			NullVerifier.setEnabled(getActivity().findViewById(R.id.menu_btn_home), !lock);
			NullVerifier.setEnabled(getActivity().findViewById(R.id.menu_btn_favorites), !lock);
			NullVerifier.setEnabled(getActivity().findViewById(R.id.menu_btn_plus), !lock);
			NullVerifier.setEnabled(getActivity().findViewById(R.id.menu_btn_profile), !lock);
			NullVerifier.setEnabled(getActivity().findViewById(R.id.menu_btn_search), !lock);
			
			NullVerifier.setEnabled(getActivity().findViewById(R.id.action_bar_notifications), !lock);
		}		
	}

	/**
	 * Shows the home menu button as pressed unless preventHomeLoad is set.
	 */
	@Override
	protected void turnOnRelevantButton(){
		if(MelnozaApplication.getContext() != null && !preventHomeLoad){
			((ImageButton)getActivity().findViewById(R.id.menu_btn_home)).setImageResource(R.drawable.btn_home_pressed);
		}
	}

	@Override
	public View getRootView() {
		return getActivity().findViewById(R.id.home_fragment_main);
	}

	/**
	 * @return the isFromRefresh
	 */
	public static boolean isIsFromRefresh() {
		return isFromRefresh;
	}

	/**
	 * @param isFromRefresh the isFromRefresh to set
	 */
	public static void setIsFromRefresh(boolean isFromRefresh) {
		HomeFragment.isFromRefresh = isFromRefresh;
	}
	/**
	 * Set true by the first getInstance call, by refresh and by each next-page request. Set false
	 * on pause, after loadBoards shows its list, and when a next-page request returns or fails.
	 */
	private static boolean isFromRefresh = true;
	
	/**
	 * Coordinates behind the current list. A value of 0 in either one means unset, so loadBoards
	 * copies both from LocManager; refresh and clearLatLon zero them.
	 */
	private static double lastLat = 0, lastLon = 0;
	/**
	 * Load boards and setup pagination
	 */
	private void loadBoards(final Handler handler){
		
		cachcablePagableGetBoardsInLocation = new CachcablePagableGetBoardsInLocation();
		// Either coordinate alone being 0 replaces the pair; for example (12.5, 0) is dropped and
		// both values come from LocManager.
		if(lastLon == 0 || lastLat == 0){
			lastLat = LocManager.getInstance().getLastLat();
			lastLon = LocManager.getInstance().getLastLon();
		}
		
		// Success builds the adapter and shows the list; failure only stops the spinner.
		// setupPagination passes the same 30 and true for later pages.
		cachcablePagableGetBoardsInLocation.getBoardsInLocationWithPaging(currentCategory, lastLat, lastLon, 30, true, new TActionListReloader<List<Board>>() {
			
			@Override
			public void execute(List<Board> result, final boolean reload) {
				// The adapter is built on the shared loaded-boards list; later pages reach it
				// through refreshBoards in setupPagination. Both click actions record TYPE_HOME
				// as the screen to return to.
				final NewBoardItemAdapter adapter = new NewBoardItemAdapter(MelnozaApplication.getContext(), AbstractPageableCachedControllerApi.getLoadedBoards(), new TAction<Board>() {
					
					@Override
					public void execute(Board board) {
						FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(FragmentType.TYPE_HOME);
						FragmentLoader.loadAndPushBack(getActivity(), new AdsInBoardListFragment(board));						
					}
				}, new TAction<Board>() {
					
					@Override
					public void execute(Board board) {
						FragmentLoader.setLastFragmentBeforeLoadingBoardDetails(FragmentType.TYPE_HOME);
						RuntimeStatusManager.setSelectedBoard(board);
						FragmentLoader.loadAndPushBack(getActivity(), new CreateOrEditAdFragment ());						
					}
				} );
				// List and spinner changes go through handler, so they run on the thread that
				// created it rather than on the thread running the callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try{
							final ListView lv = (ListView) getView().findViewById(R.id.home_fragment_list);
							// The header is added before setAdapter, an order that older ListView
							// versions require.
							setupListHeader();
							// !reload is passed as the third argument; when reload is true, the
							// scroll position saved by onPause is restored just below.
							AnimAdapterUtil.setAnimAdapterWithPauseScroll(lv, adapter, !reload);
							
							setupPagination(handler, lv, adapter);
							if(reload){
								lv.setSelectionFromTop(lastListViewY, lastListViewOffsetY);
							}
							isFromRefresh = false;
						} catch(Exception e){
							Log.d("vvv", "bla bla" + e.getMessage());
						}
						if(getView() != null){
							SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresher);
							// Swipe and spinner are reset only if the spinner is still showing.
							if(swipeLayout.isRefreshing()){
								swipeLayout.setEnabled(true);
								swipeLayout.setRefreshing(false);
							}
						}
					}
				});
			}
		}, new TAction() {
			
			@Override
			public void execute(Object param) {
				// A failed load stops the spinner and gives swipe back, so the user can pull again.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(getView() != null){
							SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresher);
							swipeLayout.setEnabled(true);
							swipeLayout.setRefreshing(false);
						}
					}
				});
			}
		});
	}
	/**
	 * Replaces the category header. Each direct child of the list that is a RelativeLayout is
	 * removed as a header, then a fresh bar is inflated and added. The bar shows the chosen
	 * category's name, or the all-categories text with its clear icon hidden.
	 */
	public void setupListHeader(){
		ListView lv = (ListView) getView().findViewById(R.id.home_fragment_list);
		for(int i =0; i<lv.getChildCount(); i++){
			if(lv.getChildAt(i) instanceof RelativeLayout){
				lv.removeHeaderView(lv.getChildAt(i));
			}
		}
		View categoriesLayout = getActivity().getLayoutInflater().inflate(R.layout.categories_top_bar, null);
		Button btnSelectCategories = (Button)categoriesLayout.findViewById(R.id.btn_categories);
		ImageView  btnSelectCategoriesClear = (ImageView)categoriesLayout.findViewById(R.id.btn_categories_clear);;
		if(currentCategory == null){
			btnSelectCategoriesClear.setVisibility(View.GONE);
			btnSelectCategories.setText(R.string.all_categories);
		} else{
			btnSelectCategories.setText(currentCategory.getName());
		}
		btnSelectCategories.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getView().getContext(), SelectCategoryActivity.class);
				startActivityForResult(i, SELECT_CATEGORY);
			}
		});
		btnSelectCategoriesClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing passes the all-categories label; unless some category has exactly that
				// name, the lookup finds none and the filter becomes null.
				setupCategoryByName(getString(R.string.all_categories));
			}
		});
		lv.addHeaderView(categoriesLayout);
	}
	
	/**
	 * Installs a scroll listener that requests the next page near the end of the list and hands
	 * each result to the adapter on the handler's thread.
	 */
	private void setupPagination(final Handler handler, ListView lv, final NewBoardItemAdapter adapter ) {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				//Get more results if user is about to reach the end of the list. A category's list
				// comes whole and has no next page.
				if(currentCategory != null || cachcablePagableGetBoardsInLocation.isLoadingNextPage() || view.getCount() == 0 || view.getLastVisiblePosition() < view.getCount() - 5){
					return;
				}	
				isFromRefresh = true;
				// Uses the coordinates of the current list when both are set, and otherwise
				// LocManager's latest pair.
				if(lastLat != 0 && lastLon != 0){
					cachcablePagableGetBoardsInLocation.getBoardsInLocationWithPaging(currentCategory, lastLat, lastLon, 30, true, new TActionListReloader<List<Board>>() {
						
						@Override
						public void execute(final List<Board> result, boolean reload) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									isFromRefresh = false;
									// The result goes to refreshBoards on the existing adapter,
									// which is then told its data changed. No new adapter is set,
									// so the scroll position is kept.
									adapter.refreshBoards(result);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}, new TAction() {
						
						@Override
						public void execute(Object param) {
							// No page came (none left, or the request failed): the flag goes back
							// down as it does when a page comes.
							isFromRefresh = false;
						}
					});
					return;
				} else{
					cachcablePagableGetBoardsInLocation.getBoardsInLocationWithPaging(currentCategory, LocManager.getInstance().getLastLat(), LocManager.getInstance().getLastLon(), 30, true, new TActionListReloader<List<Board>>() {

						@Override
						public void execute(final List<Board> result, boolean reload) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									isFromRefresh = false;
									adapter.refreshBoards(result);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}, new TAction() {
						@Override
						public void execute(Object param) {
							isFromRefresh = false;
						}
					});
				}
				
			}
		});
	}
	
	/**
	 * Forces the next loadBoards to take its coordinates from LocManager. Being static, it can be
	 * called without the instance.
	 */
	public static void clearLatLon(){
		lastLat = 0;
		lastLon = 0;
	}
	
	/**
	 * Acts only on SELECT_CATEGORY with RESULT_OK, so a cancel leaves the filter unchanged. The
	 * extra holds a category name, which setupCategoryByName matches by name.
	 */
	@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode == SELECT_CATEGORY && resultCode == Activity.RESULT_OK){
				String catName = data.getStringExtra(SelectCategoryActivity.SELECTED_CATEGORY);
				setupCategoryByName(catName);
			}
			
		}

	/**
	 * Sets the filter by exact name match over LoginManager's categories; if several match, the
	 * last one wins. It then clears the pager and rebuilds the header, shows an empty list with
	 * the spinner, and reloads. When nothing matches, the filter is all categories and the
	 * class-wide clearAfter also runs.
	 */
	private void setupCategoryByName(String catName) {
		//Find selected category
		currentCategory = null;
		for(BoardCategory bc : LoginManager.getCategories()){
			if(bc.getName().equals(catName)){
				currentCategory = bc;
			}
		}
		if(cachcablePagableGetBoardsInLocation != null){
			cachcablePagableGetBoardsInLocation.clear();
		}
		if(currentCategory == null){
			CachcablePagableGetBoardsInLocation.clearAfter();
		}
		final ListView lv = (ListView) getView().findViewById(R.id.home_fragment_list);
		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresher);				
		setupListHeader();
		if(lv != null){
			// The empty adapter, built with null click actions, stands until loadBoards installs
			// its own.
			lv.setAdapter(new NewBoardItemAdapter(getView().getContext(), new ArrayList<Board>(), null,null));
		}
		if(swipeLayout != null){
			swipeLayout.setRefreshing(true);
		}
			
		// The new Handler is bound to the calling thread; both callers are a click listener and
		// onActivityResult, which run on the main thread.
		loadBoards(new Handler());
	}
}
