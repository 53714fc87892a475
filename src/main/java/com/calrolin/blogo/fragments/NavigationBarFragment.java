/*
 * Builds and animates the app's top navigation bar. The bar holds a title area that switches
 * between a logo image, an uppercase channel label and a main title label, plus a menu button with
 * a fading settings icon. Opening a post adds a detail menu with comment, favourite and share
 * buttons. Button taps are forwarded to the NavigationManager singleton. onCreateView must run
 * before the other methods, because they depend on getView() and on the button fields it fills.
 * The isNewsTitle and isMainTitleVisible flags let the back-from-post animation restore the right
 * title, and a stack of custom views can be layered over the bar, keeping its buttons disabled
 * until the last one is popped.
 */
package com.calrolin.blogo.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.ws.model.Post;

import it.blogo.blogo.R;

import java.util.ArrayList;
import java.util.Locale;

public class NavigationBarFragment extends Fragment {

	/**
	 * Its selected state records whether the menu counts as open: menuPressed asks for the
	 * opposite state, and startMenuPressedAnimation stores the new one.
	 */
	private ImageButton menuButton;
	private ImageButton backButton;
	private ImageButton settingsIcon;
	
	/**
	 * Non-null from a startAnimationFor... call until the fade-out started by
	 * startBackAnimationFromPost ends; pushCustomView and popCustomView check it before touching
	 * the post buttons below, which keep their last values after it is cleared.
	 */
	private View detailMenu = null;
	private View commentContainer;
	private TextView commentsLabel;
	private ImageButton commentButton;
	private ImageButton favouriteButton;
	private ImageButton shareButton;
	
	// true while the home title is shown,
	// false for a channel title or a main title
	private boolean isNewsTitle = true;
	/**
	 * Set by setMainTitle and cleared by setChannelTitle; the end of startBackAnimationFromPost
	 * reads it to choose between showing the main title label and showing the logo.
	 */
	private boolean isMainTitleVisible = false;
	
	/**
	 * The last element is the topmost custom view. Views join nav_container on push and leave it
	 * only when their pop fade-out ends, so a popped view can stay on screen briefly after leaving
	 * this list.
	 */
	private ArrayList<View> customViewsStack = new ArrayList<View>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_navigation, null);
		TextView titleLabel = (TextView)fragmentView.findViewById(R.id.nav_channel_title_label);
		// Font file names come from string resources: the channel label gets the normal font and
		// the main title label the title font.
		Typeface typeFaceNormal = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.normal_font_name));
		titleLabel.setTypeface(typeFaceNormal);
		
		Typeface typefaceTitle = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.title_font_name));  
		TextView mainTitleLabel = (TextView)fragmentView.findViewById(R.id.nav_main_title_label);
		mainTitleLabel.setTypeface(typefaceTitle);
		
		menuButton = (ImageButton)fragmentView.findViewById(R.id.nav_menu_button);
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuPressed(v);
			}
		});
		
		backButton = (ImageButton)fragmentView.findViewById(R.id.nav_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button first tries to close a post detail, then a notification post
				// detail; only when both calls return false does it act as a menu press and toggle
				// the menu.
				if (!NavigationManager.getInstance().dismissPostDetail() && !NavigationManager.getInstance().dismissPostNotificationDetail())
					menuPressed(menuButton);
			}
		});
		
		settingsIcon = (ImageButton)fragmentView.findViewById(R.id.nav_settings_button);
		settingsIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NavigationManager.getInstance().showSettings();
			}
		});
		
		// The settings icon starts disabled and is enabled only through the fade driven by
		// startMenuPressedAnimation.
		settingsIcon.setEnabled(false);
		
		return fragmentView;
	}

	public void menuPressed(View sender) {
		NavigationManager.getInstance().showMenu(!menuButton.isSelected());		
	}
	
	/**
	 * Fades the settings icon in or out over 400 ms. The icon is made visible and enabled at the
	 * start of either fade, so a fade-out is actually seen, and it is hidden and disabled only
	 * when a fade-out ends. fillAfter keeps the final alpha afterwards.
	 */
	public void startMenuPressedAnimation(final boolean menuOpen) {
		menuButton.setSelected(menuOpen);
		
		AlphaAnimation alphaAnim;
		if(menuOpen)
			alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		else
			alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		
		alphaAnim.setDuration(400);
		alphaAnim.setFillAfter(true);
		
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				settingsIcon.setVisibility(View.VISIBLE);
				settingsIcon.setEnabled(true);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!menuOpen) {
					settingsIcon.setVisibility(View.INVISIBLE);
					settingsIcon.setEnabled(false);
				}
				
			}
		});
		
		settingsIcon.startAnimation(alphaAnim);
	}
	
	/**
	 * A null title restores the home state: logo shown, channel title made INVISIBLE but kept in
	 * the layout, and label reset to "HOME". Any other value hides the logo with GONE and shows
	 * the name uppercased with Italian casing rules. Both paths hide the main title.
	 */
	public void setChannelTitle(String channelTitle) {
		ImageView imageTitle = (ImageView)getView().findViewById(R.id.nav_blogo_title);
		View channelTitleView = getView().findViewById(R.id.nav_channel_title);
		TextView label = (TextView)getView().findViewById(R.id.nav_channel_title_label);
		if (channelTitle == null) {
			imageTitle.setVisibility(View.VISIBLE);
			channelTitleView.setVisibility(View.INVISIBLE);
			label.setText("HOME");
			isNewsTitle = true;
		}
		else {
			imageTitle.setVisibility(View.GONE);
			channelTitleView.setVisibility(View.VISIBLE);
			label.setText(channelTitle.toUpperCase(Locale.ITALY));
			isNewsTitle = false;
		}
		
		TextView titleLabel = (TextView)getView().findViewById(R.id.nav_main_title_label);
		titleLabel.setVisibility(View.GONE);
		isMainTitleVisible = false;
	}
	
	/**
	 * Hides the logo and the channel title and shows the uppercased text. A null mainTitle throws
	 * NullPointerException at toUpperCase. Clearing isNewsTitle sends a later back-from-post
	 * animation down its non-home branch.
	 */
	public void setMainTitle(String mainTitle) {
		ImageView imageTitle = (ImageView)getView().findViewById(R.id.nav_blogo_title);
		View channelTitle = getView().findViewById(R.id.nav_channel_title);
		imageTitle.setVisibility(View.GONE);
		channelTitle.setVisibility(View.INVISIBLE);
		TextView label = (TextView)getView().findViewById(R.id.nav_main_title_label);
		label.setVisibility(View.VISIBLE);
		label.setText(mainTitle.toUpperCase(Locale.ITALY));
		isNewsTitle = false;
		isMainTitleVisible = true;
	}
	
	public void startAnimationForPost(Post post)  {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new post_detail_menu and overwrites detailMenu and the four button
		// fields with views from it.
		detailMenu = inflater.inflate(R.layout.post_detail_menu, null);
		
		commentContainer = detailMenu.findViewById(R.id.post_detail_comment_container);
		commentsLabel = (TextView)detailMenu.findViewById(R.id.post_detail_comment_button_label);
		commentButton = (ImageButton)detailMenu.findViewById(R.id.post_detail_comment_button);
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigationManager.getInstance().showCommentsList();
			}
		});
		// The buttons stay disabled while they are wired and are enabled once the menu is in
		// place; configureMenuForPost may then disable the comment button again.
		commentButton.setEnabled(false);
		
		favouriteButton = (ImageButton)detailMenu.findViewById(R.id.post_detail_favourite_button);
		favouriteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button flips its own selected state first, then passes that new state on.
				favouriteButton.setSelected(!favouriteButton.isSelected());
				NavigationManager.getInstance().favouritePressed(favouriteButton.isSelected());
			}
		});
		favouriteButton.setEnabled(false);
		
		shareButton = (ImageButton)detailMenu.findViewById(R.id.post_detail_share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigationManager.getInstance().sharePressed();
			}
		});
		shareButton.setEnabled(false);
		
		// Places the detail menu at the right edge of nav_container, vertically centred.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		RelativeLayout container = (RelativeLayout)getView().findViewById(R.id.nav_container);
		container.addView(detailMenu, params);
		
		TextView mainTitle = (TextView)getView().findViewById(R.id.nav_main_title_label);
		mainTitle.setVisibility(View.INVISIBLE);
		
		ImageView imageTitle = (ImageView)getView().findViewById(R.id.nav_blogo_title);
		View channelTitle = getView().findViewById(R.id.nav_channel_title);
		imageTitle.setVisibility(View.GONE);
		channelTitle.setVisibility(View.VISIBLE);
		commentButton.setEnabled(true);
		favouriteButton.setEnabled(true);
		shareButton.setEnabled(true);
		
		// Runs after the buttons are enabled, so a post with comments closed ends with its comment
		// button disabled and its container gone.
		configureMenuForPost(post);
		
		// The same fade_in animation object is started on both the menu and the back button, so
		// they fade in together while the menu button fades out.
		Animation menuAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		detailMenu.startAnimation(menuAnim);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.startAnimation(menuAnim);
		
		Animation menuButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		menuButton.startAnimation(menuButtonAnimation);
		
		int loc[] = new int[2];
		channelTitle.getLocationInWindow(loc);

		int finalX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());
		// x is the horizontal shift that moves the channel title's left edge to 25 dp from the
		// window's left. For example, at a density of 2.0, finalX is 50 px; a title at 300 px
		// gives x = -250, so it slides 250 px left.
		int x = finalX - loc[0];
		
		// The title moves from offset 0 to x. fillAfter holds it at x after the 500 ms, although
		// its layout position does not change.
		TranslateAnimation titleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		titleAnimation.setDuration(500);
		titleAnimation.setInterpolator(new DecelerateInterpolator());
		titleAnimation.setFillAfter(true);
		channelTitle.startAnimation(titleAnimation);
	}
	
	public void startAnimationForNotifiedPost() {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same steps as startAnimationForPost but without a Post. configureMenuForPost is never
		// called, so comment visibility and favourite selection stay as the inflated layout has
		// them, and only the back button fades in, not the detail menu.
		detailMenu = inflater.inflate(R.layout.post_detail_menu, null);
		
		commentContainer = detailMenu.findViewById(R.id.post_detail_comment_container);
		commentsLabel = (TextView)detailMenu.findViewById(R.id.post_detail_comment_button_label);
		commentButton = (ImageButton)detailMenu.findViewById(R.id.post_detail_comment_button);
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigationManager.getInstance().showCommentsList();
			}
		});
		commentButton.setEnabled(false);
		
		favouriteButton = (ImageButton)detailMenu.findViewById(R.id.post_detail_favourite_button);
		favouriteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favouriteButton.setSelected(!favouriteButton.isSelected());
				NavigationManager.getInstance().favouritePressed(favouriteButton.isSelected());
			}
		});
		favouriteButton.setEnabled(false);
		
		shareButton = (ImageButton)detailMenu.findViewById(R.id.post_detail_share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigationManager.getInstance().sharePressed();
			}
		});
		shareButton.setEnabled(false);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		RelativeLayout container = (RelativeLayout)getView().findViewById(R.id.nav_container);
		container.addView(detailMenu, params);
		
		TextView mainTitle = (TextView)getView().findViewById(R.id.nav_main_title_label);
		mainTitle.setVisibility(View.INVISIBLE);

		commentButton.setEnabled(true);
		favouriteButton.setEnabled(true);
		shareButton.setEnabled(true);
		
		ImageView imageTitle = (ImageView)getView().findViewById(R.id.nav_blogo_title);
		View channelTitle = getView().findViewById(R.id.nav_channel_title);
		imageTitle.setVisibility(View.GONE);
		channelTitle.setVisibility(View.VISIBLE);
		
		Animation menuAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.startAnimation(menuAnim);
		
		Animation menuButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		menuButton.startAnimation(menuButtonAnimation);
		
		int loc[] = new int[2];
		channelTitle.getLocationInWindow(loc);

		int finalX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());
		int x = finalX - loc[0];
		
		TranslateAnimation titleAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		titleAnimation.setDuration(500);
		titleAnimation.setInterpolator(new DecelerateInterpolator());
		titleAnimation.setFillAfter(true);
		channelTitle.startAnimation(titleAnimation);
	}
	
	/**
	 * detailMenu must be non-null here, that is, a startAnimationFor... call must come first, or
	 * startAnimation on it throws. The post buttons are disabled at once so they cannot be tapped
	 * during the fade.
	 */
	public void startBackAnimationFromPost() {
		commentButton.setEnabled(false);
		favouriteButton.setEnabled(false);
		shareButton.setEnabled(false);
		
		Animation menuAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		menuAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The null check keeps a second end callback, or a menu already removed, from
				// removing twice.
				if (detailMenu != null) {
					RelativeLayout container = (RelativeLayout)getView().findViewById(R.id.nav_container);
					container.removeView(detailMenu);
					detailMenu = null;
				}
			}
		});
		detailMenu.startAnimation(menuAnimation);
		
		Animation backAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		backAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is applied only after the fade, so the back button stays visible while it
				// fades out.
				backButton.setVisibility(View.GONE);
				
			}
		});
		backButton.startAnimation(backAnimation);
		
		Animation menuButtonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		menuButton.startAnimation(menuButtonAnimation);
		
		View channelTitle = getView().findViewById(R.id.nav_channel_title);
		int loc[] = new int[2];
		channelTitle.getLocationInWindow(loc);
		
		int finalX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());
		// x is computed as in the forward slide; here it is the start offset, and the title slides
		// from x back to 0.
		int x = finalX - loc[0];
		
		// Home-title case: the title slides back while fading to alpha 0 over 500 ms. Passing true
		// to AnimationSet makes both children use the set's decelerate interpolator.
		if (isNewsTitle) {
			TranslateAnimation channelTitleAnimation = new TranslateAnimation(Animation.ABSOLUTE, x, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0); 
			channelTitleAnimation.setDuration(500);
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(500);
			AnimationSet set = new AnimationSet(true);
			set.setInterpolator(new DecelerateInterpolator());
			set.addAnimation(channelTitleAnimation);
			set.addAnimation(alphaAnimation);
			set.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// When the fade ends, either the main title reappears or the logo returns and
					// the faded channel title is hidden.
					if (isMainTitleVisible) {
						TextView mainTitle = (TextView)getView().findViewById(R.id.nav_main_title_label);
						mainTitle.setVisibility(View.VISIBLE);
					}
					else {
						ImageView imageTitle = (ImageView)getView().findViewById(R.id.nav_blogo_title);
						View channelTitle = getView().findViewById(R.id.nav_channel_title);
						imageTitle.setVisibility(View.VISIBLE);
						channelTitle.setVisibility(View.INVISIBLE);
					}
					
				}
			});
			channelTitle.startAnimation(set);
		}
		else {
			// Non-home case: a set main title is shown at once and the channel title hidden, so
			// the slide runs on an invisible view. Otherwise the channel title stays visible as it
			// slides back, with no fade and no fillAfter.
			if (isMainTitleVisible) {
				TextView mainTitle = (TextView)getView().findViewById(R.id.nav_main_title_label);
				mainTitle.setVisibility(View.VISIBLE);
				ImageView imageTitle = (ImageView)getView().findViewById(R.id.nav_blogo_title);
				imageTitle.setVisibility(View.INVISIBLE);
				channelTitle.setVisibility(View.INVISIBLE);
			}
			
			TranslateAnimation secondChannelTitleAnimation = new TranslateAnimation(Animation.ABSOLUTE, x, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0); 
			secondChannelTitleAnimation.setDuration(500);
			secondChannelTitleAnimation.setInterpolator(new DecelerateInterpolator());
			channelTitle.startAnimation(secondChannelTitleAnimation);
		}
	}
	
	/**
	 * Uses the button fields filled by a startAnimationFor... call. The comment count is turned
	 * into text by concatenation, for example 12 becomes "12". The favourite button's selection is
	 * reset to match the post.
	 */
	public void configureMenuForPost(Post newPost) {
		if (newPost.isCommentOpen()) {
			commentContainer.setVisibility(View.VISIBLE);
			commentButton.setEnabled(true);
			commentsLabel.setText(newPost.getCommentsCount() + "");
		}
		else {
			commentContainer.setVisibility(View.GONE);
			commentButton.setEnabled(false);
		}
		favouriteButton.setSelected(newPost.isFavourite());
	}

	/**
	 * While any custom view is shown, the back and menu buttons are disabled, and so are the post
	 * buttons when a detail menu exists. The view is added on top of nav_container with default
	 * layout params and faded in; it must not already have a parent, or addView throws.
	 */
	public void pushCustomView(final View customView) {
		if (detailMenu != null) {
			commentButton.setEnabled(false);
			favouriteButton.setEnabled(false);
			shareButton.setEnabled(false);
		}
		backButton.setEnabled(false);
		menuButton.setEnabled(false);
		customViewsStack.add(customView);
		RelativeLayout navContainer = (RelativeLayout)getView().findViewById(R.id.nav_container);
		navContainer.addView(customView);
		
		Animation fadeAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		customView.startAnimation(fadeAnim);
	}
	
	public void popCustomView() {
		// An empty stack makes this a no-op.
		if (customViewsStack.size() == 0)
			return;
		
		final View customView = customViewsStack.get(customViewsStack.size() - 1);
		// The view leaves the list at once but leaves the container only after its fade-out, so
		// getVisibleCustomView already skips it.
		customViewsStack.remove(customViewsStack.size() - 1);
		
		Animation fadeAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		fadeAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout navContainer = (RelativeLayout)getView().findViewById(R.id.nav_container);
				navContainer.removeView(customView);
				
				// Buttons come back only if the stack is still empty when the fade ends, so a push
				// during the fade keeps them disabled.
				if (customViewsStack.size() == 0) {
					if (detailMenu != null) {
						commentButton.setEnabled(true);
						favouriteButton.setEnabled(true);
						shareButton.setEnabled(true);
					}
					backButton.setEnabled(true);
					menuButton.setEnabled(true);
				}
			}
		});
		customView.startAnimation(fadeAnim);
	}
	
	public View getVisibleCustomView() {
		// Returns the top view, or null when the stack is empty.
		return (customViewsStack.size() > 0)? customViewsStack.get(customViewsStack.size() - 1) : null;
	}
	
	/**
	 * Returns null until a detail menu has been inflated; after the back animation it still
	 * returns the last menu's button.
	 */
	public ImageButton getFavouriteButton() {
		return favouriteButton;
	}
	
	public ImageButton getShareButton() {
		return shareButton;
	}
}
