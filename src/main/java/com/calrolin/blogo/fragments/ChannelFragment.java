/*
 * Shows one channel's posts in a list with a web banner below it. onCreateView picks the channel
 * from the cached channel list using the "channelIndex" argument. onStart either rebinds posts
 * loaded earlier or asks WSManager for them; a successful load stores the adapter, the post list
 * and the channel's adv info. Both paths start a BannerDownloadTask, which fetches the banner HTML
 * off the main thread and loads it into a fresh WebView. That WebView attaches itself to the adv
 * container once its page finishes. Tapping a post hands the whole post list to DataCacheManager
 * before opening the detail screen.
 */
package com.calrolin.blogo.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.PostListAdapter;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.blogo.ws.model.Post;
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

public class ChannelFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private static final int ITEMS_PER_PAGE = 10;
	private Channel channel = null;
	private ArrayList<Post> postList = null;
	private int currentPage;
	private WSManager otherPostRequest = null;
	private PostListAdapter listAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View pageView = inflater.inflate(R.layout.fragment_channel_page, null);
		
		// Bundle.getInt returns 0 when the key is absent, so a missing argument selects the first
		// channel.
		int channelIndex = getArguments().getInt("channelIndex");
		
		// An out-of-range index or a null lookup leaves channel null, and onStart then shows
		// nothing and starts no request.
		try {
			ArrayList<Channel> channels = DataCacheManager.getInstance().getChannels(true);
			if (channels != null) 
				channel = channels.get(channelIndex);
		} catch (IndexOutOfBoundsException  e) {}
		catch (NullPointerException e) {}
		
		return pageView;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onStart() {
		super.onStart();
		
		// A non-null postList means posts were already loaded by this fragment instance, so the
		// stored adapter is rebound to the recreated view without a new request.
		if (postList != null) {
			getView().findViewById(R.id.channel_activity_indicator).setVisibility(View.GONE);
			
			ListView channelList = (ListView)getView().findViewById(R.id.channel_list_view);
			channelList.setAdapter(listAdapter);
			channelList.setVisibility(View.VISIBLE);	
			
			channelList.setOnItemClickListener(this);
			// The two true flags pause image loading while the list scrolls and while it flings;
			// scroll events are still forwarded to this fragment, whose callbacks are empty.
			PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this);
			channelList.setOnScrollListener(listener);
			
			// A new WebView is built for each view, since the banner must attach to the newly
			// inflated container.
			WebView webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setBlockNetworkLoads(false);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
	        webView.setPadding(0, 0, 0, 0);
	        webView.setInitialScale(getScale());
	        webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.setFocusable(false);
            LinearLayout advContainer = (LinearLayout)getView().findViewById(R.id.channel_adv_container);
			// Clears any banner added earlier so the container holds at most the one that finishes
			// loading next.
			advContainer.removeAllViews();
			// Adv info is only set by a previous successful load, so without it no banner download
			// is started.
			if (channel.getAdvInfo() != null) {
				BannerDownloadTask downloadTask = new BannerDownloadTask(channel.getAdvInfo().getBottomURL(), webView, advContainer);
				downloadTask.execute();
			}
		} else {
			currentPage = 0;
			if (channel != null) {
				getView().findViewById(R.id.channel_activity_indicator).setVisibility(View.VISIBLE);
				WSManager wsManager = new WSManager(new WSManagerAdapter() {
					
					@Override
					public void requestDidFail(Exception exception) {  
						Log.e("ERROR", String.valueOf(exception.getMessage()));		
						// postList stays null, so the next onStart requests the posts again
						if (getView() != null) {
							getView().findViewById(R.id.channel_activity_indicator).setVisibility(View.GONE);
							Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void postsListDidLoad(ArrayList<Post> posts, AdvInfo advInfo) {
						// The response can arrive after the fragment's view is destroyed; in that
						// case the result is dropped and postList stays null.
						if (getView() != null) {
							
							if (advInfo.getIntroPageURL() != null) {
								NavigationManager.getInstance().showIntestitialAdv(advInfo.getIntroPageURL(), true);
							}
							
							// Stored on the shared Channel object, so a later onStart here and the
							// swipe counter in ChannelPagerFragment can read it.
							channel.setAdvInfo(advInfo);
							
							getView().findViewById(R.id.channel_activity_indicator).setVisibility(View.GONE);
							
							listAdapter = new PostListAdapter(getActivity(), posts, advInfo);
							ListView channelList = (ListView)getView().findViewById(R.id.channel_list_view);
							channelList.setAdapter(listAdapter);
							channelList.setVisibility(View.VISIBLE);
							
							
							
							channelList.setOnItemClickListener(ChannelFragment.this);
							PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, ChannelFragment.this);
							channelList.setOnScrollListener(listener);
							
							// Assigned only after the list is bound, because onStart treats a
							// non-null postList as "list ready to rebind".
							postList = posts;
							
							WebView webView = new WebView(getActivity());
							webView.getSettings().setJavaScriptEnabled(true);
				            webView.getSettings().setBlockNetworkImage(false);
				            webView.getSettings().setBlockNetworkLoads(false);
				            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					        webView.setPadding(0, 0, 0, 0);
					        webView.setInitialScale(getScale());
					        webView.getSettings().setDefaultTextEncodingName("utf-8");
				            webView.setFocusable(false);
				            LinearLayout advContainer = (LinearLayout)getView().findViewById(R.id.channel_adv_container);
							advContainer.removeAllViews();
							
							BannerDownloadTask downloadTask = new BannerDownloadTask(channel.getAdvInfo().getBottomURL(), webView, advContainer);
							downloadTask.execute();
							
						}
					}
				}, getActivity());
				wsManager.getPostsList(channel.getDownloadURL());		
			}	
		}					
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter maps the tapped row to a Post, and getCorrectItemPosition turns the row
		// index into the position passed to the detail screen.
		Post selectedPost = (Post)listAdapter.getItem(position);
		DataCacheManager.getInstance().setSelectedPostList(postList);
		NavigationManager.getInstance().showPostDetail(selectedPost,listAdapter.getCorrectItemPosition(position));					
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	// Scale so that a 320px-wide banner fills the screen width
	private int getScale(){
        // Multiplying the width-to-320 ratio by 100 gives a scale in percent, as setInitialScale
        // expects.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = (double)width/(double)320;
        val = val * 100d;

        // intValue truncates: a 720px screen gives 2.25 × 100 = 225, and a 1080px screen gives
        // 337.5, which becomes 337.
        return val.intValue();
    }
	
	/**
	 * Downloads the banner HTML on a background thread, then wraps it and loads it into the target
	 * WebView on the main thread.
	 */
	private class BannerDownloadTask extends AsyncTask<Void, Void, String> {
		private WebView targetWebView;
		private String url;
		private LinearLayout parentView;
		
		public BannerDownloadTask(String _url, WebView _target, LinearLayout parent) {
			url = _url;
			targetWebView = _target;
			parentView = parent;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			// A protocol or I/O error leaves s null, so onPostExecute skips loading and no banner
			// appears.
			try {
				HttpResponse response = httpclient.execute(httpGet);
				s = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				// Runs on success and failure alike, so the client's connections are always
				// released.
				httpclient.getConnectionManager().shutdown();
			}
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
		    if (result != null) {
		    	
		    	targetWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// A view can have only one parent, and addView throws if it already has
						// one. Detaching first lets a repeated onPageFinished re-add the view
						// safely.
						ViewParent oldParent = view.getParent();
						if (oldParent != null && oldParent instanceof ViewGroup) {
							((ViewGroup)oldParent).removeView(view);
						}

	                    LinearLayout.LayoutParams advLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    
	                    parentView.addView(view, advLayoutParams);
					}

					@Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url){
				        Intent intent = new Intent(Intent.ACTION_VIEW);  
				        intent.setData(Uri.parse(url));  
				        try {
				        	startActivity(intent);
				        } catch (ActivityNotFoundException e) {
				        }
				        return true;
				    }
				});
		    	
		    	// The prepended style removes margins, centres the content and makes the
		    	// background transparent; the viewport meta sizes the page to the device width.
		    	String HTML = "<style type=\"text/css\">*{margin:0 auto; background-color:#00000000; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>" + result;
		    	targetWebView.loadDataWithBaseURL(null, HTML, "text/html", "utf-8", null);
		    }
		} 
	}

}
