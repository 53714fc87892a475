/*
 * Feeds a list of posts in which the first post is shown as a header, an in-stream banner row
 * follows each run of posts set by the ad frequency, and a loader footer ends the list. Row
 * positions are mapped to post indices by skipping banner rows. Each position gets one of seven
 * view types, which picks its layout and lets the list recycle rows of the same type. Banner rows
 * hold WebViews cached in a list that runs parallel to their download tasks. A task fetches banner
 * HTML off the UI thread and, when the page finishes loading, moves its WebView into whichever row
 * container was bound last.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.blogo.MainActivity;
import com.calrolin.blogo.fragments.ChannelPagerFragment;
import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.util.EllipsizingTextView;
import com.calrolin.util.ImageDownloadListener;
import com.calrolin.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.blogo.blogo.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Adapter for post list. Data and view implementer.
 */
public class PostListAdapter extends BaseAdapter {
    /**
     * View type ids; they must stay within 0..6 because getViewTypeCount reports 7 and the list
     * keeps one recycle pool per value.
     */
    private static final int POST_TYPE_HEADER = 0;
    private static final int POST_TYPE_NORMAL = 1;
    private static final int POST_TYPE_NORMAL_FLIPPED = 2;
    private static final int POST_TYPE_GALLERY = 3;
    private static final int POST_TYPE_VIDEO = 4;
    private static final int POST_TYPE_LOADER = 5;
	private static final int POST_TYPE_ADV = 6;

	private ArrayList<Post> postList;
	/**
	 * Cached banner WebViews, indexed by banner number (0 for the first banner row), kept across
	 * getView calls so a banner scrolled back into view is not downloaded again.
	 */
	private ArrayList<WebView> banners;
	/**
	 * Parallel to banners: entry i is the task loading banners[i], or null once its page has
	 * finished and the WebView has been attached to a row.
	 */
	private ArrayList<BannerDownloadTask> bannerDownloadTasks;
	private Context _context;
	private AdvInfo advInfo;

	public PostListAdapter(Context context, ArrayList<Post> items, AdvInfo adv) {
		this._context = context;
		this.postList = items;
		this.advInfo = adv;
		this.banners = new ArrayList<WebView>();
		bannerDownloadTasks = new ArrayList<BannerDownloadTask>();
	}

	/**
	 * @return Post rows (header first) + instream banner rows + loader footer
	 */
	public int getCount() {
		// One banner per full run of frequency posts: 10 posts at frequency 4 give 2 banners and a
		// count of 10 + 2 + 1 = 13. The instream frequency has to be positive for this division
		// and for the position loops below.
		int numberOfInstreamBanners = this.postList.size() / advInfo.getInstreamFrequency();
		return this.postList.size() + numberOfInstreamBanners + 1;
	}

	public Object getItem(int position) {
		// Skip the banner rows preceding this position to get the index in the post list.
		int fixedPosition = getCorrectItemPosition(position);
		return this.postList.get(fixedPosition);
	}

	/**
	 * Maps a list position to a post index by subtracting one for each banner row before it, since
	 * banners sit every frequency + 1 positions. With frequency 4, position 10 loops twice (10 to
	 * 5 to 0) and returns 8, while positions 0 to 3 map to themselves.
	 */
	public int getCorrectItemPosition(int pos) {
		int countBanners = 0;
		int p = pos;
		while(p >= advInfo.getInstreamFrequency()) {
			countBanners++;
			p -= (advInfo.getInstreamFrequency() + 1);
		}
		return pos - countBanners;
	}

	public long getItemId(int position) {
		// Rows are not told apart by id; every row reports 0.
		return 0;
	}

	public int getViewTypeCount() {
		// Must equal the number of POST_TYPE_* values, so that every type returned by
		// getItemViewType has its own recycle pool.
		return 7;
	}

	public int getItemViewType(int position) {
		int posType;
		// The header and loader checks come first, so position 0 is always the header (itself post
		// 0) and the last position is always the loader, whatever the banner pattern would say.
		if (position == 0) {
			posType = POST_TYPE_HEADER;
		} else if (position == getCount() - 1) {
		    posType = POST_TYPE_LOADER;
		} else {
            // Reduces the position modulo frequency + 1 but keeps the value frequency instead of
            // wrapping it to 0, so tmpPos equals frequency exactly on banner rows. With frequency
            // 4, position 9 reduces to 4 (banner) and position 10 reduces to 0 (post).
            int tmpPos = position;
            while (tmpPos > advInfo.getInstreamFrequency()) {
                tmpPos -=  (advInfo.getInstreamFrequency() + 1);
            }
			if (tmpPos == advInfo.getInstreamFrequency()){
				posType = POST_TYPE_ADV;
			} else {
				Post post = (Post) this.getItem(position);
				if(post.containsVideos()) {
					posType = POST_TYPE_VIDEO;
				} else if(post.containsPhotos()) {
					posType = POST_TYPE_GALLERY;
				} else {
					// Plain posts alternate layouts by list position parity, so each banner row
					// shifts the alternation relative to the post index.
					if (position % 2 == 0) {
						posType = POST_TYPE_NORMAL;
					} else { // position % 2 != 0
						posType = POST_TYPE_NORMAL_FLIPPED;
					} // if position % 2 == 0
				} // if post contains videos
			}
		} // if position == 0
		return posType;
	}

	public boolean isEnabled(int position) {
		// Loader and banner rows cannot be selected as list items.
		return (getItemViewType(position) != POST_TYPE_LOADER && getItemViewType(position) != POST_TYPE_ADV);
	}

	@SuppressLint("SetJavaScriptEnabled")
    public View getView(int position, View convertView, ViewGroup parent) {
		View rootView;

		LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loader footer is an empty layout inflated fresh on every call.
		if(getItemViewType(position) == POST_TYPE_LOADER) {
            MainActivity currentActivity = (MainActivity) _context;
            ChannelPagerFragment currentFragment = (ChannelPagerFragment) currentActivity.getSupportFragmentManager().findFragmentByTag("channel_viewer");
            rootView = layoutInflater.inflate(R.layout.empty, null);
        } else if (getItemViewType(position) == POST_TYPE_ADV) {
			// Banner rows always inflate a new row instead of reusing convertView; the cached
			// WebView is then moved into this new container.
			rootView = layoutInflater.inflate(R.layout.channel_list_row_adv, null);
			RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.post_list_adv_container);
			// Banner rows sit at positions k * (frequency + 1) - 1 for k = 1, 2, ...
			int index = (position + 1) / (advInfo.getInstreamFrequency() + 1) - 1;
			// A cached WebView exists for this banner number, so either the still-running task is
			// handed the new container or the WebView is moved here right away.
			if (index < banners.size()) {
				WebView wv = banners.get(index);
				BannerDownloadTask downTask = bannerDownloadTasks.get(index);
				// If the download task is being executed, just change its parent view reference.
				if (downTask != null) {
					downTask.setParentView(container);
				} else {
					// A view can have only one parent, so the WebView is detached from the row it
					// was last shown in; addView would throw if it still had a parent.
					ViewParent oldParent = wv.getParent();
					if (oldParent != null && oldParent instanceof ViewGroup) {
						((ViewGroup)oldParent).removeView(wv);
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					container.addView(wv, params);
				}
			} else {
				// First time this banner is shown: build a WebView scaled to the screen width and
				// start downloading its HTML. The WebView joins the row only when its page
				// finishes. banners and bannerDownloadTasks are appended together so one index
				// reaches both.
				WebView webView = new WebView(_context);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				webView.setPadding(0, 0, 0, 0);
				webView.setInitialScale(getScale());
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				BannerDownloadTask bannerLoadTask = new BannerDownloadTask(advInfo.getInstreamURL(), webView, container);
				bannerLoadTask.execute();
				banners.add(webView);
				bannerDownloadTasks.add(bannerLoadTask);
			}
		} else {
            // Post rows can reuse convertView because the list only passes back a recycled view of
            // the same view type.
            Post obj = (Post) getItem(position);
            if (getItemViewType(position) == POST_TYPE_HEADER) {
                if(convertView == null) {
                    rootView = layoutInflater.inflate(R.layout.channel_list_row_header, null);
                } else {
                    rootView = convertView;
                }

                ProgressBar pBar = (ProgressBar) rootView.findViewById(R.id.download_indicator);
                ImageView cImage = (ImageView) rootView.findViewById(R.id.cell_cover_image);

                ImageLoader.getInstance().displayImage(obj.getCoverURL(), cImage, new ImageDownloadListener(pBar));
                // The typeface is created from assets on every bind; the font file name comes from
                // a string resource.
                Typeface titleFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.title_font_name));

                TextView tView = (TextView) rootView.findViewById(R.id.cell_title_view);
                tView.setTypeface(titleFont);
                tView.setText(obj.getTitle());

                ImageView cHeaderBg = (ImageView) rootView.findViewById(R.id.cell_cover_header_bg);
                ImageView cVideoIcon = (ImageView) rootView.findViewById(R.id.cell_video_icon);
                TextView cVideoLabel = (TextView) rootView.findViewById(R.id.cell_video_count_label);
                ImageView cPhotoIcon = (ImageView) rootView.findViewById(R.id.cell_photo_icon);
                TextView cPhotoLabel = (TextView) rootView.findViewById(R.id.cell_photo_count_label);

                boolean isVideo = obj.containsVideos();
                boolean isPhoto = obj.containsPhotos();
                // With no media, the overlay and both counters are hidden but keep their space.
                // Otherwise a missing video pair collapses (GONE), while a missing photo pair only
                // turns INVISIBLE.
                if(!isVideo && !isPhoto) {
                    cHeaderBg.setVisibility(View.INVISIBLE);
                    cVideoIcon.setVisibility(View.INVISIBLE);
                    cVideoLabel.setVisibility(View.INVISIBLE);
                    cPhotoIcon.setVisibility(View.INVISIBLE);
                    cPhotoLabel.setVisibility(View.INVISIBLE);
                } else {
                    cHeaderBg.setVisibility(View.VISIBLE);
                    if(isVideo) {
                        cVideoIcon.setVisibility(View.VISIBLE);
                        cVideoLabel.setVisibility(View.VISIBLE);
                        cVideoLabel.setText(obj.getVideosCount() + "");
                    } else {
                        cVideoIcon.setVisibility(View.GONE);
                        cVideoLabel.setVisibility(View.GONE);
                    }
                    if(isPhoto) {
                        cPhotoIcon.setVisibility(View.VISIBLE);
                        cPhotoLabel.setVisibility(View.VISIBLE);
                        cPhotoLabel.setText(obj.getImagesCount() + "");
                    } else {
                        cPhotoIcon.setVisibility(View.INVISIBLE);
                        cPhotoLabel.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (getItemViewType(position) == POST_TYPE_NORMAL) {
                if(convertView == null) {
                    rootView = layoutInflater.inflate(R.layout.channel_list_row_normal, null);
                } else {
                    rootView = convertView;
                }

                ProgressBar pBar = (ProgressBar) rootView.findViewById(R.id.download_indicator);
                ImageView cImage = (ImageView) rootView.findViewById(R.id.cell_cover_image);

                ImageLoader.getInstance().displayImage(obj.getCoverURL(), cImage, new ImageDownloadListener(pBar));
                Typeface titleFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.title_font_name));

                // The cast means the normal layout's title view must be an EllipsizingTextView;
                // titles are limited to three lines.
                EllipsizingTextView tView = (EllipsizingTextView) rootView.findViewById(R.id.cell_title_view);
                tView.setMaxLines(3);
                tView.setTypeface(titleFont);
                tView.setText(obj.getTitle());

                Typeface timeFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.normal_font_name));

                TextView timeLabel = (TextView) rootView.findViewById(R.id.cell_time_view);
                timeLabel.setTypeface(timeFont);
                timeLabel.setText(StringUtil.getShortFormattedDate(obj.getPostTimestamp()));

            } else if (getItemViewType(position) == POST_TYPE_NORMAL_FLIPPED) {
                if(convertView == null) {
                    rootView = layoutInflater.inflate(R.layout.channel_list_row_normal_flipped, null);
                } else {
                    rootView = convertView;
                }

                ProgressBar pBar = (ProgressBar) rootView.findViewById(R.id.download_indicator);
                ImageView cImage = (ImageView) rootView.findViewById(R.id.cell_cover_image);

                ImageLoader.getInstance().displayImage(obj.getCoverURL(), cImage, new ImageDownloadListener(pBar));
                Typeface titleFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.title_font_name));

                // Same binding as the normal row; only the inflated layout differs.
                EllipsizingTextView tView = (EllipsizingTextView) rootView.findViewById(R.id.cell_title_view);
                tView.setMaxLines(3);
                tView.setTypeface(titleFont);
                tView.setText(obj.getTitle());

                Typeface timeFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.normal_font_name));

                TextView timeLabel = (TextView) rootView.findViewById(R.id.cell_time_view);
                timeLabel.setTypeface(timeFont);
                timeLabel.setText(StringUtil.getShortFormattedDate(obj.getPostTimestamp()));

            } else if (getItemViewType(position) == POST_TYPE_GALLERY) {
                if(convertView == null) {
                    rootView = layoutInflater.inflate(R.layout.channel_list_row_gallery, null);
                } else {
                    rootView = convertView;
                }

                ProgressBar pBar = (ProgressBar) rootView.findViewById(R.id.download_indicator);
                ImageView cImage = (ImageView) rootView.findViewById(R.id.cell_cover_image);

                ImageLoader.getInstance().displayImage(obj.getCoverURL(), cImage, new ImageDownloadListener(pBar));
                Typeface titleFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.title_font_name));

                TextView tView = (TextView) rootView.findViewById(R.id.cell_title_view);
                tView.setTypeface(titleFont);
                tView.setText(obj.getTitle());

                Typeface timeFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.normal_font_name));

                TextView timeLabel = (TextView) rootView.findViewById(R.id.cell_time_view);
                timeLabel.setTypeface(timeFont);
                timeLabel.setText(StringUtil.getShortFormattedDate(obj.getPostTimestamp()));

                TextView cPhotoLabel = (TextView) rootView.findViewById(R.id.cell_photo_count_label);
                // Gallery rows show the image count without any visibility check, because this
                // type is chosen only for posts that contain photos.
                cPhotoLabel.setText(obj.getImagesCount() + "");

            } else if (getItemViewType(position) == POST_TYPE_VIDEO) {
                if(convertView == null) {
                    rootView = layoutInflater.inflate(R.layout.channel_list_row_video, null);
                } else {
                    rootView = convertView;
                }

                ProgressBar pBar = (ProgressBar) rootView.findViewById(R.id.download_indicator);
                ImageView cImage = (ImageView) rootView.findViewById(R.id.cell_cover_image);

                ImageLoader.getInstance().displayImage(obj.getCoverURL(), cImage, new ImageDownloadListener(pBar));
                Typeface titleFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.title_font_name));

                TextView tView = (TextView) rootView.findViewById(R.id.cell_title_view);
                tView.setTypeface(titleFont);
                tView.setText(obj.getTitle());

                Typeface timeFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.normal_font_name));

                TextView timeLabel = (TextView) rootView.findViewById(R.id.cell_time_view);
                timeLabel.setTypeface(timeFont);
                timeLabel.setText(StringUtil.getShortFormattedDate(obj.getPostTimestamp()));

                TextView cVideoLabel = (TextView) rootView.findViewById(R.id.cell_video_count_label);
                // Video rows always show their video count, since this type is chosen only when
                // the post contains videos.
                cVideoLabel.setText(obj.getVideosCount() + "");

                ImageView cPhotoIcon = (ImageView) rootView.findViewById(R.id.cell_photo_icon);
                TextView cPhotoLabel = (TextView) rootView.findViewById(R.id.cell_photo_count_label);
                // Video rows also show a photo count when the post has images; INVISIBLE keeps the
                // layout's spacing when it has none.
                if(obj.containsPhotos()) {
                    cPhotoIcon.setVisibility(View.VISIBLE);
                    cPhotoLabel.setVisibility(View.VISIBLE);
                    cPhotoLabel.setText(obj.getImagesCount() + "");
                } else {
                    cPhotoIcon.setVisibility(View.INVISIBLE);
                    cPhotoLabel.setVisibility(View.INVISIBLE);
                }
            } else {
                if (convertView == null) {
                    rootView = layoutInflater.inflate(R.layout.empty, null);
                } else {
                    rootView = convertView;
                }
            }
        }
		return rootView;
	}

	/**
	 * Initial WebView scale as a percentage of a 320-pixel baseline width: a 720 px wide display
	 * gives 720 / 320 * 100 = 225.
	 */
	private int getScale() {
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		Double val = Double.valueOf(width)/Double.valueOf(320);
		val = val * 100d;
		return val.intValue();
	}

	/**
	 * Downloads a banner's HTML on a background thread, then loads it into its WebView on the UI
	 * thread. parentView is the row container that receives the WebView once the page finishes,
	 * and getView may replace it while the task is still running.
	 */
	private class BannerDownloadTask extends AsyncTask<Void, Void, String> {
		private String url;
		private WebView targetWebView;
		private RelativeLayout parentView;

		public BannerDownloadTask(String _url, WebView _target, RelativeLayout parent) {
			this.url = _url;
			this.targetWebView = _target;
			this.parentView = parent;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Each banner uses its own client. Shutting down its connection manager in finally
			// releases the connection whether the request succeeded or threw. Protocol and I/O
			// errors leave content null.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			String content = null;

			try {
				HttpResponse response = httpclient.execute(httpGet);
				content = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			// A null result means the banner could not be downloaded.
			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure the WebView is never loaded or attached, and the task's entry stays
			// non-null, so later binds of this banner row only update parentView.
			if (result == null) {
				return;
			}
			targetWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Runs on the UI thread after loading, so it uses the latest container set
					// through setParentView. The WebView is detached from any earlier parent
					// before being added.
					ViewParent oldParent = view.getParent();
					if (null != oldParent && oldParent instanceof ViewGroup) {
						((ViewGroup)oldParent).removeView(view);
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					parentView.addView(view, params);

					// The entry is cleared rather than removed, which keeps indices aligned with
					// banners and tells getView to move the WebView directly from now on.
					int index = bannerDownloadTasks.indexOf(BannerDownloadTask.this);
					if (index != -1) {
						bannerDownloadTasks.set(index, null);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links tapped in the banner open in another activity; returning true keeps
					// the WebView from navigating itself, and a missing handler is ignored.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						_context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
			});
			// Prepends a style and viewport header that removes margins, centres content and sets
			// the background colour, then loads the markup as UTF-8 HTML with no base URL.
			String HTML_STYLE="<style type=\"text/css\">*{margin:0 auto; min-height: 0px; background-color:#F3F2F2; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";
			result = HTML_STYLE + result;
			targetWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
		}

		/**
		 * Called from getView on the UI thread while the download is pending, so onPageFinished
		 * attaches the WebView to the row currently on screen.
		 */
		public void setParentView(RelativeLayout parent) {
			parentView = parent;
		}
	}

}
