/*
 * Supplies Google Maps info-window contents for markers. markerMap ties each marker to its model.
 * getInfoContents inflates a tooltip with a board icon for Board models, an ad icon for anything
 * else, and the marker's title.
 */
package com.melnoza.melnoza.adapter.map;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

public class ToolTipMapAdapter implements GoogleMap.InfoWindowAdapter {

    LayoutInflater inflater=null;
    private HashMap<Marker, LocationBasedModel> markerMap;


    public ToolTipMapAdapter(LayoutInflater inflater, HashMap<Marker, LocationBasedModel> markerMap) {
        this.inflater=inflater;
        this.markerMap = markerMap;
    }

    /**
     * Returning null keeps the map's default window frame and makes the map ask getInfoContents
     * for the inside.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return(null);
    }

    @Override
    public View getInfoContents(Marker marker) {

        // A marker missing from markerMap gives null, which takes the ad-icon branch because null
        // is not a Board.
        LocationBasedModel locationModel = this.markerMap.get(marker);


        // A new view is inflated for every call, with no parent.
        View popup=inflater.inflate(R.layout.tooltip_board_ad_new, null);

        if(locationModel instanceof Board) {
            ImageView imageView = (ImageView)popup.findViewById(R.id.tooltip_image_view);
            imageView.setImageResource(R.drawable.icon_results_board);
        } else {
            ImageView imageView = (ImageView)popup.findViewById(R.id.tooltip_image_view);
            imageView.setImageResource(R.drawable.icon_results_ad);
        }
        TextView tv=(TextView)popup.findViewById(R.id.tooltip_title_text_view);
        tv.setText(marker.getTitle());

        return(popup);
    }
}
