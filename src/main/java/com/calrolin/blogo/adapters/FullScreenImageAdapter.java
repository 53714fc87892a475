/*
 * Pages through a gallery's images full screen in a ViewPager. instantiateItem inflates a
 * fullscreen_image layout for each page and loads the image's large URL into its TouchImageView.
 * That layout is used as the page key and is removed again in destroyItem. A tap on any image is
 * passed to GalleryActivity.imageClicked.
 */
package com.calrolin.blogo.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calrolin.blogo.GalleryActivity;
import com.calrolin.blogo.ws.model.PostGalleryContent;
import com.calrolin.util.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.blogo.blogo.R;

public class FullScreenImageAdapter extends PagerAdapter {

	private PostGalleryContent _gallery;
	private GalleryActivity _activity;
	private DisplayImageOptions imageOptions;
	
	public FullScreenImageAdapter(GalleryActivity activity, PostGalleryContent gallery) {
		_activity = activity;
		_gallery = gallery;
		
		// The options cache bitmaps in memory and show the placeholder on failure or an empty URI.
		// They fade images in over 400 ms with no delay, and resetViewBeforeLoading(false) leaves
		// the view's current content in place until the new image arrives.
		this.imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.resetViewBeforeLoading(false)
		.showImageOnFail(R.drawable.b_placeholder)
		.showImageForEmptyUri(R.drawable.b_placeholder)
		.displayer(new FadeInBitmapDisplayer(400))
		.delayBeforeLoading(0)
		.build();
	}
	@Override
	public int getCount() {
		return this._gallery.getImages().size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object returned by instantiateItem is the inflated layout itself, so matching is
		// by identity. The cast assumes that layout's root is a RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView imgDisplay;
				
		LayoutInflater inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Passing the container gives the layout correct layout params. attachToRoot is false
		// because the pager adds the view explicitly below.
		View viewLayout = inflater.inflate(R.layout.fullscreen_image, container, false);
		
		imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.gallery_image);
		
		ImageLoader.getInstance().displayImage(_gallery.getImages().get(position).getLargeURL(), imgDisplay, imageOptions);
	 
		imgDisplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_activity.imageClicked();
			}
		});
	
		((ViewPager) container).addView(viewLayout);
		// The layout is returned as the page key, which isViewFromObject and destroyItem later
		// receive.
		return viewLayout;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);

	}

}
