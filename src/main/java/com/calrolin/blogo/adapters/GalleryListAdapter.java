/*
 * Feeds a list view with media gallery rows, putting a web banner row after every run of
 * instream-frequency media rows and ending with one progress row. Positions are mapped by
 * arithmetic: getItemViewType picks the row kind, getCorrectItemPosition removes banner slots to
 * index the media list, and getView builds each row from that. Banner WebViews and their download
 * tasks live in two parallel lists indexed by banner number, filled in the order banners are first
 * shown. Each task fetches banner HTML off the UI thread and loads it into its WebView. When the
 * page finishes, the WebView is attached to its row and the task's slot is cleared, after which
 * getView moves the finished WebView into whichever row shows it.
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

import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.MediaGallery;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.blogo.blogo.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GalleryListAdapter extends BaseAdapter {

	private Context _context;

	/**
	 * Media items in display order; the constructor keeps the caller's list itself, so getCount
	 * and getItem read it live.
	 */
	private ArrayList<MediaGallery> mediaList;
	private AdvInfo advInfo;

	/**
	 * One WebView per banner slot, indexed by banner number (0 for the first banner row), so a
	 * banner scrolled back into view is not downloaded again.
	 */
	private ArrayList<WebView> banners;
	
	/**
	 * Parallel to banners: the task for each banner, replaced by null once that banner's page has
	 * finished and been attached.
	 */
	private ArrayList<BannerDownloadTask> bannerDownloadTasks;

	/**
	 * View-type ids returned by getItemViewType; BaseAdapter requires them to stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	private static final int POST_TYPE_NORMAL = 0;
	private static final int POST_TYPE_LOADER = 1;
	private static final int POST_TYPE_ADV = 2;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param list
	 * @param advInfo
	 */
	public GalleryListAdapter(Context context, ArrayList<MediaGallery> list,
			AdvInfo advInfo) {
		this._context = context;
		this.mediaList = list;
		this.advInfo = advInfo;

		this.banners = new ArrayList<WebView>();
		this.bannerDownloadTasks = new ArrayList<GalleryListAdapter.BannerDownloadTask>();
	}

	/**
	 * Get the count media elements plus the number of banners
	 */
	@Override
	public int getCount() {
		// compute the number of instream banners in the media list
		int numberOfInstreamBanner = mediaList.size() / advInfo
				.getInstreamFrequency();

		// Integer division gives one banner per full run of media, and the +1 is the trailing
		// loader row; 12 media with frequency 5 gives 12 + 2 + 1 = 15 rows.
		return (mediaList.size() + numberOfInstreamBanner + 1);
	}

	/**
	 * Get the media element shown at the given list position
	 */
	@Override
	public Object getItem(int position) {
		return mediaList.get(this.getCorrectItemPosition(position));
	}

	/**
	 * Correct the position of item inserted from position banners
	 * 
	 * @param position
	 * @return
	 */
	public int getCorrectItemPosition(int position) {
		// Each banner ahead of the position shifts it back by one; the loop counts banners by
		// stepping back one block of frequency media plus one banner at a time. With frequency 5,
		// position 7 counts one banner and maps to media 6, and position 13 counts two and maps to
		// media 11.
		int posSubSum = 0;
		for (int p = position; p >= advInfo.getInstreamFrequency(); p -= advInfo.getInstreamFrequency() + 1) {
			posSubSum++;
		}

		return (position - posSubSum);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * The loader check comes first so the last row is never classed as media or banner, even when
	 * its position would reduce to the banner remainder.
	 */
	@Override
	public int getItemViewType(int position) {
		// the last position is the position of loader
		if (position == (getCount() - 1))
			return POST_TYPE_LOADER;

		// The position is reduced by whole blocks of frequency media plus one banner; the
		// remainder equals the frequency only on a banner row. With frequency 5, position 11
		// reduces to 5 (banner) and position 6 reduces to 0 (media).
		int p = position;

		// compute the banner position
		while (p > advInfo.getInstreamFrequency()) {
			p -= (advInfo.getInstreamFrequency() + 1);
		}

		if (p == advInfo.getInstreamFrequency())
			return POST_TYPE_ADV;
		else
			return POST_TYPE_NORMAL;
	}

	@Override
	public boolean isEnabled(int position) {
		// the loader cell and adv cell are not selectable
		if (getItemViewType(position) == POST_TYPE_LOADER
				|| getItemViewType(position) == POST_TYPE_ADV)
			return false;

		return true;
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = null;

		// Loader and media rows reuse convertView, but a banner row is inflated anew on every
		// call.
		if (getItemViewType(position) == POST_TYPE_LOADER) {
			// inflate the loader cell
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.list_row_progress, null);
			} else {
				rowView = convertView;
			}
		} else if (getItemViewType(position) == POST_TYPE_ADV) {
			// inflate the layout needed by adv
			rowView = inflater.inflate(R.layout.channel_list_row_adv, null);

			RelativeLayout container = (RelativeLayout) rowView
					.findViewById(R.id.post_list_adv_container);

			// compute the real adv position (needed to distinguish different
			// adv banner)
			int advPosition = (position + 1) / (advInfo.getInstreamFrequency() + 1) - 1;

			// advPosition counts banners: with frequency 5, position 5 gives 6/6 - 1 = 0 and
			// position 11 gives 12/6 - 1 = 1. An index below banners.size() means the WebView for
			// that banner already exists.
			if (advPosition < banners.size()) {
				WebView banner = this.banners.get(advPosition);
				BannerDownloadTask task = bannerDownloadTasks.get(advPosition);
				
				// update task
				if (task != null) {
					// The page is still loading, so the task is pointed at the new container, and
					// onPageFinished attaches the WebView there instead of in the earlier row.
					task.setParentView(container);
				}
				else {
					// The banner has loaded: a View can have only one parent, so it is detached
					// from the row it was last shown in before being added here; otherwise addView
					// throws.
					ViewParent viewParent = banner.getParent();
					if (viewParent != null && viewParent instanceof ViewGroup) {
						((ViewGroup) viewParent).removeView(banner);
					}
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					container.addView(banner, params);
				}
			} else {
				// create WebView object

				WebView adWebView = new WebView(_context);
				// JavaScript and network loads are enabled for the banner HTML, and the initial
				// scale fits a 320-wide layout to the display width.
				adWebView.getSettings().setJavaScriptEnabled(true);
				adWebView.getSettings().setBlockNetworkImage(false);
				adWebView.getSettings().setBlockNetworkLoads(false);
				adWebView.getSettings().setDefaultZoom(
						WebSettings.ZoomDensity.MEDIUM);
				adWebView.setPadding(0, 0, 0, 0);
				adWebView.setInitialScale(getScale());
				adWebView.getSettings().setDefaultTextEncodingName("utf-8");

				// start the downloading task
				BannerDownloadTask task = new BannerDownloadTask(
						advInfo.getInstreamURL(), adWebView, container);
				// The download runs on a background thread; the WebView joins a row only when its
				// page finishes.
				task.execute();

				// Both lists grow together so that one banner index finds both the WebView and its
				// task.
				banners.add(adWebView);
				bannerDownloadTasks.add(task);
			}
			

		} else {

			// get post item
			MediaGallery media = (MediaGallery) getItem(position);

			// inflate the layout based on the post cell type
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.gallery_list_row, null);
			} else {
				rowView = convertView;
			}

			// setup cell image using network image loader
			ImageView imgView = (ImageView) rowView
					.findViewById(R.id.cell_cover_image);
			ImageLoader.getInstance().displayImage(media.getCover(), imgView);

			Typeface font = Typeface.createFromAsset(_context.getAssets(),
					_context.getString(R.string.title_font_name));

			TextView titleView = (TextView) rowView
					.findViewById(R.id.cell_title_view);
			titleView.setTypeface(font);
			titleView.setText(media.getTitle());

			TextView photoCountLabel = (TextView) rowView
					.findViewById(R.id.cell_photo_count_label);
			// Appending an empty string turns the count into text; a plain int passed to setText
			// would be read as a string resource id.
			photoCountLabel.setText(media.getImagesCount() + "");

		}
		
		return rowView;
	}

	/**
	 * Get the scale of webView based on the display width
	 * 
	 * @return
	 */
	private int getScale() {
		WindowManager wm = (WindowManager) _context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		// Percent scale that makes 320 pixels span the display: a 720-pixel-wide screen gives 720
		// / 320 * 100 = 225.
		Double val = new Double(width) / new Double(320);
		val = val * 100d;
		return val.intValue();
	}

	private class BannerDownloadTask extends AsyncTask<Void, Void, String> {

		private String url;
		private WebView targetWebView;

		/**
		 * Container the WebView is added to once loading ends; getView replaces it whenever the
		 * banner's row is rebuilt before then.
		 */
		private RelativeLayout parentView;

		public BannerDownloadTask(String _url, WebView _target,
				RelativeLayout parent) {
			super();
			this.url = _url;
			this.targetWebView = _target;
			this.parentView = parent;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs on a worker thread; any protocol or I/O failure leaves html null, and the
			// connection manager is shut down on every path.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse;
			String html = null;
			try {
				httpResponse = httpclient.execute(httpGet);
				html = EntityUtils.toString(httpResponse.getEntity());
			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return html;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread; a null result leaves the WebView blank and unattached, and
			// its task slot stays non-null.
			if (result != null) {
				targetWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
						// Detach first in case the view is already in a row, then add it to
						// whichever container the task points at now.
						ViewParent viewParent = view.getParent();
						if (viewParent != null
								&& viewParent instanceof ViewGroup) {
							((ViewGroup) viewParent).removeView(view);
						}

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						parentView.addView(view,params);
						
						// Marks this banner as attached so that getView re-parents the WebView
						// from now on. indexOf finds this task by identity, or nothing when the page
						// finishes again after its slot was set to null.
						int index = bannerDownloadTasks.indexOf(BannerDownloadTask.this);
						if (index != -1)
							bannerDownloadTasks.set(index, null);							
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// open the banner link in an external viewer
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setData(Uri.parse(url));

						try {
							_context.startActivity(i);
						} catch (ActivityNotFoundException e) {
						}
						// Returning true stops the WebView from navigating itself; a link with no
						// app to handle it is silently dropped.
						return true;
					}
				});

				// The fetched HTML is prefixed with a centering style and a viewport tag before
				// loading.
				String customHTML = "<style type=\"text/css\">*{margin:0 auto; min-height: 0px; background-color:#F3F2F2; text-align:center;}</style>"+
				"<meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>"+ result;
				
				targetWebView.loadDataWithBaseURL(null, customHTML,
						"text/html", "utf-8", null);
			}
		}
		
		public void setParentView(RelativeLayout parent) {
			// Called from getView on the UI thread, the same thread that runs onPageFinished, so
			// the container swap happens wholly before or after the attach.
			this.parentView = parent;
		}

	}

}
