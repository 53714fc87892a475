/*
 * Shows a gallery's images full screen in a ViewPager, with a header for the gallery title and a
 * footer for the image title and an n/total counter. The gallery is either downloaded from the
 * intent's URL and stored in DataCacheManager, or already set there as the selected gallery;
 * configureGallery always reads it back from there. The overlays slide away 3 seconds after the
 * activity starts or after a page change, and imageClicked toggles them, with overlaysOpen
 * recording which state they are in.
 */
package com.calrolin.blogo;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.blogo.adapters.FullScreenImageAdapter;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.PostGalleryContent;
import com.calrolin.util.EllipsizingTextView;
import com.calrolin.util.GAUtils;

import it.blogo.blogo.R;

import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends Activity {

	private ViewPager pager;
	private EllipsizingTextView photoTitle;
	private TextView countTitle;
	/**
	 * Start page from the intent, applied once the pager is configured.
	 */
	private int currentPage = 0;
	private View headerView;
	private View footerView;
	/**
	 * Hides the overlays after a delay; set to null once a page-change task has fired.
	 */
	private Timer exitAnimTimer;
	private boolean overlaysOpen = true;
	private boolean isGalleryLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		currentPage = getIntent().getIntExtra("selected_index", 0);
		
		ImageButton closeButton = (ImageButton)this.findViewById(R.id.gallery_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				GalleryActivity.this.finish();
			}
		});
		
		Typeface boldFont = Typeface.createFromAsset(getAssets(), this.getString(R.string.bold_font_name));
		
		headerView = this.findViewById(R.id.gallery_header);
		EllipsizingTextView titleView = (EllipsizingTextView)this.findViewById(R.id.gallery_top_label);
		titleView.setMaxLines(3);
		titleView.setTypeface(boldFont);
		
		footerView = this.findViewById(R.id.gallery_footer);
		photoTitle = (EllipsizingTextView)this.findViewById(R.id.gallery_bottom_label);
		photoTitle.setTypeface(boldFont);
		photoTitle.setMaxLines(2);
		
		countTitle = (TextView)this.findViewById(R.id.gallery_count_label);
		countTitle.setTypeface(boldFont);
		
		// controllo se devo scaricare la gallery
		String galleryDownloadURL = this.getIntent().getStringExtra("gallery_download_url");
		
		// The intent's gallery title is shown while the download runs; the pager is set up only in
		// galleryDidLoad.
		if (galleryDownloadURL != null && isGalleryLoaded == false) {
			String galleryTitle = this.getIntent().getStringExtra("gallery_title");
			titleView.setText(galleryTitle);
			
			WSManager wsManager = new WSManager(new WSManagerAdapter() {
				
				@Override
				public void requestDidFail(Exception exc) {
					// On failure only a Toast with the exception message appears and the pager is
					// never set up.
					Toast.makeText(GalleryActivity.this, exc.getMessage(), Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void galleryDidLoad(PostGalleryContent gallery) {
					DataCacheManager.getInstance().setSelectedGallery(gallery);
					GalleryActivity.this.configureGallery();
					isGalleryLoaded = true;
				}
			});
			wsManager.getGallery(galleryDownloadURL);
		} else {
			// Without a download URL the selected gallery must already be set in DataCacheManager.
			titleView.setText(DataCacheManager.getInstance().getSelectedGallery().getTitle());
			this.configureGallery();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		exitAnimTimer = new Timer();
		// Timer tasks run on a background thread, so the animation is posted to the main looper,
		// where views may be touched.
		exitAnimTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Handler mainHandler = new Handler(getMainLooper());
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						GalleryActivity.this.createExitAnimations();
					}
				});
			}
		}, 3000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// onStart schedules the hiding again
		if (exitAnimTimer != null)
			exitAnimTimer.cancel();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Redraws the container after a rotation or other configuration change.
		View mainView = this.findViewById(R.id.main_gallery_container);
		mainView.invalidate();
	}
	
	public void imageClicked() {
		if (overlaysOpen) {
			this.createExitAnimations();
		} else {
			this.createEnterAnimations();
		}
	}
	
	private void configureGallery() {
		pager = (ViewPager)this.findViewById(R.id.gallery_pager);
		// The gallery must hold at least one image, since the labels below read image 0.
		pager.setAdapter(new FullScreenImageAdapter(GalleryActivity.this, DataCacheManager.getInstance().getSelectedGallery()));
		pager.setVisibility(View.VISIBLE);
		
		photoTitle.setText(DataCacheManager.getInstance().getSelectedGallery().getImages().get(0).getTitle());
		// E.g. a gallery of 12 images starts at 1/12; if selected_index is not 0, setCurrentItem
		// below fires onPageSelected, which replaces both labels.
		countTitle.setText("1/" + DataCacheManager.getInstance().getSelectedGallery().getImages().size());
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				// The hide is rescheduled only while exitAnimTimer is non-null; the task below
				// sets it to null after hiding, so later page changes leave the overlays as they
				// are until onStart makes a new timer.
				if (exitAnimTimer != null) {
					exitAnimTimer.cancel();
					exitAnimTimer = new Timer();
					exitAnimTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							Handler mainHandler = new Handler(getMainLooper());
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									GalleryActivity.this.createExitAnimations();
									exitAnimTimer.cancel();
									exitAnimTimer = null;
								}
							});
						}
					}, 3000);
				}
				
				photoTitle.setText(DataCacheManager.getInstance().getSelectedGallery().getImages().get(page).getTitle());
				countTitle.setText((page + 1) + "/" + DataCacheManager.getInstance().getSelectedGallery().getImages().size());
				
				// The screen name is the permalink plus the 1-based page, e.g. page 0 sends
				// permalink/1.
				GAUtils.sendScreen(GalleryActivity.this, DataCacheManager.getInstance().getSelectedGallery().getPermalink() + "/" + (page + 1));
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Set after the listener so that a start page other than 0 updates the labels.
		pager.setCurrentItem(currentPage);
	}
	
	private void createEnterAnimations() {
		// Runs only while the overlays are hidden; both slide back from one own height outside the
		// screen edge, and fillAfter keeps them at their end position.
		if (overlaysOpen == false) {
			overlaysOpen = true;
			TranslateAnimation headerAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0);
			headerAnim.setDuration(400);
			headerAnim.setFillAfter(true);
			headerView.startAnimation(headerAnim);
			
			TranslateAnimation footerAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
			footerAnim.setDuration(400);
			footerAnim.setFillAfter(true);
			footerView.startAnimation(footerAnim);
		}
	}
	
	private void createExitAnimations() {
		// The header moves up and the footer down by their own height over 400 ms, and fillAfter
		// keeps them there; unlike the enter animation there is no guard, so this plays even when
		// they are already hidden.
		TranslateAnimation headerAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f);
		headerAnim.setDuration(400);
		headerAnim.setFillAfter(true);
		headerView.startAnimation(headerAnim);
		
		TranslateAnimation footerAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
		footerAnim.setDuration(400);
		footerAnim.setFillAfter(true);
		footerView.startAnimation(footerAnim);
		
		overlaysOpen = false;
	}
}
