/*
 * Shows one post as a page of a post pager. Arguments give the post id, download URL, list index
 * and a favourite flag. Each start reuses the post in memory, reads it from the favourites store,
 * or fetches it through WSManager, with the cached copy as the fallback on failure.
 * configureLayout then draws the header, a previous/next navigator built from DataCacheManager's
 * shared selected post list, and one view per content block, plus banners fetched by
 * BannerDownloadTask. Content WebViews are kept in webViews so onStop can blank them, and video
 * WebViews use VideoWebChromeClient for fullscreen playback over the activity's decor view.
 */
package com.calrolin.blogo.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.FavouriteManager;
import com.calrolin.blogo.GalleryActivity;
import com.calrolin.blogo.MainActivity;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.blogo.ws.model.PostContent;
import com.calrolin.blogo.ws.model.PostGalleryContent;
import com.calrolin.blogo.ws.model.PostIFrameContent;
import com.calrolin.blogo.ws.model.PostImageContent;
import com.calrolin.blogo.ws.model.PostSharableContent;
import com.calrolin.blogo.ws.model.PostVideoContent;
import com.calrolin.util.EllipsizingTextView;
import com.calrolin.util.GAUtils;
import com.calrolin.util.StringUtil;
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

public class PostDetailFragment extends Fragment {
	/**
	 * Stays null until a post is loaded; onStart treats a non-null value as "already loaded" and
	 * only redraws, and refresh sets it back to null to force a new load.
	 */
	private Post postDetail = null;
	/**
	 * Chooses the favourites store over the network in onStart, and switches analytics paths to
	 * the "Preferiti/" prefix.
	 */
	private boolean isFromFavourite;
	/**
	 * Content WebViews of the drawn post (banner WebViews are not added); recreated with each view
	 * and cleared before every redraw.
	 */
	private ArrayList<WebView> webViews;
	private int postID;
	private String postDownloadURL;
	/**
	 * Position of this post in DataCacheManager's selected post list; it drives the prev/next
	 * navigator and marks where a freshly loaded post replaces the list entry.
	 */
	private int postIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be set before the fragment is shown; a missing key reads as 0, null or
		// false, so postIndex defaults to the first slot.
		Bundle args = getArguments();
		postID = args.getInt("post_id");
		postDownloadURL = args.getString("post_download_url");
		postIndex = args.getInt("post_index");
		isFromFavourite = args.getBoolean("is_from_favourite", false);
		webViews = new ArrayList<WebView>();
		// Only inflates the layout; nothing is drawn here because the post may not be known yet,
		// and onStart does the drawing.
		View rootView = inflater.inflate(R.layout.fragment_post_detail,
				container, false);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set on every start so the refresh item in post_detail_menu is inflated for this page.
		setHasOptionsMenu(true);

		// A post kept from an earlier start, after a stop, needs no reload, only a redraw into the
		// current view.
		if (postDetail != null) {
			this.configureLayout();
		} else if (isFromFavourite == true) {
			// Favourite posts are read from the local store and drawn at once, with no network
			// request.
			postDetail = FavouriteManager.getFavouritePost(getActivity(),
					postID);
			this.configureLayout();
		} else {
			// the answer may come after the page has left the pager
			final Context context = getActivity();
			WSManager wsManager = new WSManager(new WSManagerAdapter() {

				// Runs only UI work while the view exists; the navigation bar buttons are cleared
				// either way, and the spinner is hidden before the cached copy is tried.
				@Override
				public void requestDidFail(Exception error) {
					NavigationManager.getInstance()
							.clearNavigationBarButtons();

					if (getView() != null) {
						getView()
								.findViewById(R.id.post_detail_activity_indicator)
								.setVisibility(View.GONE);

						// Any exception from getCachePost or from configureLayout lands in the
						// toast, including a null cached post, which fails on the first
						// getCoverURL call in configureLayout.
						try {
							postDetail = FavouriteManager.getCachePost(
									getActivity(), postID);
							configureLayout();
						} catch (Exception e) {
							Toast.makeText(getActivity(),
									"Impossibile visualizzare uno o piu' articoli",
									Toast.LENGTH_LONG).show();
						}
					}
				}

				@Override
				public void postDidLoad(Post post) {
					// Stored before the view check, so a page whose view is gone still keeps the
					// post, and its next onStart draws it without a new request.
					postDetail = post;
					// the fresh post replaces the list entry: keep the saved star
					post.setFavourite(FavouriteManager.isFavourite(context, post.getPostID()));

					// create cache
					FavouriteManager.cachePost(context, post);
					// set post in post list
					DataCacheManager.getInstance().getSelectedPostList()
							.set(postIndex, post);

					// Runs even without a view, so the bar reflects the loaded post as soon as it
					// arrives.
					NavigationManager.getInstance()
							.configureNavigationBarForCurrentPost();

					if (getView() != null) {
						configureLayout();
					}
				}
			}, getActivity());

			// Starts the request; the result arrives only through postDidLoad or requestDidFail
			// above.
			wsManager.getPost(postID, postDownloadURL);
		}
	}

	public void onStop() {
		// Loading about:blank replaces each page, which halts its scripts and any playing media;
		// the views themselves stay in the list until the next redraw clears it.
		clearWebViews();
		super.onStop();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the menu that holds menu_refresh, handled in onOptionsItemSelected.
		inflater.inflate(R.menu.post_detail_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stop = false;
		// Returns true only for a handled refresh; any other item, or a refresh with no activity,
		// returns false so other handlers can take it.
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			if (getActivity() != null) {
				// the page belongs to the pager's child manager; a null post loads again in onStart
				postDetail = null;
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				// Detach then attach in one transaction destroys and rebuilds the view, running
				// onCreateView and onStart again.
				fragmentTransaction.detach(this);
				fragmentTransaction.attach(this);
				fragmentTransaction.commit();

				stop = true;
			}
			break;
		default:
			break;
		}
		return stop;
	}

	public void clearWebViews() {
		// Safe to call before onCreateView, when the list does not exist yet.
		if (webViews != null) {
			for (WebView webview : webViews)
				webview.loadUrl("about:blank");
		}
	}

	public Post getPost() {
		// Null until a load or a favourites read has finished.
		return postDetail;
	}
	
	public boolean isFromFavourite(){
		return isFromFavourite;
	}

	/**
	 * Returns a WebView initial scale in percent that makes 320-pixel-wide content fill the screen
	 * width.
	 */
	private int getScale() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		// Double division keeps the fraction: a 480 px display gives 1.5, so 150, where integer
		// division would give 1, so 100.
		Double val = new Double(width) / new Double(320);
		val = val * 100d;
		// intValue truncates: a 600 px display gives 187.5 and returns 187.
		return val.intValue();
	}
	
	public void scrollToTop(){
		// Does nothing while the page has no view.
		if(getView() != null){
			ScrollView innerScroll = (ScrollView) getView().findViewById(
					R.id.post_detail_scroll_view);
			innerScroll.scrollTo(0, 0);
		}
	}
	
	private void trackGalleryView(){
		// Needs postDetail set; it is called only from gallery click handlers, which exist only
		// after a post is drawn.
		if(isFromFavourite == false)
			GAUtils.sendScreen(getActivity(), "Articolo/Galleria/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle());
		else
			GAUtils.sendScreen(getActivity(), "Preferiti/Articolo/Galleria/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle());
	}
	
	private void trackVideoView(){
		// Called from onShowCustomView, so one screen hit is sent each time a video enters
		// fullscreen.
		if(isFromFavourite == false)
			GAUtils.sendScreen(getActivity(), "Articolo/Video/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle());
		else
			GAUtils.sendScreen(getActivity(), "Preferiti/Articolo/Video/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle());
	}
	
	/**
	 * Configura il layout dell'articolo
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
	private void configureLayout() {
		// Layout elements
		View activityView = getView().findViewById(
				R.id.post_detail_activity_indicator);
		// Callers must make sure getView() and postDetail are non-null, since every lookup below
		// uses them directly; the spinner is hidden and the scroll view shown first.
		activityView.setVisibility(View.GONE);

		ScrollView innerScroll = (ScrollView) getView().findViewById(
				R.id.post_detail_scroll_view);
		innerScroll.setVisibility(View.VISIBLE);

		ImageView coverImage = (ImageView) getView().findViewById(
				R.id.post_detail_cover);

		// A null or empty cover URL hides the image view entirely; otherwise ImageLoader fills it
		// asynchronously.
		if (postDetail.getCoverURL() != null
				&& !postDetail.getCoverURL().isEmpty()) {
			ImageLoader.getInstance().displayImage(postDetail.getCoverURL(),
					coverImage);
		} else {
			coverImage.setVisibility(View.GONE);
		}

		// Fonts are created from assets on every redraw; the same title and time fonts are reused
		// below for the navigator and gallery labels.
		Typeface timeFont = Typeface.createFromAsset(getActivity().getAssets(),
				getActivity().getString(R.string.normal_font_name));

		TextView timeLabel = (TextView) getView().findViewById(
				R.id.post_detail_date);
		timeLabel.setTypeface(timeFont);
		timeLabel.setText(StringUtil
				.getFormattedDate(postDetail.getPostTimestamp()));

		// Each label has a normal and a large size, chosen from the shared text size setting: here
		// 12 or 18.
		if (!DataCacheManager.getInstance().useLargeTextSize())
			timeLabel.setTextSize(12f);
		else
			timeLabel.setTextSize(18f);

		Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(),
				getActivity().getString(R.string.title_font_name));

		TextView titleLabel = (TextView) getView().findViewById(
				R.id.post_detail_title);
		titleLabel.setTypeface(titleFont);
		titleLabel.setText(postDetail.getTitle());

		if (!DataCacheManager.getInstance().useLargeTextSize())
			titleLabel.setTextSize(20f);
		else
			titleLabel.setTextSize(24f);

		Typeface authorFont = Typeface.createFromAsset(getActivity()
				.getAssets(), getActivity().getString(R.string.italic_font_name));

		TextView authorLabel = (TextView) getView().findViewById(
				R.id.post_detail_author);
		authorLabel.setTypeface(authorFont);
		authorLabel.setText("a cura di " + postDetail.getAuthorName() + ", "
				+ postDetail.getBlog());

		if (!DataCacheManager.getInstance().useLargeTextSize())
			authorLabel.setTextSize(12f);
		else
			authorLabel.setTextSize(18f);

		// Select footer to hide if not necessary
		View footer = getView().findViewById(R.id.post_detail_news_navigator);
		// Hidden only when there is neither a previous nor a next post, i.e. index 0 in a list of
		// one post or none.
		if (postIndex == 0
				&& postIndex + 1 >= DataCacheManager.getInstance().getSelectedPostList().size()) {
			footer.setVisibility(View.GONE);
		}

		ImageView prevArrImage = (ImageView) getView().findViewById(
				R.id.post_detail_prev_arrow);

		final EllipsizingTextView prevLabel = (EllipsizingTextView) getView()
				.findViewById(R.id.post_detail_prev_label);
		prevLabel.setMaxLines(4);
		prevLabel.setTypeface(titleFont);

		// INVISIBLE rather than GONE keeps the empty side's space, so the next side stays where it
		// is.
		if (postIndex == 0) {
			prevArrImage.setVisibility(View.INVISIBLE);
			prevLabel.setVisibility(View.INVISIBLE);
		} else {
			// Label shows the title of the entry just before this one in the shared list.
			prevLabel.setText(DataCacheManager.getInstance().getSelectedPostList()
					.get(postIndex - 1).getTitle());

			Button prevButton = (Button) getView().findViewById(
					R.id.post_detail_prev_button);

			prevButton.setOnClickListener(new View.OnClickListener() {

				// Looks up the pager by the "post_pager" tag in the activity's manager at click
				// time; false moves back one page.
				@Override
				public void onClick(View v) {
					((PostDetailPagerFragment) getActivity()
							.getSupportFragmentManager().findFragmentByTag(
									"post_pager")).changePage(false);
				}
			});
		}

		ImageView nextArrImage = (ImageView) getView().findViewById(
				R.id.post_detail_next_arrow);

		final EllipsizingTextView nextLabel = (EllipsizingTextView) getView()
				.findViewById(R.id.post_detail_next_label);
		nextLabel.setMaxLines(4);
		nextLabel.setTypeface(titleFont);

		// Next exists while postIndex + 1 < size; for example, with 5 posts, index 4 hides the
		// next side.
		if (postIndex + 1 < DataCacheManager.getInstance().getSelectedPostList().size()) {
			final Post nextPost = DataCacheManager.getInstance()
					.getSelectedPostList().get(postIndex + 1);

			nextLabel.setText(nextPost.getTitle());

			Button nextButton = (Button) getView().findViewById(
					R.id.post_detail_next_button);

			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((PostDetailPagerFragment) getActivity()
							.getSupportFragmentManager().findFragmentByTag(
									"post_pager")).changePage(true);
				}
			});
		} else {
			nextArrImage.setVisibility(View.INVISIBLE);
			nextLabel.setVisibility(View.INVISIBLE);
		}

		// Bottom banner: the WebView is not added here; BannerDownloadTask adds it to advContainer
		// only once its page finishes, with wrap_content sizing because null params are passed.
		if (postDetail.getAdvInfo() != null) {
			WebView advWebView = new WebView(getActivity());
			advWebView.getSettings().setJavaScriptEnabled(true);
			advWebView.getSettings().setBlockNetworkImage(false);
			advWebView.getSettings().setBlockNetworkLoads(false);
			advWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			advWebView.setPadding(0, 0, 0, 0);
			advWebView.setInitialScale(getScale());

			advWebView.getSettings().setDefaultTextEncodingName("utf-8");
			advWebView.setFocusable(false);

			LinearLayout advContainer = (LinearLayout) this.getView()
					.findViewById(R.id.post_detail_adv_container);
			// Clearing first keeps a redraw from stacking a second bottom banner.
			advContainer.removeAllViews();

			// Bottom banner
			BannerDownloadTask advDownloadTask = new BannerDownloadTask(
					postDetail.getAdvInfo().getBottomURL(), advWebView,
					advContainer, null);
			advDownloadTask.execute();
		}

		// Shared by the video, iframe and HTML blocks: full width, height set by content.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout contentContainer = (LinearLayout) this.getView()
				.findViewById(R.id.post_detail_content_container);
		// a new start draws the post again: drop the blocks and WebViews of the last one
		contentContainer.removeAllViews();
		webViews.clear();

		// Visualizzazione elementi contenuto

		for (PostContent content : postDetail.getPostContents()) {
			if (content instanceof PostVideoContent) {
				WebView webView = new WebView(getActivity());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				webView.setPadding(0, 0, 0, 0);
				webView.setInitialScale(getScale());
				webView.setWebChromeClient(new VideoWebChromeClient());

				// Every embedded player is forced to 280 by 160 px, matching the jwplayer resize
				// below.
				final int videoWidth = 280, videoHeight = 160;
				String videoContentHtml = "<style type=\"text/css\">*{margin:0 auto; background-color:#F3F2F2; text-align:center;}</style>"
						+ "<meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";

				// If video is from brightcove
				if (((PostVideoContent) content).getProvider()
						.equalsIgnoreCase("brightcove")) {
					videoContentHtml += content.getHtmlBody()
							.replaceFirst(
									"param name=\"width\" value=\"\\d+\"",
									"param name=\"width\" value=\""
											+ videoWidth + "\"");
					videoContentHtml = videoContentHtml.replaceFirst(
							"param name=\"height\" value=\"\\d+\"",
							"param name=\"height\" value=\"" + videoHeight
									+ "\"");
				} else if (content.getHtmlBody().contains(
						"bvideo.blogo.it")) {
					videoContentHtml = "<style type=\"text/css\">body {margin:0 auto; background-color:#F3F2F2; text-align:center;}</style>"
							+ "<meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";
					videoContentHtml += content.getHtmlBody();
					videoContentHtml += "<script>jwplayer().onReady(function() { jwplayer().resize(\"280px\",\"160px\"); } );</script>";
				} else {
					// Other embeds get their first width="N" and height="N" attributes rewritten,
					// e.g. width="640" height="360" becomes width="280" height="160"; the prefix
					// holds no such attribute, so the first match is in the embed.
					videoContentHtml += content.getHtmlBody()
							.replaceFirst(
									"width=\"\\d+\"",
									"width=\"" + videoWidth + "\"");
					videoContentHtml = videoContentHtml.replaceFirst(
							"height=\"\\d+\"",
							"height=\"" + videoHeight + "\"");
				}
				// The http base URL gives the embed a web origin, so relative and scheme-relative
				// sources resolve against it.
				webView.loadDataWithBaseURL("http://www.blogo.com",
						videoContentHtml, "text/html", "utf-8", null);

				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// The video_container layout must hold both R.id.video_container and the three
				// share buttons that createShareActions looks up.
				ViewGroup videoContainerView = (ViewGroup) inflater.inflate(
						R.layout.video_container, null);

				RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				ViewGroup container = (ViewGroup) videoContainerView
						.findViewById(R.id.video_container);

				container.addView(webView, videoLayoutParams);
				contentContainer.addView(videoContainerView, layoutParams);

				createShareActions((PostVideoContent) content,
						videoContainerView);

				// Tracked so onStop can blank it and stop playback.
				webViews.add(webView);
			} else if (content instanceof PostGalleryContent) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View galleryView = inflater.inflate(R.layout.gallery_preview,
						null);

				ImageButton image0 = (ImageButton) galleryView
						.findViewById(R.id.gallery_preview_image_0);
				ImageButton image1 = (ImageButton) galleryView
						.findViewById(R.id.gallery_preview_image_1);
				ImageButton image2 = (ImageButton) galleryView
						.findViewById(R.id.gallery_preview_image_2);
				final PostGalleryContent gallery = ((PostGalleryContent) content);

				// At most three thumbnails are shown: 3 or more images fill all slots, 2 hides the
				// third, and the last branch assumes at least one image.
				if (gallery.getImagesCount() >= 3) {
					ImageLoader.getInstance()
							.displayImage(
									gallery.getImages().get(0).getMediumURL(), image0);
					ImageLoader.getInstance()
							.displayImage(
									gallery.getImages().get(1).getMediumURL(), image1);
					ImageLoader.getInstance()
							.displayImage(
									gallery.getImages().get(2).getMediumURL(), image2);
				} else if (gallery.getImagesCount() == 2) {
					ImageLoader.getInstance()
							.displayImage(
									gallery.getImages().get(0).getMediumURL(), image0);
					ImageLoader.getInstance()
							.displayImage(
									gallery.getImages().get(1).getMediumURL(), image1);
					image2.setVisibility(View.GONE);
				} else {
					ImageLoader.getInstance()
							.displayImage(
									gallery.getImages().get(0).getMediumURL(), image0);
					image1.setVisibility(View.GONE);
					image2.setVisibility(View.GONE);
				}

				// The whole preview and each thumbnail open GalleryActivity; the gallery is handed
				// over through the DataCacheManager singleton, and selected_index (0, 1 or 2)
				// picks the first image shown.
				galleryView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						trackGalleryView();
						
						DataCacheManager.getInstance()
								.setSelectedGallery(gallery);

						Intent galleryIntent = new Intent(getActivity(),
								GalleryActivity.class);
						galleryIntent.putExtra("selected_index", 0);
						startActivity(galleryIntent);
					}
				});

				image0.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						trackGalleryView();
						
						DataCacheManager.getInstance()
								.setSelectedGallery(gallery);

						Intent galleryIntent = new Intent(getActivity(),
								GalleryActivity.class);
						galleryIntent.putExtra("selected_index", 0);
						startActivity(galleryIntent);
					}
				});

				image1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						trackGalleryView();
						
						DataCacheManager.getInstance()
								.setSelectedGallery(gallery);

						Intent galleryIntent = new Intent(getActivity(),
								GalleryActivity.class);
						galleryIntent.putExtra("selected_index", 1);
						startActivity(galleryIntent);
					}
				});

				image2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						trackGalleryView();
						
						DataCacheManager.getInstance()
								.setSelectedGallery(gallery);

						Intent galleryIntent = new Intent(getActivity(),
								GalleryActivity.class);
						galleryIntent.putExtra("selected_index", 2);
						startActivity(galleryIntent);
					}
				});

				TextView countLabel = (TextView) galleryView
						.findViewById(R.id.gallery_preview_image_count);
				countLabel.setTypeface(timeFont);
				// Shows the full image count, not just the number of previews.
				countLabel.setText("" + gallery.getImagesCount());

				TextView galleryTitleLabel = (TextView) galleryView
						.findViewById(R.id.gallery_preview_title);
				galleryTitleLabel.setTypeface(titleFont);
				galleryTitleLabel.setText(gallery.getTitle());

				if (!DataCacheManager.getInstance().useLargeTextSize())
					galleryTitleLabel.setTextSize(12f);
				else
					galleryTitleLabel.setTextSize(16f);

				createShareActions((PostGalleryContent) content, galleryView);

				contentContainer.addView(galleryView, layoutParams);

			} else if (content instanceof PostImageContent) {
				PostImageContent image = (PostImageContent) content;

				ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				final int margin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 10, getActivity()
								.getResources().getDisplayMetrics());

				LinearLayout.LayoutParams lParams = null;

				// -1 marks an unknown dimension; when both are known, the view spans the screen
				// minus 10dp on each side and keeps the image's aspect, using the width as a
				// divisor.
				if (image.getWidth() != -1 && image.getHeight() != -1) {
					int screenWidth = getActivity().getResources()
							.getDisplayMetrics().widthPixels;
					int imageW = screenWidth - margin * 2;
					// For example, a 1080 px screen at density 3 gives a 30 px margin and imageW
					// 1020; an 800 by 600 image then gets 1020 * 600 / 800 = 765 px.
					int imageH = (imageW * image.getHeight()) / image.getWidth();
					lParams = new LinearLayout.LayoutParams(imageW, imageH);
				} else {
					// Unknown sizes fall back to a full-width 170dp box, which CENTER_CROP fills.
					int height = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 170, getActivity()
									.getResources().getDisplayMetrics());

					lParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, height);
				}

				lParams.leftMargin = margin;
				lParams.rightMargin = margin;

				contentContainer.addView(imageView, lParams);
				ImageLoader.getInstance().displayImage(image.getMediumURL(),
						imageView);
			} else if (content instanceof PostIFrameContent) {
				// Wide viewport with overview mode zooms the iframe's page out to fit the view's
				// width.
				WebView webView = new WebView(getActivity());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				webView.setWebChromeClient(new VideoWebChromeClient());

				webView.loadDataWithBaseURL(null, content.getHtmlBody(),
						"text/html", "utf-8", null);

				contentContainer.addView(webView, layoutParams);
				webViews.add(webView);
			} else if (content instanceof PostContent) {
				// Plain HTML text blocks: file access is disabled, and the two file-URL settings
				// exist only from Jelly Bean on, hence the version check.
				WebView webView = new WebView(getActivity());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				webView.getSettings().setAllowFileAccess(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					webView.getSettings().setAllowFileAccessFromFileURLs(false);
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				}
				webView.setWebChromeClient(new WebChromeClient() {
				});

				String htmlBody;

				// "occhiello" blocks, matched case-insensitively, get grey italic Baskerville; all
				// others get Arial. Large text adds 5 px to each size: 16 to 21, 20 to 25, 18 to
				// 23.
				if (content.getHtmlType().equalsIgnoreCase("occhiello")) {
					if (!DataCacheManager.getInstance().useLargeTextSize())
						htmlBody = "<style type=\"text/css\">@font-face {font-family: 'baskerville'; src: url('LibreBaskerville-Italic.otf');} *{font-size:16px;font-family:\"baskerville\";color:rgb(102,102,102);}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:20px;}h2{font-size:18px;}a{color:rgb(9,128,214);}</style>"
								+ content.getHtmlBody();
					else
						htmlBody = "<style type=\"text/css\">@font-face {font-family: 'baskerville'; src: url('LibreBaskerville-Italic.otf');} *{font-size:21px;font-family:\"baskerville\";color:rgb(102,102,102);}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:25px;}h2{font-size:23px;}a{color:rgb(9,128,214);}</style>"
								+ content.getHtmlBody();
				} else {
					if (!DataCacheManager.getInstance().useLargeTextSize())
						htmlBody = "<style type=\"text/css\">@font-face {font-family: 'arial'; src: url('Arial.ttf');} @font-face {font-family: 'arial'; src: url('ArialItalic.ttf'); font-style: italic;} @font-face {font-family: 'arial'; src: url('ArialBold.ttf'); font-weight: bold;} *{font-size:16px;font-family:\"arial\";}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:20px;}h2{font-size:18px;}a{color:rgb(9,128,214);}</style>"
								+ content.getHtmlBody();
					else
						htmlBody = "<style type=\"text/css\">@font-face {font-family: 'arial'; src: url('Arial.ttf');} @font-face {font-family: 'arial'; src: url('ArialItalic.ttf'); font-style: italic;} @font-face {font-family: 'arial'; src: url('ArialBold.ttf'); font-weight: bold;} *{font-size:21px;font-family:\"arial\";}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:25px;}h2{font-size:23px;}a{color:rgb(9,128,214);}</style>"
								+ content.getHtmlBody();
				}

				// The asset base URL lets the @font-face url() references load font files from the
				// app's assets; asset URLs stay readable with file access disabled.
				webView.loadDataWithBaseURL("file:///android_asset/", htmlBody,
						"text/html", "utf-8", null);
				// Not focusable, so it does not pull focus or scroll position from the surrounding
				// scroll view.
				webView.setFocusable(false);

				contentContainer.addView(webView, layoutParams);
				webViews.add(webView);
			}
		}

		// In-stream banner with 10dp side margins; it is added when its page finishes, after every
		// block above was added synchronously, so it lands at the end of the content.
		if (postDetail.getAdvInfo() != null) {
			WebView webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBlockNetworkImage(false);
			webView.getSettings().setBlockNetworkLoads(false);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			webView.setPadding(0, 0, 0, 0);
			webView.setInitialScale(getScale());

			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.setFocusable(false);

			LinearLayout.LayoutParams advLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			final int margin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, getActivity()
							.getResources().getDisplayMetrics());
			advLayoutParams.setMargins(margin, 0, margin, 0);

			// Banner instream
			BannerDownloadTask downloadTask = new BannerDownloadTask(
					postDetail.getAdvInfo().getInstreamURL(), webView,
					contentContainer, advLayoutParams);
			downloadTask.execute();
		}
	}

	/**
	 * parentView must contain the three share buttons; each handler builds its analytics label at
	 * click time from postDetail, with "Galleria" for gallery content and "Video" for any other.
	 */
	private void createShareActions(final PostSharableContent content,
			View parentView) {

		ImageButton facebookButton = (ImageButton) parentView
				.findViewById(R.id.share_facebook_button);
		facebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String widget;
				
				if(content instanceof PostGalleryContent)
					widget = "Galleria";
				else
					widget = "Video";
				
				String label;
				
				// Outside favourites the label starts with the post's channel; inside, it starts
				// with "Preferiti/".
				if(isFromFavourite == false)
					label = postDetail.getCanale() + "/Articolo/" + widget + "/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle();
				else
					label = "Preferiti/Articolo/" + widget + "/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle();
				
				GAUtils.sendEvent(getActivity(), "condivisione", "Condividi su Facebook", label);
				
				// The hosting activity must be a MainActivity, or this cast fails.
				MainActivity activity = (MainActivity) getActivity();
				activity.shareOnFacebook(content);
			}
		});

		ImageButton twitterButton = (ImageButton) parentView
				.findViewById(R.id.share_twitter_button);
		twitterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String widget;
				
				if(content instanceof PostGalleryContent)
					widget = "Galleria";
				else
					widget = "Video";
				
				String label;
				
				if(isFromFavourite == false)
					label = postDetail.getCanale() + "/Articolo/" + widget + "/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle();
				else
					label = "Preferiti/Articolo/" + widget + "/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle();
				
				GAUtils.sendEvent(getActivity(), "condivisione", "Condividi su Twitter", label);
				
				// Uri.encode percent-encodes the permalink and title so they can stand as query
				// values.
				String twitterIntentURL = "https://twitter.com/intent/tweet?url="
						+ Uri.encode(content.getPermalink()) + "&text="
						+ Uri.encode(content.getTitle());

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(twitterIntentURL));
				// The launched activity is cleared from the task when the task is reset.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			}
		});

		ImageButton mailButton = (ImageButton) parentView
				.findViewById(R.id.share_email_button);
		mailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String widget;
				
				if(content instanceof PostGalleryContent)
					widget = "Galleria";
				else
					widget = "Video";
				
				String label;
				
				if(isFromFavourite == false)
					label = postDetail.getCanale() + "/Articolo/" + widget + "/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle();
				else
					label = "Preferiti/Articolo/" + widget + "/" + postDetail.getBlog() + "/" + postDetail.getPostID() + "/" + postDetail.getTitle();
				
				GAUtils.sendEvent(getActivity(), "condivisione", "Condividi via Email", label);
				
				// SENDTO with a bare mailto URI limits the chooser to mail apps and leaves the
				// recipient empty.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "", null));

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
				intent.putExtra(Intent.EXTRA_TEXT, content.getPermalink());
				startActivity(Intent.createChooser(intent, "Invia Email"));
			}
		});
	}

	/**
	 * Black full-screen backdrop for the video player; it consumes every touch so views beneath it
	 * never get them.
	 */
	private class FullscreenHolder extends FrameLayout {
		public FullscreenHolder(Context ctx) {
			super(ctx);
			setBackgroundColor(ctx.getResources()
					.getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}
	}

	/**
	 * Chrome client class per eventuali video riprodotti
	 * all'interno dell'articolo. permette la riproduzione a tutto schermo
	 */
	private class VideoWebChromeClient extends WebChromeClient {

		/**
		 * Holder is set only while a video is fullscreen; the callback and orientation are kept to
		 * undo onShowCustomView.
		 */
		private FullscreenHolder mFullscreenContainer;
		private CustomViewCallback mCustomViewCollback;
		private int mOriginalOrientation;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Each entry into fullscreen sends a screen hit and registers this client with
			// NavigationManager.
			trackVideoView();
			
			NavigationManager.getInstance().startPlayingVideo(this);

			// The current orientation is saved before being set to unspecified, so the player can
			// rotate freely and onHideCustomView can restore it.
			mOriginalOrientation = getActivity().getRequestedOrientation();
			FrameLayout decor = (FrameLayout) getActivity().getWindow()
					.getDecorView();
			mFullscreenContainer = new FullscreenHolder(getActivity());
			// Player view goes in the holder, and the holder goes on top of the whole window's
			// decor view, above the fragment's layout.
			mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
			decor.addView(mFullscreenContainer,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mCustomViewCollback = callback;
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		@Override
		public void onHideCustomView() {
			// Reverses onShowCustomView: NavigationManager is told first, then orientation is
			// restored and the holder removed.
			NavigationManager.getInstance().stopPlayingVideo(false);

			getActivity().setRequestedOrientation(mOriginalOrientation);
			FrameLayout decor = (FrameLayout) getActivity().getWindow()
					.getDecorView();
			decor.removeView(mFullscreenContainer);
			mFullscreenContainer = null;

			// The WebView is told the custom view is gone only after the holder has left the decor
			// view.
			if (mCustomViewCollback != null)
				mCustomViewCollback.onCustomViewHidden();
		}
	}

	/**
	 * Downloads banner HTML off the main thread, then loads it into targetWebView on the main
	 * thread; the WebView joins parentView only when its page finishes.
	 */
	private class BannerDownloadTask extends AsyncTask<Void, Void, String> {
		private String url = null;
		private WebView targetWebView = null;
		private LinearLayout parentView = null;
		private LinearLayout.LayoutParams layoutParams = null;

		public BannerDownloadTask(String _url, WebView _target,
				LinearLayout parent, LinearLayout.LayoutParams params) {
			url = _url;
			targetWebView = _target;
			parentView = parent;
			layoutParams = params;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays null on any protocol or IO error, which onPostExecute treats as "no banner".
			String source = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse response = httpclient.execute(httpGet);

				HttpEntity postEntity = response.getEntity();
				source = EntityUtils.toString(postEntity);
			} catch (ClientProtocolException e2) {
			} catch (IOException e2) {
			} finally {
				// Runs on success and failure alike, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}

			return source;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result leaves the WebView unloaded and never attached, so nothing is shown.
			if (result != null) {
				targetWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// onPageFinished can run more than once; detaching from any earlier parent
						// first keeps addView from throwing for a child that already has a parent.
						ViewParent oldParent = view.getParent();
						if (oldParent != null
								&& oldParent instanceof ViewGroup) {
							ViewGroup viewParent = (ViewGroup) oldParent;
							viewParent.removeView(view);
						}

						// Null params, as the bottom banner passes, fall back to wrap_content in
						// both directions.
						if (layoutParams == null) {
							LinearLayout.LayoutParams advLayoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							parentView.addView(view, advLayoutParams);
						} else {
							parentView.addView(view, layoutParams);
						}
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Any navigation inside the banner opens in an external app; returning
						// true stops the WebView from loading it, and a missing handler is
						// ignored.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
						return true;
					}
				});
				

				// Banner HTML gets a centred, margin-free style and the same device-width viewport
				// used for video embeds.
				String bannerContentHtml = "<style type=\"text/css\">*{margin:0 auto; background-color:#00000000; text-align:center;}</style>"
						+ "<meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>"
						+ result;

				targetWebView.loadDataWithBaseURL(null, bannerContentHtml,
						"text/html", "utf-8", null);
			}
		}
	}
}
