/*
 * Activity styled as a dialog that lets the user pick a location on a map, starting from the
 * device's position and changed by map taps or by address search. Each point is reverse- or
 * forward-geocoded off the UI thread, and the result is applied through runOnUiThread. Each update
 * reaches the static locationPickListener with false as its last argument. Pressing OK returns the
 * coordinates as an activity result, stores them in LocationDialogManager and reports them with
 * true. The address reported is the typed text of the location field, or else its hint, which
 * holds the geocoded address.
 */
package com.melnoza.melnoza.dialogs;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.MapSelectLocationFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.LocationPickListener;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LocationDialogManager;
import com.melnoza.melnoza.managers.outerservices.GeocodingService;
import com.melnoza.melnoza.models.temp.LatLngAddress;
import com.melnoza.melnoza.utils.LocationGetter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

public class SelectLocationDialogActivity extends Activity {

    /**
     * Static, so it is shared by every instance and stays set after the activity finishes. It must
     * be set before the activity starts if callers want updates.
     */
    public static LocationPickListener locationPickListener = null;

    public static void setLocationPickListener(LocationPickListener l) {
        locationPickListener = l;
    }

    /**
     * Set after the first device fix so later fixes from LocationGetter are ignored.
     */
    boolean gotLocation = false;
    /**
     * Updated only after a successful geocode or search. Stays 0 until one succeeds.
     */
    double latToSend = 0;
    double lonToSend = 0;
    TextView locationToSend = null;
    MapSelectLocationFragment mapFragment = null;
    EditText locationEditText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bkg);
        setContentView(R.layout.dialog_select_location);
        locationToSend = (TextView) findViewById(R.id.select_location_dialog_location_to_send);
        locationEditText = ((EditText) findViewById(R.id.select_location_dialog_edit_text));
        locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });
        mapFragment = new MapSelectLocationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.dialog_select_location_fragment_holder, mapFragment).commit();
        // Every point the fragment reports is reverse-geocoded and applied like the initial fix.
        mapFragment.setLocationListener(new TAction<LatLng>() {
            @Override
            public void execute(LatLng obj) {
                setUiWithFullAdress(obj.latitude, obj.longitude);
            }
        });
        (new LocationGetter()).get(this, new LocationGetter.LocationAction() {
            @Override
            public void execute(double lat, double lon) {
                if(gotLocation) {
                    return;
                }
                setUiWithFullAdress(lat, lon);
                gotLocation = true;
            }
        });
    }

    /**
     * On success, centres the map at the maximum zoom divided by 1.5 (for example 21 gives 14),
     * sets the marker, shows the address as the hint and stores the coordinates. Nothing is
     * applied if the map or views are not ready. A failed lookup is ignored.
     */
    private void setUiWithFullAdress(final double lat, final double lon) {
        (new GeocodingService()).getAddressString(lat, lon, true, new TAction<String>() {
            @Override
            public void execute(final String address) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mapFragment != null && mapFragment.getMap() != null && locationToSend != null) {
                            mapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), mapFragment.getMap().getMaxZoomLevel() / 1.5f));
                            mapFragment.getMap().getUiSettings().setMyLocationButtonEnabled(true);
                            mapFragment.setMarker(lat, lon);
                            locationToSend.setHint(address);
                            latToSend = lat;
                            lonToSend = lon;
                            if (SelectLocationDialogActivity.locationPickListener != null) {
                                SelectLocationDialogActivity.locationPickListener.onLocationPicked(lat, lon, getAdressText(), isAddressEditted(), false);
                            }
                        }

                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
                // ignore
            }
        });
    }

    public void onLocationDialogBtnSearch(View v) {

    }

    /**
     * Forward-geocodes the typed text and replaces it with the resolved address. The zoom is the
     * maximum divided by 1.3, closer than a fix (for example 21 gives about 16.2). A failed search
     * is ignored.
     */
    private void performSearch() {
        (new GeocodingService()).getFullLocationAndCoordsFromAddress(locationEditText.getText().toString(), new TAction<LatLngAddress>() {
            @Override
            public void execute(final LatLngAddress obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationEditText.setText(obj.getAddress());
                        locationToSend.setHint(obj.getAddress());
                        mapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(obj.getLat(), obj.getLon()), mapFragment.getMap().getMaxZoomLevel() / 1.3f));
                        mapFragment.setMarker(obj.getLat(), obj.getLon());
                        latToSend = obj.getLat();
                        lonToSend = obj.getLon();
                        if (SelectLocationDialogActivity.locationPickListener != null) {
                            SelectLocationDialogActivity.locationPickListener.onLocationPicked(obj.getLat(), obj.getLon(), getAdressText(), isAddressEditted(), false);
                        }
                    }
                });
            }
        }, new TAction() {
            @Override
            public void execute(Object obj) {

            }
        });
    }

    /**
     * The result extras use the coordinates from the last geocode or search, while
     * LocationDialogManager and the listener use the fragment's getLat and getLon. finish() does
     * not stop this method, so the steps after it still run.
     */
    public void onBtnOkClick(View v) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("latToSend", latToSend);
        resultIntent.putExtra("lonToSend", lonToSend);
        resultIntent.putExtra("isAddressEditted", isAddressEditted());
        setResult(RESULT_OK, resultIntent);
        finish();
        LocationDialogManager.setLat(mapFragment.getLat());
        LocationDialogManager.setLon(mapFragment.getLon());
        LocationDialogManager.setIsAddressEditted(isAddressEditted());
        LocationDialogManager.setAddress(getAdressText());
        if (SelectLocationDialogActivity.locationPickListener != null) {
            SelectLocationDialogActivity.locationPickListener.onLocationPicked(mapFragment.getLat(), mapFragment.getLon(), getAdressText(), isAddressEditted(), true);
        }
    }

    /**
     * Typed text wins over the hint. For example, an empty field with the hint "Main St" gives
     * "Main St". Returns "" if the field is missing.
     */
    public String getAdressText() {
        String text = "";
        EditText locET = (EditText) findViewById(R.id.select_location_dialog_location_to_send);
        if (locET != null) {
            if (locET.getText().toString() != null && locET.getText().toString().length() > 0) {
                text = locET.getText().toString();
            } else {
                text = locET.getHint().toString();
            }
        }
        return text;
    }

    /**
     * True once anything has been typed into the location field, even if the text equals the
     * geocoded address.
     */
    public boolean isAddressEditted() {
        EditText locET = (EditText) findViewById(R.id.select_location_dialog_location_to_send);
        if (locET != null) {
            if (locET.getText().toString() != null && locET.getText().toString().length() > 0) {
                return true;
            }
        }
        return false;
    }
}
