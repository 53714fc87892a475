/*
 * Supplies the rows of a channel menu list. It reads channels from the DataCacheManager singleton
 * on every call instead of keeping a copy, so the count and labels follow whatever the cache
 * holds. Row 0 is a fixed "all channels" label. Every other row shows the name of the channel at
 * the same index in the cached list.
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

public class ChannelMenuAdapter extends BaseAdapter {

	private Context _context;
	
	public ChannelMenuAdapter(Context context) {
		_context = context;
	}

	@Override
	public int getCount() {
		return DataCacheManager.getInstance().getChannels(true).size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null, so callers must work from the position rather than from getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.menu_base_row, null);
		} else {
			rowView = convertView;
		}
		
		rowView.setBackgroundResource(android.R.color.transparent);
		ImageView iconImage = (ImageView)rowView.findViewById(R.id.menu_icon);
		iconImage.setImageResource(R.drawable.b_white);
		TextView titleLabel = (TextView)rowView.findViewById(R.id.menu_label);
		// A new Typeface is loaded from the assets on every bind, recycled rows included.
		Typeface titleFont = Typeface.createFromAsset(this._context.getAssets(), _context.getString(R.string.normal_font_name));
		titleLabel.setTypeface(titleFont);
		// Both branches hide the icon, so rows show text only, and a recycled row needs no
		// visibility reset.
		if(position == 0) {
			iconImage.setVisibility(View.GONE);
			titleLabel.setText("TUTTI I CANALI");
		} else {
			iconImage.setVisibility(View.GONE);
			Channel ch = DataCacheManager.getInstance().getChannels(true).get(position);
			titleLabel.setText(ch.getName());
		}
		
		return rowView;
	}

}
