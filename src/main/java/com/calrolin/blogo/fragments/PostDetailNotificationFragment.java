/*
 * Shows one blog post opened from a notification: it downloads the post, falls back to a cached
 * copy when the download fails, and builds a scrolling page from the post's header fields and its
 * ordered content blocks. onCreateView reads the arguments and inflates the layout. onStart starts
 * the download only while postDetail is null, and the WSManager callbacks store the post and call
 * configureLayout once a view exists. configureLayout turns each content block into a web view,
 * gallery preview or image view, wires share buttons through createShareActions, and starts
 * BannerDownloadTask for advert HTML; that task attaches its web view only after the page finishes
 * loading. Web views that can play media use VideoWebChromeClient to show fullscreen video over
 * the window, and content web views are collected in webViews so clearWebViews can blank them.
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
 * postDetail and webViews are the state shared between the download callbacks, configureLayout and
 * the public methods getPost, clearWebViews and scrollToTop.
 */
public class PostDetailNotificationFragment extends Fragment {

    //Fragment arguments
    private int postID;
    /**
     * Passed together with postID to WSManager.getPost in onStart; both are read again from the
     * arguments on every view creation.
     */
    private String postDownloadURL;
    private String postChannelSlug;

    //Post detail
    private Post postDetail = null;

    //List of WebView
    private ArrayList<WebView> webViews;

    /**
     * Requires arguments holding post_id, post_download_url and post_channel_slug; getInt yields 0
     * when post_id is absent. A fresh webViews list is allocated on every view creation, so web
     * views belonging to a destroyed view are no longer tracked after a refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Get post detail ID from arguments
        Bundle args = getArguments();
        postID = args.getInt("post_id");
        postDownloadURL = args.getString("post_download_url");
        postChannelSlug = args.getString("post_channel_slug");

        //Allocate the webViews list
        webViews = new ArrayList<WebView>();

        //Set the layout for the fragment
        View rootView = inflater.inflate(R.layout.fragment_post_detail, container, false);

        return rootView;
    }

    /**
     * Runs on each start, including after the detach and attach done by refresh, and enables the
     * options menu that supplies the refresh item. The download only starts while no post is held,
     * so restarting a fragment that already has its post skips the network call.
     */
    @Override
    public void onStart() {
        super.onStart();

        //Allow fragment to have options menu
        setHasOptionsMenu(true);

        //Check if post detail is already loaded
        if (postDetail == null) {

            //Download post content
            final WSManager wsManager = new WSManager(new WSManagerAdapter() {

                //Download of post failed
                @Override
                public void requestDidFail(Exception error) {

                    //Reset navigation bar
                    NavigationManager.getInstance().clearNavigationBarButtons();

                    // The callback may arrive after the view is destroyed, so every view access is
                    // skipped when getView returns null; the navigation bar reset above runs
                    // regardless.
                    if (getView() != null) {
                        //Hide loading view
                        getView().findViewById(R.id.post_detail_activity_indicator).setVisibility(View.GONE);

                        // Falls back to the copy FavouriteManager keeps for postID. Any exception
                        // from that lookup or from configureLayout ends in the toast instead of a
                        // crash, and the loading indicator is already hidden by then.
                        try
                        {
                            //Load post from cache
                            postDetail = FavouriteManager.getCachePost(getActivity(), postID);

                            configureLayout();
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getActivity(), "Impossibile visualizzare uno o piu' articoli", Toast.LENGTH_LONG).show();
                        }
                    }

                }

                //Post detail download terminated
                @Override
                public void postDidLoad(Post post) {
                    // Stored before the view check, so getPost returns the post even when no view
                    // exists to show it.
                    postDetail = post;

                    //Configure navigation bar with share and favourite buttons
                    NavigationManager.getInstance().configureNavigationBarForNotificationPost(postDetail);

                    if (getView() != null) {
                        configureLayout();
                    }
                }

            }, getActivity());

            //Download post with given id
            wsManager.getPost(postID, postDownloadURL);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu is inflated whenever the host rebuilds its options; R.id.menu_refresh from this
     * menu is the only item handled below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        //Inflate menu
        inflater.inflate(R.menu.post_detail_menu, menu);
    }

    /**
     * Returns true only for the refresh item while attached to an activity, leaving every other
     * item unhandled so it can fall through to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        //Handle menu item refresh click
        if (item.getItemId() == R.id.menu_refresh && getActivity() != null) {

            //Reload fragment: a null post loads again in onStart
            postDetail = null;
            // Detaching and re-attaching in one transaction destroys and recreates the view, so
            // onCreateView and onStart run again. commit schedules this asynchronously rather than
            // running it immediately.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.detach(this);
            transaction.attach(this);
            transaction.commit();

            //Set menu item click as processed
            processed = true;
        }

        return processed;
    }

    //Clear all web views content
    public void clearWebViews()
    {
        // Loading a blank page replaces each tracked page along with its scripts and any media it
        // plays. Only content web views from the current view creation are in the list; advert web
        // views are not. The null check covers calls made before onCreateView.
        if (webViews != null)
        {
            for (WebView webView : webViews)
            {
                webView.loadUrl("about:blank");
            }
        }
    }

    //Property getters
    public Post getPost()
    {
        // Null until the download or the cache fallback succeeds, and null again right after a
        // refresh.
        return postDetail;
    }

    //Return the initial scale factor considering the device current screen size
    private int getScale(){
        // Percentage scale that makes a page laid out for a 320 pixel wide screen fill the display
        // width, passed to setInitialScale. For example, a 720 pixel wide display gives 720 / 320
        // = 2.25, times 100 = 225. intValue truncates, so 1080 pixels gives 337.5 and returns 337.
        // Needs an attached activity.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        Double val = Double.valueOf(width) / Double.valueOf(320);
        val = val * 100d;
        return val.intValue();
    }

    //Scroll content to top
    public void scrollToTop()
    {
        if (getView() != null)
        {
            // Skipped while no view exists; otherwise the scroll view jumps to its top-left
            // corner.
            ScrollView scrollView = (ScrollView)getView().findViewById(R.id.post_detail_scroll_view);
            scrollView.scrollTo(0, 0);
        }
    }

    //Fill the layout with post detail data
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "JavascriptInterface"})
    private void configureLayout() {

        //Hide loading view
        View progressBar = getView().findViewById(R.id.post_detail_activity_indicator);
        // configureLayout requires a non-null view and postDetail, and both callers check the view
        // first. Only the bottom advert container is cleared; the content container is only
        // appended to.
        progressBar.setVisibility(View.GONE);

        //Show scroll view
        ScrollView scrollView = (ScrollView)getView().findViewById(R.id.post_detail_scroll_view);
        scrollView.setVisibility(View.VISIBLE);

        //Configure cover image field
        ImageView coverView = (ImageView)getView().findViewById(R.id.post_detail_cover);
        // A null or empty cover URL hides the image view entirely instead of leaving an empty
        // slot; otherwise ImageLoader fills it asynchronously.
        if (postDetail.getCoverURL() != null && !postDetail.getCoverURL().isEmpty())
        {
            ImageLoader.getInstance().displayImage(postDetail.getCoverURL(), coverView);
        }
        else
        {
            coverView.setVisibility(View.GONE);
        }

        //Configure date field
        Typeface normalFont = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.normal_font_name));
        // Typefaces are created from the asset file named in string resources on every call; the
        // normal and title fonts are reused below for the gallery labels.
        TextView dateView = (TextView)getView().findViewById(R.id.post_detail_date);
        dateView.setTypeface(normalFont);
        dateView.setText(StringUtil.getFormattedDate(postDetail.getPostTimestamp()));
        // setTextSize(float) works in scaled pixels: 12 for the date, 20 for the title and 12 for
        // the author normally, and 18, 24 and 18 with the large text setting.
        if (!DataCacheManager.getInstance().useLargeTextSize())
        {
            dateView.setTextSize(12);
        }
        else
        {
            dateView.setTextSize(18);
        }

        //Configure title field
        Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.title_font_name));
        TextView titleView = (TextView)getView().findViewById(R.id.post_detail_title);
        titleView.setTypeface(titleFont);
        titleView.setText(postDetail.getTitle());
        if (!DataCacheManager.getInstance().useLargeTextSize())
        {
            titleView.setTextSize(20);
        }
        else
        {
            titleView.setTextSize(24);
        }

        //Configure author field
        Typeface italicFont = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.italic_font_name));
        TextView authorView = (TextView)getView().findViewById(R.id.post_detail_author);
        authorView.setTypeface(italicFont);
        // Joins the fixed prefix, the author name, a comma and the blog name, so author A and blog
        // B give "a cura di A, B".
        authorView.setText("a cura di " + postDetail.getAuthorName() + ", " + postDetail.getBlog());
        if (!DataCacheManager.getInstance().useLargeTextSize())
        {
            authorView.setTextSize(12);
        }
        else
        {
            authorView.setTextSize(18);
        }

        //Hide news navigator
        View newsNavigator = getView().findViewById(R.id.post_detail_news_navigator);
        // The shared post detail layout includes a news navigator, which this fragment always
        // hides.
        newsNavigator.setVisibility(View.GONE);

        //Configure advertising bottom
        if (postDetail.getAdvInfo() != null) {
            // Configured like the video web views, with the getScale initial scale, but not added
            // to any parent here; BannerDownloadTask attaches it once its page finishes loading.
            final WebView bottomWebView = new WebView(getActivity());
            bottomWebView.getSettings().setJavaScriptEnabled(true);
            bottomWebView.getSettings().setBlockNetworkImage(false);
            bottomWebView.getSettings().setBlockNetworkLoads(false);
            bottomWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            bottomWebView.setPadding(0, 0, 0, 0);
            bottomWebView.setInitialScale(this.getScale());
            bottomWebView.getSettings().setDefaultTextEncodingName("utf-8");
            bottomWebView.setFocusable(false);

            LinearLayout advContainer = (LinearLayout)getView().findViewById(R.id.post_detail_adv_container);
            // Cleared first so a repeated configureLayout does not keep an earlier banner in the
            // container. The null layout params make the task fall back to wrap content sizing.
            advContainer.removeAllViews();
            BannerDownloadTask bottomDownloadTask = new BannerDownloadTask(postDetail.getAdvInfo().getBottomURL(), bottomWebView, advContainer, null);
            bottomDownloadTask.execute();
        }

        //Create layout parameters for new content added to parent container
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        //Fill content container
        final LinearLayout contentContainer = (LinearLayout)getView().findViewById(R.id.post_detail_content_container);
        // Blocks are appended in list order, so the page follows the post's content order. The
        // instanceof checks test video, gallery, image and iframe before the PostContent base
        // type; every item matches PostContent, so moving that check first would render everything
        // as plain HTML.
        for (final PostContent content : postDetail.getPostContents()) {

            if (content instanceof PostVideoContent) {

                // Video blocks get the fullscreen-capable chrome client and the getScale initial
                // scale. Their HTML is rewritten so the player is 280 by 160 before loading.
                WebView webView = new WebView(getActivity());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBlockNetworkImage(false);
                webView.getSettings().setBlockNetworkLoads(false);
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.setPadding(0, 0, 0, 0);
                webView.setInitialScale(this.getScale());
                webView.setWebChromeClient(new VideoWebChromeClient());

                //Change video size
                int videoWidth = 280;
                int videoHeight = 160;

                // Header shared by two of the three branches: a style rule centering every element
                // over a fixed background color, plus a device-width viewport meta tag.
                String videoContentHtml = "<style type=\"text/css\">*{margin:0 auto; background-color:#F3F2F2; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";

                //Check if video provider is brightcove
                if (((PostVideoContent) content).getProvider().equalsIgnoreCase("brightcove"))
                {
                    // For the provider name matched above, the embed sizes come from object param
                    // tags. replaceFirst swaps only the first width param value, so value="640"
                    // becomes value="280". The height param is then replaced the same way over the
                    // whole string.
                    videoContentHtml += content.getHtmlBody().replaceFirst("param name=\"width\" value=\"\\d+\"", "param name=\"width\" value=\"" + videoWidth + "\"");
                    videoContentHtml = videoContentHtml.replaceFirst("param name=\"height\" value=\"\\d+\"", "param name=\"height\" value=\"" + videoHeight + "\"");
                }
                else
                {
                    //Check if is a blogo jw player
                    if (content.getHtmlBody().contains("bvideo.blogo.it"))
                    {
                        // Bodies containing the checked host replace the header with one that
                        // styles only body. Instead of editing attributes, they append a script
                        // that resizes the player to 280 by 160 pixels once it reports ready.
                        videoContentHtml = "<style type=\"text/css\">body {margin:0 auto; background-color:#F3F2F2; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>";
                        videoContentHtml = videoContentHtml + content.getHtmlBody();
                        videoContentHtml = videoContentHtml + "<script>jwplayer().onReady(function() { jwplayer().resize(\"" + videoWidth + "px\",\"" + videoHeight + "px\"); } );</script>";
                    }
                    else
                    {
                        // Other providers get only their first numeric width and height attributes
                        // rewritten, so width="560" becomes width="280". Later attributes, or
                        // values that are not plain digits, are left as they are.
                        videoContentHtml += content.getHtmlBody().replaceFirst("width=\"\\d+\"", "width=\"" + videoWidth + "\"");
                        videoContentHtml = videoContentHtml.replaceFirst("height=\"\\d+\"", "height=\"" + videoHeight + "\"");
                    }
                }

                //Show web view
                webView.loadDataWithBaseURL("http://www.blogo.com", videoContentHtml, "text/html", "utf-8", null);

                // The video_container layout wraps the web view and must contain the three share
                // buttons that createShareActions looks up below.
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup videoContainerView = (ViewGroup)vi.inflate(R.layout.video_container, null);

                //Add webview to video container
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                ViewGroup container = (ViewGroup)videoContainerView.findViewById(R.id.video_container);
                // Inside the relative layout the web view wraps its content, while the inflated
                // container itself spans the content width through contentParams.
                container.addView(webView, videoParams);

                //Add container view to content
                contentContainer.addView(videoContainerView, contentParams);

                createShareActions((PostVideoContent) content, videoContainerView);

                // Tracked so clearWebViews can blank this view later.
                webViews.add(webView);
            }
            else
            {
                // Gallery blocks render up to three preview images plus an image count and a
                // title; tapping the preview opens GalleryActivity.
                if (content instanceof PostGalleryContent)
                {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View galleryView = vi.inflate(R.layout.gallery_preview, null);

                    //Get widgets
                    ImageButton image0 = (ImageButton)galleryView.findViewById(R.id.gallery_preview_image_0);
                    ImageButton image1 = (ImageButton)galleryView.findViewById(R.id.gallery_preview_image_1);
                    ImageButton image2 = (ImageButton)galleryView.findViewById(R.id.gallery_preview_image_2);

                    //Fill image previews with gallery content
                    final PostGalleryContent gallery = (PostGalleryContent)content;

                    // Images fill the slots in order and unused slots are hidden: three or more
                    // images fill all three slots, two hide the third, and any other count shows
                    // only the first.
                    if (gallery.getImagesCount() >= 3)
                    {
                        ImageLoader.getInstance().displayImage(gallery.getImages().get(0).getMediumURL(), image0);
                        ImageLoader.getInstance().displayImage(gallery.getImages().get(1).getMediumURL(), image1);
                        ImageLoader.getInstance().displayImage(gallery.getImages().get(2).getMediumURL(), image2);
                    }
                    else if (gallery.getImagesCount() == 2)
                    {
                        ImageLoader.getInstance().displayImage(gallery.getImages().get(0).getMediumURL(), image0);
                        ImageLoader.getInstance().displayImage(gallery.getImages().get(1).getMediumURL(), image1);
                        image2.setVisibility(View.GONE);
                    }
                    else
                    {
                        ImageLoader.getInstance().displayImage(gallery.getImages().get(0).getMediumURL(), image0);
                        image1.setVisibility(View.GONE);
                        image2.setVisibility(View.GONE);
                    }

                    // The whole preview opens the gallery at index 0, while each preview image
                    // passes its own index. The gallery object goes through the DataCacheManager
                    // singleton, and only the index travels as an intent extra.
                    galleryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //Save selected gallery in data cache manager
                            DataCacheManager.getInstance().setSelectedGallery(gallery);

                            //Open gallery activity
                            Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                            galleryIntent.putExtra("selected_index", 0);
                            startActivity(galleryIntent);
                        }
                    });

                    image0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //Save selected gallery in data cache manager
                            DataCacheManager.getInstance().setSelectedGallery(gallery);

                            //Open gallery activity
                            Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                            galleryIntent.putExtra("selected_index", 0);
                            startActivity(galleryIntent);
                        }
                    });

                    image1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //Save selected gallery in data cache manager
                            DataCacheManager.getInstance().setSelectedGallery(gallery);

                            //Open gallery activity
                            Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                            galleryIntent.putExtra("selected_index", 1);
                            startActivity(galleryIntent);
                        }
                    });

                    image2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //Save selected gallery in data cache manager
                            DataCacheManager.getInstance().setSelectedGallery(gallery);

                            //Open gallery activity
                            Intent galleryIntent = new Intent(getActivity(), GalleryActivity.class);
                            galleryIntent.putExtra("selected_index", 2);
                            startActivity(galleryIntent);
                        }
                    });

                    //Configure count label
                    TextView countLabel = (TextView)galleryView.findViewById(R.id.gallery_preview_image_count);
                    countLabel.setTypeface(normalFont);
                    // Appending an empty string turns the count into text; passing the int
                    // directly would select the setText overload that takes a string resource id.
                    countLabel.setText(gallery.getImagesCount() + "");

                    //Configure title label
                    TextView titleLabel = (TextView)galleryView.findViewById(R.id.gallery_preview_title);
                    titleLabel.setTypeface(titleFont);
                    titleLabel.setText(gallery.getTitle());
                    // Gallery titles use 12 or 16 scaled pixels depending on the large text
                    // setting.
                    if (!DataCacheManager.getInstance().useLargeTextSize())
                    {
                        titleLabel.setTextSize(12);
                    }
                    else
                    {
                        titleLabel.setTextSize(16);
                    }

                    // As with video_container, the gallery_preview layout must contain the share
                    // buttons looked up by createShareActions.
                    createShareActions((PostGalleryContent) content, galleryView);

                    //Save gallery preview into content container
                    contentContainer.addView(galleryView, contentParams);
                }
                else
                {
                    //Check if content is an image
                    if (content instanceof PostImageContent) {

                        PostImageContent image = (PostImageContent) content;

                        //Create image view and add into content container
                        ImageView imageView = new ImageView(getActivity());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        //Calculate right image size using original image width and height
                        LinearLayout.LayoutParams imageParams;
                        // 10 dp converted to pixels for the current screen density, used as both
                        // side margins.
                        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
                        // -1 in either dimension marks an unknown size; otherwise the height keeps
                        // the source aspect ratio at the available width. On a 1080 pixel wide
                        // screen at density 3, the margin is 30 and the width is 1080 - 60 = 1020.
                        // An 800 by 600 image then gets 600 * 1020 / 800 = 765 pixels of height,
                        // and integer division truncates any fraction.
                        if (image.getWidth() != -1 && image.getHeight() != -1)
                        {
                            int imageW = (getActivity().getResources().getDisplayMetrics().widthPixels - (margin * 2));
                            int imageH = (image.getHeight() * imageW)/image.getWidth();
                            imageParams = new LinearLayout.LayoutParams(imageW, imageH);
                        }
                        else
                        {
                            // Unknown sizes get full width and a fixed 170 dp height, which
                            // CENTER_CROP fills by cropping the image.
                            imageParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics()));
                        }

                        imageParams.leftMargin = margin;
                        imageParams.rightMargin = margin;

                        //Add image view into content container
                        contentContainer.addView(imageView, imageParams);

                        // The view is sized and added before ImageLoader fills it asynchronously,
                        // so the page layout does not change when the bitmap arrives.
                        ImageLoader.getInstance().displayImage(image.getMediumURL(), imageView);
                    }
                    else
                    {
                        //Check if content is an iframe
                        if (content instanceof PostIFrameContent) {

                            // Iframe blocks load their HTML unchanged with no base URL. Wide
                            // viewport plus overview mode zoom out so a page wider than the screen
                            // fits its width, and VideoWebChromeClient lets embedded players go
                            // fullscreen.
                            WebView webView = new WebView(getActivity());
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setBlockNetworkImage(false);
                            webView.getSettings().setBlockNetworkLoads(false);
                            webView.getSettings().setUseWideViewPort(true);
                            webView.getSettings().setLoadWithOverviewMode(true);
                            webView.getSettings().setDefaultTextEncodingName("utf-8");
                            webView.setWebChromeClient(new VideoWebChromeClient());
                            webView.loadDataWithBaseURL(null, content.getHtmlBody(), "text/html", "utf-8", null);

                            //Add web view to content container
                            contentContainer.addView(webView, contentParams);

                            webViews.add(webView);
                        }
                        else
                        {
                            //Check if is a content
                            if (content instanceof PostContent) {

                                // Any remaining PostContent is styled HTML text, shown with a
                                // plain WebChromeClient, so VideoWebChromeClient does not handle
                                // fullscreen here.
                                WebView webView = new WebView(getActivity());
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.getSettings().setBlockNetworkImage(false);
                                webView.getSettings().setBlockNetworkLoads(false);
                                webView.getSettings().setDefaultTextEncodingName("utf-8");
                                webView.setWebChromeClient(new WebChromeClient() {});

                                // The HTML type occhiello, compared ignoring case, picks the
                                // italic serif font file and a grey text color. Other types use
                                // three font files for the regular, italic and bold faces. The
                                // large text setting raises body, h1 and h2 sizes from 16, 20 and
                                // 18 px to 21, 25 and 23 px.
                                String htmlBody = "";

                                //Check if body is an occhiello
                                if (content.getHtmlType().equalsIgnoreCase("occhiello"))
                                {
                                    if (!DataCacheManager.getInstance().useLargeTextSize())
                                    {
                                        htmlBody = "<style type=\"text/css\">@font-face {font-family: 'baskerville'; src: url('LibreBaskerville-Italic.otf');} *{font-size:16px;font-family:\"baskerville\";color:rgb(102,102,102);}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:20px;}h2{font-size:18px;}a{color:rgb(9,128,214);}</style>" + content.getHtmlBody();
                                    }
                                    else
                                    {
                                        htmlBody = "<style type=\"text/css\">@font-face {font-family: 'baskerville'; src: url('LibreBaskerville-Italic.otf');} *{font-size:21px;font-family:\"baskerville\";color:rgb(102,102,102);}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:25px;}h2{font-size:23px;}a{color:rgb(9,128,214);}</style>" + content.getHtmlBody();
                                    }
                                }
                                else
                                {
                                    if (!DataCacheManager.getInstance().useLargeTextSize())
                                    {
                                        htmlBody = "<style type=\"text/css\">@font-face {font-family: 'arial'; src: url('Arial.ttf');} @font-face {font-family: 'arial'; src: url('ArialItalic.ttf'); font-style: italic;} @font-face {font-family: 'arial'; src: url('ArialBold.ttf'); font-weight: bold;} *{font-size:16px;font-family:\"arial\";}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:20px;}h2{font-size:18px;}a{color:rgb(9,128,214);}</style>" + content.getHtmlBody();
                                    }
                                    else
                                    {
                                        htmlBody = "<style type=\"text/css\">@font-face {font-family: 'arial'; src: url('Arial.ttf');} @font-face {font-family: 'arial'; src: url('ArialItalic.ttf'); font-style: italic;} @font-face {font-family: 'arial'; src: url('ArialBold.ttf'); font-weight: bold;} *{font-size:21px;font-family:\"arial\";}blockquote{font-style:italic;color:rgb(114,113,113);-webkit-margin-start:0;-webkit-margin-end:0;}h1{font-size:25px;}h2{font-size:23px;}a{color:rgb(9,128,214);}</style>" + content.getHtmlBody();
                                    }
                                }

                                // Using the assets folder as the base URL lets the @font-face src
                                // file names resolve to font files bundled in the app's assets.
                                webView.loadDataWithBaseURL("file:///android_asset/", htmlBody, "text/html", "utf-8", null);
                                webView.setFocusable(false);

                                //Add web view to content container
                                contentContainer.addView(webView, contentParams);

                                webViews.add(webView);
                            }
                        }
                    }
                }
            }
        }

        // The in-stream advert web view gets 10 dp side margins. It is appended to the content
        // container only when its page finishes loading, so it lands after every content block
        // added above.
        if (postDetail.getAdvInfo() != null)
        {
            WebView advWebView = new WebView(getActivity());
            advWebView.getSettings().setJavaScriptEnabled(true);
            advWebView.getSettings().setBlockNetworkImage(false);
            advWebView.getSettings().setBlockNetworkLoads(false);
            advWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            advWebView.setPadding(0, 0, 0, 0);
            advWebView.setInitialScale(this.getScale());
            advWebView.getSettings().setDefaultTextEncodingName("utf-8");
            advWebView.setFocusable(false);

            //Add adv text to content container view
            LinearLayout.LayoutParams advLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int marginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            advLayoutParams.setMargins(marginPx, 0, marginPx, 0);

            BannerDownloadTask downloadTask = new BannerDownloadTask(postDetail.getAdvInfo().getInstreamURL(), advWebView, contentContainer, advLayoutParams);
            downloadTask.execute();
        }
    }

    /**
     * Wires the three share buttons that parentView must contain to the content's title and
     * permalink; findViewById returns null for a missing id, and setOnClickListener would then
     * throw.
     */
    private void createShareActions(final PostSharableContent content, View parentView)
    {
        //Attach actions to facebook button
        ImageButton shareFacebookButton = (ImageButton)parentView.findViewById(R.id.share_facebook_button);
        shareFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Facebook sharing is delegated to the host activity, so this fragment must be
                // hosted by MainActivity for the cast to succeed.
                MainActivity activity = ((MainActivity)getActivity());
                activity.shareOnFacebook(content);
            }
        });

        //Attach actions to twitter
        ImageButton shareTwitterButton = (ImageButton)parentView.findViewById(R.id.share_twitter_button);
        shareTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permalink and title are percent-encoded with Uri.encode before going into the
                // query string, so spaces and ampersands cannot split the parameters; a title "A &
                // B" becomes A%20%26%20B.
                String tweetUrl =
                        String.format("https://twitter.com/intent/tweet?url=%s&text=%s",
                                Uri.encode(content.getPermalink()),
                                Uri.encode(content.getTitle()));
                Uri uri = Uri.parse(tweetUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the launched activity to be cleared
                // from this task when the task is reset.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            }
        });

        //Attach actions to e-mail button
        ImageButton shareEmailButton = (ImageButton)parentView.findViewById(R.id.share_email_button);
        shareEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mailto URI with an empty address limits the chooser to apps that handle SENDTO
                // mail and leaves the recipient to the user; the subject carries the title and the
                // body the permalink.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts(
                        "mailto","", null));
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
                emailIntent.putExtra(Intent.EXTRA_TEXT, content.getPermalink());
                startActivity(Intent.createChooser(emailIntent, "Invia Email"));
            }
        });
    }

    //Adv download task
    private class BannerDownloadTask extends AsyncTask<Void, Void, String>
    {
        //URL of adv to download
        private String url;

        //Web view in which visualize adv content
        private WebView targetWebView;

        //Parent view
        private LinearLayout parentView;

        //Layout parameters for parent view
        private LinearLayout.LayoutParams layoutParams;

        //Constructor
        public BannerDownloadTask(String _url, WebView _target, LinearLayout parent, LinearLayout.LayoutParams params)
        {
            //Save parameters
            url = _url;
            targetWebView = _target;
            parentView = parent;
            layoutParams = params;
        }

        /**
         * Runs on a background thread: a new DefaultHttpClient performs one GET and reads the
         * whole response body as a string. Protocol and I/O failures leave the result null, which
         * onPostExecute treats as no banner. The connection manager is shut down in finally on
         * success and failure alike, since each task owns its client.
         */
        @Override
        protected String doInBackground(Void... params) {

            //HTML content of adv page
            String htmlBody = null;

            //Connect to specified address and download content
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse response = httpclient
                        .execute(httpGet);

                htmlBody = EntityUtils.toString(response.getEntity());
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return htmlBody;
        }

        /**
         * Runs on the main thread after doInBackground; on a null result nothing happens and the
         * target web view is never attached to a layout.
         */
        @Override
        protected void onPostExecute(String result) {

            //Check if content has been downloaded successfully
            if (result != null) {
                // The client is set before loading so that onPageFinished sees the first finished
                // load.
                targetWebView.setWebViewClient(new WebViewClient() {

                    //Page load is terminated
                    @Override
                    public void onPageFinished(WebView view, String url) {

                        //Remove web view from its parent
                        ViewParent oldParent = view.getParent();
                        // onPageFinished can fire more than once for the same web view, and
                        // addView throws if the child already has a parent, so the view is
                        // detached from any earlier parent before being added again.
                        if (oldParent != null && oldParent instanceof ViewGroup) {
                            ((ViewGroup) oldParent).removeView(view);
                        }

                        // Null params, as passed for the bottom banner, mean wrap content on both
                        // axes; otherwise the caller's params, such as the in-stream side margins,
                        // are used.
                        if (layoutParams == null) {
                            //Add adv text to content container view
                            LinearLayout.LayoutParams advLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            parentView.addView(view, advLayoutParams);
                        } else {
                            parentView.addView(view, layoutParams);
                        }
                    }

                    //WebView should load url
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        //Open view to given url
                        Intent storeIntent = new Intent(
                                Intent.ACTION_VIEW);
                        // Every URL the banner page navigates to is handed to an external
                        // ACTION_VIEW activity. Returning true keeps the web view on the banner,
                        // and a URL that no installed app can open is silently ignored.
                        storeIntent.setData(Uri.parse(url));

                        //Start activity
                        try {
                            startActivity(storeIntent);
                        } catch (ActivityNotFoundException e) {
                        }

                        return true;
                    }
                });

                //Define advertising html
                String advHtml = "<style type=\"text/css\">*{margin:0 auto; background-color:#00000000; text-align:center;}</style><meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/>" + result;

                //Show web view
                targetWebView.loadDataWithBaseURL(null, advHtml, "text/html", "utf-8", null);
            }
        }
    }

    /*-------------------VIDEO/GALLERYIMAGE FULLSCREEN VIEW-----------------------*/

    private class FullscreenHolder extends FrameLayout {

        /**
         * Black backdrop that holds the fullscreen video view on top of the window's decor view.
         */
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        /**
         * Returning true consumes touches the video view leaves unhandled, so they never reach the
         * page beneath the overlay.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

    }

    /**
     * Chrome client for the video and iframe web views; its fields carry the overlay, the platform
     * callback and the orientation to restore from onShowCustomView to onHideCustomView.
     */
    private class VideoWebChromeClient extends WebChromeClient {

        /**
         * Non-null only while a custom view is shown.
         */
        private FullscreenHolder mFullscreenContainer;
        private CustomViewCallback mCustomViewCollback;
        /**
         * Orientation requested before fullscreen started, restored when it ends.
         */
        private int mOriginalOrientation;

        /**
         * Passes itself to NavigationManager and records the current requested orientation. It
         * then wraps the platform's video view in a FullscreenHolder added to the decor view and
         * unlocks orientation so fullscreen video can rotate with the device.
         */
        @Override
        public void onShowCustomView(
                View view, CustomViewCallback callback) {

            //Notify navigation manager that video playback started
            NavigationManager.getInstance().startPlayingVideo(this);

            mOriginalOrientation = getActivity().getRequestedOrientation();

            FrameLayout decor = (FrameLayout) getActivity().getWindow()
                    .getDecorView();
            mFullscreenContainer = new FullscreenHolder(getActivity());
            // The int argument of addView is a child index, not a size. MATCH_PARENT is -1, which
            // appends, and FrameLayout's default params then make the view fill the holder; the
            // same holds when the holder is added to the decor view.
            mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
            mCustomViewCollback = callback;
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * Tells NavigationManager playback stopped and restores the saved orientation. It then
         * removes and drops the overlay, and calls onCustomViewHidden so the web view knows the
         * custom view was dismissed; the null check covers a hide with no recorded callback.
         */
        @Override
        public void onHideCustomView() {

            //Notify navigation manager that video playback stopped
            NavigationManager.getInstance().stopPlayingVideo(false);

            getActivity().setRequestedOrientation(mOriginalOrientation);

            FrameLayout decor = (FrameLayout) getActivity().getWindow()
                    .getDecorView();
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;

            if (mCustomViewCollback != null) {
                mCustomViewCollback.onCustomViewHidden();
            }

        }

    }

}
