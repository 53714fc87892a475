/*
 * Builds an editable list of channels, active ones first and then inactive ones, each as an
 * inflated row placed in one of two containers. A row's delete button moves its channel between
 * the containers and updates the cache. Its up and down arrows swap it with a neighbour, both on
 * screen and in the cache. Active rows are tracked in activeChannelRows, whose order must match
 * the child order of activeChannels and the position stored on each arrow button, so every move
 * renumbers the affected arrows and resets which end arrows are hidden. setEditMode switches every
 * row between the plain arrow and the edit controls, and a row tap opens blog settings only
 * outside edit mode.
 */
package com.calrolin.blogo.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.util.SettingsArrowButton;

import it.blogo.blogo.R;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelsSettingsFragment extends Fragment
{
	private LinearLayout activeChannels = null;
	
	private LinearLayout nonActiveChannels = null;
	
	private boolean editMode = false;
	
	private ArrayList<Channel> channels = null;
	
	/**
	 * Rows of active channels in display order; index k matches child k of activeChannels and the
	 * position held by that row's arrows, which the swap and renumber code relies on.
	 */
	private ArrayList<View> activeChannelRows = new ArrayList<View>();
	
	private ArrayList<ImageView> normalArrowViews = new ArrayList<ImageView>();
	
	/**
	 * Holds the edit field of every row except the one whose slug is blogo, so setEditMode never
	 * reveals controls for that channel.
	 */
	private ArrayList<RelativeLayout> editFields = new ArrayList<RelativeLayout>();
	
	/**
	 * Count of active rows, kept equal to activeChannelRows.size() on each add or remove.
	 */
	private int activeElements = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View parentView = inflater.inflate(R.layout.fragment_channel_settings, container, false);
		
		activeChannels = (LinearLayout)parentView.findViewById(R.id.active_channels);
		nonActiveChannels = (LinearLayout)parentView.findViewById(R.id.non_active_channels);
		
		channels = new ArrayList<Channel>();
		// a recreated view starts its rows and counter again
		activeChannelRows.clear();
		normalArrowViews.clear();
		editFields.clear();
		activeElements = 0;
		// Active channels are added first, so during the loop the active rows take indexes 0, 1, 2
		// in turn and activeElements equals the current row's index for each of them.
		channels.addAll(DataCacheManager.getInstance().getChannels(true));
		channels.addAll(DataCacheManager.getInstance().getChannels(false));
		
		for(int i = 0; i < channels.size(); i++){
			final Channel c = channels.get(i);
			
			final View channelLayout = inflater.inflate(R.layout.view_channel_list_item, null);
			
			channelLayout.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					if(!isEditMode()){
						NavigationManager.getInstance().showBlogsSettings(c.getName(), c.getSlug(), c.getBlogs());
					}
				}
			});
			
			TextView channelName = (TextView)channelLayout.findViewById(R.id.channel_name);
			channelName.setText(c.getName());
			
			ImageView normalArrow = (ImageView)channelLayout.findViewById(R.id.channel_arrow);
			normalArrowViews.add(normalArrow);
			
			RelativeLayout editField = (RelativeLayout)channelLayout.findViewById(R.id.edit_field);
			editField.setVisibility(View.GONE);
			
			//for all actual channels but blogo (can't edit blogo)
			if(!c.getSlug().equals("blogo")){
				editFields.add(editField);
			}
			
			final TextView delete = (TextView)channelLayout.findViewById(R.id.delete);
			final SettingsArrowButton arrowUP = (SettingsArrowButton)channelLayout.findViewById(R.id.arrow_up);
			final SettingsArrowButton arrowDOWN = (SettingsArrowButton)channelLayout.findViewById(R.id.arrow_down);
			
			delete.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{ 
					if(c.isActive()){
						//update laout
						if(activeElements>2){
							//update channel to non active
							activeElements--;
							// Model, cache and containers change together; the row leaves
							// activeChannelRows before renumbering so the rows after it shift down
							// one index.
							c.setActive(false);
							DataCacheManager.getInstance().setChannelSettingsActive(c.getSlug(), false);
							DataCacheManager.getInstance().reorderChannelsAfterActivation(c, false);
							activeChannelRows.remove(channelLayout);
							activeChannels.removeView(channelLayout);
							nonActiveChannels.addView(channelLayout);
							
							//remove arrows
							arrowUP.setVisibility(View.INVISIBLE);
							arrowDOWN.setVisibility(View.INVISIBLE);
	
							delete.setText("Aggiungi");
							delete.setBackgroundColor(Color.parseColor("#00FF00"));
							
							//reset arrows for active channels
							for(int k = arrowUP.getPosition(); k < activeElements; k++){
								
								// The loop runs from the removed row's old position up to the new
								// count and gives each shifted row its new index. Example: with
								// active rows at positions 0 to 3, removing position 1 leaves
								// activeElements at 3, and the rows now at indexes 1 and 2 get
								// positions 1 and 2; the row at 1 loses its up arrow.
								RelativeLayout r = (RelativeLayout)activeChannelRows.get(k);
								SettingsArrowButton mUP = (SettingsArrowButton)r.findViewById(R.id.arrow_up);
								SettingsArrowButton mDOWN = (SettingsArrowButton)r.findViewById(R.id.arrow_down);
								
								mUP.setPosition(k);
								mDOWN.setPosition(k);
								
								//reset top/bottom
								if(mUP.getPosition() == 1){
									mUP.setVisibility(View.INVISIBLE);
								} else if(mDOWN.getPosition() == activeChannelRows.size() - 1){
									mDOWN.setVisibility(View.INVISIBLE);
								}
							}
							
							//hide arrow_down of the new last row (the loop misses it when the last row was removed)
							RelativeLayout last = (RelativeLayout)activeChannelRows.get(activeElements-1);
							SettingsArrowButton lastDOWN = (SettingsArrowButton)last.findViewById(R.id.arrow_down);
							lastDOWN.setVisibility(View.INVISIBLE);
						} else {
							// Reached when only two channels are active, so the active list never
							// drops below two.
							Toast.makeText(getActivity(), "Non puoi rimuovere tutti i canali", Toast.LENGTH_LONG).show();
						}
					} else {
						//update channel to active
						activeElements++;
						// The activated row is appended at the end and takes position
						// activeElements-1 after the increment. Example: with three active rows it
						// becomes position 3, the last index, so its down arrow is hidden.
						c.setActive(true);
						DataCacheManager.getInstance().setChannelSettingsActive(c.getSlug(), true);
						DataCacheManager.getInstance().reorderChannelsAfterActivation(c, true);
						activeChannelRows.add(channelLayout);
						nonActiveChannels.removeView(channelLayout);
						activeChannels.addView(channelLayout);
						
						//show arrows
						arrowUP.setVisibility(View.VISIBLE);
						arrowUP.setPosition(activeElements-1);
						arrowDOWN.setVisibility(View.VISIBLE);
						arrowDOWN.setPosition(activeElements-1);
						
						//reset top/bottom
						if(arrowUP.getPosition() == 1){
							arrowUP.setVisibility(View.INVISIBLE);
						} else if(arrowDOWN.getPosition() == activeChannelRows.size() - 1){
							arrowDOWN.setVisibility(View.INVISIBLE);
						}
						
						delete.setText("Elimina");
						delete.setBackgroundColor(Color.parseColor("#FF0000"));

						//update the down arrow of previously last channel (now second to last)
						RelativeLayout r = (RelativeLayout)activeChannelRows.get(activeElements-2);
						// The row at activeElements-2 was the last one before this append; its
						// down arrow was hidden and now has a row below it. This step needs at
						// least one row already active.
						SettingsArrowButton mDOWN = (SettingsArrowButton)r.findViewById(R.id.arrow_down);
						
						mDOWN.setVisibility(View.VISIBLE);
					}
				}
			});
			
			// setup UP arrow
			
			if(i==1){
				// The row at index 1 has its up arrow hidden; position 1 is as high as a row can
				// be moved, so nothing is ever swapped into position 0.
				arrowUP.setVisibility(View.INVISIBLE);
			}

			// Before the increment below, activeElements is this row's index among active rows; an
			// inactive row gets the active count instead, which activation later overwrites.
			arrowUP.setPosition(activeElements);
			
			arrowUP.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					if(v.getVisibility() == View.VISIBLE && c.isActive()){
						// Example: with active rows at 0 to 3, an up tap on the row at 3 reinserts
						// its view at 2, swaps list entries and cached channels 2 and 3, then
						// gives this row's arrows position 2 and the displaced row's position 3;
						// since 3 is the last index, the displaced row's down arrow is hidden and
						// this row's is shown.
						int pos = arrowUP.getPosition();
						
						//swap layout
						activeChannels.removeView(activeChannelRows.get(pos));
						// The view is reinserted one slot higher before the list swap, so
						// container order and list order match again afterwards.
						activeChannels.addView(activeChannelRows.get(pos),pos-1);
						Collections.swap(activeChannelRows, pos-1, pos);
						
						//swap data model
						DataCacheManager.getInstance().swapChannelPositions(pos-1, pos);
						
						//update position for arrows
						arrowUP.setPosition(pos-1);
						arrowDOWN.setPosition(pos-1);

						RelativeLayout r = (RelativeLayout)activeChannelRows.get(pos);
						
						SettingsArrowButton mUP = (SettingsArrowButton)r.findViewById(R.id.arrow_up);
						SettingsArrowButton mDOWN = (SettingsArrowButton)r.findViewById(R.id.arrow_down);
						
						mUP.setPosition(pos);
						mDOWN.setPosition(pos);
						
						//reset top/bottom
						if(arrowUP.getPosition() == 1){
							arrowUP.setVisibility(View.INVISIBLE);
							mUP.setVisibility(View.VISIBLE);
						}
						if(mDOWN.getPosition() == activeChannelRows.size() - 1){
							mDOWN.setVisibility(View.INVISIBLE);
							arrowDOWN.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			
			// setup DOWN arrow
			
			if(i==activeChannelRows.size()-1){
				arrowDOWN.setVisibility(View.INVISIBLE);
			}

			arrowDOWN.setPosition(activeElements);
			
			arrowDOWN.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					if(v.getVisibility() == View.VISIBLE && c.isActive()){
						// Mirror of the up arrow: this row moves from pos to pos+1, the neighbour
						// it passes takes pos, and the end arrows are then reset from the new
						// positions.
						int pos = arrowDOWN.getPosition();
						
						//swap layout
						activeChannels.removeView(activeChannelRows.get(pos));
						activeChannels.addView(activeChannelRows.get(pos),pos+1);
						Collections.swap(activeChannelRows, pos+1, pos);
						
						//swap data model
						DataCacheManager.getInstance().swapChannelPositions(pos+1, pos);
						
						//update position for arrows
						arrowDOWN.setPosition(pos+1);
						arrowUP.setPosition(pos+1);
	
						RelativeLayout r = (RelativeLayout)activeChannelRows.get(pos);
						
						SettingsArrowButton mUP = (SettingsArrowButton)r.findViewById(R.id.arrow_up);
						SettingsArrowButton mDOWN = (SettingsArrowButton)r.findViewById(R.id.arrow_down);
						
						mUP.setPosition(pos);
						mDOWN.setPosition(pos);
						
						//reset top/bottom
						if(arrowDOWN.getPosition() == activeChannelRows.size() - 1){
							arrowDOWN.setVisibility(View.INVISIBLE);
							mDOWN.setVisibility(View.VISIBLE);
						}
						if(mUP.getPosition() == 1){
							mUP.setVisibility(View.INVISIBLE);
							arrowUP.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			
			//add button
			if(c.isActive()){
				// Active rows enter the container and activeChannelRows at the same moment,
				// keeping their indexes aligned.
				delete.setText("Elimina");
				delete.setBackgroundColor(Color.parseColor("#FF0000"));
				activeChannels.addView(channelLayout);
				activeChannelRows.add(channelLayout);
				activeElements++;
				
				//hide arrows for fixed channels
				if(c.getSlug().equals("blogo")){
					// The blogo row shows neither arrow, so it never starts a move.
					arrowUP.setVisibility(View.INVISIBLE);
					arrowDOWN.setVisibility(View.INVISIBLE);
				}
			} else {
				delete.setText("Aggiungi");
				delete.setBackgroundColor(Color.parseColor("#00FF00"));
				arrowUP.setVisibility(View.INVISIBLE);
				arrowDOWN.setVisibility(View.INVISIBLE);
				nonActiveChannels.addView(channelLayout);
			}
		}
		
		//hide last arrow_down
		RelativeLayout r = (RelativeLayout)activeChannelRows.get(activeElements-1);

		// This expects at least one active channel, because activeElements-1 is used as an index
		// into activeChannelRows.
		SettingsArrowButton mDOWN = (SettingsArrowButton)r.findViewById(R.id.arrow_down);
		mDOWN.setVisibility(View.INVISIBLE);
		
		return parentView;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) 
	{
	    //fade in when entering, fade out when leaving
	    Animation animation;
	    // The transit and nextAnim arguments are not used, so the same pair of animations applies
	    // to every transaction.
	    if (enter) {
	        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
	    } else {
	        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
	    }
	    
	    return animation;
	}
	
	public void setEditMode(boolean mode)
	{
		// The stored mode is read by the row tap listeners; the blogo row's edit field stays
		// hidden because it is not in editFields.
		editMode = mode;
		if(editMode){
			//hide normal arrow and show edit field
			for(final ImageView arrow: normalArrowViews){
				arrow.setVisibility(View.GONE);
			}
			for(final RelativeLayout r: editFields){
				r.setVisibility(View.VISIBLE);
			}
		} else {
			//re-show normal arrow mode
			for(final ImageView arrow: normalArrowViews){
				arrow.setVisibility(View.VISIBLE);
			}
			for(final RelativeLayout r: editFields){
				r.setVisibility(View.GONE);
			}
		}
	}
	
	public boolean isEditMode()
	{
		return editMode;
	}
}
