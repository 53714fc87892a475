/*
 * Shows the main navigation menu as a list and passes each tapped row's position to the navigation
 * manager. Every time the fragment starts, it asks the web service whether a live broadcast is on
 * air. It stores that answer in the shared data cache and refreshes the list. Menu enter and exit
 * transitions use fades.
 */
package com.calrolin.blogo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.MenuAdapter;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;

import it.blogo.blogo.R;

/**
 * Fragment to display options of main navigation menu.
 * 
 * @see Fragment
 *
 */
public class MenuFragment extends Fragment {
	/**
	 * Set in onCreateView. The on-air callback started in onStart reads it, relying on the
	 * fragment lifecycle creating the view first.
	 */
	private MenuAdapter menuAdapter;
	
	/**
	 * Initialize ListView adapter and listeners.
	 * 
	 * @see Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_menu, container, false);
		
		/* complete list */
		this.menuAdapter = new MenuAdapter(getActivity());
		ListView menuList = (ListView) parentView.findViewById(R.id.menu_list);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/* send call to navigation manager to take action */
				NavigationManager.getInstance().menuItemSelected(position);
			}
		});
		
		return parentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		/* get flag for live */
		WSManager wsManager = new WSManager(new WSManagerAdapter() {
			@Override
			public void requestDidFail(Exception error) { }
			
			@Override
			public void isLiveOnAirDidLoad(boolean isLive) {
				/* save information and update table */
				DataCacheManager.getInstance().setLiveOnAir(isLive);
				// Makes the rows rebind so they can reflect the newly stored flag.
				menuAdapter.notifyDataSetChanged();
			}
		});
		
		wsManager.isLiveOnAir();
	}
	
	/**
	 * Load custom animation.
	 * 
	 * @see Fragment#onCreateAnimation(int, boolean, int)
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;
		// The nextAnim argument is ignored: entering always fades in and leaving always fades out,
		// whatever the transaction asked for.
		if (enter)
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		else
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		return animation;
	}
}
