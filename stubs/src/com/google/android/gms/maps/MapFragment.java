// Stand-in for Google Maps (Play Services) for this app's local runs:
// a Fragment that shows a plain light view in place of a map and hands it to one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // A flat, fixed-colour view, whereas the library draws real map tiles.
        view.setBackgroundColor(0xFFE8E6DF);
        if (map == null) {
            map = new GoogleMap();
        }
        map.attach(view);
        return view;
    }

    /** Null until the view exists; the same map (markers, camera, listeners) afterwards. */
    public final GoogleMap getMap() {
        return map;
    }
}
