/*
 * Shows a board as a header row followed by its ads. Position 0 always inflates a fresh board
 * header, and each later position shows the ad at that position minus one, which is why getCount
 * adds one. The header picture starts as a layered drawable with no bitmap and is replaced when
 * ImageLoader finishes loading. Tapping the header's description area opens a dialog about the
 * board.
 */
package com.melnoza.melnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.dialogs.SingleBoardDescriptionDialog;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.utils.BitmapUtils;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class AdItemWithTopBoardAdapter extends BaseAnimatedAdapter
{
    private final List<Ad> ads ;
    private final Board board ;
    /**
     * getView casts this to Activity to get the inflater, so any other Context type throws there.
     */
    private Context context;
    public AdItemWithTopBoardAdapter(Context context, List<Ad> ads, Board board)
    {
        this.context = context;
        this.ads = ads;
        this.board = board;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        if(position == 0)
        {
            // The header is inflated anew every time instead of being recycled, so its picture
            // load and click listener are always set on a new view.
            convertView = inflater.inflate(R.layout.board_single_row_item, parent, false);
            ((TextView) convertView.findViewById(R.id.board_item_title)).setText(board.getTitle());
            final ImageView iv = (ImageView) convertView.findViewById(R.id.board_item_image);
            iv.setImageDrawable(BitmapUtils.getLayeredDrawable(context, null, R.drawable.board_pic));

            if(board != null && board.getPicUrl() != null)
            {
                // The bitmap is loaded without a target view, and onLoadingComplete wraps it in
                // the same layered drawable used as the placeholder. Failure and cancellation
                // leave the placeholder in place.
                ImageLoader.getInstance().loadImage(board.getPicUrl(), (new ImageLoaderUtils()).getOption(),  new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
                    {
                        iv.setImageDrawable(BitmapUtils.getLayeredDrawable(context, loadedImage, R.drawable.board_pic));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {}
                });
            }else
            {
                // With no picture URL, the placeholder set just above is cleared, leaving the
                // header image empty.
                iv.setImageBitmap(null);
            }
            convertView.findViewById(R.id.board_single_description_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    (new SingleBoardDescriptionDialog(context, board)).show();
                }
            });
        }else {
            ViewHolderItem viewHolder;
            // The recycled header has no holder tag, so it is not reused for an ad row.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolderItem)) {


                convertView = inflater.inflate(R.layout.ad_row_item, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.titleTexView = (TextView) convertView.findViewById(R.id.ad_item_title);
                viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.ad_item_address);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem) convertView.getTag();
            }
            // Ads are offset by one for the header: position 3 shows ads.get(2).
            Ad ad = ads.get(position - 1);
            if (ad != null) {
                viewHolder.titleTexView.setText(ad.getTitle());
                // Only the title and address are bound here. Setting a listener makes the row
                // layout clickable, so a tap is taken by the row and runs the empty handler.
                viewHolder.addressTextView.setText(" " + ad.getAddress());
                (convertView.findViewById(R.id.ad_item_layout)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // One extra row for the header; an empty ad list still yields the single board row.
        return ads.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header row gives the board; ad rows skip it, as getView does.
        return position == 0 ? board : ads.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the header is always id 0.
        return position;
    }

    public static class ViewHolderItem {
        TextView titleTexView;
        TextView addressTextView;
    }

}
