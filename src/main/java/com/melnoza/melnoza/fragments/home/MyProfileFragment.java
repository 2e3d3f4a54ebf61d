/*
 * Shows a user profile: the signed-in user's own, or another user's. It has a name, a profile
 * photo, a cover photo and a two-page pager with a sliding tab. Static factories keep one shared
 * instance for the own profile and one for another user, plus a static ProfileFragmentExtra that
 * holds the other user's page and list scroll positions; the own profile keeps its scroll
 * positions in static fields. On start, initUI builds the pager and loads the user, setupEditMode
 * runs for the own profile only, and the upload receiver is registered; onStop unregisters it. A
 * long press on a photo opens the picker, onActivityResult starts MediaUploadService, and the
 * receiver shows the uploaded file and pushes a fresh instance.
 */
package com.melnoza.melnoza.fragments.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.page_adapters.ProfileBoardsAdsPagerAdapter;
import com.melnoza.melnoza.cutom_controls.AdsBoardsSlidingTab;
import com.melnoza.melnoza.fragments.SettingsFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.forpagers.MyProfileBoardsAdsFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.models.temp.ProfileFragmentExtra;
import com.melnoza.melnoza.service.MediaUploadService;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.MultiSourceMediaSetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.RLog;

import java.util.HashMap;

public class MyProfileFragment extends BaseAppFragment {
	/**
	 * Created in onCreateView and shown by uploadCoverOrProfilePhoto, so an upload can only start
	 * after the view exists; the upload receiver hides it on both success and failure.
	 */
	private ProgressDialog pd;

	private ViewPager viewPager;

	private ProfileBoardsAdsPagerAdapter viewPagerAdapter;

	/**
	 * True only for the instance the upload receiver builds through the two-argument constructor;
	 * getOtherProfileInstance(User) resets it to false when it reuses an instance.
	 */
	private boolean shouldReloadInEditMode = false;

	/**
	 * Shared instance for the signed-in user, created lazily by getMyProfileInstance and reused on
	 * every call, so its fields survive between visits.
	 */
	private static MyProfileFragment myProfileInstance = null;
	/**
	 * Shared instance for whichever other user was shown last; the factories replace it or
	 * overwrite its user.
	 */
	private static MyProfileFragment otherProfileInstance = null;

	/**
	 * Set true by setCacheEnabled, and false by clearCache and by both photo long-press handlers;
	 * other classes read it through isShouldReload.
	 */
	private static boolean shouldReload = false;

	/**
	 * First visible row and the pixel top of its view for the own profile's boards list, saved in
	 * onPause; both return to 0 through the clear methods.
	 */
	private static int lastListViewBoardsTopY = 0;
	private static int lastListViewBoardsOffsetY = 0;

	/**
	 * The same pair for the own profile's ads list.
	 */
	private static int lastListViewAdsTopY = 0;
	private static int lastListViewAdsOffsetY = 0;

	/**
	 * State for another user's profile (user, page, scroll positions), shared by all factories and
	 * written back in onPause.
	 */
	private static ProfileFragmentExtra otherProfileFragmnetExtra = null;

	public static ProfileFragmentExtra getOtherProfileFragmnetExtra() {
		return otherProfileFragmnetExtra;
	}

	public static boolean isShouldReload() {
		return shouldReload;
	}

	/**
	 * Registered in onStart and unregistered in onStop, so upload results arrive only while the
	 * fragment is started.
	 */
	MyProfileBroadcastReciever myProfileBroadcastReciever = new MyProfileBroadcastReciever();

	/**
	 * Set by the long-press that opened the picker; it chooses the upload type and which ImageView
	 * the receiver updates.
	 */
	private boolean uploadingToCover = false;

	/**
	 * Index of the selected pager page, 0 or 1; onPageSelected writes it, onResume restores it and
	 * onPause copies it into the other-user extra.
	 */
	private int curPage = 0;

	/**
	 * Holds the edit action of the page at curPage after an edit toggle.
	 */
	Action editAction = null;

	/**
	 * Edit state that the left action-bar button inverts; onResume resets it to false.
	 */
	private boolean isInEdit = false;

	/**
	 * A null user means the signed-in user's own profile throughout this class.
	 */
	private User curUser = null;

	/**
	 * Public no-argument constructor, which Android needs to recreate a fragment; it starts with
	 * no user, which means the own profile.
	 */
	public MyProfileFragment() {
		curUser = null;
	}

	private MyProfileFragment(User curUser) {
		this.curUser = curUser;
	}

	/**
	 * True for a null user or for a user whose id equals the stored login id; a user with a null
	 * id counts as someone else. Example: login id "7" and a user with id "7" gives true, and id
	 * "8" gives false.
	 */
	private static boolean isMe(User curUser){
		
		return (curUser == null ||(curUser != null && curUser.getId() != null && curUser.getId().equals(LoginManager.getUserId(MelnozaApplication.getContext()))));
		

	}
	
	/**
	 * Used only by the upload receiver, so the new instance keeps the user whose photo was just
	 * replaced.
	 */
	private MyProfileFragment(boolean shouldReloadInEditMode, User curUser) {
		this.shouldReloadInEditMode = shouldReloadInEditMode;

		this.curUser = curUser;
	}

	public User getCurUser() {
		return curUser;
	}

	public void setCurUser(User curUser) {
		this.curUser = curUser;
	}

	/**
	 * Chooses own-profile type for a null user or an id equal to the login id, otherwise the
	 * other-profile type; onCreateView uses it to decide whether the user id goes into the view
	 * event.
	 */
	@Override
	public FragmentType getFragmentType() {
		return (curUser == null || curUser == null
				|| curUser.getId().equals(
						LoginManager.getUserId(MelnozaApplication.getContext())) ? FragmentType.TYPE_MY_PROFILE
				: FragmentType.TYPE_PROFILE_OF_SOMEONE_ELSE);
	}

	/**
	 * Looks the root up inside getView(), so it only works once the view has been created.
	 */
	@Override
	public View getRootView() {
		return getView().findViewById(R.id.fragment_my_profile_main);
	}

	/**
	 * Creates the own-profile instance on first use and then always returns that same object.
	 */
	public static MyProfileFragment getMyProfileInstance() {
		if (myProfileInstance == null) {
			myProfileInstance = new MyProfileFragment();
		}

		return myProfileInstance;
	}

	/**
	 * 
	 * Tries to set the same params for myProfileFragment as appear in the given
	 * Extra
	 * 
	 * 
	 * @param profileFragmentExtra
	 * @return
	 */
	public static MyProfileFragment getMyProfileInstance(
			ProfileFragmentExtra profileFragmentExtra) {

		if (myProfileInstance == null) {
			myProfileInstance = new MyProfileFragment();
		}

		// The extra must not be null; its page and user overwrite whatever the shared instance
		// showed before.
		myProfileInstance.curPage = profileFragmentExtra.getCurrPage();
		myProfileInstance.curUser = profileFragmentExtra.getCurrUser();

		return myProfileInstance;
	}

	public static MyProfileFragment getOtherProfileInstance(
			ProfileFragmentExtra profileFragmentExtra) {
		
		
		if(profileFragmentExtra != null && profileFragmentExtra.getCurrUser() != null && profileFragmentExtra.getCurrUser().getName() != null){
			RLog.d("MyProfile", "in = " + profileFragmentExtra.getCurrUser().getName());
		}

		User candidateUser = profileFragmentExtra.getCurrUser();

		MyProfileFragment retOtherProfileFragment = null;

		if (isMe(candidateUser)) {
			otherProfileFragmnetExtra = profileFragmentExtra;
			getMyProfileInstance().setCurUser(otherProfileFragmnetExtra.getCurrUser());

			retOtherProfileFragment = getMyProfileInstance();
		} else {

			if (otherProfileInstance == null) {
				otherProfileInstance = new MyProfileFragment();
			}
			
			otherProfileFragmnetExtra = profileFragmentExtra;
			otherProfileInstance.setCurUser(otherProfileFragmnetExtra
					.getCurrUser());

			otherProfileInstance.curPage = profileFragmentExtra.getCurrPage();
			retOtherProfileFragment = otherProfileInstance;
			
		} 

		return retOtherProfileFragment;

	}
	
	/**
	 * The user must not be null, because its name is read first. For the signed-in user it returns
	 * the own instance. For another user, an instance that already shows the same id is kept: its
	 * reload flag is cleared, the shared extra stops loading from cache and loses its saved scroll
	 * positions. A different id gets a new instance and a fresh extra.
	 */
	public static MyProfileFragment getOtherProfileInstance(
			User candidateUser) {
		
		
		
		if(candidateUser.getName() != null){			
			RLog.d("MyProfile", "in = " + candidateUser.getName());
		}
		
		MyProfileFragment retOtherProfileFragment = null;

		if (isMe(candidateUser)) {
			

			getMyProfileInstance().setCurUser(candidateUser);
			
			retOtherProfileFragment = getMyProfileInstance();
		} else {

			
			if (otherProfileInstance != null && (candidateUser == null
					|| otherProfileInstance.getCurUser().getId()
							.equals(candidateUser.getId()))) {
				otherProfileInstance.shouldReloadInEditMode = false;
				otherProfileFragmnetExtra.setShouldLoadFromCache(false);
				otherProfileFragmnetExtra.clearAllLastListViewY();

			} else {
				
				otherProfileInstance = new MyProfileFragment();
				otherProfileFragmnetExtra = new ProfileFragmentExtra();
			}
			
			otherProfileInstance.setCurUser(candidateUser);

			retOtherProfileFragment = otherProfileInstance;
		}

		return retOtherProfileFragment;

	}

	/**
	 * A null user or the signed-in user returns the own instance untouched. Otherwise the extra is
	 * stored only when the other instance is first created, and the page and user are then taken
	 * from the passed extra, not from userToShowProfileOf.
	 */
	public static MyProfileFragment getOtherProfileInstance(
			User userToShowProfileOf, ProfileFragmentExtra profileFragmentExtra) {

		if (userToShowProfileOf == null|| (userToShowProfileOf != null && userToShowProfileOf.getId() != null && userToShowProfileOf.getId().equals(
				LoginManager.getUserId(MelnozaApplication.getContext())))) {
			return getMyProfileInstance();
		}

		if (otherProfileInstance == null) {
			otherProfileFragmnetExtra = profileFragmentExtra;
			otherProfileInstance = new MyProfileFragment();

		}

		otherProfileInstance.curPage = profileFragmentExtra.getCurrPage();
		otherProfileInstance.curUser = profileFragmentExtra.getCurrUser();

		return otherProfileInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before onStart, so the progress dialog and action-bar title are ready before initUI
		// wires the pager and the user is fetched.
		View view = inflater.inflate(R.layout.fragment_my_profile_new,
				container, false);

		turnOnRelevantButton();

		pd = new ProgressDialog(view.getContext());

		// The own profile gets the fixed header string and another user gets their name; without
		// an activity a non-null user falls to the name branch.
		if (curUser == null || (getActivity() != null && curUser.getId().equals(LoginManager.getUserId(getActivity())))) {
			
			ActionBarSetter.setNakedActionBarWithText(getActivity(),
					getResources().getString(
							R.string.my_profile_fragment_txt_header));
		} else {
			
			ActionBarSetter.setNakedActionBarWithText(getActivity(), curUser
					.getName());
		}

		// Flurry
		HashMap<String, String> flurryParams = new HashMap<String, String>();

		// Only another user's profile sends its id with the timed view event; the own profile
		// sends an empty map.
		if (getFragmentType().equals(FragmentType.TYPE_PROFILE_OF_SOMEONE_ELSE)
				&& curUser != null && curUser.getId() != null) {
			flurryParams.put("User ID", String
					.valueOf(curUser.getId()));
		}

		FlurryManager.sendTimedViewEvent(this, flurryParams);

		return view;
	}

	/**
	 * Called from onStart only for the own profile. It wires the settings button, the photo
	 * long-presses that start the upload flow, and the button that asks both pager pages to enter
	 * edit mode.
	 */
	private void setupEditMode() {
		ActionBarSetter.showRightImageButton(getActivity(),
				R.drawable.btn_profile_settings);

		(getActivity().getActionBar().getCustomView()
				.findViewById(R.id.action_bar_img_btn_right))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {

						FragmentLoader.loadAndPushBack(getActivity(),
								new SettingsFragment());
					}
				});

		if (getView() != null
				&& getView().findViewById(R.id.profile_cover_photo) != null) {
			// Start the cover photo setting action on longclick
			getView().findViewById(R.id.profile_cover_photo)
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View clickedView) {

							// Recorded before the picker opens so that onActivityResult and the
							// receiver later treat the chosen image as the cover.
							uploadingToCover = true;
							shouldReload = false;

							FlurryManager.sendActionEvent(
									"Edit Background Picture", null);

							MultiSourceMediaSetter
									.initiatePhotoOnlySelectionSelection(MyProfileFragment.this);

							// Returning false reports the long press as not consumed.
							return false;
						}
					});

		}

		if (getView() != null
				&& getView().findViewById(R.id.profile_profile_photo) != null) {
			// Start the profile photo setting action on longclick
			getView().findViewById(R.id.profile_profile_photo)
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View clickedView) {

							// Cleared so the picked image goes to the profile photo rather than
							// the cover.
							uploadingToCover = false;
							shouldReload = false;

							FlurryManager.sendActionEvent(
									"Edit Profile Picture", null);

							MultiSourceMediaSetter
									.initiatePhotoOnlySelectionSelection(MyProfileFragment.this);

							return false;
						}
					});

		}

		// Setup edit button
		if (getView() != null
				&& getView().findViewById(R.id.edit_posts_boards_button) != null) {
			getView().findViewById(R.id.edit_posts_boards_button)
					.setVisibility(View.VISIBLE);

			getView().findViewById(R.id.edit_posts_boards_button)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							FlurryManager.sendActionEvent(
									"Switch To Edit Mode", null);

							// Both registered pages run their edit action, not just the visible
							// one, so the two lists switch mode together; a page the adapter has
							// not registered yet is skipped.
							ViewPager pager = (ViewPager) getView()
									.findViewById(R.id.viewpager);

							if (pager != null) {

								ProfileBoardsAdsPagerAdapter pagerAdapter = (ProfileBoardsAdsPagerAdapter) pager
										.getAdapter();

								if (pagerAdapter != null) {

									MyProfileBoardsAdsFragment fragment = pagerAdapter
											.getRegisteredFragment(curPage);
									
									MyProfileBoardsAdsFragment firstFragment = pagerAdapter.getRegisteredFragment(0);
									MyProfileBoardsAdsFragment secondFragment = pagerAdapter.getRegisteredFragment(1);

									if(firstFragment != null){
										Action firstEditAction = firstFragment.getEditAction();
										if(firstEditAction != null){
											firstEditAction.execute();
										}
									}
									
									if(secondFragment != null){
										Action secondEditAction = secondFragment.getEditAction();
										if(secondEditAction != null){
											secondEditAction.execute();
										}
									}

									// Only a page whose view exists supplies the stored
									// editAction.
									if (fragment != null
											&& fragment.getView() != null) {
										editAction = fragment.getEditAction();
									}

								}

							}

						}
					});
		}
	}

	/**
	 * Shows the user's name, profile and cover photos, fetching the user
	 * first when no cover picture is known yet.
	 */
	private void setPictureAndNameFromUserProfile(View rootView) {

		final ImageView profilePhoto = (ImageView) rootView
				.findViewById(R.id.profile_profile_photo);

		final ImageView coverPhoto = (ImageView) rootView
				.findViewById(R.id.profile_cover_photo);

		// Puts the user on the matching shared instance, copies the shared extra with this user
		// and hands it to FragmentLoader as the top-of-stack extra, then posts the view updates to
		// the views' own message queues.
		final TAction<User> setUserUiDeatilsAction = new TAction<User>() {

			@Override
			public void execute(final User user) {

				if(isMe(user)){
					if(myProfileInstance == null){
						myProfileInstance = getMyProfileInstance();
					}
					
					myProfileInstance.setCurUser(user);
				}else{
					if(otherProfileInstance == null){
						otherProfileInstance = getOtherProfileInstance(user);
					}
					
					otherProfileInstance.setCurUser(user);
				}
				

				if (otherProfileFragmnetExtra != null) {
					otherProfileFragmnetExtra = new ProfileFragmentExtra(otherProfileFragmnetExtra);
				}else{
					otherProfileFragmnetExtra = new ProfileFragmentExtra();
				}

				otherProfileFragmnetExtra.setCurrUser(user);
				
				FragmentLoader.setTopOfStackExtra(otherProfileFragmnetExtra);

				if (getView() != null) {

					final TextView userName = (TextView) getView()
							.findViewById(R.id.profile_profile_name);

					userName.post(new Runnable() {

						@Override
						public void run() {

							// The name comes from this fragment's curUser, not from the user
							// passed to the action.
							User fixedUser = curUser;

							NullVerifier.setTextViewText(userName,
									(fixedUser != null ? fixedUser.getName()
											: ""));
						}
					});

				}

				profilePhoto.post(new Runnable() {

					@Override
					public void run() {

						// A photo URL that is null, empty or the literal text "null" leaves the
						// image as it was.
						if (profilePhoto != null
								&& user.getProfilePicture() != null
								&& !user.getProfilePicture().isEmpty()
								&& !user.getProfilePicture()
										.equals("null")) {

							ImageLoaderUtils.loadImageToImageViewWithFixedSize(profilePhoto, user.getProfilePicture());
						}

						if (coverPhoto != null
								&& user.getCoverPicture() != null
								&& !user.getCoverPicture().isEmpty()
								&& !user.getCoverPicture().equals("null")) {

							ImageLoaderUtils.loadImageToImageViewWithFixedSize(coverPhoto, user.getCoverPicture());
						}
					}
				});

			}
		};

		// Trying to get user
		if (curUser != null && curUser.getCoverPicture() != null) {
			// A known cover picture means the user was loaded before, so the UI is filled without
			// a server call.
			setUserUiDeatilsAction.execute(curUser);
		} else {

			UserControllerApi userControllerApi = new UserControllerApi();
			// A null id is passed for the own profile; the failure callback is empty, so on error
			// the name and photos stay as in the layout.
			userControllerApi.getMeOrUser(
					(curUser == null ? null : curUser.getId()), LoginManager
							.getToken(rootView.getContext()),
					new TAction<User>() {

						@Override
						public void execute(User user) {

							if (MyProfileFragment.isMe(user)) {
								getMyProfileInstance().setCurUser(user);
							} else {
								getOtherProfileInstance(user).setCurUser(user);
							}

							setUserUiDeatilsAction.execute(user);

						}
					}, new TAction() {

						@Override
						public void execute(Object o) {

						}
					});

		}
	}

	@Override
	public void onResume() {

		// viewPager is set in initUI during onStart, which runs before onResume; only pages 0 and
		// 1 are restored, so any other curPage leaves the pager as it is.
		if (getView() != null) {

			if (curPage == 0) {
				viewPager.setCurrentItem(0);
			}

			if (curPage == 1) {
				viewPager.setCurrentItem(1);
			}

			isInEdit = false;

		}
		
		super.onResume();
	}

	/**
	 * Called from onStart with getView(). It builds the pager for curUser, links page changes to
	 * the sliding tab and curPage, then loads the user details and wires the left action-bar
	 * button.
	 */
	public void initUI(final View view) {

		super.initUI();

		// Re-enable drawable unbinding for this fragment
		if (preventUnbindDrawables) {
			// Clears the base-class flag so this fragment's drawables can be unbound again.
			preventUnbindDrawables = false;
		}

		// Any exception during pager or tab setup ends the try block silently, and the user
		// details below still load.
		try {
			viewPager = (ViewPager) getView()
					.findViewById(R.id.viewpager);
			// The old pages stay in the activity's FragmentManager with the old view, so a restored
			// pager state would bring them back instead of new pages; curPage restores the page.
			viewPager.setSaveEnabled(false);

			// The adapter receives curUser so both pages show the same user's content.
			viewPagerAdapter = new ProfileBoardsAdsPagerAdapter(view
					.getContext(), getFragmentManager(), curUser);

			viewPager.setAdapter(viewPagerAdapter);

			// Always starts on page 0; onResume then moves to the saved curPage.
			viewPager.setCurrentItem(0);

			viewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							// Keeps the tab highlight in step with swipes; a later onPause or
							// onResume uses the stored curPage.
							AdsBoardsSlidingTab tab = (AdsBoardsSlidingTab) view
									.findViewById(R.id.profile_sliding_tab);

							if (position == 0) {
								tab.setFirstSelected(false);
							}

							if (position == 1) {
								tab.setSecondSelected(false);
							}

							curPage = position;
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});

			((AdsBoardsSlidingTab) view
					.findViewById(R.id.profile_sliding_tab))
					.setOnFirstAction(new Action() {

						// Tapping the first tab selects page 0, and the second tab below selects
						// page 1; both do nothing before the pager exists.
						@Override
						public void execute() {
							if (viewPager != null) {
								viewPager.setCurrentItem(0);
							}
						}
					});

			((AdsBoardsSlidingTab) view
					.findViewById(R.id.profile_sliding_tab))
					.setOnSecondAction(new Action() {

						@Override
						public void execute() {
							if (viewPager != null) {
								viewPager.setCurrentItem(1);
							}
						}
					});
		} catch (Exception e) {
		}

		setPictureAndNameFromUserProfile(view);

		setOnLeftActionBarButtonBehaviour(view);

		if (shouldReloadInEditMode) {
		}
	}

	/**
	 * Each tap passes the inverse of isInEdit, so the button alternates between entering and
	 * leaving edit mode.
	 */
	private void setOnLeftActionBarButtonBehaviour(final View view) {
		(getActivity().getActionBar().getCustomView()
				.findViewById(R.id.action_bar_btn_left))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View btn) {
						lauchEditUIProccess(view, !isInEdit);
					}
				});

	}

	/**
	 * Runs the edit actions of both registered pages on every toggle, then shows or hides the
	 * photo edit overlays. The photos fade to 0.7 alpha over 500 ms on entry and back to 1.0 on
	 * exit, and fillAfter keeps the end alpha after the animation stops.
	 */
	private void lauchEditUIProccess(final View view, boolean isEdit) {
		if (isEdit) {
			ActionBarSetter.showLeftText(getActivity(), "Done");
		} else {
			ActionBarSetter.showLeftText(getActivity(), "Edit");
		}

		// The page at curPage must be registered with a view for editAction to be updated.
		MyProfileBoardsAdsFragment fragment = viewPagerAdapter
				.getRegisteredFragment(curPage);
		
		MyProfileBoardsAdsFragment firstFragment = viewPagerAdapter
				.getRegisteredFragment(0);
		

		MyProfileBoardsAdsFragment secondFragment = viewPagerAdapter
				.getRegisteredFragment(1);
		
		if(firstFragment != null){
			Action firstEditAction = firstFragment.getEditAction();
			if(firstEditAction != null){
				firstEditAction.execute();
			}
		}
		
		if(secondFragment != null){
			Action secondEditAction = secondFragment.getEditAction();
			if(secondEditAction != null){
				secondEditAction.execute();
			}
		}

		if (fragment != null && fragment.getView() != null) {
			editAction = fragment.getEditAction();
		}

		// Entering edit mode also makes the cover photo visible; leaving it does not change the
		// cover's visibility.
		if (isEdit) {
			isInEdit = true;

			view.findViewById(R.id.profile_profile_photo_edit).setVisibility(
					View.VISIBLE);

			view.findViewById(R.id.profile_cover_photo_edit).setVisibility(
					View.VISIBLE);

			view.findViewById(R.id.profile_cover_photo)
					.setVisibility(View.VISIBLE);

			// Set alpha

			AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.7f);
			alphaAnimation.setDuration(500);
			alphaAnimation.setFillAfter(true);

			view.findViewById(R.id.profile_profile_photo).startAnimation(
					alphaAnimation);

			view.findViewById(R.id.profile_cover_photo).startAnimation(
					alphaAnimation);

		} else {
			isInEdit = false;

			view.findViewById(R.id.profile_profile_photo_edit).setVisibility(
					View.GONE);

			view.findViewById(R.id.profile_cover_photo_edit).setVisibility(
					View.GONE);

			// Set alpha

			AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1.0f);
			alphaAnimation.setDuration(500);
			alphaAnimation.setFillAfter(true);

			view.findViewById(R.id.profile_profile_photo).startAnimation(
					alphaAnimation);

			view.findViewById(R.id.profile_cover_photo).startAnimation(
					alphaAnimation);
		}

	}

	/**
	 * Called from onCreateView and only highlights the bottom profile button for the own profile,
	 * after the base class resets all navigation buttons.
	 */
	protected void turnOnRelevantButton() {

		// Only highlight the profile button when showing my own profile
		if (getActivity() != null && (curUser == null || curUser
				.getId().equals(LoginManager.getUserId(getActivity())))) {
			super.setAllNavigationButtonsNotPressed();
			ImageButton profileButton = (ImageButton) getActivity()
					.findViewById(R.id.menu_btn_profile);
			
			profileButton.setImageResource(R.drawable.btn_profile_pressed);
			

		}
	}

	/**
	 * Saves scroll positions: the own profile writes the static fields and another user's profile
	 * writes the shared extra, plus curPage. Example: with row 12 first visible and its view 40 px
	 * above the list top, TopY becomes 12 and OffsetY -40. An empty list gives offset 0.
	 */
	@Override
	public void onPause() {

		super.onPause();

		if (curUser == null || (curUser.getId() != null && curUser.getId().equals(
				LoginManager.getUserId(MelnozaApplication.getContext())))) {
			// Here we keep "me" and we ddont include others

			ListView lv = (ListView) getView().findViewById(
					R.id.my_profile_boards_list_view);

			if (lv != null) {
				lastListViewBoardsTopY = lv.getFirstVisiblePosition();
				View childY = lv.getChildAt(0);
				lastListViewBoardsOffsetY = (childY == null ? 0 : childY
						.getTop());
			}

			ListView adsListView = (ListView) getView().findViewById(
					R.id.my_profile_ads_list_view);

			if (adsListView != null) {
				lastListViewAdsTopY = adsListView.getFirstVisiblePosition();

				View childY = adsListView.getChildAt(0);
				lastListViewAdsOffsetY = (childY != null ? childY.getTop() : 0);

			}
		} else {
			
			if (curUser != null) {

								
				RLog.d("MyProfile", "out = " + curUser.getName());
				
				// With no shared extra, another user's scroll positions and page are not kept.
				if (otherProfileFragmnetExtra != null) {

					ListView lv = (ListView) getView().findViewById(
							R.id.my_profile_boards_list_view);

					if (lv != null) {
						otherProfileFragmnetExtra.setLastListViewBoardsTopY(lv
								.getFirstVisiblePosition());
						View childY = lv.getChildAt(0);
						otherProfileFragmnetExtra
								.setLastListViewBoardsOffsetY((childY == null ? 0
										: childY.getTop()));
					}

					ListView adsListView = (ListView) getView().findViewById(
							R.id.my_profile_ads_list_view);

					if (adsListView != null) {
						otherProfileFragmnetExtra
								.setLastListViewAdsTopY(adsListView
										.getFirstVisiblePosition());

						View childY = adsListView.getChildAt(0);
						otherProfileFragmnetExtra
								.setLastListViewAdsOffsetY((childY != null ? childY
										.getTop() : 0));

					}
					
					otherProfileFragmnetExtra.setCurrPage(curPage);
				}
			}
		}

	}

	/**
	 * Hands the picker result to MultiSourceMediaSetter, and uploads the chosen image when it
	 * returns media while an activity is attached.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (getView() != null && getActivity() != null) {

			MultiSourceMediaSetter.onActivityResultURL(
					getActivity(),
					(ImageView) getView().findViewById(
							R.id.new_ad_add_photo_movie_btn), requestCode,
					resultCode, data, new TAction<MediaURLAndType>() {

						@Override
						public void execute(MediaURLAndType media) {

							if (getActivity() != null) {

								RLog.d("LGOPPPOOO", ">>>" + media.getImageUrl());

								uploadCoverOrProfilePhoto(media.getImageUrl());
							}
						}
					});

		}

	}

	/**
	 * Shows the dialog, then starts the cover or profile upload job depending on uploadingToCover;
	 * it needs both pd and the fragment view.
	 */
	private void uploadCoverOrProfilePhoto(String pathOfSelectedImage) {
		pd.setMessage("Uploading...");
		pd.show();

		if (uploadingToCover) {
			MediaUploadService.startService(getView().getContext(),
					pathOfSelectedImage, MediaUploadService.TYPE_PROFILE_COVER_SCALE_AND_UPLOAD);
		} else {
			MediaUploadService.startService(getView().getContext(),
					pathOfSelectedImage, MediaUploadService.TYPE_PROFILE_PICTURE_SCALE_AND_UPLOAD);
		}

	}

	/**
	 * Drops the reload flag and the own profile's saved scroll positions.
	 */
	public static void clearCache() {
		shouldReload = false;
		clearAllLastListViewY();
	}

	/**
	 * Call this when we move to other places and others can leave me so Next
	 * time I go to me I will be fresh
	 */
	public static void setCacheEnabled() {
		shouldReload = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// getView() already holds the view that onCreateView returned, so initUI can find the
		// pager.
		initUI(getView());

		// Edit controls and the settings button exist only on the own profile.
		if(curUser == null || (getActivity() != null && curUser.getId().equals(LoginManager.getUserId(getActivity())) )){
			setupEditMode();
		}
		
		
		MediaUploadService.registerBroadcast(getView().getContext(),
				myProfileBroadcastReciever);

	}

	@Override
	public void onStop() {
		super.onStop();

		// Pairs with the registration in onStart, using the same receiver object.
		MediaUploadService.unregisterReciever(getView().getContext(),
				myProfileBroadcastReciever);

	}

	/**
	 * Resets both own-profile lists to the top with no offset.
	 */
	public static void clearAllLastListViewY() {
		lastListViewBoardsTopY = 0;
		lastListViewBoardsOffsetY = 0;
		lastListViewAdsTopY = 0;
		lastListViewAdsOffsetY = 0;
	}

	/**
	 * Resets only the boards list position, leaving the ads pair unchanged.
	 */
	public static void clearLastListViewBoardsY() {
		lastListViewBoardsTopY = 0;
		lastListViewBoardsOffsetY = 0;
	}

	/**
	 * Resets only the ads list position, leaving the boards pair unchanged.
	 */
	public static void clearLastListViewAdsY() {
		lastListViewAdsTopY = 0;
		lastListViewAdsOffsetY = 0;
	}

	public static int getLastListViewBoardsTopY() {
		return lastListViewBoardsTopY;
	}

	public static int getLastListViewBoardsOffsetY() {
		return lastListViewBoardsOffsetY;
	}

	public static int getLastListViewAdsTopY() {
		return lastListViewAdsTopY;
	}

	public static int getLastListViewAdsOffsetY() {
		return lastListViewAdsOffsetY;
	}

	/**
	 * Receives MediaUploadService results for this fragment. On success the uploaded file is shown
	 * in the photo chosen by uploadingToCover and saved on curUser as a file URL. A new instance
	 * with the reload-in-edit flag set is then pushed for the same user.
	 */
	private class MyProfileBroadcastReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A failed upload keeps the photos shown.
			if (!intent.getBooleanExtra(MediaUploadService.SUCCESS_EXTRA, false)) {
				pd.hide();
				return;
			}

			String url = intent
					.getStringExtra(MediaUploadService.URL_EXTRA);

			// Update
			ImageView profilePhoto = (ImageView) getView().findViewById(
					R.id.profile_profile_photo);

			ImageView coverPhoto = (ImageView) getView().findViewById(
					R.id.profile_cover_photo);

			LoginManager.getToken(getActivity());

			if (!uploadingToCover && profilePhoto != null) {

				ImageLoaderUtils.loadImageToImageViewWithFixedSize(profilePhoto, "file://" + url);

				if (curUser != null) {
					curUser.setProfilePicture("file://" + url);
				}

			}

			if (uploadingToCover && coverPhoto != null) {
				ImageLoaderUtils.loadImageToImageViewWithFixedSize(coverPhoto, "file://" + url);
				if (curUser != null) {
					curUser.setCoverPicture("file://" + url);
				}
			}

			// Pushes a new fragment with the updated curUser; the dialog is hidden after the push.
			FragmentLoader.loadAndPushBackNoEffect(getActivity(),
					new MyProfileFragment(true, curUser));
			pd.hide();
		}

	}
}
