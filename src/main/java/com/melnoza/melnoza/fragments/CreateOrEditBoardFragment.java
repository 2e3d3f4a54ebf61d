/*
 * Runs the screen for creating a board or editing an existing one, and sends the result to the
 * server through BoardControllerApi. The Board constructor only stores an Action; onStart runs it
 * once, after the view exists, to fill the form from that board, while a new board instead gets
 * the device location and its geocoded address. The form's location, address and uploaded picture
 * path are kept in the toSend* fields and picToUpload, which the location picker, the geocoding
 * callbacks and the upload broadcast receiver write. Choosing a picture goes through
 * MultiSourceMediaSetter, then MediaUploadService, then a broadcast back to the receiver
 * registered between onStart and onStop. The right action bar button validates the form and calls
 * createBoardInServer, which shows a progress dialog until the server callback hides or dismisses
 * it.
 */
package com.melnoza.melnoza.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.cutom_controls.FlowButtonsCategoriesController;
import com.melnoza.melnoza.cutom_controls.FlowButtonsUsersController;
import com.melnoza.melnoza.cutom_controls.SlidingDatePicker;
import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.NewItemCreated;
import com.melnoza.melnoza.dialogs.SelectLocationDialogActivity;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.fragments.home.HomeFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.LocationPickListener;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.outerservices.GeocodingService;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.pageable.CachcablePagableGetBoardsInLocation;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.service.MediaUploadService;
import com.melnoza.melnoza.utils.ActionBarSetter;
import com.melnoza.melnoza.utils.FlowButtonControllerUtil;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.LocationStringGetter;
import com.melnoza.melnoza.utils.MultiSourceMediaSetter;
import com.melnoza.melnoza.utils.NullVerifier;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Being NonBackstackable and a LocationPickListener, this fragment receives picks from
 * SelectLocationDialogActivity through onLocationPicked.
 */
public class CreateOrEditBoardFragment extends BaseHomeFragment implements
		LocationPickListener, NonBackstackable {
	public static final int ACTIVITY_SELECT_IMAGE = 4096;
	public static final int ACTIVITY_SELECT_VIDEO = 2;
	public static final int ACTIVITY_SELECT_CAMERA = 4097;
	public static final int ACTIVITY_SELECT_CAMERA_VIDEO = 3;

	/**
	 * Created in onResume, and only when the view holds the tags control; the save flow, the
	 * progress callbacks and the upload receiver all show, retitle or hide this same dialog.
	 */
	private ProgressDialog pd;

	/**
	 * Registered in onStart and unregistered in onStop, so upload results reach the form only
	 * while the fragment is started.
	 */
	CreateOrEditBoardBroadcastReciever createOrEditBoardBroadcastReciever = new CreateOrEditBoardBroadcastReciever();

	/**
	 * Stays null until a picture upload succeeds; the receiver then stores the local file path
	 * here, and both create and edit send it as the picture.
	 */
	private String picToUpload = null;
	/**
	 * Stays 0 until a board, the device location or the location picker supplies a value.
	 */
	private double toSendLat = 0;
	private double toSendLon = 0;

	private String toSendAddress = "";
	
	/**
	 * Set once initAction has run, so a later onStart does not fill the form from the board again
	 * and overwrite the user's edits.
	 */
	boolean isSaveState = false;

	/**
	 * -1 means the Board constructor was used and initAction has not run yet, 0 means create mode,
	 * and a positive value is the id of the board being edited.
	 */
	private long boardId = -1;
	private Action initAction = null;

	List<User> owners = new ArrayList<User>();

	/**
	 * Create mode: boardId 0 keeps isInEdit false and makes onCreateView report the "Create" mode.
	 */
	public CreateOrEditBoardFragment() {
		super();
		this.boardId = 0;
		this.initAction = null;
	}

	/**
	 * Edit mode: the form can only be filled once getView() returns a view, so the work is put
	 * into an Action that onStart runs.
	 */
	public CreateOrEditBoardFragment(final Board board) {
		this.initAction = new Action() {
			@Override
			public void execute() {
				boardId = board.getId();
				
				if (board.getPicUrl() != null) {
					// Loads the picture asynchronously; the callback checks getView() again, since
					// the fragment may have lost its view by the time the bitmap arrives.
					new ImageLoaderUtils().loadPictureInSampleSize(
							getView().getContext(), board.getPicUrl(),
							new TAction<Bitmap>() {
								@Override
								public void execute(Bitmap param) {
									if (getView() != null) {
										ImageView iv = (ImageView) getView()
												.findViewById(
														R.id.btn_add_board_pic);
										if (iv != null) {
											iv.setImageBitmap(param);
										}
									}
								}
							});
				}

				// Only the board's single category name is added as a group to the tags control.
				if (board.getCategory() != null) {
					Set<String> categoris = new HashSet<String>();
					categoris.add(board.getCategory().getName());
					((FlowButtonsCategoriesController) getView().findViewById(
							R.id.new_board_tags)).addGroup(categoris);
				}

				// Takes the logged-in user out of the owner list, since onResume already adds that
				// user to the owners control.
				if (board.getOwners() != null && board.getOwners().size() > 0) {
					boolean wasFound = false;
					for (User user : board.getOwners()) {
						if (LoginManager.getUserId(MelnozaApplication
								.getContext()) != null
								&& user != null
								&& user.getId() != null
								&& user.getId().equals(LoginManager
										.getUserId(MelnozaApplication
												.getContext()))) {
							// Changes the Board's own owner list, not a copy.
							board.getOwners().remove(user);
							wasFound = true;
						}

						// Stopping right after the remove ends the for-each loop before its
						// iterator runs again, which would otherwise throw
						// ConcurrentModificationException; only the first matching owner is
						// removed.
						if (wasFound) {
							break;
						}
					}

					// If the logged-in user was the only owner, nothing is added.
					if (board.getOwners().size() > 0) {
						((FlowButtonsUsersController) getView().findViewById(
								R.id.new_board_owners)).addGroup(new HashSet(
								board.getOwners()));
					}
				}

				((TextView) getView().findViewById(R.id.board_title_edit))
						.setText(board.getTitle());
				((TextView) getView()
						.findViewById(R.id.text_bord_description)).setText(board
						.getDescription());

				((RadioButton) getView().findViewById(
						R.id.radio_who_can_post_every_one)).setChecked(board
						.isEveryBodyCanPostAnAd());
				((RadioButton) getView().findViewById(
						R.id.radio_who_can_post_creator_only)).setChecked(!board
						.isEveryBodyCanPostAnAd());
				
				// The display-location checkbox keeps its layout default for global boards, since
				// it is disabled below and createBoardInServer sends true for them anyway.
				if (!board.isLocationlessBoard()) {
					((CheckBox) getView().findViewById(
							R.id.new_board_should_display_location))
					.setChecked(board.isShouldDisplayLocation());
				}
				

				((RadioButton) getView().findViewById(R.id.global_radio_btn))
				.setChecked(board.isLocationlessBoard());
				// Gives the same dimmed-local and highlighted-global look that the radio listeners
				// in onStart set, because setChecked here runs before those listeners are
				// attached.
				if (board.isLocationlessBoard()) {
					getView().findViewById(R.id.local_text).setAlpha(0.5f);
					getView().findViewById(R.id.global_text).setAlpha(1f);
					getView().findViewById(R.id.new_board_location_title).setAlpha(0.5f);
					getView().findViewById(R.id.new_board_location_title).setClickable(false);

					getView().findViewById(R.id.new_board_should_display_location).setClickable(false);
					getView().findViewById(R.id.new_board_should_display_location).setAlpha(0.5f);
					
					
					getView().findViewById(R.id.global_info).setAlpha(1f);
					getView().findViewById(R.id.global_info_text).setAlpha(1f);
				}
				

				// A global board sends the device's last known position rather than its stored
				// coordinates.
				if (board.isLocationlessBoard()) {
					toSendLat = LocManager.getInstance()
							.getLastLat();
					toSendLon = LocManager.getInstance()
							.getLastLon();
				} else {
					toSendLat = board.getLat();
					toSendLon = board.getLon();
				}
				
				// With a stored address the label shows it at once; without one, the label says
				// "Loading..." until reverse geocoding answers.
				if (board.getAddress() != null
						&& !board.getAddress().isEmpty()) {
					toSendAddress = board.getAddress();
					((TextView) getView().findViewById(
							R.id.new_board_location_title))
							.setText(toSendAddress);
				} else {
					((TextView) getView().findViewById(
							R.id.new_board_location_title)).setText("Loading...");
					
					// Created while onStart runs on the main thread, so the geocoding callback can
					// post the label update back to that thread.
					final Handler handler = new Handler();
					new GeocodingService().getAddressString(board.getLat(),
							board.getLon(), true, new TAction<String>() {
								@Override
								public void execute(final String param) {
									toSendAddress = param;
									
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											// The view may be gone by the time the address
											// arrives.
											if (getView() != null && getView().findViewById(R.id.new_board_location_title) != null) {
												((TextView) getView().findViewById(
														R.id.new_board_location_title))
														.setText(toSendAddress);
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
				toSendAddress = board.getAddress();
				
				// Removes the cached location string for this board so it is worked out again
				// after the edit.
				LocationStringGetter.clearFromCache(board);
				
				
				SlidingDatePicker showBoardStart = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_start);
				SlidingDatePicker showBoardEnd = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_end);
				// Both dates must be set; turnOnShowDates also sets isDisplayTimeEditted so the
				// end of onStart leaves the dates on.
				if (board.getShowBoardStartTime() != null && board.getShowBoardEndTime() != null) {
					showBoardStart.setDate(board.getShowBoardStartTime());
					showBoardEnd.setDate(board.getShowBoardEndTime());
					
					turnOnShowDates();
				}

			}
		};
	}

	/**
	 * False both before initAction runs (-1) and in create mode (0); for example, a board with id
	 * 57 gives true only once onStart has run initAction.
	 */
	private boolean isInEdit() {
		return boardId > 0;
	}

	/**
	 * Cleared when the user opens the location picker, or by the first pick it blocks.
	 */
	private boolean shouldPreventSelfLocationInEditMode = true;

	/**
	 * In edit mode, an OK'd pick that arrives before the user has opened the picker is dropped, so
	 * the board's own location is kept.
	 */
	private boolean shouldPreventSelfLocation() {
		return isInEdit() && shouldPreventSelfLocationInEditMode;
	}

	@Override
	public FragmentType getFragmentType() {
		return BaseAppFragment.FragmentType.TYPE_CREATE_OR_EDIT_BOARD_DETAILS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_new_board, container, false);
		
		HashMap<String, String> flurryParams = new HashMap<String, String>();
		// Runs before onStart, so a fragment built from a Board still has boardId -1 here and is
		// reported as "Edit", while the no-argument constructor's 0 gives "Create".
		if (this.boardId == -1) {
			flurryParams.put("Mode", "Edit");
		} else if (this.boardId == 0) {
			flurryParams.put("Mode", "Create");
		}
		FlurryManager.sendTimedViewEvent(this, flurryParams);
		
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();

        // preventUnbindDrawables is set just before the picture picker opens and is cleared once
        // the fragment resumes.
        if (preventUnbindDrawables) {
            preventUnbindDrawables = false;
        }

        // When allChildrenDead() is true, a new empty create-board fragment is pushed without a
        // transition.
        if (allChildrenDead()) {
            FragmentLoader.loadAndPushBackNoEffect(getActivity(), new CreateOrEditBoardFragment());
        }


        // Everything below needs the form's controls, so it is skipped when the view or the tags
        // control is missing.
        if (getView() != null && getView().findViewById(R.id.new_board_tags) != null) {
            pd = new ProgressDialog(getView().getContext());

            // Not cancelable, so it stays up until a server or upload callback hides or dismisses
            // it.
            pd.setCancelable(false);

            FlowButtonsCategoriesController tagsController = (FlowButtonsCategoriesController) getView().findViewById(R.id.new_board_tags);
            tagsController.setEditableMode();


            FlowButtonsUsersController usersController = (FlowButtonsUsersController) getView().findViewById(R.id.new_board_owners);
            // Installs the delete-on-tap behaviour on the owner buttons.
            FlowButtonControllerUtil.setupTagOnButtonDeleteBehaviour(getView().getContext(), usersController);

            // the current user is listed as an owner under a placeholder id
            boolean fakeUserFound = false;

            if (!fakeUserFound) {
                User user = new User();
                user.setId(-1L);
                user.setName(LoginManager.getName(getView().getContext()));
                usersController.addNew(user);
            }

            // Called after the placeholder owner is added.
            usersController.setEditableMode();
        }

    }

	@Override
	public void onStart(){
		super.onStart();

		// Registered before initAction runs, so an upload that finishes while the fragment is
		// started still reaches picToUpload.
		MediaUploadService.registerBroadcast(getView().getContext(), createOrEditBoardBroadcastReciever);

		// Runs before the listeners below are attached, so setting the radio buttons here does not
		// fire them.
		if(!isSaveState && initAction != null) {
			initAction.execute();
			isSaveState = true;
		}
		
		// The listeners below need the form's views; without the picture button nothing more is
		// attached.
		if (getView() == null || getView().findViewById(R.id.btn_add_board_pic) == null) {
			return;
		}
		
		if (this.getActivity() != null) {
			// The title depends on isInEdit, which is correct here only because initAction has
			// already set boardId.
			ActionBarSetter.setActionBarWithTextLeftRight(this.getActivity(), (isInEdit()) ? (getResources().getString(R.string.create_or_edit_board_fragment_txt_edit_board)) : (getResources().getString(R.string.create_or_edit_board_fragment_txt_new_board)), getResources().getString(R.string.create_or_edit_board_fragment_txt_cancel), getResources().getString(R.string.create_or_edit_board_fragment_txt_done));
			

			// The left (Cancel) button hides the keyboard and goes back without saving.
			NullVerifier.setOnClickListener(getActivity().findViewById(R.id.action_bar_btn_left), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard(v);
					FragmentLoader.performBackLogic(getActivity());
				}
				
			});
			
		}
		
		 
		getView().findViewById(R.id.btn_add_board_pic)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Set before the picker opens; onResume clears it when the fragment comes
						// back.
						preventUnbindDrawables = true;
						MultiSourceMediaSetter
								.initiatePhotoOnlySelectionSelection(CreateOrEditBoardFragment.this);
					}
				});
		
		getView().findViewById(R.id.new_board_location_title).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SelectLocationDialogActivity
								.setLocationPickListener(CreateOrEditBoardFragment.this);
						startActivityForResult(new Intent(getActivity(),
								SelectLocationDialogActivity.class), 123);
						// Once the user has chosen to pick a location, the edit-mode block in
						// onLocationPicked must stop dropping picks.
						shouldPreventSelfLocationInEditMode = false;
					}
				}

		);
		
		// The right (Done) button is the only path to createBoardInServer shown here.
		if (getActivity() != null) {
			getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					hideKeyboard(v);
					createBoardInServer();
				}
			});
		}
		
		
		
		((RadioButton) getView().findViewById(R.id.local_radio_btn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Local mode lets the location label and the display-location checkbox be used,
				// and dims them again when local is unchecked.
				if (isChecked) {
					getView().findViewById(R.id.local_text).setAlpha(1f);
					getView().findViewById(R.id.new_board_location_title).setAlpha(1f);
					getView().findViewById(R.id.new_board_location_title).setClickable(true);
					
					getView().findViewById(R.id.new_board_should_display_location).setClickable(true);
					getView().findViewById(R.id.new_board_should_display_location).setAlpha(1f);
					
				} else if (!isChecked) {
					getView().findViewById(R.id.local_text).setAlpha(0.5f);
					getView().findViewById(R.id.new_board_location_title).setAlpha(0.5f);
					getView().findViewById(R.id.new_board_location_title).setClickable(false);
					
					getView().findViewById(R.id.new_board_should_display_location).setClickable(false);
					getView().findViewById(R.id.new_board_should_display_location).setAlpha(0.5f);
				}
			}
		});
		
		((RadioButton) getView().findViewById(R.id.global_radio_btn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When global is unchecked, the info text is also hidden, so it never stays
				// visible while dimmed.
				if (isChecked) {
					getView().findViewById(R.id.global_text).setAlpha(1f);
					
					getView().findViewById(R.id.global_info).setAlpha(1f);
					getView().findViewById(R.id.global_info_text).setAlpha(1f);
				} else if (!isChecked) {
					getView().findViewById(R.id.global_text).setAlpha(0.5f);
					
					getView().findViewById(R.id.global_info).setAlpha(0.5f);
					getView().findViewById(R.id.global_info_text).setAlpha(0.5f);
					
					getView().findViewById(R.id.global_info_text).setVisibility(View.INVISIBLE);
				}
			}
		});
		
		getView().findViewById(R.id.global_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The info text only toggles while the global option is selected.
				if (((RadioButton) getView().findViewById(R.id.global_radio_btn)).isChecked()) {
					if (getView().findViewById(R.id.global_info_text).getVisibility() == View.VISIBLE) {
						getView().findViewById(R.id.global_info_text).setVisibility(View.INVISIBLE);
					} else {
						getView().findViewById(R.id.global_info_text).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		// Only a new board starts from the device's current location; an edited board keeps the
		// location set by initAction.
		if (!isInEdit()) {
			new LocationGetter().get(getActivity(), new LocationGetter.LocationAction() {
				
				@Override
				public void execute(final double lat, final double lon) {
					try {
						new GeocodingService().getAddressString(lat, lon,
								true, new TAction<String>() {
									@Override
									public void execute(final String address) {
										getActivity().runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												// If the user has already picked a location, the
												// late automatic result does not overwrite it;
												// isAddressEditted false makes onLocationPicked send
												// an empty address while the label shows the
												// geocoded text.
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
					} catch (NullPointerException e) {

					}
				}
			});
		}
		
		
		// Tapping either date picker turns the show-dates section on.
		final Action turnOnShowAction = new Action() {
			
			@Override
			public void execute() {
				turnOnShowDates();
			}
		};
		
		SlidingDatePicker showBoardStart = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_start);
		SlidingDatePicker showBoardEnd = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_end);
		
		showBoardStart.setOnClickAction(turnOnShowAction);
		showBoardEnd.setOnClickAction(turnOnShowAction);
		
		// Dates that are on (a board's own, or picked before another screen) stay on.
		if (!isDisplayTimeEditted) {
			turnOffShowDates();
		}
	}
	
	/**
	 * The clear button's visibility and the section's alpha carry the on/off state: validateFields
	 * reads the visibility and createBoardInServer reads the alpha.
	 */
	private void turnOnShowDates() {
		View clear = getView().findViewById(R.id.create_new_board_show_dates_clear);
		
		clear.setVisibility(View.VISIBLE); 
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				turnOffShowDates();
			}
		});
		
		// Exactly 1, because createBoardInServer sends dates only when this alpha equals 1.
		getView().findViewById(R.id.create_new_ad_show_dates_layout).setAlpha(1);
		// Set so a later onStart keeps the dates on instead of turning them off.
		isDisplayTimeEditted = true;
	}
	
	/**
	 * Reverses turnOnShowDates: the clear button is hidden and the section is dimmed to 0.3.
	 */
	private void turnOffShowDates() {
		SlidingDatePicker showAdStart = (SlidingDatePicker) getView().findViewById(R.id.new_ad_show_ad_start);
		SlidingDatePicker showAdEnd = (SlidingDatePicker) getView().findViewById(R.id.new_ad_show_ad_end);
		
		if (showAdStart != null) {
			showAdStart.close();
		}
		
		if (showAdEnd != null) {
			showAdEnd.close();
		}
		
		// With the clear button GONE, validateFields skips the date-order check.
		getView().findViewById(R.id.create_new_board_show_dates_clear).setVisibility(View.GONE);
		// Any alpha other than 1 makes createBoardInServer send null for both dates.
		getView().findViewById(R.id.create_new_ad_show_dates_layout).setAlpha(0.3f);
		
		isDisplayTimeEditted = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Matches the registration in onStart.
		MediaUploadService.unregisterReciever(getView().getContext(),
				createOrEditBoardBroadcastReciever);
	}

	@Override
	public View getRootView() {
		return getView().findViewById(R.id.create_new_board_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// Media results are handled only while the picture button is on screen.
		if (getActivity()  != null && (ImageView) getActivity().findViewById(R.id.btn_add_board_pic) != null) {
			MultiSourceMediaSetter.onActivityResultURL(getActivity(),
				(ImageView) getActivity().findViewById(R.id.btn_add_board_pic), 
				requestCode, resultCode, data, new TAction<MediaURLAndType>() {
					@Override
					public void execute(MediaURLAndType param) {
						
						// The chosen image goes to MediaUploadService; its broadcast then sets the
						// preview and picToUpload.
						if (getView() != null && getView().getContext() != null && param != null) {
							MediaUploadService.startService(getView().getContext(), 
								param.getImageUrl(), MediaUploadService.TYPE_BOARD_PHOTO_SCALE_ONLY);
						}
					}
				});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reads the form, clears cached board lists and sends a create request (null id) or an edit
	 * request (boardId); the two paths differ only in dialog text and in what happens on success.
	 */
	public void createBoardInServer() {


		// These flags and cache clears run before validation, so they take effect even when
		// validation then shows an error and nothing is sent.
		RuntimeStatusManager.setFromBack(false);
		FragmentLoader.setPreventRisingBackFlag(true);


		final String title = ((TextView) getView().findViewById(
				R.id.board_title_edit)).getText().toString();

		final String description = ((TextView) getView().findViewById(
				R.id.text_bord_description)).getText().toString();

		final boolean everyBodyCanPost = ((RadioButton) getView().findViewById(
				R.id.radio_who_can_post_every_one)).isChecked();
		
		final boolean isLocationlessBoard = ((RadioButton) getView().findViewById(
				R.id.global_radio_btn)).isChecked();
		
		SlidingDatePicker showBoardStart = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_start);
		SlidingDatePicker showBoardEnd = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_end);
		
		// Dates are included only when turnOnShowDates left the section at alpha 1; the 0.3 set by
		// turnOffShowDates means no dates.
		boolean withShow =(getView().findViewById(R.id.create_new_ad_show_dates_layout).getAlpha() == (float) 1);
		
		
		final boolean shouldDisplayLocation;
		
		// A global board always sends true for showing its location, whatever the checkbox says.
		if (isLocationlessBoard) {
			shouldDisplayLocation = true;
		} else {
			shouldDisplayLocation = ((CheckBox) getView().findViewById(
					R.id.new_board_should_display_location)).isChecked();
		}
		
		// Taken from the owners control, so it includes the placeholder owner that onResume adds.
		final Set<User> owners = ((FlowButtonsUsersController) getView()
				.findViewById(R.id.new_board_owners)).getGroup();

		final Long categoryId = ((FlowButtonsCategoriesController) getView()
				.findViewById(R.id.new_board_tags)).getCategoryId();
		
		// Clears cached profile and home board data so those screens load again after the save.
		MyProfileFragment.clearCache();
		HomeFragment.setIsFromRefresh(true);
		HomeFragment.clearLatLon();
	    CachcablePagableGetBoardsInLocation.clearAfter();

		// Edit mode: on success the screen goes back and the item dialog opens; on failure an
		// error dialog opens; both then hide the progress dialog.
		if (isInEdit()) {
			if (validateFields(this.getActivity(), title)) {
				pd.setTitle("Updating " + title + "...");
				pd.show();

				FlurryManager.sendActionEvent("Update Board", null);
				
			
				// The date pickers are read only when withShow is true; otherwise both dates are
				// sent as null.
				new BoardControllerApi().createOrEditBoard(
						LoginManager.getToken(getActivity()), 
						boardId, //board id
						picToUpload, //pic url-s to upload 
						title, //title
						description,//description 
						toSendLat,//lat 
						toSendLon,//lon
						toSendAddress, // address
						everyBodyCanPost, //everybody can post 
						shouldDisplayLocation, //should display location 
						categoryId, //category id 
						owners, //owners
						isLocationlessBoard,
						(withShow) ? (showBoardStart.getDate()) : (null), 
								(withShow) ? (showBoardEnd.getDate()) : (null),
						new TAction<Board>() {

							@Override
							public void execute(final Board board) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Goes back before opening the dialog, so the dialog opens
										// over the previous screen.
										getActivity().onBackPressed();

										new NewItemCreated(getActivity(),
												board, (isInEdit())).show();

										pd.hide();
									}
								});
							}
						}, new Action(){
							@Override
							public void execute() {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new ErrorDialog(
												getActivity(),
												MelnozaApplication.getContext().getString(R.string.create_or_edit_board_fragment_txt_error_update_board)).show();
										pd.hide();
									}
								});
							}
						}, new TAction<Float>() {
							@Override
							public void execute(final Float param) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Values from 0 to 100 are shown as percent after
										// truncation, so 42.7 gives "Updating 42%"; any other
										// value shows the title text instead.
										if (param.longValue() >= 0 && param.longValue() <= 100) {
											pd.setTitle("Updating " + param.longValue() + "%");
										} else {
											pd.setTitle("Updating " + title + "...");
										}
										
									}
								});
							}
						});
			}
		} else {
			// Create mode: on success the new board's ads list is pushed and the item dialog
			// opens; this path dismisses the progress dialog instead of hiding it.
			if (validateFields(getActivity(), title)) {
				// If the progress dialog cannot be shown, the error is logged and nothing is sent
				// to the server.
				try {
					pd.setTitle("Creating " + title + "...");
					pd.show();
				} catch (Exception e) {
					RLog.d("OW", "Some Error At creating board : "
							+ (e != null ? e.getMessage() : ""));
					return;
				}
				
				FlurryManager.sendActionEvent("Create Board", null);
				
				// A null board id makes this a create request.
				new BoardControllerApi().createOrEditBoard(
						LoginManager.getToken(getActivity()), 
						null, //board id
						picToUpload, //pic url-s to upload 
						title, //title
						description,//description 
						toSendLat,//lat 
						toSendLon,//lon 
						toSendAddress, // address
						everyBodyCanPost, //everybody can post 
						shouldDisplayLocation, //should display location 
						categoryId, //category id 
						owners, //owners
						isLocationlessBoard,
						(withShow) ? (showBoardStart.getDate()) : (null), 
								(withShow) ? (showBoardEnd.getDate()) : (null),
						new TAction<Board>() {
							@Override
							public void execute(final Board board) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Always true on this path, since a create request is only
										// sent when isInEdit is false.
										if(isInEdit() == false){
											FragmentLoader.loadAndPushBack(getActivity(), 
												new AdsInBoardListFragment(board));											
										}
										
										new NewItemCreated(getActivity(),
												board, (isInEdit())).show();

										pd.dismiss();
									}
								});
							}
						}, new Action(){
							@Override
							public void execute() {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new ErrorDialog(
												getActivity(),
												MelnozaApplication.getContext().getString(R.string.create_or_edit_board_fragment_txt_error_creating_board)).show();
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
										if (param.longValue() >= 0 && param.longValue() <= 100) {
											pd.setTitle("Creating " + param.longValue() + "%");
										} else {
											pd.setTitle("Creating " + title + "...");
										}
										
									}
								});
							}
						});
			}
		}
	}

	/**
	 * Only an OK'd pick changes state; a pick without OK is ignored.
	 */
	@Override
	public void onLocationPicked(double lat, double lon, String name, boolean isAddressEditted, boolean isOkPressed) {
		if (isOkPressed) {
			// The blocked pick also clears the flag, so in edit mode only the first early pick is
			// dropped.
			if (shouldPreventSelfLocation()) {
				shouldPreventSelfLocationInEditMode = false;
				return;
			}
			
			toSendLat = lat;
			toSendLon = lon;
			
			// Only an address the user typed is sent; a picked or geocoded name shows on the
			// label, but an empty address is sent with it.
			if (isAddressEditted) {
				toSendAddress = name;
			} else {
				toSendAddress = "";
			}
			
			
			// The coordinates are stored even when there is no view; only the label and
			// isLocationPeaked need it.
			if (getView() != null && getView().findViewById(R.id.new_board_location_title) != null) {
				((TextView) getView().findViewById(
						R.id.new_board_location_title)).setText(name);
				
				// Stops the automatic location lookup in onStart from replacing this pick.
				isLocationPeaked = true;
			}
			
		}
	}
	
	/**
	 * Set only when a pick reached the label; read by the automatic location callback.
	 */
	private boolean isLocationPeaked = false;
	/**
	 * Set and cleared only by turnOnShowDates and turnOffShowDates; read at the end of onStart.
	 */
	private boolean isDisplayTimeEditted = false;

	/**
	 * Returns false and shows one error dialog for a missing title or for dates in the wrong
	 * order; otherwise returns true.
	 */
	private boolean validateFields(Context context, String title) {
		
		boolean isValid = false;
		
		SlidingDatePicker showBoardStart = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_start);
		SlidingDatePicker showBoardEnd = (SlidingDatePicker) getView().findViewById(R.id.new_board_show_board_end);		
		View clear = getView().findViewById(R.id.create_new_board_show_dates_clear);
				
		// A null or empty title fails first, whatever the dates are.
		if (title == null || title.isEmpty()) {
			new ErrorDialog(context, context.getString(R.string.create_or_edit_board_fragment_txt_no_title_entered)).show();
		} else if (clear.getVisibility() == View.GONE || (showBoardStart.getDate().getTime() / 1000 <= showBoardEnd.getDate().getTime() / 1000)) {
			// Passes when the dates are off (clear button GONE) or when start is not after end in
			// whole seconds; for example 10:00:00.900 and 10:00:00.100 both give the same second
			// and pass.
			isValid = true;
		} else {
			// Reached only when the dates are on and start is at least one whole second after end.
			new ErrorDialog(context, context.getString(R.string.create_or_edit_board_fragment_dates_not_valid)).show();
		}
		
		return isValid;
	}

	/**
	 * In create mode the menu's plus button shows its pressed image; edit mode leaves it
	 * unchanged.
	 */
	@Override
	protected void turnOnRelevantButton() {
		if (getActivity() == null) {
			return;
		}
		
		// Depends on boardId, so before initAction runs a board-built fragment still counts as not
		// in edit.
		if (!isInEdit()) { 			
			ImageButton plus = ((ImageButton) getActivity().findViewById(
					R.id.menu_btn_plus));
			
			plus.setImageResource(R.drawable.btn_plus_pressed);
		}
	}

	protected void hideKeyboard(View view) {
		if (getView() != null && getView().getContext() != null) {
			InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the tapped view's window token, which is the window the keyboard belongs to.
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * The upload service broadcasts the local file path under "url". It becomes the preview image
	 * and the picToUpload value sent with the board, and the progress dialog is hidden. A failed
	 * scale keeps the picture chosen before.
	 */
	private class CreateOrEditBoardBroadcastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The success extra defaults to false, so a broadcast without it counts as failed.
        	if (!intent.getBooleanExtra(MediaUploadService.SUCCESS_EXTRA, false)) {
        		pd.hide();
        		return;
        	}
        	String url = intent.getStringExtra(MediaUploadService.URL_EXTRA);

        	RLog.d("AAAAAAAABBBBB", "--->" + url);

    		ImageView iv = (ImageView) getView().findViewById(
    				R.id.btn_add_board_pic);
    		
    		ImageLoaderUtils.loadImageToImageViewWithFixedSize(iv,
    				"file://" + url);
    		
    		// createBoardInServer reads this path on the next save.
    		picToUpload = url;
			
			pd.hide();
        }


    }
}
