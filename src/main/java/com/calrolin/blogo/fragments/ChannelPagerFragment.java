/*
 * Hosts the channel pages in a ViewPager that wraps around. Channel c sits on page c + 1, page 0
 * repeats the last channel and the page after the last channel repeats the first. When scrolling
 * settles on one of these repeat pages, the pager jumps without animation to the real page. Each
 * page selection updates the navigation bar title, counts swipes toward an interstitial ad and
 * reports an analytics screen. If channels are not cached yet, the fragment observes
 * DataCacheManager; update builds them, if needed from JSON saved in SharedPreferences, applies
 * the user's settings, binds the adapter and stops observing.
 */
package com.calrolin.blogo.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.ChannelPagerAdapter;
import com.calrolin.blogo.ws.model.Blog;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.util.GAUtils;

import it.blogo.blogo.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelPagerFragment extends Fragment implements Observer {
	
	private ViewPager channelPager;
	/**
	 * Page index, not channel index; 1 is the first channel's page.
	 */
	private int currentPageIndex = 1;
	/**
	 * Counts page selections across all channels that have adv info, and is reset each time an
	 * interstitial is shown.
	 */
	private int swipeCount = 0;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_channel_container, container, false);
		
		channelPager = (ViewPager)parentView.findViewById(R.id.channel_pager);
		
		Bundle args = getArguments();
		if (args != null) 
			currentPageIndex = args.getInt("selected_channel", 1);
		
		channelPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPageIndex = position;
				
				ArrayList<Channel> channels = DataCacheManager.getInstance().getChannels(true);
				
				
				if (channels != null) {
					int channelIndex;
					// With 3 channels the pages are 0–4. Page 0 maps to channel 2, page 4 to
					// channel 0 and page 2 to channel 1.
					if (position == 0) {
						channelIndex = channels.size() - 1;
					}
					else if (position == channels.size() + 1) {
						channelIndex = 0;
					}
					else
						channelIndex = position - 1;

					Channel currentChannel = channels.get(channelIndex);					
					NavigationBarFragment navBarFragment = (NavigationBarFragment)getFragmentManager().findFragmentById(R.id.navigation_bar);
					
					// The channel with slug "blogo" clears the title instead of showing its name.
					if (currentChannel.getSlug().equalsIgnoreCase("blogo")) {
						navBarFragment.setChannelTitle(null);
					}
					else																			
						navBarFragment.setChannelTitle(currentChannel.getName());
					
					if (currentChannel.getAdvInfo() != null) {
						swipeCount++;
						// With a frequency of 3, every third qualifying selection shows the
						// interstitial; a frequency of 1 or less shows it on each one.
						if (swipeCount >= currentChannel.getAdvInfo().getInterstitialFrequency()) {
							swipeCount = 0;
							NavigationManager.getInstance().showIntestitialAdv(currentChannel.getAdvInfo().getInterstitialURL(), false);
						}
					}
			
					GAUtils.sendScreen(ChannelPagerFragment.this.getActivity(), currentChannel.getName() + "/");
				}     			
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	}
			
			@Override
			public void onPageScrollStateChanged(int state) {	
				// Only once the swipe has settled: with 3 channels pageCount is 5, so page 0 jumps
				// to page 3 and page 4 jumps to page 1. The false argument skips the animation, so
				// the user sees the same channel.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					ArrayList<Channel> channels = DataCacheManager.getInstance().getChannels(true);
					int pageCount = channels.size() + 2;
					
					if (currentPageIndex == 0) {
						
						channelPager.setCurrentItem(pageCount - 2, false);
						currentPageIndex = pageCount - 2;
					} else if (currentPageIndex == pageCount -1 ) {
						
						channelPager.setCurrentItem(1, false);
						currentPageIndex = 1;						
					}
				}
			}
		});
		
		// Without cached channels there is nothing to page through yet; update binds the adapter
		// once DataCacheManager notifies observers.
		if (DataCacheManager.getInstance().getChannels(true) != null) {
			ArrayList<Channel> channels = DataCacheManager.getInstance().getChannels(true);
			
			// Channel c sits on page c + 1, so the last channel's page is channels.size().
			if (currentPageIndex > channels.size())
				currentPageIndex = channels.size();
			
			// The pages are nested fragments, so they belong to the child fragment manager.
			channelPager.setAdapter(new ChannelPagerAdapter(getChildFragmentManager(), channels));
			channelPager.setCurrentItem(currentPageIndex);			
		}
		else 
			DataCacheManager.getInstance().addObserver(this);
			
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// a view gone before the channels came no longer waits for them
		DataCacheManager.getInstance().deleteObserver(this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Channels have arrived by now, so the adapter can be bound directly.
		if (DataCacheManager.getInstance().getChannels(true) != null) {
			channelPager.setAdapter(new ChannelPagerAdapter(getChildFragmentManager(), DataCacheManager.getInstance().getChannels(true)));
			channelPager.setCurrentItem(currentPageIndex);	
		}  
		else {
			// Otherwise channels are rebuilt from the JSON list saved under "channels_cache"; any
			// parse failure, including a missing or malformed entry, is swallowed and leaves the
			// cache untouched.
			SharedPreferences settings = getActivity().getSharedPreferences("channels_cache", Context.MODE_PRIVATE);
			String channelsJson = settings.getString("list", "");
			
			try {
				ArrayList<Channel> channels = new ArrayList<Channel>();
				
				// Expected shape: channels.channel[] holds name, logo, slug and download_url for
				// each channel, plus blogs.blog[] holding each blog's name and slug.
				JSONObject jsonResponse = new JSONObject(channelsJson);
				JSONObject jsonList = jsonResponse.getJSONObject("channels");
				JSONArray jsonChannels = jsonList.getJSONArray("channel");
	
				for(int i = 0;i < jsonChannels.length();i++) {
	
					JSONObject jsonCh = jsonChannels.getJSONObject(i);
	
					Channel channel = new Channel();
	
					channel.setName(jsonCh.getString("name"));
					channel.setLogo(jsonCh.getString("logo"));
					channel.setSlug(jsonCh.getString("slug"));
					channel.setDownloadURL(jsonCh.getString("download_url"));
	
					ArrayList<Blog> blogs = new ArrayList<Blog>();
	
					JSONArray jsonBlogs = jsonCh.getJSONObject("blogs").getJSONArray("blog");
					
					for(int j = 0;j < jsonBlogs.length();j++) {
	
						JSONObject jsonBl = jsonBlogs.getJSONObject(j);
	
						Blog blog = new Blog();
	
						blog.setName(jsonBl.getString("name"));
						blog.setSlug(jsonBl.getString("slug"));
						// Every blog starts active; the loop below overwrites this with the saved
						// setting.
						blog.setActive(true);
	
						blogs.add(blog);
					}
					channel.setBlogs(blogs);
	
					channels.add(channel);
				}
				DataCacheManager.getInstance().setChannels(channels);
			} catch (Exception e){}
			
			// carico i canali dalle preferenze
			SharedPreferences userSettings = getActivity().getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
			
			// The first time only, each channel's position is saved as its list index. The flag
			// then keeps later runs from overwriting an order the user has changed.
			if (!userSettings.getBoolean("has_channels_positions", false)
					&& DataCacheManager.getInstance().getChannels() != null) {
				for (int i = 0; i < DataCacheManager.getInstance().getChannels().size(); i++) {
					Channel channel = DataCacheManager.getInstance().getChannels().get(i);
					DataCacheManager.getInstance().setChannelSettingsPosition(channel.getSlug(), i);
				}
				SharedPreferences.Editor editor = userSettings.edit();
				editor.putBoolean("has_channels_positions", true);
				editor.commit();
			}
						
			if (DataCacheManager.getInstance().getChannels() != null) {
				// Restores each channel's and blog's saved active flags onto the cached objects.
				for(Channel channel : DataCacheManager.getInstance().getChannels()) {
					channel.setActive(DataCacheManager.getInstance().isChannelSettingsActive(channel.getSlug()));
	
					for(Blog blog : channel.getBlogs()) {
						blog.setActive(DataCacheManager.getInstance().isBlogSettingsActive(blog.getSlug()));
					}
				}
			}
			
			channelPager.setAdapter(new ChannelPagerAdapter(getChildFragmentManager(), DataCacheManager.getInstance().getChannels(true)));
			channelPager.setCurrentItem(currentPageIndex);
		}
		
		// Either branch ends by unregistering, so only the first notification is handled.
		DataCacheManager.getInstance().deleteObserver(this);
	}

	public void setCurrentPage(int pageIndex) {
		// Takes a channel index and stores the page index: channel 0 is page 1.
		currentPageIndex = pageIndex + 1;
		channelPager.setCurrentItem(currentPageIndex);
	}
	
	public int getCurrentPage() {
		// Inverse of setCurrentPage: page 1 returns channel 0.
		return currentPageIndex - 1;
	}

}
