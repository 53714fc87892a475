package com.calrolin.blogo.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.GalleryActivity;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.GalleryListAdapter;
import com.calrolin.blogo.adapters.VideoListAdapter;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.Blog;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.blogo.ws.model.MediaGallery;
import com.calrolin.util.GAUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.blogo.blogo.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The fragment is passed as the delegate of PauseOnScrollListener, so its onScroll paging only
 * runs after the first page has loaded and that listener has been set.
 */
public class MediaListFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private static final int ITEMS_PER_PAGE = 10;
	private BaseAdapter listAdapter;
	private ListView mediaListView;
	
	private ArrayList<MediaGallery> itemsList;
	private boolean isGalleriesList;
	
	private boolean isMenuOpen = false;
	private int selectedChannelIndex;
	private int currentPage;
	/**
	 * Non-null only while a next-page request of the current list is in flight. onScroll checks it
	 * so that repeated scroll callbacks never start a second request for the same page.
	 */
	private WSManager otherPostRequest = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_media_list, container, false);
		
		/* get argument passed to fragment */
		this.isGalleriesList = getArguments().getBoolean("is_galleries");
		this.selectedChannelIndex = getArguments().getInt("selected_channel", 0);
		
		/* set label for selected menu */
		TextView menuTitleLabel = (TextView) fragmentView.findViewById(R.id.menu_label);
		Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.normal_font_name));
		menuTitleLabel.setTypeface(titleFont);
		
		/* set button for opening channel menu */
		Button menuButton = (Button) fragmentView.findViewById(R.id.media_menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(!isMenuOpen);
			}
		});
		
		/* set list view for media items */
		this.mediaListView = (ListView) fragmentView.findViewById(R.id.media_list);
		this.mediaListView.setOnItemClickListener(this);
		
		return fragmentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		/* load content list */
		loadListForIndex(selectedChannelIndex);
	}
	
	public boolean isMenuOpen() {
		return isMenuOpen;
	}

	public int getCurrentChannelIndex() {
		return selectedChannelIndex;
	}
	
	/**
	 * Show/hide menu according to passed parameter.
	 * 
	 * @param show (boolean) Parameter to show menu
	 */
	public void showMenu(boolean show) {
		// This acts only when the state actually changes. The showMenu(false) call in
		// loadListForIndex does nothing when the menu is already closed.
		if ((show && !isMenuOpen) || (!show && isMenuOpen)) {
			this.isMenuOpen = show;
			
			/* load animation */
			Animation arrowAnim;
			if (isMenuOpen) {
				arrowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_flip);
				/* add channel menu fragment */
				ChannelMenuFragment menu = new ChannelMenuFragment();
				// The tag must match the findFragmentByTag lookup used when closing the menu.
				getFragmentManager().beginTransaction().add(R.id.media_content_container, menu, "channel_menu").commit();
			}
			else {
				arrowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_flip_reversed);
				/* remove channel menu fragment */
				Fragment menu = getFragmentManager().findFragmentByTag("channel_menu");
				getFragmentManager().beginTransaction().remove(menu).commit();
			}
			
			/* rotate arrow */
			ImageView arrow = (ImageView) getView().findViewById(R.id.menu_down_arrow);
			arrow.startAnimation(arrowAnim);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void loadListForIndex(int index) {
		this.selectedChannelIndex = index;
		// Paging restarts at page 0 whenever a channel is loaded, including the reload from
		// onStart. A next page still in flight belongs to the earlier list: its answer is dropped.
		this.currentPage = 0;
		this.otherPostRequest = null;
		
		/* close menu */
		showMenu(false);
		
		/* hide list while loading */
		this.mediaListView.setVisibility(View.INVISIBLE);
		
		/* change label and icon */
		TextView menuTitleLabel = (TextView) getView().findViewById(R.id.menu_label);
		ImageView iconImage = (ImageView) getView().findViewById(R.id.menu_icon);
		iconImage.setVisibility(View.GONE);
		
		String slug;
		ArrayList<Blog> blogs = null;
		
		// Index 0 is the all-channels entry: it uses the "home" slug with null blogs. Other
		// indices are read from the cached channel list at the same position.
		if (index == 0) {
			/* Tutti i Canali */
			menuTitleLabel.setText("TUTTI I CANALI");
			iconImage.setVisibility(View.GONE);
			slug = "home";
		}
		else {
			/* load channel object */
			Channel selectedChannel = DataCacheManager.getInstance().getChannels(true).get(index);
			menuTitleLabel.setText(selectedChannel.getName());
			slug = selectedChannel.getSlug();
			blogs = selectedChannel.getBlogs();
		}
		
		/* load gallery list from web-service */
		WSManager wsManager = new WSManager(new WSManagerAdapter() {
			@Override
			public void requestDidFail(Exception error) {
				/* another channel chosen since has a list of its own */
				if (index != selectedChannelIndex)
					return;
				
				/* gracefully handle error */
				mediaListView.setAdapter(null);
				/* show list */
				mediaListView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void galleriesListDidLoad(ArrayList<MediaGallery> galleries, AdvInfo advInfo) {
				/* the user has left the screen, or has chosen another channel since */
				if (getActivity() == null || index != selectedChannelIndex)
					return;
				
				/* load gallery list: paging starts from it, and a next page asked for
				 * while it loaded is dropped */
				itemsList = galleries;
				currentPage = 0;
				otherPostRequest = null;
				
				/* set data adapter */
				listAdapter = new GalleryListAdapter(getActivity(), itemsList, advInfo);
				mediaListView.setAdapter(listAdapter);
				
				/* show list */
				mediaListView.setVisibility(View.VISIBLE);
				
				/* initialize image loader optimization */
				PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, MediaListFragment.this);
				mediaListView.setOnScrollListener(listener);
				
				/* load banner view if needed */
				if (advInfo != null) {
					if (advInfo.getBottomURL() != null) {
						/* prepare web view */
						WebView webView = new WebView(getActivity());
						
						/* modify webview settings */
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setBlockNetworkImage(false);
						webView.getSettings().setBlockNetworkLoads(false);
						webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
						webView.setPadding(0, 0, 0, 0);
						webView.setInitialScale(getScale());
						webView.getSettings().setDefaultTextEncodingName("utf-8");
						// Non-focusable, so the banner does not take focus from the list.
						webView.setFocusable(false);
						
						/* get container view */
						LinearLayout advContainer = (LinearLayout) getView().findViewById(R.id.media_adv_container);
						// Any earlier banner is cleared first, so reloading a channel does not
						// stack banners in the container.
						advContainer.removeAllViews();
						
						/* grab web content for current URL */
						BannerDownloadTask downloadTask = new BannerDownloadTask(advInfo.getBottomURL(), webView, advContainer);
						// The HTML is fetched on a background thread. The web view is added to the
						// container only in onPageFinished, so the area stays empty until then.
						downloadTask.execute();
					}
				}
			}
			
			@Override
			public void videosListDidLoad(ArrayList<MediaGallery> videos, AdvInfo advInfo) {
				/* the user has left the screen, or has chosen another channel since */
				if (getActivity() == null || index != selectedChannelIndex)
					return;
				
				/* load video list: paging starts from it, and a next page asked for
				 * while it loaded is dropped */
				itemsList = videos;
				currentPage = 0;
				otherPostRequest = null;
				
				/* set data adapter */
				listAdapter = new VideoListAdapter(getActivity(), itemsList, advInfo);
				mediaListView.setAdapter(listAdapter);
				
				/* show list */
				mediaListView.setVisibility(View.VISIBLE);
				
				/* initialize image loader optimization */
				PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, MediaListFragment.this);
				mediaListView.setOnScrollListener(listener);
				
				/* load banner view if needed */
				if (advInfo != null) {
					if (advInfo.getBottomURL() != null) {
						/* prepare web view */
						WebView webView = new WebView(getActivity());
						
						/* modify webview settings */
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setBlockNetworkImage(false);
						webView.getSettings().setBlockNetworkLoads(false);
						webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
						webView.setPadding(0, 0, 0, 0);
						webView.setInitialScale(getScale());
						webView.getSettings().setDefaultTextEncodingName("utf-8");
						webView.setFocusable(false);
						
						/* get container view */
						LinearLayout advContainer = (LinearLayout) getView().findViewById(R.id.media_adv_container);
						advContainer.removeAllViews();
						
						/* grab web content for current URL */
						BannerDownloadTask downloadTask = new BannerDownloadTask(advInfo.getBottomURL(), webView, advContainer);
						downloadTask.execute();
					}
				}
			}
		});
		
		if (isGalleriesList)
			wsManager.getGalleriesList(slug, this.currentPage, MediaListFragment.ITEMS_PER_PAGE, blogs);
		else
			wsManager.getVideosList(slug, this.currentPage, MediaListFragment.ITEMS_PER_PAGE, blogs);
	}
	
	/**
	 * ListView.OnScrollListener methods implementation
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This fires once the last visible row reaches the end of the loaded rows. For example, 3
		// + 7 >= 10 requests page 1 after a first page of 10 items.
		if (firstVisibleItem + visibleItemCount >= totalItemCount && otherPostRequest == null) {
			/* update pagination */
			this.currentPage++;
			
			String slug;
			ArrayList<Blog> blogs = null;
			
			if (selectedChannelIndex == 0) {
				/* Tutti i Canali */
				slug = "home";
			}
			else {
				/* load channel object */
				Channel selectedChannel = DataCacheManager.getInstance().getChannels(true).get(selectedChannelIndex);
				slug = selectedChannel.getSlug();
				blogs = selectedChannel.getBlogs();
			}
			
			/* load other galleries from Web-Service (an answer that comes after the list was loaded
			 * again is not this request's any more, and is dropped) */
			final WSManager[] request = new WSManager[1];
			otherPostRequest = request[0] = new WSManager(new WSManagerAdapter() {
				@Override
				public void requestDidFail(Exception error) {
					if (otherPostRequest != request[0])
						return;
					
					/* gracefully handle error: the next scroll asks for this page again */
					currentPage--;
					otherPostRequest = null;
				}
				
				@Override
				public void galleriesListDidLoad(ArrayList<MediaGallery> galleries, AdvInfo advInfo) {
					if (otherPostRequest != request[0])
						return;
					
					/* append the next page of galleries */
					itemsList.addAll(galleries);
					
					/* set notify data changed in order to refresh list (not for an empty page: the new
					 * layout would call onScroll, which would ask for the next page at once). An empty
					 * page is the end of the data for now: the next scroll asks for this page again */
					if (!galleries.isEmpty())
						listAdapter.notifyDataSetChanged();
					else
						currentPage--;
					
					/* finished refreshing data */
					otherPostRequest = null;
				}
				
				@Override
				public void videosListDidLoad(ArrayList<MediaGallery> videos, AdvInfo advInfo) {
					if (otherPostRequest != request[0])
						return;
					
					/* append the next page of videos */
					itemsList.addAll(videos);
					
					/* set notify data changed in order to refresh list (not for an empty page: the new
					 * layout would call onScroll, which would ask for the next page at once). An empty
					 * page is the end of the data for now: the next scroll asks for this page again */
					if (!videos.isEmpty())
						listAdapter.notifyDataSetChanged();
					else
						currentPage--;
					
					/* finished refreshing data */
					otherPostRequest = null;
				}
			});
			
			if (isGalleriesList)
				otherPostRequest.getGalleriesList(slug, this.currentPage, MediaListFragment.ITEMS_PER_PAGE, blogs);
			else
				otherPostRequest.getVideosList(slug, this.currentPage, MediaListFragment.ITEMS_PER_PAGE, blogs);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	/**
	 * AdapterView.OnItemClickListener method implementation
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isGalleriesList) {
			/* grab selected gallery */
			MediaGallery gallery = (MediaGallery) ((GalleryListAdapter) listAdapter).getItem(position);
	
			/* create and start new GalleryActivity with gallery data */
			Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
			galleryIntent.putExtra("gallery_download_url", gallery.getDownloadURL());
			galleryIntent.putExtra("gallery_title", gallery.getTitle());
			
			startActivity(galleryIntent);
		}
		else {
			/* grab selected video */
			MediaGallery video = (MediaGallery) ((VideoListAdapter) listAdapter).getItem(position);
			
			/* open video popup */
			NavigationManager.getInstance().showVideoPopup(video.getDownloadURL());
			
			/* tracking */
			GAUtils.sendScreen(getActivity(), "Videos/Video/" + video.getBlog() + "/" + video.getTitle());
		}
	}
	
	/* scale banner relative to a 320px wide layout */
	private int getScale() {
		/* init display related things */
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		/* get current display width */
		int width = display.getWidth();
		
		/* compute factor */
		Double val = Double.valueOf(width) / Double.valueOf(320);
		
		/* return final scale value */
		return Double.valueOf(val * 100).intValue();
    }
	
	/**
	 * Private inner classes
	 */
	/* asynchronous task for web content loading */
	private class BannerDownloadTask extends AsyncTask<Void, Void, String> {
		private String url;
		private WebView targetWebView;
		private LinearLayout parentView;

		public BannerDownloadTask(String _url, WebView _target, LinearLayout parent) {
			/* setup asynchronous task */
			this.url = _url;
			this.targetWebView = _target;
			this.parentView = parent;
		}
		
		@Override
		protected String doInBackground(Void... params) {
 			// This stays null on any protocol or IO failure, and onPostExecute then shows no
 			// banner.
 			String str = null;
 			DefaultHttpClient httpclient = new DefaultHttpClient();
 			HttpGet httpGet = new HttpGet(url);
 			HttpResponse response;

 			try {
 				response = httpclient.execute(httpGet);
 				str = EntityUtils.toString(response.getEntity());
 			} catch (ClientProtocolException e) { } catch (IOException e) { }
 			finally { httpclient.getConnectionManager().shutdown(); }
 			
 			return str;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				/* initialize web view listener */
				targetWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						/* refresh parent references */
						ViewParent oldParent = view.getParent();
						if (oldParent != null)
							if (oldParent instanceof ViewGroup)
								((ViewGroup) oldParent).removeView(view);
						
						/* add view to layout */
						LinearLayout.LayoutParams advLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
						);
						parentView.addView(view, advLayoutParams);
					}
					
					@Override
					public boolean shouldOverrideUrlLoading (WebView view, String url) {
						/* launch activity for related URL */
						Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse(url));
				        try {
				        	startActivity(intent);
				        } catch (ActivityNotFoundException e) {
				        }
						// Returning true stops the WebView from navigating. Tapped banner links
						// open in an external activity instead.
						return true;
					}
				});
				
				/* load data into web view and set on parent view */
				String bannerContentHtml = "<style type=\"text/css\">*{margin:0 auto; background-color:#00000000; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>" + result;
				// With a null base URL, the content has no origin of its own, so relative links in
				// the banner HTML have nothing to resolve against.
				targetWebView.loadDataWithBaseURL(null, bannerContentHtml, "text/html", "utf-8", null);
			}
		}
	}
}
