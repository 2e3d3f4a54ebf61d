/*
 * Lists location results, boards and ads, as rows with a title and an icon chosen by type, and
 * opens the matching screen when a row is tapped. The constructor keeps the caller's list as the
 * shown list and copies its elements into originalList. filter rebuilds the shown list from that
 * copy by a case-insensitive title match, which also changes the caller's list.
 */
package com.melnoza.melnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.melnoza.melnoza.utils.FragmentLoader;

import java.util.ArrayList;
import java.util.List;

public class TooltipItemAdapter extends BaseAnimatedAdapter {

    private Context context;
    /**
     * The caller's own list instance; filter clears and refills it in place.
     */
    private final List<LocationBasedModel> models;
    private final List<LocationBasedModel> originalList = new ArrayList<>();

    public TooltipItemAdapter(Context context, List<LocationBasedModel> models, TAction<LocationBasedModel> action) {
        this.context = context;
        this.models = models;
        for(LocationBasedModel lbm : models) {
            originalList.add(lbm);
        }
    }

    public static class ViewHolderItem {
        TextView titleTexView;
        ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tooltip_board_ad, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.titleTexView = (TextView) convertView
                    .findViewById(R.id.tooltip_title_text_view);
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.tooltip_image_view);

            convertView.setTag(viewHolder);

        } else { // recycle old view
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        // Set views
        final LocationBasedModel locationBasedModel = models.get(position);

        if (locationBasedModel != null) {
            viewHolder.titleTexView.setText(locationBasedModel.getTitle());
            // Any model that is not a Board gets the ad icon.
            if(locationBasedModel instanceof Board)
                viewHolder.imageView.setImageResource(R.drawable.icon_results_board);
            else
                viewHolder.imageView.setImageResource(R.drawable.icon_results_ad);


            // The listener is reattached on every bind and looks up the model by position only
            // when the row is tapped.
            convertView.findViewById(R.id.tooltip_layout).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // context must be an Activity, and every model that is not a Board
                            // must be an Ad; otherwise the cast throws ClassCastException. A board
                            // opens its ad list, and an ad opens its details.
                            if(models.get(position) instanceof Board)
                                FragmentLoader.loadAndPushBack((Activity) context, new AdsInBoardListFragment((Board) models.get(position)));
                            else
                                FragmentLoader.loadAndPushBack((Activity) context, new AdDetailsFragment((Ad) models.get(position)));
                        }
                    });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Example: "park" keeps "Central Park Board" and any ad whose title contains it; empty text
     * restores every original model.
     */
    public void filter(String s) {
        models.clear();
        for(LocationBasedModel lbm : originalList) {
            if(lbm.getTitle().toLowerCase().contains(s.toLowerCase())) {
                models.add(lbm);
            }
        }
        notifyDataSetChanged();
    }
}
