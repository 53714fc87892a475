package com.calrolin.blogo.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.VideoListAdapter;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.MediaGallery;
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

public class LiveFragment extends Fragment implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener {
	/**
	 * Page size sent with every list request.
	 */
	private static final int ITEMS_PER_PAGE=10;
	
	private ListView mediaListView;
	private BaseAdapter listAdapter;
	private int currentPage;
	private WSManager otherPostRequest=null;
	
	private ArrayList<MediaGallery> itemsList;
	
	//-----------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView=inflater.inflate(R.layout.fragment_live,container,false);
		
		mediaListView=(ListView)fragmentView.findViewById(R.id.media_list);
		mediaListView.setOnItemClickListener(this);
		return fragmentView;
	}

	//-----------------------------------------------------------------------------
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onStart() {
		super.onStart();
		
		// Every start reloads from page 0, and the list stays hidden until the first answer
		// arrives. A next page still in flight belongs to the earlier list: its answer is dropped.
		currentPage=0;
		otherPostRequest=null;
		
		mediaListView.setVisibility(View.INVISIBLE);
		
		WSManager postRequest=new WSManager(new WSManagerAdapter() {
			@Override
			public void requestDidFail(Exception exception) {
				mediaListView.setAdapter(null);
				mediaListView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void videosListDidLoad(ArrayList<MediaGallery> items,AdvInfo adv) {
				// the user has left the screen
				if (getActivity()==null)
					return;
				
				// Later pages are appended to this list and the adapter is then notified. Paging
				// starts from it: a next page asked for while it loaded is dropped.
				itemsList=items;
				currentPage=0;
				otherPostRequest=null;
				
				listAdapter=new VideoListAdapter(getActivity(),itemsList,true,adv);
				mediaListView.setAdapter(listAdapter);
				mediaListView.setVisibility(View.VISIBLE);
				
				// The listener passes scroll events on to this fragment, so onScroll paging keeps
				// working while image loading pauses during scroll and fling.
				PauseOnScrollListener listener=new PauseOnScrollListener(ImageLoader.getInstance(),true,true,LiveFragment.this);
				mediaListView.setOnScrollListener(listener);
				
				// A banner is built only when the response carries a bottom URL.
				if (adv!=null && adv.getBottomURL()!=null) {
					WebView webView=new WebView(getActivity());
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setBlockNetworkImage(false);
					webView.getSettings().setBlockNetworkLoads(false);
					webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					webView.setPadding(0,0,0,0);
					webView.setInitialScale(getScale());
					webView.getSettings().setDefaultTextEncodingName("utf-8");
					webView.setFocusable(false);
					
					LinearLayout advContainer=(LinearLayout)getView().findViewById(R.id.media_adv_container);
					// Clears any banner left by an earlier start, because onStart can run many
					// times.
					advContainer.removeAllViews();
					
					BannerDownloadTask task=new BannerDownloadTask(adv.getBottomURL(),webView,advContainer);
					task.execute();
				}
			}
		});
		postRequest.getLiveVideosList(currentPage,ITEMS_PER_PAGE);
	}

	
	//-----------------------------------------------------------------------------
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads the next page once the last row is visible. A non-null otherPostRequest means a
		// page is already in flight, so only one page loads at a time.
		if (firstVisibleItem+visibleItemCount>=totalItemCount && otherPostRequest==null) {
			++currentPage;
			
			// request[0] tells this page's answer from one that comes after a new start, which
			// is dropped.
			final WSManager[] request=new WSManager[1];
			otherPostRequest=request[0]=new WSManager(new WSManagerAdapter() {
				@Override
				public void requestDidFail(Exception exception) {
					if (otherPostRequest!=request[0])
						return;
					// Clearing the request lets the next scroll to the bottom ask for this page again.
					--currentPage;
					otherPostRequest=null;
				}
				
				@Override
				public void videosListDidLoad(ArrayList<MediaGallery> items,AdvInfo adv) {
					if (otherPostRequest!=request[0])
						return;
					itemsList.addAll(items);
					// An empty page leaves the list as it is: a new layout would call onScroll,
					// which would ask for the next page at once. It is the end of the data for now,
					// so the next scroll to the bottom asks for this page again.
					if (!items.isEmpty())
						listAdapter.notifyDataSetChanged();
					else
						--currentPage;
					otherPostRequest=null;				
				}
			});
			
			otherPostRequest.getLiveVideosList(currentPage,ITEMS_PER_PAGE);
		}
	}
	
	//-----------------------------------------------------------------------------
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
	}
	
	//-----------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// mostra il video selezionato
		MediaGallery item=(MediaGallery)((VideoListAdapter)listAdapter).getItem(position);
		NavigationManager.getInstance().showVideoPopup(item.getVideoContent());
	}
	
	//-----------------------------------------------------------------------------
	private int getScale(){
	    Display display=((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    int width=display.getWidth();
	    Double val=Double.valueOf(width)/Double.valueOf(320);
	    val=val*100d;
	    return val.intValue();
	}
	
	// --------------------------------------------------------------
	// INNER CLASSES
	// --------------------------------------------------------------
	private class BannerDownloadTask extends AsyncTask<Void, Void, String> {
		private String url;
		private WebView targetWebView;
		private LinearLayout parentView;
		
		public BannerDownloadTask(String _url,WebView _target,LinearLayout parent) {
			url=_url;
			targetWebView=_target;
			parentView=parent;
		}
		@Override
		protected String doInBackground(Void... params) { 
		    // Returns null on any network error, and onPostExecute then shows no banner.
		    DefaultHttpClient httpclient=new DefaultHttpClient();
		    HttpGet httpGet=new HttpGet(url);
		    
		    String responseString=null;
		    HttpResponse response;
			try {
				response = httpclient.execute(httpGet);
				responseString=EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
				// non viene fatto nulla e non si attiva il banner
			} catch (IOException e) {
				// non viene fatto nulla e non si attiva il banner
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		    return responseString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result!=null) {
				targetWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// A view can have only one parent, and onPageFinished may fire more than
						// once, so the WebView is detached before being added again.
						ViewParent parent=view.getParent();
						if (parent!=null && parent instanceof ViewGroup) {
							((ViewGroup) parent).removeView(view);
						}
						LinearLayout.LayoutParams advLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						parentView.addView(view,advLayoutParams);
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,String url) {
						// intercetta l'evento e apri l'url nel browser
						Intent viewIntent=new Intent(Intent.ACTION_VIEW);
						viewIntent.setData(Uri.parse(url));
						try {
							startActivity(viewIntent);
						} catch (ActivityNotFoundException e) {
						}
						return true;
					}	
				});

				// style per il centering della pagina html
				String bannerContentHtml="<style type=\"text/css\">*{margin:0 auto; background-color:#00000000; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>"+result;
				
				// carica l'html nella web view
				targetWebView.loadDataWithBaseURL(null,bannerContentHtml,"text/html","utf-8",null);
			}
		}
	}
}
