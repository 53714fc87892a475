/*
 * Supplies ChannelFragment pages to a pager, with one extra page at each end for wrap-around
 * paging. The first page repeats the last channel and the final page repeats the first channel.
 * Each fragment is created on first request and kept in pageFragments by position, so later
 * requests return the same instance.
 */
package com.calrolin.blogo.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calrolin.blogo.fragments.ChannelFragment;
import com.calrolin.blogo.ws.model.Channel;

import java.util.ArrayList;

public class ChannelPagerAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<Channel> channels;
	private Fragment[] pageFragments;
	
	public ChannelPagerAdapter(FragmentManager fm, ArrayList<Channel> _channels) {
		super(fm);
		channels = _channels;
		// The array holds one slot per channel plus two for the duplicated end pages, matching
		// getCount.
		pageFragments = new Fragment[channels.size() + 2];
		for(int i = 0; i < pageFragments.length; i++) {
			pageFragments[i] = null;
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment ch;
		
		if(pageFragments[position] != null) {
			ch = pageFragments[position];
		} else {
			//position of fragment
			//case 0 corresponding to last channel of array channels
			//case channels.count() + 1 corresponding to first channel of array
			int channelIndex = 0;
			// Example with 3 channels: there are 5 pages, and positions 0 to 4 map to channel
			// indexes 2, 0, 1, 2, 0.
			if(position == 0) {
				channelIndex = channels.size() - 1;
			} else if(position == channels.size() + 1) {
				channelIndex = 0;
			} else {
				channelIndex = position - 1;
			}
			ch = new ChannelFragment();
			Bundle args = new Bundle();
			args.putInt("channelIndex", channelIndex);
			ch.setArguments(args);
			pageFragments[position] = ch;
		}
		
		
		return ch;
				
	}

	@Override
	public int getCount() {
		return channels.size()+ 2;
	}

}
