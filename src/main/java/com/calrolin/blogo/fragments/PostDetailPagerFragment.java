/*
 * Shows the posts of DataCacheManager's selected post list in a ViewPager whose page indexes match
 * the list's indexes. The pager gets its adapter only after the entrance animation ends on the
 * first start, or straight away on later starts. selectedPost holds the shared state: it comes
 * from the arguments, is updated on each page selection, and is read by the drag handler,
 * changePage, getCurrentPost and clearCurrentPostView. Each selection also reports a screen view,
 * reconfigures the navigation bar, and may show an interstitial ad.
 */
package com.calrolin.blogo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.PostPagerAdapter;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.util.GAUtils;

import it.blogo.blogo.R;

import java.util.List;

public class PostDetailPagerFragment extends Fragment implements Animation.AnimationListener {

	private ViewPager postPager;
	/**
	 * Index into the cached selected post list, not a post ID.
	 */
	private int selectedPost = 0;
	/**
	 * True only until the first onStart, so the entrance animation plays once per fragment
	 * instance.
	 */
	private boolean showEntranceAnimation = true;
	private boolean isFromFavourite = false;
	/**
	 * Counts page selections since the last interstitial; only onPageSelected changes it.
	 */
	private int swipeCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View parentView = inflater.inflate(R.layout.fragment_post_pager, container, false);
		postPager = (ViewPager) parentView.findViewById(R.id.post_pager);

		// The arguments must not be null; if the key is missing, getInt returns 0, the first post.
		selectedPost = getArguments().getInt("selected_post_index");
		isFromFavourite = getArguments().getBoolean("is_from_favourite", false);

		postPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectedPost = position;
				// The pager position is used directly as a list index, which relies on the adapter
				// being built from this same cached list.
				Post post = DataCacheManager.getInstance().getSelectedPostList().get(selectedPost);
				GAUtils.sendScreen(getActivity(), "Articolo/" + post.getBlog() + "/" + post.getPostID() + "/" + post.getTitle());

				// The cast assumes the fragment at R.id.navigation_bar is a NavigationBarFragment.
				NavigationBarFragment navBar = (NavigationBarFragment) getFragmentManager().findFragmentById(R.id.navigation_bar);
				navBar.configureMenuForPost(post);

				// Selections made while browsing favourites, or on posts without ad info, are not
				// counted, but they leave the counter as it was.
				if (!isFromFavourite && post.getAdvInfo() != null) {
					swipeCount++;
					// With a frequency of 3, the third counted selection shows the interstitial
					// and resets the count to 0, so the sixth shows it again; a frequency of 0 or
					// less shows it on every counted selection.
					if (swipeCount >= post.getAdvInfo().getInterstitialFrequency()) {
						swipeCount = 0;
						NavigationManager.getInstance().showIntestitialAdv(post.getAdvInfo().getInterstitialURL(), false);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When a drag begins, both neighbours are reset to the top, so whichever page
				// slides in starts there. The bounds checks keep both indexes inside the list.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					PostPagerAdapter adapter = (PostPagerAdapter) postPager.getAdapter();
					if (selectedPost > 0) {
						PostDetailFragment postFragment = (PostDetailFragment) adapter.getItem(selectedPost - 1);
						postFragment.scrollToTop();
					}
					if (selectedPost < DataCacheManager.getInstance().getSelectedPostList().size() - 1) {
						PostDetailFragment postFragment = (PostDetailFragment) adapter.getItem(selectedPost + 1);
						postFragment.scrollToTop();
					}
				}
			}
		});

		return parentView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The flag is cleared before the animation starts, so a later onStart, for example after
		// returning from another screen, goes to the else branch.
		if (showEntranceAnimation) {
			showEntranceAnimation = false;
			Animation entranceAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.content_fragment_entrance);
			entranceAnim.setAnimationListener(this);
			// The pager stays as the layout sets it until onAnimationEnd makes it visible and
			// gives it an adapter.
			getView().startAnimation(entranceAnim);
		} else {
			postPager.setVisibility(View.VISIBLE);
			// With no cached list, the pager is shown without an adapter.
			if (DataCacheManager.getInstance().getSelectedPostList() != null) {
				PostPagerAdapter adapter = new PostPagerAdapter(getChildFragmentManager(), DataCacheManager.getInstance().getSelectedPostList(), isFromFavourite);
				postPager.setAdapter(adapter);
				// Restores the page last selected, or the argument index on the first pass.
				postPager.setCurrentItem(selectedPost);
			}
		}
	}

	/**
	 * Moves one page with a smooth scroll and resets the target page to the top first; at either
	 * end of the list it does nothing. The move fires onPageSelected, which updates selectedPost.
	 */
	public void changePage(boolean toNext) {
		PostPagerAdapter adapter = (PostPagerAdapter) postPager.getAdapter();
		if (toNext && selectedPost < DataCacheManager.getInstance().getSelectedPostList().size() - 1) {
			PostDetailFragment postFragment = (PostDetailFragment) adapter.getItem(selectedPost + 1);
			postFragment.scrollToTop();
			postPager.setCurrentItem(selectedPost + 1, true);
		} else if (!toNext && selectedPost > 0) {
			PostDetailFragment postFragment = (PostDetailFragment) adapter.getItem(selectedPost - 1);
			postFragment.scrollToTop();
			postPager.setCurrentItem(selectedPost - 1, true);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// Same work as the else branch of onStart, done here so the pager fills only once the
		// entrance animation has finished.
		postPager.setVisibility(View.VISIBLE);
		if (DataCacheManager.getInstance().getSelectedPostList() != null) {
			PostPagerAdapter adapter = new PostPagerAdapter(getChildFragmentManager(), DataCacheManager.getInstance().getSelectedPostList(), isFromFavourite);
			postPager.setAdapter(adapter);
			postPager.setCurrentItem(selectedPost);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Returns null when no list is cached; otherwise returns the post at the last selected index.
	 */
	public Post getCurrentPost() {
		List<Post> postList = DataCacheManager.getInstance().getSelectedPostList();
		if (postList == null)
			return null;
		return postList.get(selectedPost);
	}

	/**
	 * Before an adapter is set, getAdapter returns null and the resulting NullPointerException is
	 * swallowed, so the call does nothing.
	 */
	public void clearCurrentPostView() {
		try {
			PostPagerAdapter adapter = (PostPagerAdapter) postPager.getAdapter();
			PostDetailFragment postDetail = (PostDetailFragment) adapter.getItem(selectedPost);
			postDetail.clearWebViews();

		} catch (NullPointerException e) {
		}
	}
}
