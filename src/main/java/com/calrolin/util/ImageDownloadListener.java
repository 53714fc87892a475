/*
 * Shows a progress bar while the image loader fetches an image and hides it when loading ends.
 * onLoadingStarted records the target view and shows the bar. Cancel and failure hide it for any
 * view, but completion hides it only for the last view started.
 */
package com.calrolin.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageDownloadListener implements ImageLoadingListener {
	
	private ProgressBar progressIndicator;
	/**
	 * Target view of the most recently started load, compared on completion.
	 */
	private View loadingView;

	public ImageDownloadListener(ProgressBar progressBar){
		progressIndicator = progressBar;
	}
	
	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		progressIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A reference comparison, so completion of an earlier load on another view leaves the bar
		// showing.
		if(view == loadingView){
			progressIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		progressIndicator.setVisibility(View.GONE);		
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		loadingView = view;
		progressIndicator.setVisibility(View.VISIBLE);
	}

}
