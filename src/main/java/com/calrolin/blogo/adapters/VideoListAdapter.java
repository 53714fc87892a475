/*
 * Feeds a list view with media rows, inserts an ad row after every instreamFrequency media items,
 * and ends with a single progress row. getCount, getItemViewType and getCorrectItemPosition use
 * the same arithmetic to map list positions to media indexes, and getView builds one of three row
 * kinds from that mapping. Each ad row gets its own WebView, stored in banners at the row's
 * ordinal, and a BannerDownloadTask fetches its HTML. When the page finishes loading, the WebView
 * is moved into the row's container and the task's slot in bannerDownloadTasks is set to null, so
 * later binds attach the stored WebView directly.
 */
package com.calrolin.blogo.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.MediaGallery;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.blogo.blogo.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VideoListAdapter extends BaseAdapter {

	/**
	 * Values returned by getItemViewType; they must stay within 0..2 because getViewTypeCount
	 * reports 3.
	 */
	private static final int POST_TYPE_NORMAL = 0;
	private static final int POST_TYPE_LOADER = 1;
	private static final int POST_TYPE_ADV = 2;
	
	private Context _context;
	private ArrayList<MediaGallery> mediaList;
	/**
	 * Only the four-argument constructor sets this; when true, the first row can show the live
	 * label.
	 */
	private boolean isLive = false;
	private AdvInfo advInfo;
	/**
	 * Parallel to bannerDownloadTasks: index k holds the WebView for the k-th ad row, and the task
	 * at the same index stays non-null until that WebView's page has finished loading.
	 */
	private ArrayList<WebView> banners;
	private ArrayList<BannerDownloadTask> bannerDownloadTasks;
	
	public VideoListAdapter(Context context, ArrayList<MediaGallery> mList, AdvInfo adv) {
		_context = context;
		mediaList = mList;
		advInfo = adv;
		banners = new ArrayList<WebView>();
		bannerDownloadTasks = new ArrayList<BannerDownloadTask>();
	}
	
	public VideoListAdapter(Context context, ArrayList<MediaGallery> mList, boolean _isLive, AdvInfo adv) {
		_context = context;
		mediaList = mList;
		isLive = _isLive;
		advInfo = adv;
		banners = new ArrayList<WebView>();
		bannerDownloadTasks = new ArrayList<BannerDownloadTask>();
	}
	
	public int getCount() {
		// One ad slot for each full group of instreamFrequency items, plus one trailing loader
		// row; e.g. 10 items with frequency 4 give 10 + 2 + 1 = 13 rows, the last being the
		// loader. The frequency must be positive, since it is a divisor here.
		int advCount = mediaList.size() / advInfo.getInstreamFrequency() ;
		return mediaList.size() + advCount + 1;
	}

	public Object getItem(int position){
		position = getCorrectItemPosition(position);
		// Callers pass only media-row positions; getView calls this only for POST_TYPE_NORMAL
		// rows.
		return mediaList.get(position);
	}
	
	/**
	 * Each pass of the loop steps back over one block of instreamFrequency media rows plus the ad
	 * row after it. With frequency 4, position 10 gives offset 1 (i = 5), then offset 2 (i = 0),
	 * so media index 8; position 3 never enters the loop and maps to 3.
	 */
	public int getCorrectItemPosition(int currentPosition){
		int offset = 0;
		int i = currentPosition;

		// conta i banner che precedono la posizione
		while (i >= advInfo.getInstreamFrequency()) {
			offset++;
			i -= advInfo.getInstreamFrequency() + 1;
		}

		return currentPosition - offset;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Three kinds of row, so the list hands back a convertView only from a row of the same
		// type returned by getItemViewType.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		
		// The loader is always the last row, and this check comes before the ad check.
		if(position == getCount() - 1) return POST_TYPE_LOADER;
		
		
		int i = position;
		// Reduces the position by steps of frequency + 1, leaving a remainder equal to the
		// frequency as it is; with frequency 4, positions 4, 9 and 14 all end at 4 and are ad
		// rows, while 3, 5 and 8 are media rows.
		while(i > advInfo.getInstreamFrequency()){
			i -= advInfo.getInstreamFrequency() + 1;
		}
		
		if(i == advInfo.getInstreamFrequency()) return POST_TYPE_ADV;
		
		return POST_TYPE_NORMAL;
	}

	@Override
	public boolean isEnabled(int position) {
		// Ad and loader rows can't be clicked, so item clicks only reach media rows.
		if (getItemViewType(position) == POST_TYPE_LOADER  || getItemViewType(position) == POST_TYPE_ADV) return false;
		return true;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = null;
		
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(getItemViewType(position) == POST_TYPE_LOADER){
			if (convertView == null) {
				v = inflater.inflate(R.layout.list_row_progress, null);
			}
			else {
				v = convertView;
			}
		}
		else if (getItemViewType(position) == POST_TYPE_ADV){
			
			// crea la vista
			v = inflater.inflate(R.layout.channel_list_row_adv, null);
			// Ad rows never reuse convertView: a fresh row is inflated each time, and the banner
			// WebView is moved into its container.
			RelativeLayout postsListAdvContainer = (RelativeLayout) v.findViewById(R.id.post_list_adv_container);

			// Zero-based ordinal of this ad row: with frequency 4, position 4 gives 5 / 5 - 1 = 0
			// and position 9 gives 10 / 5 - 1 = 1.
			int index = (position + 1) / (advInfo.getInstreamFrequency() + 1) - 1;


			// controlla se il banner per questa posizione è già stato creato
			if(index < banners.size()){
				WebView bannerView = banners.get(index);
				BannerDownloadTask task = bannerDownloadTasks.get(index);

				// verifica se sta ancora scaricando 
				if(task != null){
					// While loading is still running, only the task's target container is updated,
					// so the WebView is later added to the row currently on screen.
					task.setParentView(postsListAdvContainer);
				}
				// altrimenti setta la webview
				else{
					// verifica se ha un padre
					ViewParent vp = bannerView.getParent();
					// A view can have only one parent, so the WebView is detached from the row it
					// was last shown in; adding it while still attached would throw.
					if(vp != null && vp instanceof ViewGroup){
						((ViewGroup)vp).removeView(bannerView);
					}

					// aggiunge la view alla lista
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					postsListAdvContainer.addView(bannerView, params);
				}
			}
			// altrimenti crea nuove view e scarica
			else{

				// crea il webview
				WebView bannerWebView = new WebView(_context);

				// javascript
				bannerWebView.getSettings().setJavaScriptEnabled(true);
				// network images
				bannerWebView.getSettings().setBlockNetworkImage(false);
				bannerWebView.getSettings().setBlockNetworkLoads(false);
				// zoom
				bannerWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				bannerWebView.setPadding(0, 0, 0, 0);
				// Scales the page so that content laid out for a 320-pixel width fills the screen;
				// see getScale.
				bannerWebView.setInitialScale(getScale());
				// encoding
				bannerWebView.getSettings().setDefaultTextEncodingName("utf-8");

				// avvia scaricare
				BannerDownloadTask bannerDownloadTask = new BannerDownloadTask(advInfo.getInstreamURL(), bannerWebView, postsListAdvContainer);
				// The WebView is not attached yet; it is added to the container only when its page
				// finishes loading.
				bannerDownloadTask.execute();

				// lo aggiunge alla lista
				banners.add(bannerWebView);
				// Both lists grow together, so the WebView and its task share one index.
				bannerDownloadTasks.add(bannerDownloadTask);
			}
		}
		else{
			

			MediaGallery m = (MediaGallery)getItem(position);

			if (convertView == null) {
				v = inflater.inflate(R.layout.videos_list_row, null);
			}
			else {
				v = convertView;
			}			

			// logo
			ImageView coverImage = (ImageView) v.findViewById(R.id.cell_cover_image);
			ImageLoader.getInstance().displayImage(m.getCover(), coverImage);

			//titolo
			Typeface titleFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.title_font_name));
			TextView titleView = (TextView)v.findViewById(R.id.cell_title_view);
			titleView.setTypeface(titleFont);
			titleView.setText(m.getTitle());

			// anteprima video
			ImageView videoCoverIcon = (ImageView) v.findViewById(R.id.cell_video_icon);
			// Video and photo indicators are hidden on every bind, which also resets recycled
			// rows.
			videoCoverIcon.setVisibility(View.INVISIBLE);
			TextView videoCountText = (TextView)  v.findViewById(R.id.cell_video_count_label);
			videoCountText.setVisibility(View.INVISIBLE);

			// anteprima foto
			ImageView photoCoverIcon = (ImageView) v.findViewById(R.id.cell_photo_icon);
			TextView photoCountText = (TextView)  v.findViewById(R.id.cell_photo_count_label);
			photoCoverIcon.setVisibility(View.INVISIBLE);
			photoCountText.setVisibility(View.INVISIBLE);
			
			// Live label
			ImageView liveLabel = (ImageView) v.findViewById(R.id.live_label);
			// Only the first row of a live adapter gets the label, and only while the cache
			// reports the channel on air; the else branch clears it on recycled rows.
			if(isLive && position == 0 && DataCacheManager.getInstance().isLiveOnAir()){
				liveLabel.setVisibility(View.VISIBLE);
			}
			else{
				liveLabel.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}

	// get the scale of the screen
	private int getScale(){
		Display display = ((android.view.WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		// Percentage of a 320-pixel-wide layout: a 720-pixel-wide display gives 720 / 320 * 100 =
		// 225, used as the WebView's initial scale.
		Double val = Double.valueOf(width)/Double.valueOf(320);
		val = val * 100d;
		return val.intValue();
	}

	// AsyncTask that download the banner
	private class BannerDownloadTask extends AsyncTask<Void, Void, String>{

		private String url;
		/**
		 * Container the loaded WebView is added to; getView replaces it through setParentView when
		 * the ad row is rebound before loading ends.
		 */
		private RelativeLayout parentView;
		private WebView targetWebView;

		public BannerDownloadTask(String _url, WebView _target, RelativeLayout parent){
			url = _url;
			targetWebView = _target;
			parentView = parent;
		}

		@Override
		protected String doInBackground(Void... params) {

			HttpResponse response = null;
			HttpEntity entity = null;
			String responce = null;

			// Runs on a background thread: it sends a GET for the ad URL and returns the body as a
			// string, or null when the request throws; the connection manager is shut down in
			// every case.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				response = httpclient.execute(httpGet);
				entity = response.getEntity();
				responce = EntityUtils.toString(entity);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {}
			finally { httpclient.getConnectionManager().shutdown(); }

			return responce; 
		}

		@Override
		protected void onPostExecute(String result) {

			// On a null result nothing is loaded, the WebView is never attached and its task slot
			// stays non-null, so the ad row keeps an empty container.
			if(result != null){

				// crea un client per catturare il termine del caricamento
				targetWebView.setWebViewClient(new WebViewClient(){

					@Override
					public void onPageFinished(WebView view, String url) {
						
						// verifica se ha un padre
						ViewParent vp = view.getParent();
						if(vp != null && vp instanceof ViewGroup){
							((ViewGroup)vp).removeView(view);
						}
						
						// inserisce il webview nella finestra principale
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// parentView is read only at this point, so it reflects the latest
						// setParentView call.
						parentView.addView(view, params);
						
						// setta nella lista come esaurito il task di caricamento
						int i = bannerDownloadTasks.indexOf(BannerDownloadTask.this);
						// A null slot tells getView to attach the banner directly from now on. The
						// page may finish again, when the slot is null already.
						if(i != -1)
							bannerDownloadTasks.set(i, null);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links clicked inside the banner open in another app through ACTION_VIEW;
						// returning true keeps the WebView on the banner, and a missing handler is
						// ignored.
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						myIntent.setData(Uri.parse(url));
						try {
							_context.startActivity(myIntent);
						} catch (ActivityNotFoundException e) {
						}
						return true;
					}
				});

				// crea la pagina html da caricare nel webview
				String bannerContentHtml  = "<style type=\"text/css\">*{margin:0 auto; min-height: 0px; background-color:#F3F2F2; text-align:center;}</style>";

				// popola la pagina con l'html del banner e la carica
				bannerContentHtml  = bannerContentHtml + "<meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";
				// The style and viewport tags are put in front of the downloaded markup, which is
				// loaded as utf-8 HTML with a null base URL.
				bannerContentHtml += result;

				// carica il banner nel webview
				targetWebView.loadDataWithBaseURL(null, bannerContentHtml, "text/html", "utf-8", null);
			}
		}

		/**
		 * Called from getView while the download or page load is pending.
		 */
		public void setParentView(RelativeLayout parent){
			parentView = parent;
		}
	}
}
