/*
 * Robolectric tests that drive the post detail screens as a user would: each opens a row of the
 * channel list, waits for the pager page with the expected title, then checks that page's views,
 * the shared navigation bar, refresh, offline behaviour, favourites and share intents. The helpers
 * chain together: openRow clicks a row and blocks in waitForPage until the post_pager fragment,
 * its adapter and the current page's view all exist and the title matches. After that, viewPager,
 * page and pageView read from that current page. Every test calls skipWalkthroughs before launch,
 * and favourites persist through FavouriteManager across the steps of one test.
 */
package com.calrolin.blogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.adapters.PostPagerAdapter;
import com.calrolin.blogo.fragments.NavigationBarFragment;
import com.calrolin.blogo.fragments.PostDetailFragment;
import com.calrolin.blogo.fragments.PostDetailPagerFragment;
import com.facebook.widget.FacebookDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import it.blogo.blogo.R;

/**
 * A post's detail, refresh, the cache, favourites and sharing, each run from a channel
 * list as its user does. Home list rows 0..2 are posts 106, 101 (gallery, video, iframe,
 * occhiello, 2 comments), 104.
 */
public class PostDetailTest extends AppTestCase {

	/**
	 * Callers must first know the post_pager fragment is attached, as waitForPage checks, or
	 * getView fails here.
	 */
	private ViewPager viewPager() {
		return (ViewPager) fragment("post_pager").getView().findViewById(R.id.post_pager);
	}

	/** The page fragment the pager shows. */
	private PostDetailFragment page() {
		// Asks the adapter for the item at the current index rather than searching a fragment
		// manager; the refresh test compares these with assertSame, so it expects getItem to
		// return the same instance for the same index.
		return (PostDetailFragment) ((PostPagerAdapter) viewPager().getAdapter()).getItem(viewPager().getCurrentItem());
	}

	private NavigationBarFragment nav() {
		// One navigation bar in the activity's own manager serves every page, so its star, share
		// and comment label must follow whichever page is current.
		return (NavigationBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_bar);
	}

	private View pageView(int id) {
		return page().getView().findViewById(id);
	}

	/** Waits until the pager shows the post with this title, laid out on screen. */
	private void waitForPage(String title) {
		// The checks run in order so that page() and pageView are never reached before the pager,
		// its adapter and the page's view exist; isShown and a non-zero width make sure the title
		// is read from a laid-out page.
		waitFor("page " + title, () -> {
			PostDetailPagerFragment pager = (PostDetailPagerFragment) fragment("post_pager");
			if (pager == null || viewPager().getAdapter() == null || page().getView() == null)
				return false;
			View scroll = pageView(R.id.post_detail_scroll_view);
			return scroll.isShown() && scroll.getWidth() > 0 && title.equals(((TextView) pageView(R.id.post_detail_title)).getText().toString());
		});
	}

	private void openRow(int row, String title) {
		// the channel pager's current page: its list starts at the left edge
		ListView list = (ListView) find(root(), v -> v.getId() == R.id.channel_list_view && v.isShown() && left(v) == 0);
		// getChildAt takes the index among laid-out children, so the row must be on screen; the
		// position is the row and the id is 0.
		list.performItemClick(list.getChildAt(row), row, 0);
		waitForPage(title);
	}

	/**
	 * Returns only the x coordinate; for example, a list on the next page of a full-width pager
	 * starts one pager width to the right, so it fails the left == 0 test.
	 */
	private static int left(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return location[0];
	}

	private void waitForList() {
		// Done only when the pager fragment has gone and a channel list is visible again, so a
		// list still sliding back in does not count.
		waitFor("list back", () -> fragment("post_pager") == null && visibleList(R.id.channel_list_view) != null);
	}

	@Test
	public void opensPostPagesAndCloses() {
		skipWalkthroughs();
		launch();
		openRow(1, "Il nuovo tablet alla prova");
		assertEquals("a cura di Luca Bianchi, Gadget Blog", ((TextView) pageView(R.id.post_detail_author)).getText().toString());
		assertFalse(((TextView) pageView(R.id.post_detail_date)).getText().toString().isEmpty());
		assertNotNull(((ImageView) pageView(R.id.post_detail_cover)).getDrawable());
		View gallery = pageView(R.id.galllery_preview_container);
		assertEquals("Il nuovo tablet in foto", ((TextView) gallery.findViewById(R.id.gallery_preview_title)).getText().toString());
		assertEquals("4", ((TextView) gallery.findViewById(R.id.gallery_preview_image_count)).getText().toString());
		assertTrue(gallery.findViewById(R.id.gallery_preview_image_2).isShown());
		assertTrue(pageView(R.id.video_container).isShown());
		// bar: comment count, star, share
		assertTrue(nav().getShareButton().isShown());
		assertFalse(nav().getFavouriteButton().isSelected());
		// Post 101 has two comments in the stub data, and the label is read from the bar, not from
		// the page.
		assertEquals("2", ((TextView) nav().getView().findViewById(R.id.post_detail_comment_button_label)).getText().toString());

		// footer next, then a swipe back, then footer prev
		assertEquals("Prova su strada della naked", ((TextView) pageView(R.id.post_detail_next_label)).getText().toString());
		// From row 1 the next button leads to row 2 (post 104), whose bar label then reads 0
		// comments.
		pageView(R.id.post_detail_next_button).performClick();
		waitForPage("Prova su strada della naked");
		assertEquals("0", ((TextView) nav().getView().findViewById(R.id.post_detail_comment_button_label)).getText().toString());
		ViewPager pager = viewPager();
		// A positive offset drags the content rightwards, back toward the previous page; 0.7 of
		// the width is past the halfway point, so the pager settles there after endFakeDrag.
		pager.beginFakeDrag();
		pager.fakeDragBy(pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		waitForPage("Il nuovo tablet alla prova");
		pageView(R.id.post_detail_prev_button).performClick();
		waitForPage("Benvenuti su Blogo");
		// Row 0 has no previous post, so its prev label is hidden or gone rather than visible.
		assertTrue(pageView(R.id.post_detail_prev_label).getVisibility() != View.VISIBLE);

		// Back closes the detail and the list slides back; the nav back button does the same
		activity.onBackPressed();
		waitForList();
		openRow(2, "Prova su strada della naked");
		nav().getView().findViewById(R.id.nav_back_button).performClick();
		waitForList();
		// On the list screen the nav back button is no longer shown, which proves the bar has left
		// detail mode.
		assertFalse(nav().getView().findViewById(R.id.nav_back_button).isShown());
	}

	@Test
	public void refreshLoadsThePostAgain() throws Exception {
		skipWalkthroughs();
		launch();
		openRow(1, "Il nuovo tablet alla prova");
		// a comment added meanwhile on the server shows only if the post really loads again
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseURL() + "/comments").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("post_id=101&content=Nuovo&fb_user_id=7&fb_access_token=t".getBytes(StandardCharsets.UTF_8));
		}
		// Requiring a 200 first means that a later failure to reach 3 comments points at the
		// refresh, not at the setup.
		assertEquals(200, c.getResponseCode());
		PostDetailFragment before = page();
		// clickMenuItem returns whether the item was found and handled, so a missing refresh entry
		// fails here.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
		TextView count = (TextView) nav().getView().findViewById(R.id.post_detail_comment_button_label);
		waitFor("3 comments", () -> "3".equals(count.getText().toString()));
		// the same page reloads in the pager, and the activity's own manager doesn't take it in
		waitForPage("Il nuovo tablet alla prova");
		assertSame(before, page());
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.post_pager));
	}

	@Test
	public void refreshingANotifiedPostShowsItAgain() {
		skipWalkthroughs();
		launch();
		// Opens the post as a notification would, through the NavigationManager singleton, with
		// its id, URL and channel slug; it shows in the post_detail_notification fragment, not in
		// the pager.
		NavigationManager.getInstance().showPostDetail(101, server.getBaseURL() + "/posts/101", "tecnologia");
		waitFor("notified post", this::notifiedPostShown);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
		// Posted work from the refresh runs first, so the wait below checks the state after the
		// reload, not before it.
		idle();
		waitFor("notified post after refresh", this::notifiedPostShown);
	}

	private boolean notifiedPostShown() {
		// Returns false while the fragment has no view yet, so waitFor keeps polling.
		View post = fragment("post_detail_notification").getView();
		return post != null && post.findViewById(R.id.post_detail_scroll_view).isShown()
				&& "Il nuovo tablet alla prova".equals(((TextView) post.findViewById(R.id.post_detail_title)).getText().toString());
	}

	@Test
	public void serverDownShowsCachedPosts() {
		skipWalkthroughs();
		launch();
		// This first visit with the server up fills the cache that the second visit must use once
		// the server is stopped.
		openRow(1, "Il nuovo tablet alla prova");
		activity.onBackPressed();
		waitForList();
		server.stop();
		openRow(1, "Il nuovo tablet alla prova");
		assertTrue(pageView(R.id.galllery_preview_container).isShown());
		// no favourite or share for a post the server didn't give
		assertFalse(nav().getFavouriteButton().isShown());
		assertFalse(nav().getShareButton().isShown());
		// post 103 (two pages on) was never loaded: there is nothing to show
		pageView(R.id.post_detail_next_button).performClick();
		waitForPage("Prova su strada della naked");
		// The toast is posted asynchronously, so it is awaited before its text is compared.
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Impossibile visualizzare uno o piu' articoli", ShadowToast.getTextOfLatestToast());
	}

	private int favouriteCount() {
		// The number of saved post ids, read back from storage rather than from the UI.
		return FavouriteManager.getFavoritePostIDList(context()).length;
	}

	@Test
	public void starSavesAndRemovesAFavourite() throws Exception {
		skipWalkthroughs();
		launch();
		openRow(1, "Il nuovo tablet alla prova");
		View star = nav().getFavouriteButton();
		// This snapshot of live threads lets the loop below check only the Timer- threads started
		// by the fade; those names are the default for java.util.Timer threads.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		star.performClick();
		assertTrue(star.isSelected());
		assertTrue(FavouriteManager.isFavourite(context(), 101));
		View confirmation = fragment("post_pager").getView().findViewById(R.id.favourite_confirmation);
		assertTrue(confirmation.isShown());
		// Waits until the confirmation has an animation that has ended with fillAfter set, so the
		// faded state stays after the animation.
		waitFor("confirmation fades", () -> confirmation.getAnimation() != null && confirmation.getAnimation().getFillAfter() && confirmation.getAnimation().hasEnded());
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-") && !threads.contains(thread)) {
				// Each new timer thread gets up to a second to finish and must then be dead.
				thread.join(1000);
				assertFalse("the fade's timer thread ends", thread.isAlive());
			}
		star.performClick();
		assertFalse(star.isSelected());
		assertFalse(FavouriteManager.isFavourite(context(), 101));
		// This tap saves post 101 again, so the reopened row below shows a full star; on post 104,
		// which is not saved, the same bar star turns empty.
		star.performClick();
		pageView(R.id.post_detail_next_button).performClick();
		waitForPage("Prova su strada della naked");
		assertFalse(star.isSelected());
		// a saved post shows a full star when opened again
		activity.onBackPressed();
		waitForList();
		openRow(1, "Il nuovo tablet alla prova");
		assertTrue(nav().getFavouriteButton().isSelected());
	}

	private ListView favourites() {
		return (ListView) fragment("favourite_list").getView().findViewById(R.id.favourite_list);
	}

	private String favouriteTitle(int row) {
		// The child index matches the adapter position only while the list is not scrolled.
		return ((TextView) favourites().getChildAt(row).findViewById(R.id.favourite_title)).getText().toString();
	}

	private void menuRow(int row) {
		// The menu is opened from the bar; the tests use row 3 for favourites and row 0 for home.
		nav().getView().findViewById(R.id.nav_menu_button).performClick();
		waitFor("menu", () -> visibleList(R.id.menu_list) != null);
		ListView menu = visibleList(R.id.menu_list);
		menu.performItemClick(menu.getChildAt(row), row, 0);
	}

	@Test
	public void preferitiWorkOfflineAndDeleteOnCommit() {
		skipWalkthroughs();
		launch();
		openRow(1, "Il nuovo tablet alla prova");
		// Each pass saves the current post and then moves on, and the star after the loop saves
		// the last post, for three favourites in all.
		for (String next : new String[] { "Prova su strada della naked", "Salone dell'auto: tutte le foto" }) {
			nav().getFavouriteButton().performClick();
			pageView(R.id.post_detail_next_button).performClick();
			waitForPage(next);
		}
		nav().getFavouriteButton().performClick();
		activity.onBackPressed();
		waitForList();
		// With the server stopped, the favourites list and any post opened from it must come from
		// local storage.
		server.stop();
		menuRow(3);
		waitFor("3 favourites", () -> fragment("favourite_list") != null && favourites().isShown() && favourites().getChildCount() == 3);
		View panel = fragment("favourite_list").getView().findViewById(R.id.favourite_delete_container);

		// a long press hides a row until Restore
		favourites().getChildAt(0).performLongClick();
		idle();
		// The row is hidden, but the count of saved ids below stays at 3, so nothing leaves
		// storage until a commit.
		assertEquals(2, favourites().getChildCount());
		assertNotNull(shownText("1 articolo eliminato"));
		fragment("favourite_list").getView().findViewById(R.id.favourite_restore_button).performClick();
		idle();
		assertEquals(3, favourites().getChildCount());
		assertFalse(panel.isShown());
		assertEquals(3, favouriteCount());

		// the bin makes it final
		favourites().getChildAt(0).performLongClick();
		fragment("favourite_list").getView().findViewById(R.id.favourite_delete_button).performClick();
		// The bin removes the hidden favourite at once, before any idle.
		assertEquals(2, favouriteCount());
		idle();

		// so does opening a post, which shows without the server
		favourites().getChildAt(0).performLongClick();
		idle();
		// Row 0 is hidden by the long press, so child 0 is now the other favourite; its title is
		// read before the click that commits the hidden one, which takes the count from 2 to 1.
		String title = favouriteTitle(0);
		favourites().performItemClick(favourites().getChildAt(0), 0, 0);
		assertEquals(1, favouriteCount());
		waitForPage(title);
		nav().getView().findViewById(R.id.nav_back_button).performClick();
		// Back from a post opened here returns to favourites, now with a single row.
		waitFor("favourites back", () -> fragment("post_pager") == null && favourites().isShown() && favourites().getChildCount() == 1);

		// and leaving the screen
		favourites().getChildAt(0).performLongClick();
		// The only row is hidden, so the empty-list text shows, while storage still holds that
		// favourite until the screen is left.
		assertNotNull(shownText("Nessun articolo nei preferiti"));
		menuRow(0);
		waitFor("home", () -> fragment("favourite_list") == null);
		assertEquals(0, favouriteCount());
	}

	@Test
	public void sharesFromBarAndBlocks() {
		skipWalkthroughs();
		launch();
		openRow(1, "Il nuovo tablet alla prova");
		// Each expected share link is built on the stub server's base URL.
		String base = server.getBaseURL();
		nav().getShareButton().performClick();
		// The bar's share wraps an ACTION_SEND in a chooser, with the post title as subject and
		// the /p/101 permalink as text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Il nuovo tablet alla prova", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(base + "/p/101", send.getStringExtra(Intent.EXTRA_TEXT));

		View gallery = pageView(R.id.galllery_preview_container);
		gallery.findViewById(R.id.share_facebook_button).performClick();
		// The gallery block shares its own name and its /g/1 link, not the post's.
		assertEquals("Il nuovo tablet in foto", FacebookDialog.getLastPresented().getName());
		assertEquals(base + "/g/1", FacebookDialog.getLastPresented().getLink());
		gallery.findViewById(R.id.share_twitter_button).performClick();
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// The expected query percent-encodes the base URL's ':' and '/' by hand, in the same way
		// as the /g/1 path, and encodes the title's spaces as %20.
		assertEquals("https://twitter.com/intent/tweet?url=" + base.replace(":", "%3A").replace("/", "%2F") + "%2Fg%2F1&text=Il%20nuovo%20tablet%20in%20foto",
				tweet.getDataString());
		gallery.findViewById(R.id.share_email_button).performClick();
		// Email sharing also goes through a chooser; the wrapped intent is a SENDTO with a mailto
		// URI.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("Il nuovo tablet in foto", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(base + "/g/1", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The video's share buttons sit in the parent of video_container, not inside it.
		View video = (View) pageView(R.id.video_container).getParent();
		video.findViewById(R.id.share_facebook_button).performClick();
		assertEquals("Unboxing del tablet", FacebookDialog.getLastPresented().getName());
		assertEquals(base + "/v/2", FacebookDialog.getLastPresented().getLink());
	}
}
