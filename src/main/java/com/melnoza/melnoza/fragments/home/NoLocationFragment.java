/*
 * Shows a location-off screen with an underlined link that opens the system location settings, and
 * switches the action bar to the main custom layout. On each resume it checks whether GPS or
 * network location is enabled; if so, the action bar's left button is set to run FragmentLoader's
 * back logic. It implements NonBackstackable and shows the home menu button as pressed while
 * displayed.
 */
package com.melnoza.melnoza.fragments.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.NullVerifier;

public class NoLocationFragment extends BaseHomeFragment implements NonBackstackable {
	@Override
	public FragmentType getFragmentType() {
		return BaseAppFragment.FragmentType.TYPE_NO_LOCATION;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.no_location_fragment, container,false);

		if(getActivity() != null){
			//Change action bar icons
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.show();
				actionBar.setCustomView(R.layout.action_bar_main);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
		}
		TextView locationTextButton = (TextView) view.findViewById(R.id.locationTextButton);
		String htmlString="<u>location settings</u>";
		locationTextButton.setText(Html.fromHtml(htmlString));

		locationTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While location stays off, nothing is wired, so the left button keeps whatever listener
		// it had before.
		if(checkLocation() && getActivity() != null){
			NullVerifier.setOnClickListener(getActivity().findViewById(R.id.action_bar_btn_left), new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					FragmentLoader.performBackLogic(getActivity());
				}
			});
		}
	}

	/**
	 * Returns true when the fragment is attached and either provider is enabled; a detached
	 * fragment gives false.
	 */
	private boolean checkLocation() {
		boolean result=  false;
		if(getActivity() != null){
			LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		      //getting GPS status
		    if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )  || locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
		    	result = true;
		    }
		}
		return result;
	}

	@Override
	protected void turnOnRelevantButton(){
		// Both the activity and the button are null-checked before the home button is shown as
		// pressed.
		if(getActivity() != null && getActivity().findViewById(R.id.menu_btn_home) != null){
			((ImageButton )getActivity().findViewById(R.id.menu_btn_home)).setImageResource(R.drawable.btn_home_pressed);
		}
	}

	@Override
	public View getRootView() {
		return getActivity().findViewById(R.id.no_location_fragment_main);
	}
}
