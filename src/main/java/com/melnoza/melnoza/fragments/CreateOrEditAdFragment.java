/*
 * Collects a post's fields, pictures, board and place, and sends them in one AdControllerApi call
 * on Done. Pictures flow from MultiSourceMediaSetter into onActivityResult, on to
 * MediaUploadService for scaling, and back through the broadcast receiver into imagePagerAdapter.
 * The first onStart fills the form (from the Ad when editing) and sets isSaveState, so later
 * starts only rewire listeners and the action bar. Places from geocoding and from
 * SelectLocationDialogActivity both end in onLocationPicked, which sets the toSend fields. The
 * request's success, error and progress callbacks all drive the same ProgressDialog.
 */
package com.melnoza.melnoza.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.page_adapters.ImagePagerAdapter;
import com.melnoza.melnoza.cutom_controls.FlowButtonsTagsController;
import com.melnoza.melnoza.cutom_controls.SlidingDatePicker;
import com.melnoza.melnoza.cutom_controls.SlidingDateTimePicker;
import com.melnoza.melnoza.cutom_controls.SlidingRepeatPicker;
import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.NewItemCreated;
import com.melnoza.melnoza.dialogs.SelectBoardDialog;
import com.melnoza.melnoza.dialogs.SelectLocationDialogActivity;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.fragments.home.HomeFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.LocationPickListener;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.outerservices.GeocodingService;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.pageable.CachcablePagableGetBoardsInLocation;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.service.MediaUploadService;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.FlowButtonControllerUtil;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.LocationStringGetter;
import com.melnoza.melnoza.utils.MultiSourceMediaSetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.SpecialBoardGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * New post / edit post screen. The no-argument constructor creates a post in the board chosen
 * where the form was opened (none means the default board); the Ad one edits that ad.
 */
public class CreateOrEditAdFragment extends BaseHomeFragment implements
		LocationPickListener, NonBackstackable {

	/**
	 * Made in the first onStart; createAdInServer shows it, its progress callback retitles it, and
	 * both outcome callbacks dismiss it.
	 */
	private ProgressDialog pd;

	/**
	 * Registered in onStart and unregistered in onStop, so scaled pictures only arrive while the
	 * fragment is started.
	 */
	CreateOrEditAdBroadcastReciever createOrEditAdBroadcastReciever = new CreateOrEditAdBroadcastReciever();

	/**
	 * Holds both media already on the server, with a slot number, and new local files;
	 * createAdInServer tells them apart by order -1.
	 */
	private ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter();

	/**
	 * Null means the default board, sent as a null board id.
	 */
	private Board board = null;
	/**
	 * Stay 0 until a location is geocoded or picked.
	 */
	private double toSendLat = 0;
	private double toSendLon = 0;

	/**
	 * Empty means no address text is sent; only an address the user edited, or the stored one of
	 * an edited post, is sent.
	 */
	private String toSendAddress = "";

	/**
	 * False until the first onStart has filled the form.
	 */
	boolean isSaveState = false;

	/**
	 * Three states: -1 from this initializer, kept by the Ad constructor until initAction runs; 0
	 * from the no-argument constructor; the ad's id once initAction ran. Only a positive value
	 * means edit.
	 */
	private long adId = -1;
	/**
	 * Filling needs getView, which does not exist while the constructor runs, so it waits for the
	 * first onStart.
	 */
	private Action initAction = null;

	public CreateOrEditAdFragment() {
		super();
		this.adId = 0;
		this.initAction = null;
	}

	/**
	 * Nothing is read from the ad until initAction runs.
	 */
	public CreateOrEditAdFragment(final Ad ad) {
		this.initAction = new Action() {
			@Override
			public void execute() {
				adId = ad.getId();

				((TextView) getView().findViewById(R.id.new_ad_title)).setText(ad.getTitle());
				((TextView) getView().findViewById(R.id.new_ad_description)).setText(ad.getDescription());
				((TextView) getView().findViewById(R.id.new_ad_phone)).setText(ad.getPhone());
				((TextView) getView().findViewById(R.id.new_ad_email)).setText(ad.getEmail());
				((TextView) getView().findViewById(R.id.new_ad_web)).setText(ad.getWebsite());

				if (ad.getTags() != null) {
					((FlowButtonsTagsController) getView().findViewById(R.id.new_ad_tags)).addGroup(ad.getTags());
				}

				// Runs after onStart set the globally selected board, so the ad's own board wins.
				setBoard(ad.getBoard());

				toSendLat = ad.getLat();
				toSendLon = ad.getLon();
				toSendAddress = (ad.getAddress() == null) ? "" : ad.getAddress();
				// A null or empty stored address falls back to geocoding the coordinates, which
				// only fills the shown text and leaves toSendAddress empty. The display box below
				// is checked when the ad has no value for it.
				if (toSendAddress.isEmpty()) {
					pickGeocodedLocation(toSendLat, toSendLon);
				} else {
					((TextView) getView().findViewById(R.id.create_ad_select_addresss)).setText(toSendAddress);
				}
				((CheckBox) getView().findViewById(R.id.new_ad_show_location))
						.setChecked(ad.getShouldDisplayLocation() == null || ad.getShouldDisplayLocation());

				((RadioButton) getView().findViewById(R.id.radio_who_can_post_every_one)).setChecked(ad.isEveryBodyCanComment());
				((RadioButton) getView().findViewById(R.id.radio_who_can_post_creator_only)).setChecked(!ad.isEveryBodyCanComment());

				// Show dates are restored only as a pair, and turning the layout on makes a save
				// send them again.
				if (ad.getShowAddStartTime() != null && ad.getShowAddEndTime() != null) {
					((SlidingDatePicker) getView().findViewById(R.id.new_ad_show_ad_start)).setDate(ad.getShowAddStartTime());
					((SlidingDatePicker) getView().findViewById(R.id.new_ad_show_ad_end)).setDate(ad.getShowAddEndTime());
					turnOn(R.id.create_new_ad_show_dates_clear, R.id.create_new_ad_show_dates_layout);
				}

				// The event start alone decides whether event times are restored and turned on;
				// the repeat is set only when the ad has one.
				if (ad.getEventStartTime() != null) {
					((SlidingDateTimePicker) getView().findViewById(R.id.new_ad_start_event)).setDate(ad.getEventStartTime());
					((SlidingDateTimePicker) getView().findViewById(R.id.new_ad_end_event)).setDate(ad.getEventEndTime());
					if (ad.getEventRepeatInterval() != null) {
						((SlidingRepeatPicker) getView().findViewById(R.id.new_ad_repeat)).setRepeat(ad.getEventRepeatInterval());
					}
					turnOn(R.id.create_new_ad_events_and_time_btn_clear, R.id.create_new_ad_events_and_time_layout);
				}

				// Media already on the server keep their slot number, so a save sends them as
				// empty parts and only new files are uploaded.
				if (ad.getPhotoUrls() != null) {
					// Slots follow list order, so three stored photos get 0, 1 and 2.
					for (int i = 0; i < ad.getPhotoUrls().size(); i++) {
						ad.getPhotoUrls().get(i).setOrder(i);
						imagePagerAdapter.addBitmap(ad.getPhotoUrls().get(i));
					}
					showMediaViews();
				}
			}
		};
	}

	/**
	 * False before the first onStart even for an edit form, since adId is still -1 then.
	 */
	private boolean isInEdit() {
		return adId > 0;
	}

	@Override
	public FragmentType getFragmentType() {
		return BaseAppFragment.FragmentType.TYPE_CREATE_OR_EDIT_AD_DETAILS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_new_ad, container, false);

		((ViewPager) view.findViewById(R.id.create_new_ad_view_pager)).setAdapter(imagePagerAdapter);

		// onCreateView runs before the first onStart, so adId still holds its constructor value
		// here.
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		// As in the board form: -1 until initAction sets the ad's id means edit, 0 means create.
		if (this.adId == -1) {
			flurryParams.put("Mode", "Edit");
		} else if (this.adId == 0) {
			flurryParams.put("Mode", "Create");
		}
		FlurryManager.sendTimedViewEvent(this, flurryParams);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with the unregister in onStop.
		MediaUploadService.registerBroadcast(getView().getContext(), createOrEditAdBroadcastReciever);

		// The form is filled once. Later starts, after a picker activity returns, keep what the
		// user has entered since.
		if (!isSaveState) {
			pd = new ProgressDialog(getView().getContext());
			pd.setCancelable(false);

			// A new post starts in the board chosen in the app; for an edit, initAction replaces
			// it next.
			setBoard(RuntimeStatusManager.getSelectedBoard());

			if (initAction != null) {
				initAction.execute();
			} else {
				// A new post starts at the device's place, shown as a geocoded address.
				new LocationGetter().get(getActivity(), new LocationGetter.LocationAction() {
					@Override
					public void execute(double lat, double lon) {
						pickGeocodedLocation(lat, lon);
					}
				});
			}

			// The tag editor is set up once, together with the rest of the first fill.
			FlowButtonsTagsController tagsController = (FlowButtonsTagsController) getView().findViewById(R.id.new_ad_tags);
			FlowButtonControllerUtil.setupTagOnButtonDeleteBehaviour(getView().getContext(), tagsController);
			tagsController.setEditableMode();

			isSaveState = true;
		}

		// The action bar belongs to the activity, so its title and both buttons are set again on
		// every start. Cancel goes back; Done sends the post.
		if (this.getActivity() != null) {
			ActionBarSetter.setActionBarWithTextLeftRight(this.getActivity(), (isInEdit()) ? (getResources().getString(R.string.create_or_edit_ad_fragment_txt_edit_post)) : (getResources().getString(R.string.create_or_edit_ad_fragment_txt_new_post)), getResources().getString(R.string.create_or_edit_ad_fragment_txt_cancel), getResources().getString(R.string.create_or_edit_ad_fragment_txt_done));

			NullVerifier.setOnClickListener(getActivity().findViewById(R.id.action_bar_btn_left), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard(v);
					FragmentLoader.performBackLogic(getActivity());
				}

			});

			getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard(v);
					createAdInServer();
				}
			});
		}

		// Both add buttons open the same picker; preventUnbindDrawables is set before leaving for
		// it.
		View.OnClickListener addMediaListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preventUnbindDrawables = true;
				MultiSourceMediaSetter.initiateMediaSelection(CreateOrEditAdFragment.this);
			}
		};
		getView().findViewById(R.id.new_ad_add_photo_movie_btn).setOnClickListener(addMediaListener);
		getView().findViewById(R.id.new_ad_one_more_picture).setOnClickListener(addMediaListener);

		getView().findViewById(R.id.new_delete_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewPager vp = (ViewPager) getView().findViewById(R.id.create_new_ad_view_pager);
				// Removes the page currently shown.
				imagePagerAdapter.removeBitmap(vp.getCurrentItem(), vp);
				// Setting the adapter again rebuilds every page, so none keeps the removed picture.
				vp.setAdapter(imagePagerAdapter);
				showMediaViews();
			}
		});

		getView().findViewById(R.id.create_ad_select_addresss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set statically before the activity starts, and the pick comes
				// back through onLocationPicked.
				SelectLocationDialogActivity.setLocationPickListener(CreateOrEditAdFragment.this);
				startActivityForResult(new Intent(getActivity(), SelectLocationDialogActivity.class), 123);
			}
		});

		getView().findViewById(R.id.create_new_ad_select_board).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets the current coordinates; the board picked replaces the current
				// one.
				new SelectBoardDialog(getActivity(), new TAction<Board>() {
					@Override
					public void execute(Board param) {
						setBoard(param);
					}
				}, toSendLat, toSendLon).show();
			}
		});

		// Listeners are set again on every start; the on or off state itself lives in the views.
		setupSwitchableLayout(R.id.create_new_ad_show_dates_clear, R.id.create_new_ad_show_dates_layout,
				R.id.new_ad_show_ad_start, R.id.new_ad_show_ad_end);
		setupSwitchableLayout(R.id.create_new_ad_events_and_time_btn_clear, R.id.create_new_ad_events_and_time_layout,
				R.id.new_ad_start_event, R.id.new_ad_end_event, R.id.new_ad_repeat);
	}

	/**
	 * The show dates and the event time are sent only while turned on: touching one of their
	 * pickers turns them on, and the clear button turns them off again.
	 */
	private void setupSwitchableLayout(final int clearId, final int layoutId, final int... pickerIds) {
		// One action shared by all pickers of the layout.
		final Action turnOnAction = new Action() {
			@Override
			public void execute() {
				turnOn(clearId, layoutId);
			}
		};
		for (int pickerId : pickerIds) {
			View picker = getView().findViewById(pickerId);
			// Any view that is not one of the two date pickers is treated as a
			// SlidingRepeatPicker.
			if (picker instanceof SlidingDatePicker) {
				((SlidingDatePicker) picker).setOnClickAction(turnOnAction);
			} else if (picker instanceof SlidingDateTimePicker) {
				((SlidingDateTimePicker) picker).setOnClickAction(turnOnAction);
			} else {
				((SlidingRepeatPicker) picker).setOnClickAction(turnOnAction);
			}
		}

		getView().findViewById(clearId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing a picker runs its click action, which turns the layout on, so the layout
				// is turned off after the pickers are closed.
				for (int pickerId : pickerIds) {
					View picker = getView().findViewById(pickerId);
					if (picker instanceof SlidingDatePicker) {
						((SlidingDatePicker) picker).close();
					} else if (picker instanceof SlidingDateTimePicker) {
						((SlidingDateTimePicker) picker).close();
					} else {
						((SlidingRepeatPicker) picker).close();
					}
				}
				// The clear button's visibility is the on flag that isOn reads; the 0.3 alpha only
				// shows the off state.
				getView().findViewById(clearId).setVisibility(View.GONE);
				getView().findViewById(layoutId).setAlpha(0.3f);
			}
		});
	}

	private void turnOn(int clearId, int layoutId) {
		getView().findViewById(clearId).setVisibility(View.VISIBLE);
		getView().findViewById(layoutId).setAlpha(1);
	}

	private boolean isOn(int clearId) {
		return getView().findViewById(clearId).getVisibility() == View.VISIBLE;
	}

	/**
	 * With null the default board's title is shown while board stays null.
	 */
	private void setBoard(Board board) {
		this.board = board;
		((TextView) getView().findViewById(R.id.create_new_ad_select_board)).setText(
				(board != null) ? (board.getTitle()) : (SpecialBoardGenerator.generateDefault().getTitle()));
	}

	/**
	 * The add button shows while there is no picture; the pager and its buttons once there is one.
	 */
	private void showMediaViews() {
		boolean hasMedia = imagePagerAdapter.getCount() > 0;
		getView().findViewById(R.id.new_ad_add_photo_movie_btn).setVisibility(hasMedia ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.create_new_ad_view_pager).setVisibility(hasMedia ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.new_ad_edit_add_layout).setVisibility(hasMedia ? View.VISIBLE : View.GONE);
	}

	/**
	 * Geocoding reports back off the main thread, so the place is taken on the UI thread, and only
	 * if the user has not picked one meanwhile.
	 */
	private void pickGeocodedLocation(final double lat, final double lon) {
		new GeocodingService().getAddressString(lat, lon, true, new TAction<String>() {
			@Override
			public void execute(final String address) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onLocationPicked also sets the flag for a geocoded place, so only the
						// first geocoded result, or none after a user pick, fills the field.
						if (!isLocationPeaked) {
							onLocationPicked(lat, lon, address, false, true);
						}
					}
				});
			}
		}, new Action() {
			@Override
			public void execute() {
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();

		// Undoes the onStart registration.
		MediaUploadService.unregisterReciever(getView().getContext(),
				createOrEditAdBroadcastReciever);
	}

	@Override
	public View getRootView() {
		return getView().findViewById(R.id.create_new_ad_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results can arrive when the fragment has no view or activity; they are dropped then.
		if (getView() != null && getActivity() != null) {
			MultiSourceMediaSetter.onActivityResultURL(getActivity(),
				(ImageView) getView().findViewById(R.id.new_ad_add_photo_movie_btn),
				requestCode, resultCode, data, new TAction<MediaURLAndType>() {
					@Override
					public void execute(MediaURLAndType param) {
						// The service scales the picture (a video's thumbnail) and hands it back
						// through CreateOrEditAdBroadcastReciever.
						if (getView() != null && param != null) {
							MediaUploadService.startService(getView().getContext(),
								param.getImageUrl(), param.getVideoUrl(), MediaUploadService.TYPE_AD_PHOTO_SCALE_ONLY);
						}
					}
				});
		}
	}

	public void createAdInServer() {

		// These two flags are set before validation, so they stay set even when validation stops
		// the save.
		RuntimeStatusManager.setFromBack(false);
		FragmentLoader.setPreventRisingBackFlag(true);

		final String title = textOf(R.id.new_ad_title);
		final String description = textOf(R.id.new_ad_description);
		final String phone = textOf(R.id.new_ad_phone);
		final String email = textOf(R.id.new_ad_email);
		final String website = textOf(R.id.new_ad_web);

		final boolean shouldDisplayLocation = ((CheckBox) getView().findViewById(R.id.new_ad_show_location)).isChecked();
		final boolean everyBodyCanComment = ((RadioButton) getView().findViewById(R.id.radio_who_can_post_every_one)).isChecked();

		final Set<String> tags = ((FlowButtonsTagsController) getView().findViewById(R.id.new_ad_tags)).getGroup();

		// A section that is off sends null dates, which also skips its date check.
		boolean withShow = isOn(R.id.create_new_ad_show_dates_clear);
		final Date showAdStart = (withShow) ? (((SlidingDatePicker) getView().findViewById(R.id.new_ad_show_ad_start)).getDate()) : (null);
		final Date showAdEnd = (withShow) ? (((SlidingDatePicker) getView().findViewById(R.id.new_ad_show_ad_end)).getDate()) : (null);

		boolean withEvent = isOn(R.id.create_new_ad_events_and_time_btn_clear);
		final Date eventStart = (withEvent) ? (((SlidingDateTimePicker) getView().findViewById(R.id.new_ad_start_event)).getCombinedTime()) : (null);
		final Date eventEnd = (withEvent) ? (((SlidingDateTimePicker) getView().findViewById(R.id.new_ad_end_event)).getCombinedTime()) : (null);
		final Integer repeat = (withEvent) ? (((SlidingRepeatPicker) getView().findViewById(R.id.new_ad_repeat)).getSelected()) : (null);

		// A failed check shows an ErrorDialog and sends nothing; the progress dialog is never
		// shown.
		if (!validateFields(getActivity(), phone, email, website, showAdStart, showAdEnd, eventStart, eventEnd)) {
			return;
		}

		// Media already on the server go as empty parts under their own slot number; the server
		// keeps them. New files are numbered after them.
		List<MediaURLAndType> media = new ArrayList<MediaURLAndType>();
		// Example: stored slots 0 and 1 plus one new picture give [empty 0, empty 1, the picture's
		// file].
		for (MediaURLAndType mediaURLAndType : imagePagerAdapter.getUrls()) {
			if (mediaURLAndType.getOrder() == -1) {
				media.add(mediaURLAndType);
			} else {
				MediaURLAndType kept = new MediaURLAndType(null);
				kept.setOrder(mediaURLAndType.getOrder());
				media.add(kept);
			}
		}

		// These caches and flags are cleared before the request, so lists refetch once the post is
		// saved.
		MyProfileFragment.clearCache();
		HomeFragment.setIsFromRefresh(true);
		HomeFragment.clearLatLon();
		CachcablePagableGetBoardsInLocation.clearAfter();

		// Used in the dialog title, e.g. "Creating My bike..." and then "Creating 42%".
		final String doing = (isInEdit()) ? ("Updating ") : ("Creating ");
		pd.setTitle(doing + title + "...");
		pd.show();

		FlurryManager.sendActionEvent((isInEdit()) ? ("Update Ad") : ("Create Ad"), null);

		new AdControllerApi().createOrEditAdUsingImageUrl(
				LoginManager.getToken(getActivity()),
				(isInEdit()) ? (adId) : (null), // ad id
				(board != null) ? (board.getId()) : (null), // no board means the default board
				phone,
				website,
				email,
				tags,
				title,
				media,
				toSendAddress,
				shouldDisplayLocation,
				showAdStart,
				showAdEnd,
				eventStart,
				eventEnd,
				repeat,
				description,
				everyBodyCanComment,
				toSendLat,
				toSendLon,
				new TAction<Ad>() {
					@Override
					public void execute(final Ad ad) {
						// Each callback moves to the UI thread before touching views or the
						// dialog.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LocationStringGetter.clearFromAd(ad);

								// A new post is opened; an edited one returns to the screen
								// the form was opened from.
								if (isInEdit()) {
									getActivity().onBackPressed();
								} else {
									FragmentLoader.loadAndPushBack(getActivity(), new AdDetailsFragment(ad));
								}

								// The confirmation gets the show start date, or now when show
								// dates are off.
								new NewItemCreated(getActivity(), ad,
										(showAdStart != null) ? (showAdStart) : (new Date()), isInEdit()).show();

								pd.dismiss();
							}
						});
					}
				}, new TAction<String>() {
					@Override
					public void execute(String param) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The text passed to this callback is not shown; the dialog always
								// uses the same string.
								new ErrorDialog(
										getActivity(),
										MelnozaApplication.getContext().getString(R.string.create_or_edit_ad_fragment_unable_to_add)).show();
								pd.dismiss();
							}
						});
					}
				}, new TAction<Float>() {
					@Override
					public void execute(final Float param) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Progress in 0 to 100 shows as a whole percent: 42.7 becomes 42
								// through longValue. Anything else, such as -1, restores the title
								// with the post's name.
								if (param.longValue() >= 0 && param.longValue() <= 100) {
									pd.setTitle(doing + param.longValue() + "%");
								} else {
									pd.setTitle(doing + title + "...");
								}
							}
						});
					}
				});
	}

	private String textOf(int id) {
		return ((TextView) getView().findViewById(id)).getText().toString();
	}

	/**
	 * Phone, email and website may stay empty; a filled one must have its form. Dates are
	 * checked only while they are on (null otherwise), in whole seconds, start equal to end
	 * passing.
	 */
	private boolean validateFields(Context context, String phone, String email, String website,
			Date showAdStart, Date showAdEnd, Date eventStart, Date eventEnd) {

		// 0 means no error; otherwise the string id of the first failing check, in the order
		// phone, email, website, dates.
		int error = 0;

		if (!phone.isEmpty() && !Patterns.PHONE.matcher(phone).matches()) {
			error = R.string.create_or_edit_ad_fragment_phone_not_valid;
		} else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			error = R.string.create_or_edit_ad_fragment_email_not_valid;
		} else if (!website.isEmpty() && !Patterns.WEB_URL.matcher(website).matches()) {
			error = R.string.create_or_edit_ad_fragment_url_not_valid;
		} else if ((showAdStart != null && showAdStart.getTime() / 1000 > showAdEnd.getTime() / 1000)
				|| (eventStart != null && eventStart.getTime() / 1000 > eventEnd.getTime() / 1000)) {
			// Ends are non-null whenever starts are, as both come from one on flag. Dividing by
			// 1000 drops milliseconds: a start at 5900 ms and an end at 5100 ms are both second 5
			// and pass.
			error = R.string.create_or_edit_ad_fragment_dates_not_valid;
		}

		if (error != 0) {
			new ErrorDialog(context, context.getString(error)).show();
			return false;
		}
		return true;
	}

	@Override
	public void onLocationPicked(double lat, double lon, String name, boolean isAddressEditted, boolean isOkPressed) {
		// Picks that were not confirmed with OK change nothing.
		if (isOkPressed) {
			toSendLat = lat;
			toSendLon = lon;

			// The picked name is sent as the address only if the user edited it. Otherwise an
			// empty address is sent, and the name is only shown.
			if (isAddressEditted) {
				toSendAddress = name;
			} else {
				toSendAddress = "";
			}

			// Without a view nothing is shown and the pick does not count as made, so a later
			// geocoded place can still fill the field.
			if (getView() != null) {
				((TextView) getView().findViewById(R.id.create_ad_select_addresss)).setText(name);
				isLocationPeaked = true;
			}
		}
	}

	/**
	 * Once true, geocoded places are ignored.
	 */
	private boolean isLocationPeaked = false;

	@Override
	protected void turnOnRelevantButton() {
		if (getActivity() == null) {
			return;
		}

		// Only the create form highlights the plus button; editing leaves it as is.
		if (!isInEdit()) {
			ImageButton plus = ((ImageButton) getActivity().findViewById(
					R.id.menu_btn_plus));

			plus.setImageResource(R.drawable.btn_plus_pressed);
		}
	}

	/**
	 * Does nothing without a view. HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it
	 * explicitly.
	 */
	protected void hideKeyboard(View view) {
		if (getView() != null && getView().getContext() != null) {
			InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The upload service broadcasts the scaled picture's path under "url", and a video's path
	 * under "url_video"; the pair becomes a new page of the pager. A failed scale adds no page.
	 */
	private class CreateOrEditAdBroadcastReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing success extra counts as failure.
			if (!intent.getBooleanExtra(MediaUploadService.SUCCESS_EXTRA, false))
				return;
			String url = intent.getStringExtra(MediaUploadService.URL_EXTRA);
			String videoUrl = intent.getStringExtra(MediaUploadService.URL_VIDEO_EXTRA);

			// getView is present here since the receiver is only registered between onStart and
			// onStop.
			ViewPager vp = (ViewPager) getView().findViewById(R.id.create_new_ad_view_pager);
			// The service reports a plain file path, made a file URI here; with a video, the
			// picture is its thumbnail and both paths are kept.
			imagePagerAdapter.addBitmap((videoUrl == null) ? (new MediaURLAndType("file://" + url))
					: (new MediaURLAndType("file://" + url, videoUrl)), vp);
			showMediaViews();
		}
	}
}
