package com.calrolin.blogo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrolin.blogo.adapters.ChannelMenuAdapter;

import it.blogo.blogo.R;

/**
 * The channel selector of the Foto and Video lists: row 0 is every channel, row n the n-th active
 * channel. A tap loads that list, which also closes this menu.
 */
public class ChannelMenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channel_menu, container, false);
		ListView list = (ListView) view.findViewById(R.id.menu_list);
		list.setAdapter(new ChannelMenuAdapter(getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				MediaListFragment mediaList = (MediaListFragment) getFragmentManager().findFragmentByTag("media_list");
				mediaList.loadListForIndex(position);
			}
		});
		return view;
	}
}
