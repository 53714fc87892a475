/*
 * Builds the side menu list: four fixed entries (home, photo, video, favourites), a header row at
 * position 4, then channel rows read from the DataCacheManager cache. The row count, view type and
 * row content are each derived from the position alone, with getChannels(true) supplying the
 * channel names. The header row is not selectable; every other row is.
 */
package com.calrolin.blogo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.ws.model.Channel;

import it.blogo.blogo.R;

public class MenuAdapter extends BaseAdapter {

	private Context _context;
	
	private static final int NORMAL_ROW = 0;
	private static final int HEADER_ROW = 1;
	
	public MenuAdapter(Context context) {
		this._context = context;
	}
	
	@Override
	public int getCount() {
		// The count is four fixed rows plus the size of getChannels(true), which is read only when
		// getChannels() is non-null; with 6 channels the count is 10, covering positions 0 to 9.
		int NUMBER_OF_FIXED_ROW = 4;
		
		if (DataCacheManager.getInstance().getChannels() != null) 
			return NUMBER_OF_FIXED_ROW + DataCacheManager.getInstance().getChannels(true).size();
		else
			return NUMBER_OF_FIXED_ROW;
		
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// getItem returns null, so the position, returned here as the id, is what identifies a
		// row.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The fixed rows and channel rows share NORMAL_ROW and the same layout, so a recycled view
		// from either kind can reach the other's branch.
		if ( position == 4 )
			return HEADER_ROW;
		
		return NORMAL_ROW;
	}
	
	@Override
	public boolean isEnabled(int position) {
		if ( getItemViewType(position) ==  HEADER_ROW )
			return false;
		
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = null;
		
		if ( position == 4) {
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The header is inflated anew on every call and never reuses convertView.
			rowView = inflater.inflate(R.layout.menu_channel_header, null);
			
			TextView rowLabel = (TextView) rowView
					.findViewById(R.id.menu_label);
			
			Typeface customFont = Typeface.createFromAsset(
					_context.getAssets(), _context
							.getString(R.string.normal_font_name));
			rowLabel.setTypeface(customFont);
			 
		} else if (position < 4) {
			// retrieve the view to load the prototype
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) _context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.menu_base_row, null);
			} else {
				rowView = convertView;
			}
			
			// Background, icon and live label are all set on every call because convertView may
			// come from a channel row or from another fixed row.
			rowView.setBackgroundResource(android.R.color.transparent);
			
			// get the references of the row controls
			ImageView icon = (ImageView) rowView.findViewById(R.id.menu_icon);
			TextView rowLabel = (TextView) rowView
					.findViewById(R.id.menu_label);
			
			Typeface customFont = Typeface.createFromAsset(
					_context.getAssets(), _context
							.getString(R.string.normal_font_name));
			rowLabel.setTypeface(customFont);
			ImageView liveLabel = (ImageView) rowView
					.findViewById(R.id.live_label);

			if (position == 0) {
				icon.setImageResource(R.drawable.home_cell_icon);
				// The home icon is set but hidden, so the home row shows no icon.
				icon.setVisibility(View.GONE);
				rowLabel.setText(R.string.menu_home);
				liveLabel.setVisibility(View.INVISIBLE);
			} else if (position == 1) {
				icon.setImageResource(R.drawable.photo_cell_icon);
				icon.setVisibility(View.VISIBLE);
				rowLabel.setText(R.string.menu_photo);
				liveLabel.setVisibility(View.INVISIBLE);
			} else if (position == 2) {
				icon.setImageResource(R.drawable.video_cell_icon);
				icon.setVisibility(View.VISIBLE);
				rowLabel.setText(R.string.menu_video);
				liveLabel.setVisibility(View.INVISIBLE);
			} else if (position == 3) {
				icon.setImageResource(R.drawable.favourites_cell_icon);
				icon.setVisibility(View.VISIBLE);
				rowLabel.setText(R.string.menu_favourites);
				liveLabel.setVisibility(View.INVISIBLE);
			}

			
		} else {
			
			// retrieve the view to load the prototype
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) _context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.menu_base_row, null);
			} else {
				rowView = convertView;
			}
			
			rowView.setBackgroundResource(android.R.color.transparent);
			
			// get the references of the row controls
			ImageView icon = (ImageView) rowView.findViewById(R.id.menu_icon);
			icon.setImageResource(R.drawable.b_white);
			icon.setVisibility(View.GONE);
			
			TextView rowLabel = (TextView) rowView
					.findViewById(R.id.menu_label);
			
			Typeface customFont = Typeface.createFromAsset(
					_context.getAssets(), _context
							.getString(R.string.normal_font_name));
			rowLabel.setTypeface(customFont);
			
			// Position p reads channel index p - 4: position 5 reads index 1, and the last
			// position, 3 + size, reads index size - 1. Index 0 gets no row, since position 4
			// holds the header.
			Channel c = DataCacheManager.getInstance().getChannels(true).get(position - 5 + 1);
			rowLabel.setText(c.getName());
			

			ImageView liveLabel = (ImageView) rowView
					.findViewById(R.id.live_label);
			
			liveLabel.setVisibility(View.INVISIBLE);
		}
		
		return rowView;
	}
}
