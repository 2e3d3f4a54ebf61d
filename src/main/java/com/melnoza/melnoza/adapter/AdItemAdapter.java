/*
 * Shows a list of ads as rows with a title, an address, age, next-event text, a favourite toggle
 * and edit and delete controls. getView binds each row and passes edit and delete clicks to the
 * base class's onEditControl methods, together with the row's movable layout and an action to run.
 * Delete asks for confirmation, calls the server and, on success, removes the ad from the list and
 * refreshes. Address text comes from LocationStringGetter and is posted back through a Handler,
 * guarded by the ad id in the view's tag. The list passed in is stored and changed in place by
 * addAds and by a successful delete.
 */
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
import android.widget.ToggleButton;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.abs.EditableItemAdapter;
import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.YesNoDialog;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.utils.DateUtils;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.LocationStringGetter;

import java.util.Date;
import java.util.List;

public class AdItemAdapter extends EditableItemAdapter
{
    private final List<Ad> ads ;
    /**
     * Reference position for the address text; if either coordinate is 0, getView uses the
     * location lookup that takes only the ad.
     */
    private double lon = 0.0;
    private double lat = 0.0;
    private Action onDeleteClickedAction;
    private Action onEditClickedAction;
    /**
     * Run with the row's ad when the row's main layout is tapped; null means taps do nothing.
     */
    private TAction<Ad> onLayoutClickAction = null;
    public AdItemAdapter(Context activity, List<Ad> ads, double lat, double lon, TAction<Ad> onLayoutClickAction)
    {
        super(activity);
        this.ads = ads;
        this.lat = lat;
        this.lon = lon;
        this.onLayoutClickAction = onLayoutClickAction;
    }

    public AdItemAdapter(Context activity, List<Ad> ads, TAction<Ad> onLayoutClickAction)
    {
        super(activity);
        this.ads = ads;
        this.onLayoutClickAction = onLayoutClickAction;
    }
    public Action getOnDeleteClickedAction() {
        return onDeleteClickedAction;
    }

    /**
     * Sets both callbacks: the delete one runs after a delete succeeds, fails or is declined, and
     * the edit one runs just before the edit screen is pushed.
     */
    public void setOnDeleteClickedAction(Action onDeleteClickedAction, Action onEditClickedAction)
    {
        this.onDeleteClickedAction = onDeleteClickedAction;
        this.onEditClickedAction = onEditClickedAction;
    }

    /**
     * Appends to the same list the adapter reads; nothing is notified here, so the rows change
     * only after notifyDataSetChanged is called.
     */
    public void addAds(List<Ad> newAds)
    {
        for(Ad ad : newAds)
            this.ads.add(ad);
    }

    /**
     * Returns the list the adapter itself uses, so changes made through it affect the rows.
     */
    public List<Ad> getAds()
    {
        return ads;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolderItem viewHolder;
        // A recycled view is reused only when its tag is this adapter's holder; any other view is
        // replaced by a freshly inflated row.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolderItem))
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ad_row_item, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.titleTexView = (TextView) convertView.findViewById(R.id.ad_item_title);
            viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.ad_item_address);
            viewHolder.timeAgoTextView = (TextView) convertView.findViewById(R.id.ad_item_time_ago );
            viewHolder.nextEvent = (TextView) convertView.findViewById(R.id.ad_item_date_time );
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.ad_item_image);

            viewHolder.movingLayout = (RelativeLayout) convertView.findViewById(R.id.ad_item_layout);
            viewHolder.editControlLayout = (LinearLayout) convertView.findViewById(R.id.edit_controls_layout);
            viewHolder.editControlButtonEdit = (ImageButton) convertView.findViewById(R.id.edit_controls_edit_btn);
            viewHolder.editControlButtonDelete = (ImageButton) convertView.findViewById(R.id.edit_controls_delete_btn);
            viewHolder.favoriteButton = (ToggleButton) convertView.findViewById(R.id.adFavoriteButton);

            convertView.setTag(viewHolder);
            openCloseSingleView(convertView);
        }else
        {
            viewHolder = (ViewHolderItem)convertView.getTag();
            openCloseSingleView(convertView);
        }

        // getView runs on the UI thread, so results posted through this handler update the views
        // on that thread.
        final Handler handler = new Handler();
        final Ad ad = ads.get(position);
        // The photo is made transparent here and opaque again in both branches below, once its tag
        // and image source are set.
        viewHolder.photo.setAlpha(0.0f);
        if(ad != null)
        {
            final View finalConvertView = convertView;
            // Edit is enabled only when the ad's owner id equals the logged-in user's id; ads with
            // no owner get a dimmed, disabled edit button. Both branches set the state because a
            // recycled row keeps whatever it had before.
            if(ad.getOwner() == null || !ad.getOwner().getId().equals(LoginManager.getUserId(context)))
            {
                viewHolder.editControlButtonEdit.setAlpha(0.2f);
                viewHolder.editControlButtonEdit.setEnabled(false);
            }else
            {
                viewHolder.editControlButtonEdit.setAlpha(1.0f);
                viewHolder.editControlButtonEdit.setEnabled(true);
            }

            viewHolder.editControlButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The base class receives the row's movable layout, found by
                    // getMovableLayoutId; the position captured here is the one removed if the
                    // server delete succeeds.
                    onEditControlDeleteClicked((RelativeLayout) finalConvertView.findViewById(getMovableLayoutId()),new Action(){
                        @Override
                        public void execute() {
                            performDeleteAd(ad, position);
                        }
                    });
                }
            });
            viewHolder.editControlButtonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    onEditControlEditClicked((RelativeLayout) finalConvertView.findViewById(getMovableLayoutId()),new Action(){
                        @Override
                        public void execute()
                        {
                            // The edit callback runs only when the context is an Activity and a
                            // callback was set; the edit screen for this ad is pushed after it.
                            if(context != null && context instanceof Activity && onEditClickedAction != null)
                                onEditClickedAction.execute();
                            FragmentLoader.loadAndPushBack((Activity) context, new CreateOrEditAdFragment(ad));
                        }
                    });
                }
            });

            viewHolder.titleTexView.setText(ad.getTitle());
            // Placeholder text until the lookup returns. The tag records which ad the row shows,
            // so a result for an earlier ad that arrives after the row is recycled fails the
            // equals check and is dropped.
            viewHolder.addressTextView.setText("...");
            viewHolder.addressTextView.setTag(ad.getId());
            if(lat != 0 && lon != 0)
            {
                final ViewHolderItem item = viewHolder;
                LocationStringGetter.getLocationString(lat, lon, ad, new TAction<String>() {
                    @Override
                    public void execute(final String res) {
                        // The result is posted to the handler so the view is changed on the UI
                        // thread, whatever thread delivers it.
                        handler.post(new Runnable() {
                            public void run() {
                                if(item.addressTextView.getTag().equals(ad.getId()))
                                    item.addressTextView.setText(Html.fromHtml(res));
                            }
                        });
                    }
                });
            }else
            {
                final ViewHolderItem item = viewHolder;
                LocationStringGetter.getLocationString(ad, new TAction<String>() {
                    @Override
                    public void execute(final String res) {
                        handler.post(new Runnable() {
                            public void run() {
                                if(item.addressTextView.getTag().equals(ad.getId()))
                                    item.addressTextView.setText(Html.fromHtml(res));
                            }
                        });
                    }
                });
            }
            // Age is now minus the update time in milliseconds; with no update time the field is
            // cleared, so a recycled row shows no stale age.
            if(ad.getUpdatedTime() != null)
            {
                String agoStr = (new DateUtils()).getAgoString(new Date().getTime()-ad.getUpdatedTime().getTime());
                viewHolder.timeAgoTextView.setText(agoStr);
            }else
                viewHolder.timeAgoTextView.setText("");
            String nextEventStr = (new DateUtils()).getNextEventString(ad);
            // A null next-event string hides the field with GONE, so it takes no space; otherwise
            // it is shown after a leading space.
            if(nextEventStr == null)
            {
                viewHolder.nextEvent.setVisibility(View.GONE);
            }else{
                viewHolder.nextEvent.setVisibility(View.VISIBLE);
                viewHolder.nextEvent.setText(" " +nextEventStr);
            }
            (convertView.findViewById(R.id.ad_item_layout)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if(onLayoutClickAction != null)
                        onLayoutClickAction.execute(ads.get(position));
                }
            });
        }
        // Only the first photo URL is shown, and it is stored in the photo's tag before the load
        // starts; with no photos the tag is cleared and the default picture is set.
        if(ad.getPhotoUrls() != null && ad.getPhotoUrls().size() > 0 )
        {
            String photoUrl = ad.getPhotoUrls().get(0).getImageUrl();
            viewHolder.photo.setTag(photoUrl);
            viewHolder.photo.setAlpha(1.0f);
            ImageLoaderUtils.loadImageToImageViewWithFixedSizeComapareTag(viewHolder.photo, photoUrl, null);
        }else
        {
            viewHolder.photo.setTag(null);
            viewHolder.photo.setImageResource(R.drawable.deafult_post_pic);
            viewHolder.photo.setAlpha(1.0f);
        }
        // Hands the movable layout and the edit controls to the base class on every bind, whether
        // the row is new or recycled.
        setMovableLayoutOptions(viewHolder.movingLayout, viewHolder.editControlLayout);
        // The checked state is read from FavoriteManager each time the row is bound. A tap calls
        // addRemoveAdFromFavorites with the ad's id, while the ToggleButton flips its own checked
        // state.
        viewHolder.favoriteButton.setChecked(new FavoriteManager().isAdFavorite(context, ad.getId()));
        viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                (new FavoriteManager()).addRemoveAdFromFavorites(context, ad.getId());
            }
        });
        return convertView;
    }

    /**
     * Tells the base class which child of each row is the movable layout; the delete and edit
     * handlers look it up by this id as well.
     */
    @Override
    public int getMovableLayoutId() {
        return R.id.ad_item_layout;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if(ads != null)
            return ads.size();
        else
            return 0;
    }


    @Override
    public Object getItem(int position)
    {
        return ads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolderItem {
        TextView titleTexView;
        TextView addressTextView;
        TextView timeAgoTextView;
        TextView nextEvent;
        ImageView photo;
        RelativeLayout movingLayout;
        LinearLayout editControlLayout;
        ImageButton editControlButtonDelete;
        ImageButton editControlButtonEdit;
        ToggleButton favoriteButton;
    }

    /**
     * Only Yes shows the progress dialog and sends the delete. Success removes the ad at the
     * captured position, clears MyProfileFragment's cache and refreshes; failure shows an error
     * and refreshes without removing anything. All three outcomes, including No, end by running
     * onDeleteClickedAction if one was set.
     */
    private void performDeleteAd(final Ad ad, final int position)
    {
        // Made on the calling thread, so the server callbacks change the list and dialogs on that
        // thread through posts.
        final Handler handler = new Handler();
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle("Melnoza");
        pd.setMessage("Deleting ad...");
        new YesNoDialog(context, context.getString(R.string.ad_item_adapter_txt_are_you_sure), new Action() {
            @Override
            public void execute() {
                FlurryManager.sendActionEvent("Delete Ad", null);
                pd.show();
                new AdControllerApi().deleteAnAd(LoginManager.getToken(context), ad.getId(),new Action() {
                    @Override
                    public void execute() {
                        handler.post(new Runnable() {
                            public void run() {
                                // The removal and notifyDataSetChanged run in the same posted
                                // block, so the list and the displayed rows change together.
                                ads.remove(position) ;
                                pd.dismiss();
                                MyProfileFragment.clearCache();
                                notifyDataSetChanged();
                                if(onDeleteClickedAction != null)
                                    onDeleteClickedAction.execute();
                            }
                        });
                    }
                }, new TAction() {
                    @Override
                    public void execute(Object param) {
                        handler.post(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                new ErrorDialog(context, context.getString(R.string.ad_item_adapter_txt_unable_to_delete)).show();
                                notifyDataSetChanged();
                                if(onDeleteClickedAction != null)
                                    onDeleteClickedAction.execute();
                            }
                        });
                    }
                });
                notifyDataSetChanged();
            }
        }, new Action() {
            @Override
            public void execute() {
                if(onDeleteClickedAction != null)
                    onDeleteClickedAction.execute();
                notifyDataSetChanged();
            }
        }).show();
    }

}
