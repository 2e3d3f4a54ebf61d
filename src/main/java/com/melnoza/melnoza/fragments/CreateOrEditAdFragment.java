package com.melnoza.melnoza.fragments;

import android.view.View;

import com.melnoza.melnoza.fragments.abs.BaseHomeFragment;
import com.melnoza.melnoza.interfaces.LocationPickListener;
import com.melnoza.melnoza.interfaces.NonBackstackable;
import com.melnoza.melnoza.models.Ad;

/**
 * New post / edit post screen. The no-argument constructor creates a post, the Ad one edits it.
 */
public class CreateOrEditAdFragment extends BaseHomeFragment implements
		LocationPickListener, NonBackstackable {

	public CreateOrEditAdFragment() {
		super();
	}

	public CreateOrEditAdFragment(final Ad ad) {
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.TYPE_CREATE_OR_EDIT_AD_DETAILS;
	}

	@Override
	public View getRootView() {
		return getView();
	}

	@Override
	protected void turnOnRelevantButton() {
	}

	@Override
	public void onLocationPicked(double lat, double lon, String address, boolean isAddressEditted, boolean isOkPressed) {
	}
}
