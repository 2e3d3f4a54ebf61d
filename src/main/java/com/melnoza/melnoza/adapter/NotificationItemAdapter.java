package com.melnoza.melnoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.NotificationShadow;
import com.melnoza.melnoza.utils.DateUtils;
import com.melnoza.melnoza.utils.ImageLoaderUtils;

import java.util.Date;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Adapter for the list view of all the notifications.
 */
public class NotificationItemAdapter extends BaseAnimatedAdapter {

	/**
	 * May be null. Opening a linked object checks it before use.
	 */
	private final TAction<BaseAppFragment> fragmentLoadAction;
	private Context context;
	private final List<NotificationShadow> notificationShadows;
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////////
	public NotificationItemAdapter(Context context, List<NotificationShadow> notifications, TAction<BaseAppFragment>  fragmentLoadAction) {
        super();
		this.context = context;
		// Held by reference; changes to the caller's list show after notifyDataSetChanged.
		notificationShadows = notifications;
		this.fragmentLoadAction = fragmentLoadAction;
	}

	// The conatiner of the items to display , prevents calling findViewById on every getView()
	public static class ViewHolderItem {
		TextView titleTextView;
		TextView messageTextView;
		TextView timeAgoTextView;
		ImageView notificationImage;
		RelativeLayout mainLayout;
	}

	///////////////////////////////////////////////////////////////////////////
	// getView -> build a NotificationItem
	//////////////////////////////////////////////////////////////////////////
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Reuse only checks for null, so every recycled view must carry a ViewHolderItem tag from
		// this adapter.
		ViewHolderItem viewHolder = null;
		if (convertView == null ) {
			//  inflate the layout
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.notification_row_item, parent, false);

			// Create the container to be used next time (because of recycling)
			viewHolder = new ViewHolderItem();
			// Get the title text view
			viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.notification_item_title);
			// Get the message text view
			viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.notification_item_message);
			// Get the time ago text view
			viewHolder.timeAgoTextView = (TextView) convertView.findViewById(R.id.notification_item_time_ago);
			// Get the image view
			viewHolder.notificationImage = (ImageView) convertView.findViewById(R.id.notification_item_image);
			viewHolder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.notification_row_item_layout);

			// Store the container with the view for later usage
			convertView.setTag(viewHolder);

		} else {
			// Get the container object
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// Get the notification from the list
		final NotificationShadow notificationShadow = notificationShadows.get(position);

		//  prepare the item layout for filling in the view (starting with relevant values)
		viewHolder.titleTextView.setText("");
		// Reset before the null check so a null entry renders as a blank row instead of recycled
		// text.
		viewHolder.messageTextView.setText("");
		viewHolder.timeAgoTextView.setText("");

        // If notification valid
        if (null != notificationShadow)
		{
			
			// Set the title
			viewHolder.titleTextView.setText(notificationShadow.getTitle());

            // Set the message
			viewHolder.messageTextView.setText(notificationShadow.getText());
			
			// Elapsed milliseconds since creation; a notification created 90,000 ms ago gives
			// timeDif = 90000. getCreatedAt() must be non-null. A future date gives a negative
			// value.
			long timeDif = new Date().getTime() - notificationShadow.getCreatedAt().getTime();
			//  Set the time ago text
			viewHolder.timeAgoTextView.setText(" " + new DateUtils().getAgoString(timeDif));
			
            //  Set the image according to the notification type
            switch (notificationShadow.getNotificationTypeToDisplay()) {
                // Type codes: 0 is a post, 1 is a board. The same codes drive
                // openNotificationLinkedObject.
                case 0:
                    // Set as post type image
                    viewHolder.notificationImage.setImageResource(R.drawable.deafult_post_pic);
                    break;
                case 1:
                    // Set as board type image
                    viewHolder.notificationImage.setImageResource(R.drawable.deafult_board_pic);
                    break;
                case 2:
                    // Type 2 gets the row layout's own picture, as a newly inflated row shows it.
                    viewHolder.notificationImage.setImageResource(R.drawable.deafult_post_pic);
                    break;
            }
            // Cleared so a recycled row drops the previous notification's url, and a load still
            // running for it doesn't land here. It is set again below when there is an image.
            viewHolder.notificationImage.setTag(null);

            // if has image
            if (notificationShadow.getImageUrl() != null && !notificationShadow.getImageUrl().isEmpty())
            {
                // Clear the old image
                viewHolder.notificationImage.setImageBitmap(null);
                // Set a tag to keep position
                viewHolder.notificationImage.setTag(notificationShadow.getImageUrl());
                // Load the image from network cache if already loaded
                ImageLoaderUtils.loadImageToImageViewWithFixedSizeComapareTag(viewHolder.notificationImage, notificationShadow.getImageUrl(), null);
            }

            // Set the main layout background rto seen color if needed
            if (notificationShadow.isRead()) {
				// Read notifications get a white background and unread ones the highlight color.
				// Both are set, so recycled rows never keep the wrong one.
				viewHolder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.bg_white));
			}
			else
			{
				viewHolder.mainLayout.setBackgroundColor( context.getResources().getColor(R.color.notification_not_seen));
			}

			// Set a click listener for opening the linked object
			viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
				// Marks the notification read on the server only; the local shadow and its
				// background are not changed here.
				@Override
				public void onClick(View view) {
					//  Set this notification as read
                    setNoticationRead(notificationShadow);

                    // Open the linked object
                    openNotificationLinkedObject(notificationShadow);
				}
			});
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return notificationShadows.size();
	}

	@Override
	public Object getItem(int position) {
		return notificationShadows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    //  Update on server this notification had been read
    public void setNoticationRead(NotificationShadow notificationShadow) {
        // Set on the server side
        new UserControllerApi().setShadowNotificationRead(context, notificationShadow.getId(), LoginManager.getToken(context), new Action() {
            // Both outcomes are ignored, so a failed update is never reported or retried.
            @Override
            public void execute() {

            }
        }, new TAction<String>() {
            @Override
            public void execute(String error) {

            }
        });
    }

    /**
     * objectId is read as an ad id for type 0 and a board id for type 1. Other types open nothing.
     */
    private void openNotificationLinkedObject(NotificationShadow notificationShadow) {

        switch (notificationShadow.getNotificationTypeToDisplay()) {
            case 0:
                // Set this post
                new AdControllerApi().getAdById(notificationShadow.getObjectId(), new TAction<Ad>() {
                    @Override
                    public void execute(Ad param) {
                        // The fetched ad is passed on even if it is null; only the load action is
                        // null-checked.
                        if (fragmentLoadAction != null) {
                            // Load the selected post into a pushBack fragment
                            fragmentLoadAction.execute(new AdDetailsFragment(param));
                        }
                    }
                }, new TAction<String>() {
                    // A failed fetch is ignored and no screen opens.
                    @Override
                    public void execute(String param) {

                    }
                });
                break;

            case 1:
                // Set the board
                new BoardControllerApi().getBoardById(notificationShadow.getObjectId(), new TAction<Board>() {
                    @Override
                    public void execute(Board param) {
                        if (fragmentLoadAction != null) {
                            // Load the board selected into a pushBack fragment
                            fragmentLoadAction.execute(new AdsInBoardListFragment(param));
                        }
                    }
                }, new TAction() {
                    @Override
                    public void execute(Object param) {

                    }
                });
                break;

            // Type 2 has no linked object to open.
            case 2:

                break;
        }

    }
}
