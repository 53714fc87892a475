/*
 * Shows a video in a popup over the screen. After a fade-in animation, it takes the video from one
 * of two places: a download through WSManager from the "download_url" argument, or
 * DataCacheManager's selected video. It then builds HTML around the video's body and loads it in a
 * WebView placed in the popup. onCreateView reads the argument, onStart runs the animation, and
 * configureLayout fills the views once videoDetail is set. The WebView's chrome client moves a
 * player's fullscreen view onto the window's decor view and back, telling NavigationManager when
 * playback starts and stops.
 */
package com.calrolin.blogo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.PostVideoContent;
import com.calrolin.util.StringUtil;

import it.blogo.blogo.R;

public class VideoPopupFragment extends Fragment
{
	// Video data and its WebView
	private PostVideoContent videoDetail = null;
	/**
	 * Set from the arguments in onCreateView; when null, the video is read from the cache instead
	 * of being downloaded.
	 */
	private String           videoDownloadURL;
	/**
	 * Created by the first configureLayout call and reused by later ones; clearWebViews blanks its
	 * page.
	 */
	private WebView          videoWebView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Get arguments
		Bundle args = getArguments();
		
		if (args != null)
		{
			videoDownloadURL = args.getString("download_url");
		}
		
		// Inflate layout
		View v = inflater.inflate(R.layout.fragment_video_popup, container, false);
		
		// Mute background touches
		v.setOnTouchListener(new View.OnTouchListener() 
		{
	        @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	            // Returning true consumes each touch that reaches the popup's root, so taps do not
	            // pass through to views behind it.
	            return true;
	        }
	    });
		
		return v;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Load popup animation
		Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		
		fadeIn.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			// Loading begins only once the fade-in has finished, so configureLayout runs after the
			// popup has animated in.
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Check if there is a video download URL
				if (videoDownloadURL != null)
				{
					// Create the Web Service manager to download video contents
					WSManager wsManager = new WSManager(new WSManagerAdapter()
					{
						@Override
						public void videoDidLoad(PostVideoContent video)
						{
							// The response can arrive after the fragment is detached; with no
							// activity, nothing is stored and the views are left alone.
							if (getActivity() == null) return;
							videoDetail = video;
							
							// Configure layout
							configureLayout();
						}

						@Override
						public void requestDidFail(Exception e)
						{
							// With no activity the failure is ignored instead of asking
							// NavigationManager to dismiss the popup.
							if (getActivity() == null) return;
							// Dismiss popup
							NavigationManager.getInstance().dismissVideoPopup();
						}
					});
					
					wsManager.getVideo(videoDownloadURL);
				}
				else
				{
					// Get selected video
					videoDetail = DataCacheManager.getInstance().getSelectedVideo();
					
					// Configure layout
					configureLayout();
				}
			}
		});

		getView().startAnimation(fadeIn);
	}

	public void clearWebViews()
	{
		if (videoWebView != null)
		{
			// Replacing the page with an empty one unloads the embedded player while keeping the
			// WebView itself.
			videoWebView.loadUrl("about:blank");
		}
	}

	/**
	 * Returns the initial WebView scale in percent, relative to a 320-pixel width: a 640-pixel
	 * display gives 640 / 320 * 100 = 200, and a 360-pixel one gives 112.5, truncated to 112.
	 */
	private int getScale()
	{
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		Double val = Double.valueOf(width) / Double.valueOf(320);
		val = val * 100d;
		return val.intValue();
	}

	/**
	 * Requires videoDetail to be set and the view to exist; it shows the container, wires the
	 * close button, builds and loads the video HTML, then fills the date and title labels.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureLayout()
	{
		// Show popup
		getView().findViewById(R.id.video_popup_container).setVisibility(View.VISIBLE);
		
		// Configure buttons
		ImageButton closeButton = (ImageButton)getView().findViewById(R.id.video_popup_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Dismiss popup
				NavigationManager.getInstance().dismissVideoPopup();
			}
		});
		
		 // Configure WebView
        if (videoWebView == null) videoWebView = new WebView(getActivity());
        // JavaScript is needed by the embedded players, and the second branch below appends a
        // script that resizes its player.
        videoWebView.getSettings().setJavaScriptEnabled(true);
        videoWebView.getSettings().setBlockNetworkImage(false);
        videoWebView.getSettings().setBlockNetworkLoads(false);
        videoWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        videoWebView.getSettings().setDefaultTextEncodingName("utf-8");
        videoWebView.setPadding(0, 0, 0, 0);
        videoWebView.setInitialScale(getScale());
        videoWebView.setWebChromeClient(new VideoWebChromeClient());
        
        // Compile video HTML
        String videoWidth  = "280";
        String videoHeight = "160";
        // Shared prefix: a style centring everything on black plus a viewport fitted to the device
        // width; the second branch below replaces it with a style applied only to the body.
        String videoHtml = "<style type=\"text/css\">*{margin:0 auto; background-color:#000000; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";
        
        // For this provider the size sits in param elements; only the first width param and first
        // height param are rewritten, e.g. value="480" becomes value="280".
        if (videoDetail.getProvider().equalsIgnoreCase("brightcove"))
        {
        	videoHtml += videoDetail.getHtmlBody().replaceFirst("param name=\"width\" value=\"\\d+\"",  "param name=\"width\" value=\""  + videoWidth  + "\""); 
       	 	videoHtml = videoHtml.replaceFirst("param name=\"height\" value=\"\\d+\"", "param name=\"height\" value=\"" + videoHeight + "\"");
        }
        else if (videoDetail.getHtmlBody().contains("bvideo.blogo.it"))
        {
        	// Bodies referring to this host keep their own size attributes; the appended script
        	// resizes the player to 280 by 160 pixels once it reports ready.
        	videoHtml = "<style type=\"text/css\">body {margin:0 auto; background-color:#000000; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";
        	videoHtml += videoDetail.getHtmlBody();
        	videoHtml += "<script>jwplayer().onReady(function() { jwplayer().resize(\"280px\",\"160px\"); } );</script>";
        }
        else
        {
        	// Otherwise only the first width="N" and the first height="N" found are set to 280 and
        	// 160.
        	videoHtml += videoDetail.getHtmlBody().replaceFirst("width=\"\\d+\"",  "width=\"" + videoWidth + "\""); 
       	 	videoHtml = videoHtml.replaceFirst("height=\"\\d+\"", "height=\"" + videoHeight + "\"");
        }
        
        // Transform video URL in order to be compatible with the WebView
        int index = 0;
        
        while ((index = videoHtml.indexOf("src=\"", index)) != -1)
        {
        	String firstHalf  = videoHtml.substring(0, index);
        	String secondHalf = videoHtml.substring(index + 5);
        	
        	if (!secondHalf.startsWith("http:") && !secondHalf.startsWith("https:"))
        	{
        		secondHalf = "http:" + secondHalf;
        	}
        	
        	videoHtml = firstHalf + "src=\"" + secondHalf;
        	
        	// Moving past the matched src=" makes the next search start after it; without this the
        	// same match would be found forever.
        	index += 5;
        }
        
        // Load WebView
        videoWebView.loadDataWithBaseURL("http://www.videoportal.example", videoHtml, "text/html", "utf-8", null);
        
        // Add WebView to screen
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ViewGroup embedContainer = (ViewGroup)getView().findViewById(R.id.video_popup_embed_container);
        
        // Clearing the container first drops any WebView added by an earlier call, so the reused
        // WebView is not added a second time.
        embedContainer.removeAllViews();
        embedContainer.addView(videoWebView, params);
		
		// Get title and bold fonts
		Typeface titleFont  = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.title_font_name));
		Typeface boldFont   = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.bold_font_name));
		
		// Configure video header
		TextView timeLabel = (TextView)getView().findViewById(R.id.video_popup_time_label);
		timeLabel.setTypeface(boldFont);
		timeLabel.setText(StringUtil.getFormattedDate(videoDetail.getTimestamp()));
		
		TextView titleLabel = (TextView)getView().findViewById(R.id.video_popup_title_label);
		titleLabel.setTypeface(titleFont);
		titleLabel.setText(videoDetail.getTitle());
	}
	
	/**
	 * Black backdrop for a player's fullscreen view; it consumes every touch it receives so none
	 * fall through to the activity's views beneath it.
	 */
	private class FullscreenHolder extends FrameLayout
	{
		public FullscreenHolder(Context context) 
		{
			super(context);
			setBackgroundColor(context.getResources().getColor(android.R.color.black));
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent evt) 
		{
			return true;
		}
	}
	
	/**
	 * Shows a player's fullscreen view over the whole window; onHideCustomView undoes what
	 * onShowCustomView set up, so it relies on that call having happened first.
	 */
	private class VideoWebChromeClient extends WebChromeClient 
	{
		private FullscreenHolder mFullscreenContainer;
		/**
		 * Kept so the WebView can be told when the fullscreen view has been removed.
		 */
		private CustomViewCallback mCustomViewCollback;
		/**
		 * Requested orientation saved on entering fullscreen and restored on leaving it.
		 */
		private int mOriginalOrientation;
		
		@SuppressWarnings("deprecation")
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) 
		{
			// Notify Navigation Manager that the user has started playing a video
			NavigationManager.getInstance().startPlayingVideo(this);
			
			// Save original orientation
			mOriginalOrientation = getActivity().getRequestedOrientation();
			
			FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
			mFullscreenContainer = new FullscreenHolder(getActivity());
			// Both the holder and the player's view fill the decor view, covering the activity's
			// own content.
			mFullscreenContainer.addView(view,  ViewGroup.LayoutParams.FILL_PARENT);
			decor.addView(mFullscreenContainer,  ViewGroup.LayoutParams.FILL_PARENT);
			mCustomViewCollback = callback;			
			
			// Allow any orientation while in fullscreen
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onHideCustomView() 
		{
			// Notify Navigation Manager that the user has stopped playing this video
			NavigationManager.getInstance().stopPlayingVideo(false);
			
			// Restore original orientation
			getActivity().setRequestedOrientation(mOriginalOrientation);
				
			FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
			decor.removeView(mFullscreenContainer);
			mFullscreenContainer = null;
			
			if (mCustomViewCollback != null) 
			{
				mCustomViewCollback.onCustomViewHidden();
			}
		}
	}
}
