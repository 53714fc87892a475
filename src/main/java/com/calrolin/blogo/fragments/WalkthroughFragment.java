package com.calrolin.blogo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrolin.blogo.NavigationManager;

/**
 * A one-time coach mark over the screen, with the layout given in "layout_id". It takes every
 * touch, and a tap closes it through the back logic, which clears its flag.
 */
public class WalkthroughFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getArguments().getInt("layout_id"), container, false);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigationManager.getInstance().backPressed();
			}
		});
		return view;
	}
}
