package com.melnoza.melnoza.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.abs.EditableItemAdapter;
import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.YesNoDialog;
import com.melnoza.melnoza.fragments.CreateOrEditBoardFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.LocationStringGetter;

import java.util.ArrayList;
import java.util.List;

// Adapter for the list view of boards
public class NewBoardItemAdapter extends EditableItemAdapter {

	/**
	 * The adapter inflates with this context, and the edit button casts it to Activity, so it must
	 * be an Activity for editing to work.
	 */
	private Context context;
    private final TAction<Board> onBoardLayoutClick;
    private final TAction<Board> onEmptyPostLayoutClick;
	private List<Board> boards;

    /**
     * Stay null unless the six-argument constructor is used. Every address lookup in getView
     * receives them as given.
     */
    private Double forcedLat = null;
    private Double forcedLon = null;
    /**
     * A snapshot of all boards that filter rebuilds from. It is a separate list holding the same
     * Board objects, so clearing boards in filter leaves it intact.
     */
    private List<Board> originalList = new ArrayList<Board>();

    /**
     * Replaces the shown list by reference and re-snapshots it for filter. It does not notify the
     * list; the caller has to trigger the redraw.
     */
    public void refreshBoards(List<Board> refreshedBoards){
        boards = refreshedBoards;
        originalList = new ArrayList<Board>();
        for (Board b: refreshedBoards) {
            originalList.add(b);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////
	public NewBoardItemAdapter(Context context, List<Board> boards, TAction<Board> onBoardLayoutClick, TAction<Board> onEmptyPostLayoutClick) {
        super(context);
		this.context = context;
		// The caller's list is kept by reference, so filter and delete change that list too.
		this.boards = boards;
        // An empty list gives an empty adapter. A null list throws here.
        for (Board b: boards) {
            originalList.add(b);
        }
        // onBoardLayoutClick is called without a null check in getView, so it must be non-null.
        // onEmptyPostLayoutClick may be null.
        this.onBoardLayoutClick = onBoardLayoutClick;
        this.onEmptyPostLayoutClick = onEmptyPostLayoutClick;
	}

    public NewBoardItemAdapter(Context context,Double lat, Double lon,  List<Board> boards, TAction<Board> onBoardLayoutClick, TAction<Board> onEmptyPostLayoutClick) {
        // Delegates first so the snapshot and callbacks are set before the forced coordinates are
        // stored.
        this(context, boards, onBoardLayoutClick, onEmptyPostLayoutClick);
        forcedLat = lat;
        forcedLon = lon;
    }

	// The conatiner of the items to display , prevents calling findViewById on every getView()
	public static class ViewHolderItem {
		TextView boardTitle;
		ImageView boardImage;
		TextView addressTextView;
		TextView adItemText;
		ImageView adImage;
		RelativeLayout boardItemLayout;
		ToggleButton favoriteButton;
		ImageView iconBoardLocation;
        RelativeLayout movingLayout;
        LinearLayout fullPostLayout;
        RelativeLayout emptyPostLayout;
        RelativeLayout emptyPrivatePostLayout;
        LinearLayout editControlLayout;
        ImageButton editControlButtonEdit;
        ImageButton editControlButtonDelete;

	}

	///////////////////////////////////////////////////////////////////////////
	// getView -> build a board row item
	//////////////////////////////////////////////////////////////////////////
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        // The Container Item
        final ViewHolderItem viewHolder;

        // check if the view already exists if so, no need to inflate and findViewById again!
        if (convertView != null && (convertView.getTag() instanceof  ViewHolderItem)) {

            // Get the container object
            viewHolder = (ViewHolderItem) convertView.getTag();

        } else {

            // Inflate the layout according to the view type
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView attaches the returned row itself. Passing
            // parent still applies its layout params.
            convertView = inflater.inflate(R.layout.board_row_item, parent, false);

            // Create the container to be used next time (because of recycling)
            viewHolder = new ViewHolderItem();
            // Get the board title text view
            viewHolder.boardTitle = (TextView) convertView.findViewById(R.id.board_item_title);
            viewHolder.boardImage = (ImageView) convertView.findViewById(R.id.board_item_image);
            // Get the address text view
            viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.board_item_address);
            // get the first ad text item
            viewHolder.adItemText = (TextView) convertView.findViewById(R.id.board_item_ad_text);
            // get the first ad image item
            viewHolder.adImage = (ImageView) convertView.findViewById(R.id.board_item_ad_image);
            viewHolder.boardItemLayout = (RelativeLayout) convertView.findViewById(R.id.board_item_layout);
            viewHolder.favoriteButton = (ToggleButton) convertView.findViewById(R.id.board_row_item_favorites_button);
            viewHolder.iconBoardLocation = (ImageView) convertView.findViewById(R.id.icon_board_location);
            // Same id as boardItemLayout, so movingLayout and boardItemLayout are one view.
            // getMovableLayoutId returns this id as well.
            viewHolder.movingLayout = (RelativeLayout) convertView.findViewById(R.id.board_item_layout);
            viewHolder.editControlLayout = (LinearLayout) convertView.findViewById(R.id.edit_controls_layout);
            viewHolder.editControlButtonEdit = (ImageButton) convertView.findViewById(R.id.edit_controls_edit_btn);
            viewHolder.editControlButtonDelete = (ImageButton) convertView.findViewById(R.id.edit_controls_delete_btn);
            viewHolder.fullPostLayout = (LinearLayout) convertView.findViewById(R.id.full_post);
            viewHolder.emptyPostLayout = (RelativeLayout) convertView.findViewById(R.id.empty_post);
            viewHolder.emptyPrivatePostLayout = (RelativeLayout) convertView.findViewById(R.id.empty_private_post);
            // Store the container with the view for later usage
            convertView.setTag(viewHolder);
        }

        // Get the board from the list
        final Board b = boards.get(position);

        // If board is valid
        if (null != b)
		{
			//  prepare the board item layout for filling in the view (starting with relevant values)
			viewHolder.boardTitle.setText("");
			// Recycled rows still show the previous board's text. "..." stays until the address
			// callback posts a result.
			viewHolder.addressTextView.setText("...");
			viewHolder.adItemText.setText("");

			viewHolder.iconBoardLocation.setVisibility(View.VISIBLE);

            // if board is default board hide the button
            viewHolder.favoriteButton.setVisibility(b.isDefault() == true || b.isHereAndNow() == true? View.GONE : View.VISIBLE );
			// Set a listener for the on board click
			viewHolder.boardItemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Runs with no null check, so the callback given to the constructor must not
					// be null.
					onBoardLayoutClick.execute(b);
				}
			});
			
			//  Set the board title
			viewHolder.boardTitle.setText(b.getTitle());

            // The full, empty and private-empty layouts are mutually exclusive. Every branch sets
            // all three, because a recycled row may have any of them visible.
            if (b.getAd() != null)
            {
                viewHolder.fullPostLayout.setVisibility(View.VISIBLE);
                viewHolder.emptyPostLayout.setVisibility(View.GONE);
                viewHolder.emptyPrivatePostLayout.setVisibility(View.GONE);
                //  Set the ad descriotion
                viewHolder.adItemText.setText(b.getAd().getTitle());
            }
            else // if the board has no ad
            {
                // if the board is not public
                if (!b.isEveryBodyCanPostAnAd())
                {
                    // Posting on a non-public board is offered only to its owners. getOwners() and
                    // each owner's id must be non-null, or this loop throws.
                    boolean amIOwner = false;
                    for (User user : b.getOwners()
                         ) {
                        if (user.getId().equals(LoginManager.getUserId(context)))
                        {
                            amIOwner = true;
                            break;
                        }
                    }
                    // Show a message that board is private
                    if (!amIOwner)
                    {
                        // Show a message that board is private
                        viewHolder.fullPostLayout.setVisibility(View.GONE);
                        viewHolder.emptyPrivatePostLayout.setVisibility(View.VISIBLE);
                        viewHolder.emptyPostLayout.setVisibility(View.GONE);
                    }
                    else // show post a new ad layout
                    {
                        viewHolder.fullPostLayout.setVisibility(View.GONE);
                        viewHolder.emptyPrivatePostLayout.setVisibility(View.GONE);
                        viewHolder.emptyPostLayout.setVisibility(View.VISIBLE);

                        viewHolder.emptyPostLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Here-and-now boards never open the post flow. Posting also needs
                                // a non-null, non-empty login token; otherwise the click does
                                // nothing.
                                if (onEmptyPostLayoutClick != null && b.isHereAndNow() == false) { //  if connected
                                    if (LoginManager.getToken(context) != null && LoginManager.getToken(context).isEmpty() == false) {
                                        onEmptyPostLayoutClick.execute(b);   // Call the callback method
                                    }
                                }
                            }
                        });
                    }
                }
                else
                {   // show post a new ad layout
                    viewHolder.fullPostLayout.setVisibility(View.GONE);
                    viewHolder.emptyPrivatePostLayout.setVisibility(View.GONE);
                    viewHolder.emptyPostLayout.setVisibility(View.VISIBLE);
                    // Created on the thread running getView, so the blocked-board Toast is posted
                    // back to that thread.
                    final Handler handler = new Handler();
                    viewHolder.emptyPostLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // check if board is blocked
                            if (b != null && BoardControllerApi.getBlockedBoards() != null)
                            {
                                // A board whose id matches a blocked board shows the Toast. The
                                // return then stops the post flow before the login check.
                                for (Board bl: BoardControllerApi.getBlockedBoards()  ) {
                                    if (bl.getId() != null && bl.getId().equals(b.getId()))
                                    {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, context.getString(R.string.new_board_item_adapter_blocked_txt), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        return;
                                    }
                                }
                            }

                            // Only a logged in user can post
                            if (onEmptyPostLayoutClick != null && b.isHereAndNow() == false) { //  if connected
                                if (LoginManager.getToken(context) != null && LoginManager.getToken(context).isEmpty() == false) {
                                    onEmptyPostLayoutClick.execute(b);   // Call the callback method
                                }
                            }
                        }
                    });
                }
            }


            // Created on the thread running getView. The location callbacks post their text
            // through it so the TextView is only touched on that thread.
            final Handler handler = new Handler();

            // if board has no location
            if (b.getLat() == 0 && b.getLon() == 0)
            {
                // Coordinates of exactly 0,0 count as "no location", so only the short location
                // string built from forcedLat/forcedLon is shown.
                final ViewHolderItem item =  viewHolder;

                //  Set the board address / location (API call)
                LocationStringGetter.getMyShortLocationString(forcedLat, forcedLon, new TAction<String>() {
                    @Override
                    public void execute(final String locationString) {
                        //  invoke the UI change
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //  Set the address
                                item.addressTextView.setText(locationString);
                            }
                        });
                    }
                });
            }
            else
            {
                // The row is tagged with the board id so the callback below can tell whether the
                // row still shows this board when the result arrives.
                viewHolder.addressTextView.setTag(b.getId());

                final ViewHolderItem item = viewHolder;

                //  Set the board address / location (API call)
                LocationStringGetter.getLocationString(forcedLat, forcedLon, b, new TAction<String>() {
                    @Override
                    public void execute(final String locationString) {
                        //  invoke the UI change
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the row was rebound to another board in the meantime, its tag
                                // holds that board's id and the stale text is dropped. The result
                                // is HTML, hence Html.fromHtml.
                                if (item.addressTextView.getTag().equals(b.getId()) == true)
                                    item.addressTextView.setText(Html.fromHtml(locationString));
                            }
                        });
                    }
                });
            }

			// Set the status of the favorites button
			viewHolder.favoriteButton.setChecked(new FavoriteManager().isBoardFavorite(context, b));

            // Set the favorite button click listener
            viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
     				//	Add or remove the board from favorites
					new FavoriteManager().addRemoveBoardFromFavorites(context, b);
				}
			});


            // first reset
            viewHolder.adImage.setImageBitmap(null);
            // Cleared so a recycled row does not keep the previous board's URL tag. The tag is set
            // again only when a picture URL is loaded.
            viewHolder.boardImage.setTag(null);
			// Show the board picture
            if (b.getPicUrl() != null && b.getPicUrl().equals("null") == false)
            {
                // Load the placeholder pic to prevent adapter image recycling
                viewHolder.boardImage.setImageResource(R.drawable.board_pic_frame_placeholder);
                // Set a tag to keep position
                viewHolder.boardImage.setTag(b.getPicUrl());
                // Load the image from network cache if already loaded
                ImageLoaderUtils.loadImageToImageViewWithFixedSizeComapareTag(viewHolder.boardImage, b.getPicUrl(), null);
            }
            else
            {
                // Set default pic as placeholder
                viewHolder.boardImage.setImageResource(R.drawable.deafult_board_pic);
            }

            // reset first
            viewHolder.adImage.setTag(null);

			// Show the board first ad logo
			if (b.getAd() != null && b.getAd().getPhotoUrls() != null && b.getAd().getPhotoUrls().size() > 0)
            {
                // Load the first photo
                String photoUrl = b.getAd().getPhotoUrls().get(0).getImageUrl();

                // Load the placeholder pic to prevent adapter image recycling
                viewHolder.adImage.setImageResource(R.drawable.post_pic_placeholder);
                // Set a tag to keep position
                viewHolder.adImage.setTag(photoUrl);
                // Load the image from network cache if already loaded
                ImageLoaderUtils.loadImageToImageViewWithFixedSizeComapareTag(viewHolder.adImage, photoUrl, null);
            }
            else
            {
                // Set default pic as placeholder
                viewHolder.adImage.setImageResource(R.drawable.deafult_post_pic);
            }

            // show\hide option buttons
            setMovableLayoutOptions(viewHolder.movingLayout, viewHolder.editControlLayout);
            // Action for delete
            final ViewHolderItem item = viewHolder;
            // The delete captures the position this row was bound at, not the board's current
            // index.
            viewHolder.editControlButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performBoardDelete(item, b, position);
                }
            });
            // Action for edit button
            viewHolder.editControlButtonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hide edit layout and call code
                    onEditControlEditClicked(item.movingLayout, new Action() {
                        @Override
                        public void execute() {
                            // The cast requires the adapter's context to be an Activity, or this
                            // throws ClassCastException.
                            FragmentLoader.loadAndPushBack((Activity) context, new CreateOrEditBoardFragment(b));
                        }
                    });
                }
            });
		}

		return convertView;
	}

    @Override
    public int getCount() {
        // Counts the current, possibly filtered, list rather than originalList.
        return boards.size();
    }

    @Override
    public Object getItem(int position) {
        return boards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change after filter or delete and are not stable.
        return position;
    }

    /**
     * Rebuilds boards in place from the snapshot, matching a case-insensitive substring of the
     * title. An empty string matches every title and restores the full list. s and every title
     * must be non-null.
     */
    public void filter(String s) {
        boards.clear();
        for (Board board: originalList)
        {
            if (board.getTitle().toLowerCase().contains(s.toLowerCase()))
            {
                boards.add(board);
            }
        }
        notifyDataSetChanged();
    }

	@Override
	public int getMovableLayoutId() {
		// Id of the layout the base class moves to reveal the edit controls; the same view as
		// boardItemLayout.
		return R.id.board_item_layout;
	}

    /**
     * Sequence: hide the edit controls, ask for confirmation, show progress, delete on the server,
     * then update the list or show an error.
     */
    private void performBoardDelete(ViewHolderItem viewHolder, final Board board,  final int position) {
        // Created on the click's thread so the server callbacks post back to it.
        final Handler handler = new Handler();
        // hide edit layout and call code
        onEditControlDeleteClicked(viewHolder.movingLayout, new Action() {
            @Override
            public void execute() {

                // Built before the confirmation but shown only after "yes", so cancelling never
                // displays it.
                final ProgressDialog pd = new ProgressDialog(context);
                pd.setTitle("Melnoza");
                pd.setMessage(context.getString(R.string.new_board_item_adapter_deleting_header_txt));

                // Showing the yes no dialog
                new YesNoDialog(context, context.getString(R.string.new_board_item_adapter_are_you_sure_txt), new Action() {
                    @Override
                    public void execute() {
                        // Notify flurry
                        FlurryManager.sendActionEvent("Delete Board", null);
                        pd.show();

                        // Call server api
                        new BoardControllerApi().deleteABoard(LoginManager.getToken(context), board.getId(), new Action() {
                            @Override
                            public void execute() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // manually clear the Y scroll position cache for this board adapter view
                                        MyProfileFragment.clearAllLastListViewY();
                                        // Clears the profile's saved scroll positions first, then
                                        // removes by the position captured at bind time, and from
                                        // the filter's snapshot as well. The dialog is dismissed
                                        // before the redraw.
                                        boards.remove(position);
                                        originalList.remove(board);
                                        pd.dismiss();
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }, new TAction() {
                            @Override
                            public void execute(Object param) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ErrorDialog(context, context.getString(R.string.new_board_item_adapter_error_txt)).show();
                                        // On failure the board stays in the list. The redraw
                                        // re-binds its row.
                                        notifyDataSetChanged();
                                        pd.dismiss();
                                    }
                                });
                            }
                        });
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        // "No" keeps the board and just redraws the list.
                        notifyDataSetChanged();
                    }
                }).show();
             }
        });
    }
}
