/*
 * Binds a list of favourite posts to rows. Each row shows the post's cover thumbnail, loaded
 * through Universal Image Loader, its title in the title font up to four lines, and its post date
 * in short format. getItem returns the Post itself, so click handlers can read the post at a
 * position.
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

import com.calrolin.blogo.ws.model.Post;
import com.calrolin.util.EllipsizingTextView;
import com.calrolin.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.blogo.blogo.R;

import java.util.ArrayList;

public class FavouriteAdapter extends BaseAdapter {

	private Context _context;
	private ArrayList<Post> postList;
	
	public FavouriteAdapter(Context context, ArrayList<Post> list) {
		_context = context;
		postList = list;
	}
	
	@Override
	public int getCount() {
		return postList.size();
	}

	@Override
	public Object getItem(int position) {
		return postList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so listeners should identify rows by position or getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is looked up on every call, even when a recycled row makes it unnecessary.
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		Post currentPost = postList.get(position);

		if(convertView == null) {
			rowView = inflater.inflate(R.layout.favourite_row, null);
		} else {
			rowView = convertView;
		}
		
		ImageView thumbnail = (ImageView)rowView.findViewById(R.id.favourite_image);
		ImageLoader.getInstance().displayImage(currentPost.getCoverURL(), thumbnail);
		// The title and normal Typefaces are loaded from the assets on every bind.
		Typeface posttitleFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.title_font_name));
		EllipsizingTextView titleLabel = (EllipsizingTextView)rowView.findViewById(R.id.favourite_title);
		// The four-line limit is set on each bind because rows are recycled.
		titleLabel.setMaxLines(4);	
		titleLabel.setTypeface(posttitleFont);
		titleLabel.setText(currentPost.getTitle());
		
		Typeface normalFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.normal_font_name));
		TextView timeLabel = (TextView)rowView.findViewById(R.id.favoruite_time);
		timeLabel.setTypeface(normalFont);
		timeLabel.setText(StringUtil.getShortFormattedDate(currentPost.getPostTimestamp()));
		
		return rowView;
	}

}
