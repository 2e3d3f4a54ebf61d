/*
 * Shows boards and ads on a Google map around a single search pin. A search starts from onStart (a
 * saved position or a GPS fix), from execute as a LocationSearchListener, or from a long press on
 * the map. Each search moves the camera and places the pin through setCurrentLocationPin, then
 * asks BoardAdByLocationService for nearby items. On the UI thread it adds a marker per item and
 * records it in markerMap, which both the info-window adapter and the click listener read.
 * isSearching keeps a second lookup from starting while one is pending, and adsAndBoards caches
 * the last results so a restart can redraw them instead of fetching again.
 */
package com.melnoza.melnoza.fragments.search;

import android.os.Bundle;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.adapter.map.ToolTipMapAdapter;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.AdsInBoardListFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.LocationSearchListener;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.melnoza.melnoza.utility_services.BoardAdByLocationService;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.LocationGetter;
import com.melnoza.melnoza.utils.RLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchMapFragment extends MapFragment implements LocationSearchListener {

    /**
     * The one search-location pin. It is null until setCurrentLocationPin first adds it, and is
     * reset when the map is cleared or the view destroyed so a fresh marker gets created.
     */
    private Marker currentSearchLocationMarker;
    private Action onFinish;
    private TAction<LatLng> changeAddressAction;
    private Action startProgressUi;
    /**
     * Where the pin was last placed; zero coordinates are treated as "not set" by the restore
     * path.
     */
    private double lastPinLocationLon = 0;
    private double lastPinLocationLat = 0;

    /**
     * Results of the latest lookup, or the list given to the constructor or setter; when it is
     * non-empty, the restore path redraws it instead of searching.
     */
    private List<LocationBasedModel> adsAndBoards = new ArrayList<LocationBasedModel>();
    /**
     * Maps each marker to its model for info-window clicks and ToolTipMapAdapter. The pin maps to
     * an empty LocationBasedModel that is neither Board nor Ad, so clicking its window opens
     * nothing.
     */
    HashMap<Marker, LocationBasedModel> markerMap = new HashMap<Marker, LocationBasedModel>();
    /**
     * Camera center saved from an earlier session; 0 means none, which sends onStart to the GPS
     * path.
     */
    private double lastFoundLat = 0;
    private double lastFoundLon = 0;
    /**
     * Index 0 is the board pin, 1 the ad pin and 2 the search pin; these are filled in onCreate,
     * before any marker is drawn.
     */
    private BitmapDescriptor[] iconsList = new BitmapDescriptor[3];
    /**
     * -1 means unset. The first search with a map sets it to the map's maximum zoom divided by 1.3
     * (a maximum of 21 gives about 16.15), and later non-animated searches reuse it.
     */
    private float initZoom = -1;
    /**
     * True while a lookup is pending. It is set before the service call and cleared at the end of
     * its callback, so a request made meanwhile still moves the camera and pin but fetches
     * nothing.
     */
    private boolean isSearching = false;

    public SearchMapFragment() { }

    /**
     * Carries a previous session's state so onStart can restore it; savedItemsFromMap is stored as
     * the same list object.
     */
    public SearchMapFragment(double lastFoundlat, double lastFoundlon , double lastPinLocationLat, double lastPinLocationLon, List<LocationBasedModel> savedItemsFromMap) {
        this.lastFoundLat = lastFoundlat;
        this.lastFoundLon = lastFoundlon;
        this.lastPinLocationLat = lastPinLocationLat;
        this.lastPinLocationLon = lastPinLocationLon;
        this.adsAndBoards = savedItemsFromMap;
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        RLog.d("mpafragment", "create");
        createIconList();
    }

    private void createIconList() {
        iconsList[0] = BitmapDescriptorFactory.fromResource(R.drawable.pin_location_board);
        iconsList[1] = BitmapDescriptorFactory.fromResource(R.drawable.pin_location_ad);
        iconsList[2] = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_location);
    }

    @Override
    public void onStart() {
        super.onStart();
        RLog.d("mpafragment", "start");
        final GoogleMap map = getMap();
        
        // Restores the saved session when the saved longitude is nonzero; otherwise it waits for a
        // GPS fix.
        if(this.lastFoundLon != 0 && lastFoundLon != 0) {
            RLog.d("mpafragment", "load last location");
            performMapSearchLogicFromOnResume(map, lastPinLocationLat, lastPinLocationLon, lastFoundLat, lastFoundLon);
        } else {
            // Resetting makes the GPS position get a newly computed zoom.
            this.initZoom = -1;
            RLog.d("mpafragment", "load gps location");
            new LocationGetter().get(getActivity(), new LocationGetter.LocationAction() {
				@Override
				public void execute(double latitude, double longitude) {
					// The GPS fix serves as both pin and camera center.
					performMapSearchLogicFromOnResume(map, latitude, longitude, latitude, longitude);
				}
			});
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final GoogleMap map = getMap();

        if(map != null) {
            super.onResume();

            // A Board opens its ad list and an Ad opens its details, each pushed onto the back
            // stack; any other model, such as the pin's, is ignored.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    LocationBasedModel lbm = markerMap.get(marker);
                    if(lbm instanceof Board) {
                        FragmentLoader.loadAndPushBack(SearchMapFragment.this.getActivity(),new AdsInBoardListFragment((Board)lbm));
                    } else if (lbm instanceof Ad) {
                        FragmentLoader.loadAndPushBack(SearchMapFragment.this.getActivity(),new AdDetailsFragment((Ad)lbm));
                    }
                }
            });

            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(final LatLng latLng) {
                    // startProgressUi runs before the search; onFinish, when set, runs when the
                    // search path ends.
                    if(startProgressUi != null) {
                        startProgressUi.execute();
                    }
                    // A long press wipes the map and starts a fresh animated search at the pressed
                    // point.
                    performMapSearchLogicWithAnim(map, latLng.latitude, latLng.longitude);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map and its pin go with the view, so onStart puts a new pin on the next map.
        currentSearchLocationMarker = null;
    }

    /**
     * Searches around a point without animation: pin, camera jump, then a lookup whose Board
     * results are drawn as markers.
     */
    private void performMapSearchLogic(final GoogleMap map, final double lat, final double lon) {

        // The pin is placed before the null-map check; setCurrentLocationPin checks getMap itself,
        // so with no map nothing is drawn.
        setCurrentLocationPin(lat, lon);

        RLog.d("mapSearch", "searching... performMapSearchLogic");

        // With no map, the finish action still runs, so the host gets a completion signal on this
        // path.
        if (map == null) {
            if(onFinish != null) {
                onFinish.execute();
            }
            return;
        }

        if(this.initZoom == -1) {
            this.initZoom = map.getMaxZoomLevel() / 1.3f;
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), initZoom));

        // When the view is missing or a lookup is already pending, no lookup starts and onFinish
        // is not called from here.
        if (getView() != null && isSearching != true) {

            isSearching = true;
            new BoardAdByLocationService().getBoardsAndAdsByLocation(getView().getContext(), lat, lon, 30, true, true, new TAction<List<LocationBasedModel>>() {
                @Override
                public void execute(final List<LocationBasedModel> models) {

                    // Results are cached before the activity check, so they survive even when the
                    // fragment is detached.
                    adsAndBoards = models;

                    if(getActivity() == null) return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only Boards get markers here; other models stay in adsAndBoards
                            // undrawn. Old markers are not removed, so repeated searches add on
                            // top of them.
                            for (LocationBasedModel model : models) {
                                Marker marker;
                                if (model instanceof Board) {
                                    marker = map.addMarker(new MarkerOptions().icon(iconsList[0]).position(new LatLng(model.getLat(), model.getLon())).title(model.getTitle()).snippet(model.getDescription()));
                                    markerMap.put(marker, model);
                                }
                            }

                            if(getActivity() != null && markerMap != null) {
                                // The adapter is rebuilt over the whole markerMap, so tooltips
                                // cover every tracked marker, including the pin.
                                ToolTipMapAdapter toolTipMapAdapter = new ToolTipMapAdapter(getActivity().getLayoutInflater(), markerMap);
                                map.setInfoWindowAdapter(toolTipMapAdapter);
                            }
                        }
                    });

                    // onFinish runs on the callback's thread right after the drawing is posted, so
                    // markers may not be on screen yet.
                    if (onFinish != null) {
                        onFinish.execute();
                        RLog.d("onfinish", "good!");
                    } else {
                        RLog.d("onfinish", "not good!");
                    }

                    isSearching = false;
                }
            });
        }
    }

    /**
     * Restores a saved or GPS position: places the pin, centers the camera, then fetches only when
     * nothing is cached, otherwise redrawing the cache.
     */
    private void performMapSearchLogicFromOnResume(final GoogleMap map, double pinLat, double pinLon, double currentCenterLat, double currentCenterLon) {

        // The pin falls back to the camera center when either pin coordinate is zero.
        if(pinLat != 0 && pinLon != 0) {
            setCurrentLocationPin(pinLat, pinLon);
        } else {
            setCurrentLocationPin(currentCenterLat, currentCenterLon);
        }

        RLog.d("mapSearch", "searching... performMapSearchLogicFromOnResume");

        if (map == null) {
            if(onFinish != null) {
                onFinish.execute();
            }
            return;
        }

        if(this.initZoom == -1) {
            this.initZoom = map.getMaxZoomLevel() / 1.3f;
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentCenterLat, currentCenterLon), initZoom));

        // A fetch happens only with an empty cache and no pending lookup; every other case goes to
        // the redraw branch.
        if(isSearching != true && (adsAndBoards == null || adsAndBoards.isEmpty()) && getView() != null) {
            isSearching = true;
            // The lookup centers on the pin coordinates, not on the camera center.
            new BoardAdByLocationService().getBoardsAndAdsByLocation(getView().getContext(), pinLat, pinLon, 30, true, true, new TAction<List<LocationBasedModel>>() {
                @Override
                public void execute(final List<LocationBasedModel> models) {

                    adsAndBoards = models;

                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                for (LocationBasedModel model : models) {
                                    Marker marker;
                                    if (model instanceof Board) {
                                        marker = map.addMarker(new MarkerOptions().icon(iconsList[0]).position(new LatLng(model.getLat(), model.getLon())).title(model.getTitle()).snippet(model.getDescription()));
                                        markerMap.put(marker, model);
                                    }
                                }

                                if(getActivity() != null && markerMap != null) {
                                    ToolTipMapAdapter toolTipMapAdapter = new ToolTipMapAdapter(getActivity().getLayoutInflater(), markerMap);
                                    map.setInfoWindowAdapter(toolTipMapAdapter);
                                }
                            }
                        });
                    }

                    if (onFinish != null) {
                        onFinish.execute();
                    }

                    isSearching = false;
                }
            });
        } else {
            // Results are already known: only redraw their markers
            if(adsAndBoards != null && !adsAndBoards.isEmpty() && getView() != null && getActivity() != null) {
                // Cached items are drawn with the board icon for Boards and the ad icon for
                // everything else.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        for (LocationBasedModel model : adsAndBoards) {
                            Marker marker;
                            if (model instanceof Board) {
                                marker = map.addMarker(new MarkerOptions().icon(iconsList[0]).position(new LatLng(model.getLat(), model.getLon())).title(model.getTitle()).snippet(model.getDescription()));
                                markerMap.put(marker, model);
                            } else {
                                marker = map.addMarker(new MarkerOptions().icon(iconsList[1]).position(new LatLng(model.getLat(), model.getLon())).title(model.getTitle()).snippet(model.getDescription()));
                                markerMap.put(marker, model);
                            }
                        }

                        if(getActivity() != null && markerMap != null) {
                            ToolTipMapAdapter toolTipMapAdapter = new ToolTipMapAdapter(getActivity().getLayoutInflater(), markerMap);
                            map.setInfoWindowAdapter(toolTipMapAdapter);
                        }
                    }
                });

                // onFinish runs here only when the cache is non-empty, so a pending lookup with an
                // empty cache gives no signal from this call.
                if (onFinish != null) {
                    onFinish.execute();
                }
            }
        }
    }

    /**
     * Replaces everything on the map with a fresh search at a point, with an animated camera move.
     */
    private void performMapSearchLogicWithAnim(final GoogleMap map, final double lat, final double lon) {

        // map.clear removes every marker, the pin included. adsAndBoards is emptied in place,
        // which also empties the list object given to the constructor or setAdsAndBoards.
        map.clear();
        if(adsAndBoards != null) {
            adsAndBoards.clear();
        }

        RLog.d("mapSearch", "searching... performMapSearchLogicWithAnim");

        if (map == null) {
            if(onFinish != null) {
                onFinish.execute();
            }
        } else {

            // The cleared pin must be forgotten so setCurrentLocationPin adds a new marker instead
            // of moving a removed one.
            currentSearchLocationMarker = null;

            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentLocationPin(lat, lon);
                    }
                });
            }

            // The zoom is recomputed from the maximum zoom on each call and initZoom is ignored.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), map.getMaxZoomLevel() / 1.3f));

            if (getView() != null && isSearching != true) {
                isSearching = true;
                new BoardAdByLocationService().getBoardsAndAdsByLocation(getView().getContext(), lat, lon, 30, true, true, new TAction<List<LocationBasedModel>>() {
                    @Override
                    public void execute(final List<LocationBasedModel> models) {

                        adsAndBoards = models;

                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Marker marker;
                                    // Unlike the other search paths, this one draws both boards
                                    // and ads.
                                    for (LocationBasedModel model : models) {
                                        if (model instanceof Board) {
                                            marker = map.addMarker(new MarkerOptions().icon(iconsList[0]).position(new LatLng(model.getLat(), model.getLon())).title(model.getTitle()).snippet(model.getDescription()));
                                            markerMap.put(marker, model);
                                        } else {
                                            marker = map.addMarker(new MarkerOptions().icon(iconsList[1]).position(new LatLng(model.getLat(), model.getLon())).title(model.getTitle()).snippet(model.getDescription()));
                                            markerMap.put(marker, model);
                                        }
                                    }

                                    if(getActivity() != null && markerMap != null) {
                                        ToolTipMapAdapter toolTipMapAdapter = new ToolTipMapAdapter(getActivity().getLayoutInflater(), markerMap);
                                        map.setInfoWindowAdapter(toolTipMapAdapter);
                                    }
                                }
                            });
                        }

                        if (onFinish != null) {
                            onFinish.execute();
                        }

                        isSearching = false;
                    }
                });
            }
        }
    }

    /**
     * Places or moves the pin only when a map exists, records its position, and tells
     * changeAddressAction about the new point.
     */
    private void setCurrentLocationPin(double lat, double lon) {
        if(getMap() != null) {
            lastPinLocationLat = lat;
            lastPinLocationLon = lon;

            RLog.d("currentlocation", lastPinLocationLon +" , " +lastPinLocationLat);

            if(this.currentSearchLocationMarker == null) {
                currentSearchLocationMarker = getMap().addMarker(new MarkerOptions().icon(iconsList[2]).position(new LatLng(lat, lon)));
            } else {
                currentSearchLocationMarker.setPosition(new LatLng(lat, lon));
            }
            // put replaces the entry for the same marker, so moving the pin keeps a single entry.
            markerMap.put(currentSearchLocationMarker, new LocationBasedModel() {});

            if (changeAddressAction != null) {
                changeAddressAction.execute(new LatLng(lat,lon));
            }
        }
    }

    @Override
    public void execute(double lat, double lon) {
        // Locations arriving with no map are ignored.
        final GoogleMap map = getMap();
        if(map != null) {
            performMapSearchLogic(map, lat, lon);
        }
    }

    public List<LocationBasedModel> getAdsAndBoards() {
        return adsAndBoards;
    }

    public void setAdsAndBoards(List<LocationBasedModel> adsAndBoards) {
        this.adsAndBoards = adsAndBoards;
    }

    public double getLat() {
        // Returns the center of the visible region, or 0 when any link in the chain is missing, in
        // line with zero meaning "unset".
        return getMap() != null && getMap().getProjection() != null && getMap().getProjection().getVisibleRegion() != null && getMap().getProjection().getVisibleRegion().latLngBounds != null && getMap().getProjection().getVisibleRegion().latLngBounds.getCenter() != null
                ? getMap().getProjection().getVisibleRegion().latLngBounds.getCenter().latitude : 0;
    }

    public double getLon() {

        return getMap() != null && getMap().getProjection() != null && getMap().getProjection().getVisibleRegion() != null && getMap().getProjection().getVisibleRegion().latLngBounds != null && getMap().getProjection().getVisibleRegion().latLngBounds.getCenter() != null
                ? getMap().getProjection().getVisibleRegion().latLngBounds.getCenter().longitude : 0;
    }

    public void setFinishAction(Action onFinish) {
        this.onFinish = onFinish;
    }

    public void setChangeAddressAction(TAction<LatLng> action) {
        this.changeAddressAction = action;
    }

    public void setStartProgressUi(Action startProgressUi) {
        this.startProgressUi = startProgressUi;
    }

    public double getLastPinLocationLon() {
        // Read from the marker rather than the fields, so it returns 0 when no pin exists, for
        // example after onDestroyView.
        return currentSearchLocationMarker == null ? 0f : currentSearchLocationMarker.getPosition().longitude;
    }

    public double getLastPinLocationLat() {
        return currentSearchLocationMarker == null ? 0f : currentSearchLocationMarker.getPosition().latitude;
    }

    public float getCurrentZoom() {
        // Requires the map to be present.
        return getMap().getCameraPosition().zoom;
    }

    public void setInitZoom(float zoom) {
        // A zoom set before onStart is kept on the restore path, but the GPS path resets it to -1.
        this.initZoom = zoom;
    }
}
