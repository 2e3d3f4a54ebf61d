/*
 * Supplies a fragment whose whole view is one plain button built in code, with no layout inflation
 * and no click handling.
 */
package com.melnoza.melnoza.fragments.home;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TestFragment extends Fragment {
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Button btn = new Button(getActivity());
		
		return btn;
	}

}
