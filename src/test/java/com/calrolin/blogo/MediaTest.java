/*
 * Checks the photo, video and live lists, the gallery activity and the video popup, all reached
 * from MainActivity under Robolectric, with WebViews replaced by the LoadingWebView shadow. Paging
 * is read from the lists' private fields itemsList, currentPage and otherPostRequest. hold, take
 * and answer steer a request: hold points WSManager at a local socket, take catches the first page
 * request on it and points the app back at the stub server, and answer replies to it later or the
 * test closes it unanswered. With these a test can change channel, leave a list or restart the
 * activity while a page is in flight and then check that the late answer is ignored.
 */
package com.calrolin.blogo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.fragments.LiveFragment;
import com.calrolin.blogo.fragments.MediaListFragment;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.model.PostVideoContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import it.blogo.blogo.R;


/**
 * The Foto and Video lists with their channel selector, the gallery viewer, the video
 * popup, a post's video in full screen and the live list, run from MainActivity.
 */
@Config(shadows = MediaTest.LoadingWebView.class)
public class MediaTest extends AppTestCase {

	/** A WebView whose pages finish loading, as on a device: banners enter their rows. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		/**
		 * Runs the client's successful-load callbacks before storing the data, so a banner's
		 * onPageFinished fires as soon as its HTML is handed over; without this nothing finishes
		 * the page and no banner enters its row.
		 */
		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@Before
	public void fresh() {
		// Runs before each test, so no walkthrough fragment appears over the screens.
		skipWalkthroughs();
	}

	/** Restarts the stub server with 19 more Motori galleries and videos and 13 more live videos. */
	private void moreItems() throws Exception {
		// Adds ids 100 to 118. Galleries go to autoblog and videos to motoblog, with timestamps
		// falling by one per item, and only i from 0 to 12 marks a video live, giving 13 live
		// videos out of 19.
		JSONObject data = stubData();
		for (int i = 0; i < 19; i++) {
			data.getJSONArray("galleries").put(new JSONObject().put("id", 100 + i).put("blog", "autoblog")
					.put("title", "Galleria " + i).put("published", 1410000000 - i).put("images", new JSONArray().put("Uno")));
			data.getJSONArray("videos").put(new JSONObject().put("id", 100 + i).put("blog", "motoblog")
					.put("title", "Video " + i).put("published", 1410000000 - i).put("live", i < 13).put("width", 560).put("height", 315));
		}
		restartServer(data);
	}

	private void openMediaList(int row) {
		// The list fills asynchronously after the menu row is clicked, hence the wait.
		clickMenuRow(row);
		waitFor("media list", () -> visibleList(R.id.media_list) != null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(ListView list, int position) {
		// Builds a fresh view for the position instead of taking a child on screen, so positions
		// that are not laid out can be clicked too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Shows the last item, and the loader row under it. */
	private static void scrollDown(ListView list) {
		// Steps back past disabled rows, the loader and banners, to the last real item. With 14
		// rows and a disabled loader at 13, item row 12 is selected, which brings the loader into
		// view.
		int last = list.getAdapter().getCount() - 1;
		while (!list.getAdapter().isEnabled(last))
			last--;
		list.setSelection(last);
	}

	private static int items(Object list) {
		// Counts only loaded items: banners and the loader are not in itemsList.
		return ReflectionHelpers.<List<?>>getField(list, "itemsList").size();
	}

	/** The next-page request in flight, or null. */
	private static Object request(Object list) {
		return ReflectionHelpers.getField(list, "otherPostRequest");
	}

	/**
	 * Scrolls to the last row and waits until the list holds at least this many items and no request
	 * runs (a layout, a banner coming in, may have asked for the page before the scroll).
	 */
	private void scrollToEnd(ListView list, Object fragment, int items) {
		scrollDown(list);
		// Both conditions are needed: the count alone could pass while a further request still
		// runs.
		waitFor(items + " items", () -> items(fragment) >= items && request(fragment) == null);
	}

	private static int page(Object list) {
		return ReflectionHelpers.getField(list, "currentPage");
	}

	/**
	 * Runs the app until the list has asked for no page for a second, and returns the last page it
	 * asked for. A layout of the screen (the menu closing, the banner coming in) may ask once.
	 */
	private int stoppedPage(Object fragment) {
		// last[1] counts checks in a row that saw the same page and no request, and any change
		// resets it to 0. The wait ends after 50 quiet checks and returns the page last seen.
		int[] last = { -1, 0 }; // the page, and the checks since it last changed
		waitFor("the list to stop asking", () -> {
			last[1] = page(fragment) == last[0] && request(fragment) == null ? last[1] + 1 : 0;
			last[0] = page(fragment);
			return last[1] == 50;
		});
		return last[0];
	}

	/** A request taken from a held socket (see take), unanswered. */
	private Socket taken;

	/** Points the app at a socket that takes requests and answers only when told (see take, answer). */
	private static ServerSocket hold() throws Exception {
		// Port 0 takes any free port. The 10 s accept timeout makes accept throw when no request
		// comes, so a take can't hang forever.
		ServerSocket held = new ServerSocket(0);
		held.setSoTimeout(10000);
		System.setProperty(WSManager.SERVER_PROPERTY, "http://localhost:" + held.getLocalPort());
		return held;
	}

	/**
	 * Takes requests from the held socket, answering others at once, until a list's page comes: keeps
	 * it in taken, points the app at the stub server again and returns the page's path.
	 */
	private String take(ServerSocket held) throws Exception {
		while (true) {
			taken = held.accept();
			// The request line has the form method, path, protocol separated by spaces, so index 1
			// is the path.
			String path = new BufferedReader(new InputStreamReader(taken.getInputStream())).readLine().split(" ")[1];
			if (path.contains("page=")) {
				// The property switches back before returning, so later requests reach the stub
				// server while this one stays held.
				System.setProperty(WSManager.SERVER_PROPERTY, server.getBaseURL());
				return path;
			}
			// Requests that are not a list page are answered at once, so other screens keep
			// loading.
			answer(path);
		}
	}

	/** Answers the taken request, late, with what the stub server answers to it. */
	private void answer(String path) throws Exception {
		// Fetches the same path from the stub server and writes a minimal HTTP/1.0 reply.
		// Content-Length is the byte count of the body, and closing the socket ends the response.
		byte[] body;
		try (InputStream in = new URL(server.getBaseURL() + path).openStream()) {
			body = in.readAllBytes();
		}
		taken.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
				+ body.length + "\r\n\r\n").getBytes("UTF-8"));
		taken.getOutputStream().write(body);
		taken.close();
	}

	/** Runs the app for this long. */
	private void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// waitFor keeps running the app until the time condition holds.
		waitFor(millis + " ms", () -> System.currentTimeMillis() >= end);
	}

	/** Scrolls to the end with a next page that fails (its request gets no answer); returns the page asked for. */
	private int pageAskedByAScroll(ListView list, Object fragment) throws Exception {
		String path;
		try (ServerSocket held = hold()) {
			scrollDown(list);
			waitFor("the page request", () -> request(fragment) != null);
			path = take(held);
			// Closing the taken socket without a reply makes the app's request fail.
			taken.close();
		}
		waitFor("the page to fail", () -> request(fragment) == null);
		// Keeps only the digits after page=, so a path with page=3 among its parameters returns 3.
		return Integer.parseInt(path.replaceAll(".*[?&]page=(\\d+).*", "$1"));
	}

	@Test
	public void aFotoListThatFitsOnePageAsksForNoPageByItselfAndCountsNoEmptyPage() throws Exception {
		launch();
		((ViewPager) activity.findViewById(R.id.channel_pager)).setCurrentItem(4, false); // Cucina, one gallery
		idle();
		openMediaList(1);
		MediaListFragment media = (MediaListFragment) fragment("media_list");
		assertEquals("Cucina", text(media.getView(), R.id.menu_label));
		// Lets any request caused by layout settle first.
		stoppedPage(media);
		scrollDown(visibleList(R.id.media_list));
		// Page 1 brings nothing, so currentPage stays 0, and the next scroll asks for page 1
		// again.
		assertEquals("page 1 brings nothing", 0, stoppedPage(media));
		assertEquals("and is asked for again", 1, pageAskedByAScroll(visibleList(R.id.media_list), media));
		assertEquals(1, items(media));
	}

	@Test
	public void aPageInFlightWhenTheChannelChangesStaysOutOfTheNewList() throws Exception {
		moreItems();
		launch();
		openMediaList(1);
		MediaListFragment media = (MediaListFragment) fragment("media_list");
		try (ServerSocket held = hold()) {
			scrollDown(visibleList(R.id.media_list));
			waitFor("the page request", () -> request(media) != null);
			String path = take(held);
			// Menu row 3 switches to a channel with one gallery while the first channel's next
			// page is held.
			chooseChannel(3);
			waitFor("Cucina's gallery", () -> visibleList(R.id.media_list) != null && items(media) == 1);
			assertEquals("Cucina", text(media.getView(), R.id.menu_label));
			// Answered after the switch, this reply must not be added to the new list.
			answer(path);
		}
		stoppedPage(media);
		assertEquals("Tutti i canali's page 1 is not added", 1, items(media));

		// nor does a first page that comes after the channel changed again
		try (ServerSocket held = hold()) {
			// The second half holds the first page of the list for every channel, then switches
			// channel before that page comes back.
			chooseChannel(0);
			String path = take(held);
			chooseChannel(3);
			waitFor("Cucina's gallery", () -> visibleList(R.id.media_list) != null && items(media) == 1);
			answer(path);
		}
		runFor(1000);
		assertEquals(1, items(media));
	}

	private void chooseChannel(int row) {
		activity.findViewById(R.id.media_menu_button).performClick();
		idle();
		((ListView) fragment("channel_menu").getView().findViewById(R.id.menu_list)).performItemClick(null, row, 0);
		idle();
	}

	@Test
	public void aFotoOrLiveListLeftBeforeItsItemsArriveLetsThemGo() throws Exception {
		launch();
		// The same sequence runs for the photo list, opened from menu row 1, and for the live
		// list.
		for (Runnable open : new Runnable[] { () -> clickMenuRow(1), this::showLive }) {
			try (ServerSocket held = hold()) {
				open.run();
				String path = take(held);
				// Going to favourites leaves the list while its first page is still held.
				clickMenuRow(3);
				assertNull(fragment("media_list"));
				assertNull(fragment("live_list"));
				answer(path);
			}
			// After the late answer runs, the favourites screen must still be the one shown.
			runFor(1000);
			assertNotNull(fragment("favourite_list"));
		}
	}

	/** A banner link that no app on the device opens is ignored: the list stays. */
	private void tapLinkNoAppOpens(WebView banner) {
		// With checkActivities on, the shadow application throws when no activity matches; it is
		// turned off again so later starts in the same test are only recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "nessunaapp://offerta"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
	}

	private WebView bottomBanner() {
		// Its first child, once the bottom banner has loaded.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.media_adv_container)).getChildAt(0);
	}

	/** The banner WebView a row shows, once its page has loaded. */
	private static WebView banner(ListAdapter adapter, int position, ListView list) {
		ViewGroup row = (ViewGroup) adapter.getView(position, null, list).findViewById(R.id.post_list_adv_container);
		// Null until the banner's page has finished, since only then does the banner enter its
		// row.
		return row.getChildCount() > 0 ? (WebView) row.getChildAt(0) : null;
	}

	@Test
	public void fotoListShowsBannersAndPagesToTheLastPage() throws Exception {
		moreItems();
		launch();
		openMediaList(1);
		MediaListFragment media = (MediaListFragment) fragment("media_list");
		assertEquals("FOTO", text(root(), R.id.nav_main_title_label));
		assertEquals("TUTTI I CANALI", text(media.getView(), R.id.menu_label));
		ListView list = visibleList(R.id.media_list);
		ListAdapter rows = list.getAdapter();
		// 10 items with a banner after every 3 give banners at 3, 7 and 11, plus the loader: 10 +
		// 3 + 1 = 14 rows.
		assertEquals("10 galleries, a banner after every 3, the loader", 14, rows.getCount());
		assertEquals("Il nuovo tablet in foto", text(rows.getView(0, null, list), R.id.cell_title_view));
		assertEquals("4", text(rows.getView(0, null, list), R.id.cell_photo_count_label));
		assertFalse(rows.isEnabled(3));
		waitFor("bottom banner", () -> ((ViewGroup) activity.findViewById(R.id.media_adv_container)).getChildCount() == 1);

		// a next page that fails loads again on the next scroll to the end: no items are skipped
		assertEquals(1, pageAskedByAScroll(list, media));
		scrollToEnd(list, media, 20);
		// Row 13 holds item index 10, since 10 / 3 = 3 banners come before it: 10 + 3 = 13. That
		// is the fifth gallery added by moreItems.
		assertEquals("item 10", "Galleria 4", text(rows.getView(13, null, list), R.id.cell_title_view));
		scrollToEnd(list, media, 25);
		// 25 items are the stub's 6 galleries plus 19 added ones. The last item, index 24, sits at
		// row 24 + 8 = 32, just above the loader.
		assertEquals("Galleria 18", text(rows.getView(rows.getCount() - 2, null, list), R.id.cell_title_view));

		// each of the 8 banner rows gets one banner of its own, also from the 4th on (position 15)
		for (int position = 3; position < 32; position += 4) {
			int p = position;
			waitFor("banner " + p, () -> banner(rows, p, list) != null);
		}
		assertEquals(8, ReflectionHelpers.<List<?>>getField(rows, "banners").size());

		// a banner whose page finishes again stays in its row
		shadowOf(banner(rows, 3, list)).getWebViewClient().onPageFinished(banner(rows, 3, list), null);
		assertNotNull(banner(rows, 3, list));
		tapLinkNoAppOpens(banner(rows, 3, list));
		tapLinkNoAppOpens(bottomBanner());

		// the page past the last brings nothing: it is not counted, and the next scroll asks for it again
		list.setSelection(rows.getCount() - 2);
		assertEquals(2, stoppedPage(media));
		assertEquals(3, pageAskedByAScroll(list, media));
		assertEquals(25, items(media));
		// 25 items, 8 banners and the loader.
		assertEquals(25 + 8 + 1, rows.getCount());
	}

	/** Where the arrow's rotation ends: a reversed turn without fillAfter is dropped once done. */
	private static float turn(View arrow) {
		// Reads the end angle of the arrow's running rotation, and 0 once no animation is left.
		return arrow.getAnimation() == null ? 0 : ReflectionHelpers.<Float>getField(arrow.getAnimation(), "mToDegrees");
	}

	@Test
	public void fotoShowsThePagersChannelAndTheSelectorShowsOneChannelsActiveBlogsOrEveryChannel() {
		// Turns that blog off in the saved preferences, so the Tecnologia channel shows only
		// mobileblog's gallery.
		context().getSharedPreferences(DataCacheManager.USER_PREFS_NAME, 0).edit().putBoolean("blog_gadgetblog", false).commit();
		launch();
		((ViewPager) activity.findViewById(R.id.channel_pager)).setCurrentItem(2, false); // Tecnologia
		idle();
		openMediaList(1);
		MediaListFragment media = (MediaListFragment) fragment("media_list");
		assertEquals("Tecnologia", text(media.getView(), R.id.menu_label));
		// One gallery plus the loader.
		assertEquals("mobileblog's only gallery and the loader", 2, visibleList(R.id.media_list).getAdapter().getCount());
		assertEquals("Smartphone dell'anno", text(visibleList(R.id.media_list).getChildAt(0), R.id.cell_title_view));

		View arrow = media.getView().findViewById(R.id.menu_down_arrow);
		activity.findViewById(R.id.media_menu_button).performClick();
		idle();
		assertTrue(media.isMenuOpen());
		// Opening the selector turns the arrow to 180 degrees, and choosing a row turns it back to
		// 0.
		assertEquals(180f, turn(arrow), 0);
		ListView menu = (ListView) fragment("channel_menu").getView().findViewById(R.id.menu_list);
		assertTrue(menu.isShown());
		assertEquals(4, menu.getAdapter().getCount());
		assertEquals("TUTTI I CANALI", text(menu.getAdapter().getView(0, null, menu), R.id.menu_label));
		assertEquals("Motori", text(menu.getAdapter().getView(2, null, menu), R.id.menu_label));
		menu.performItemClick(null, 0, 0);
		idle();
		assertNull(fragment("channel_menu"));
		assertEquals(0f, turn(arrow), 0);
		assertEquals("TUTTI I CANALI", text(media.getView(), R.id.menu_label));
		// Every channel's 6 galleries, 2 banners (after items 3 and 6) and the loader.
		waitFor("every channel's galleries", () -> visibleList(R.id.media_list) != null && visibleList(R.id.media_list).getAdapter().getCount() == 6 + 2 + 1);

		// Back closes the selector first
		activity.findViewById(R.id.media_menu_button).performClick();
		idle();
		// With the selector open, Back closes only the selector and the activity keeps running.
		activity.onBackPressed();
		idle();
		assertFalse(media.isMenuOpen());
		assertNull(fragment("channel_menu"));
		assertFalse(activity.isFinishing());
	}

	private GalleryActivity startedGallery() {
		// Takes the intent that the row click started and builds the gallery from it, since
		// Robolectric only records the start.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
		waitFor("gallery pages", () -> gallery.findViewById(R.id.gallery_pager).isShown());
		return gallery;
	}

	private static boolean overlays(GalleryActivity gallery) {
		return ReflectionHelpers.getField(gallery, "overlaysOpen");
	}

	@Test
	public void galleryFromAFotoRowFollowsItsPagesTogglesItsOverlaysAndCloses() {
		launch();
		openMediaList(1);
		click(visibleList(R.id.media_list), 0);
		GalleryActivity gallery = startedGallery();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Il nuovo tablet in foto", text(gallery.findViewById(R.id.main_gallery_container), R.id.gallery_top_label));
		assertEquals("Frontale", text(gallery.findViewById(R.id.main_gallery_container), R.id.gallery_bottom_label));
		assertEquals("1/4", text(gallery.findViewById(R.id.main_gallery_container), R.id.gallery_count_label));
		pager.setCurrentItem(2);
		assertEquals("Lo schermo", text(gallery.findViewById(R.id.main_gallery_container), R.id.gallery_bottom_label));
		assertEquals("3/4", text(gallery.findViewById(R.id.main_gallery_container), R.id.gallery_count_label));

		// a tap on a photo shows or hides header and footer; a page change hides them 3 s later
		View image = find(pager, v -> v instanceof com.calrolin.util.TouchImageView);
		// The overlay state before the taps is saved, because the gallery may open with overlays
		// shown or hidden.
		boolean open = overlays(gallery);
		// This timer is read before the taps; once the overlays hide by themselves it must be
		// cancelled.
		Timer hide = ReflectionHelpers.getField(gallery, "exitAnimTimer");
		image.performClick();
		assertEquals(!open, overlays(gallery));
		image.performClick();
		assertEquals(open, overlays(gallery));
		// A third tap is needed only when they started closed, so that they end open and the timer
		// has something to hide.
		if (!open)
			image.performClick();
		waitFor("overlays to hide by themselves", () -> !overlays(gallery));
		assertCancelled(hide);

		gallery.findViewById(R.id.gallery_close_button).performClick();
		assertTrue(gallery.isFinishing());
	}

	/** A cancelled Timer takes no task: its thread has ended. */
	private static void assertCancelled(Timer timer) {
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() { }
		}, 0));
	}

	@Test
	public void aStoppedGalleryHidesItsOverlaysOnlyOnceStartedAgain() {
		launch();
		openMediaList(1);
		click(visibleList(R.id.media_list), 0);
		ActivityController<GalleryActivity> started = Robolectric.buildActivity(GalleryActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		GalleryActivity gallery = started.get();
		// While stopped for 3.5 s the overlays must stay and the timer must be cancelled; restart
		// and resume start the hiding again.
		started.pause().stop();
		runFor(3500);
		assertTrue(overlays(gallery));
		assertCancelled(ReflectionHelpers.getField(gallery, "exitAnimTimer"));
		started.restart().resume();
		waitFor("overlays to hide", () -> !overlays(gallery));
	}

	@Test
	public void aGalleryThatFailsToLoadSaysSo() {
		launch();
		openMediaList(1);
		click(visibleList(R.id.media_list), 0);
		// The server stops after the row click but before the gallery is built, so its load fails.
		server.stop();
		Robolectric.buildActivity(GalleryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		waitFor("the failure shown", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore di connessione"));
	}

	/** Opens the second post of the home list, the one shown on screen (not a pager's next page). */
	private void openPost101() {
		// Takes the shown list with a visible rectangle, since the pager also keeps other pages'
		// lists; row 1 is the first post under the header.
		ListView home = (ListView) find(root(), v -> v.getId() == R.id.channel_list_view && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect()));
		home.performItemClick(home.getChildAt(1), 1, 0);
	}

	@Test
	public void galleryFromAPostPreviewOpensAtTheTappedImage() {
		launch();
		openPost101();
		waitFor("post gallery", () -> find(root(), v -> v.getId() == R.id.gallery_preview_image_2 && v.isShown()) != null);
		find(root(), v -> v.getId() == R.id.gallery_preview_image_2 && v.isShown()).performClick();
		GalleryActivity gallery = startedGallery();
		// Tapping the second preview image opens the gallery at page index 2, counted as 3/4.
		assertEquals(2, ((ViewPager) gallery.findViewById(R.id.gallery_pager)).getCurrentItem());
		assertEquals("Il nuovo tablet in foto", text(gallery.findViewById(R.id.main_gallery_container), R.id.gallery_top_label));
		assertEquals("3/4", text(gallery.findViewById(R.id.main_gallery_container), R.id.gallery_count_label));
	}

	private boolean popupShown() {
		return fragment("video_popup") != null && fragment("video_popup").getView().findViewById(R.id.video_popup_container).isShown();
	}

	@Test
	public void videoRowOpensThePopupThatCloseOrBackDismisses() {
		launch();
		openMediaList(2);
		assertEquals("VIDEO", text(root(), R.id.nav_main_title_label));
		click(visibleList(R.id.media_list), 0);
		waitFor("popup", this::popupShown);
		assertEquals("Prova su strada della naked", text(root(), R.id.video_popup_title_label));
		assertFalse(text(root(), R.id.video_popup_time_label).isEmpty());
		// The popup's first embed child must have been loaded with iframe HTML.
		WebView embed = (WebView) ((ViewGroup) activity.findViewById(R.id.video_popup_embed_container)).getChildAt(0);
		assertTrue(shadowOf(embed).getLastLoadDataWithBaseURL().data.contains("<iframe"));
		activity.findViewById(R.id.video_popup_close_button).performClick();
		idle();
		assertNull(fragment("video_popup"));

		click(visibleList(R.id.media_list), 1);
		waitFor("popup", this::popupShown);
		assertEquals("Unboxing del tablet", text(root(), R.id.video_popup_title_label));
		ListView list = visibleList(R.id.media_list);
		waitFor("banner", () -> banner(list.getAdapter(), 3, list) != null);
		WebView banner = banner(list.getAdapter(), 3, list);
		// The page finishing again must leave the banner in its row.
		shadowOf(banner).getWebViewClient().onPageFinished(banner, null); // its page finishes again
		assertNotNull(banner(list.getAdapter(), 3, list));
		tapLinkNoAppOpens(banner);
		activity.onBackPressed();
		idle();
		assertNull(fragment("video_popup"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void postVideoPlaysFullScreenAndBackLeavesFullScreenFirst() {
		launch();
		openPost101();
		waitFor("post video", () -> find(root(), v -> v instanceof WebView && ((View) v.getParent()).getId() == R.id.video_container && v.isShown()) != null);
		WebView video = (WebView) find(root(), v -> v instanceof WebView && ((View) v.getParent()).getId() == R.id.video_container);
		ViewGroup decor = (ViewGroup) root();
		int layers = decor.getChildCount();
		boolean[] hidden = { false };
		View player = new View(activity);
		// Showing a custom view adds the player to the decor view as one more layer.
		shadowOf(video).getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
		assertEquals(layers + 1, decor.getChildCount());
		assertTrue(player.isShown());

		// The first Back leaves full screen, calling the hide callback and removing the layer;
		// only the second Back closes the post.
		activity.onBackPressed();
		idle();
		assertEquals(layers, decor.getChildCount());
		assertTrue(hidden[0]);
		assertNotNull("the post stays", fragment("post_pager"));
		activity.onBackPressed();
		waitFor("post closed", () -> fragment("post_pager") == null);
	}

	/** Puts the live list in the content area. */
	private LiveFragment showLive() {
		LiveFragment live = new LiveFragment();
		// Replaces the content area under the tag live_list; idle runs the commit.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, live, "live_list").commit();
		idle();
		return live;
	}

	@Test
	public void aLivePageInFlightWhenTheListStartsAgainStaysOutOfIt() throws Exception {
		moreItems();
		launch();
		LiveFragment live = showLive();
		waitFor("live list", () -> visibleList(R.id.media_list) != null);
		List<?> first = ReflectionHelpers.getField(live, "itemsList");
		try (ServerSocket held = hold()) {
			scrollDown(visibleList(R.id.media_list));
			waitFor("the page request", () -> request(live) != null);
			String path = take(held);
			// The restart loads the list afresh: a new itemsList instance is the sign.
			controller.pause().stop().restart().resume();
			waitFor("the list again", () -> ReflectionHelpers.getField(live, "itemsList") != first && visibleList(R.id.media_list) != null);
			answer(path);
		}
		runFor(1000);
		// Only the fresh first page of 10 is kept; the held page answered afterwards is dropped.
		assertEquals(10, items(live));
		scrollToEnd(visibleList(R.id.media_list), live, 15);
	}

	@Test
	public void liveListMarksTheFirstWhenOnAirPagesAndOpensThePopup() throws Exception {
		moreItems();
		launch();
		waitFor("live flag", () -> DataCacheManager.getInstance().isLiveOnAir());
		LiveFragment live = showLive();
		waitFor("live list", () -> visibleList(R.id.media_list) != null);
		ListView list = visibleList(R.id.media_list);
		ListAdapter rows = list.getAdapter();
		// 10 items, 3 banners and the loader.
		assertEquals(10 + 3 + 1, rows.getCount());
		// Only the first row shows the live label while on air.
		assertEquals(View.VISIBLE, rows.getView(0, null, list).findViewById(R.id.live_label).getVisibility());
		assertEquals(View.INVISIBLE, rows.getView(1, null, list).findViewById(R.id.live_label).getVisibility());
		waitFor("bottom banner", () -> bottomBanner() != null);
		tapLinkNoAppOpens(bottomBanner());
		scrollToEnd(list, live, 15);
		scrollDown(list);
		// The page after the last brings nothing, so currentPage stays 1.
		assertEquals("an empty page is not counted", 1, stoppedPage(live));
		assertEquals(2, pageAskedByAScroll(list, live));
		// A failed page is not counted either, so the next scroll asks for page 2 again.
		assertEquals("a failed page is not counted", 2, pageAskedByAScroll(list, live));

		click(list, 1);
		waitFor("popup", this::popupShown);
		assertEquals("Diretta dal circuito", text(root(), R.id.video_popup_title_label));
	}

	@Test
	public void aVideoPopupKeepsHttpsSourcesAndOneEmbedAcrossARestart() {
		launch();
		PostVideoContent video = new PostVideoContent();
		video.setTitle("Sicuro");
		video.setProvider("youtube");
		video.setTimestamp("1400000000");
		// The iframe has an https source and the script a protocol-relative one.
		video.setHtmlBody("<iframe width=\"560\" height=\"315\" src=\"https://host/embed/1\"></iframe><script src=\"//host/p.js\"></script>");
		NavigationManager.getInstance().showVideoPopup(video);
		waitFor("popup", this::popupShown);
		ViewGroup embeds = (ViewGroup) activity.findViewById(R.id.video_popup_embed_container);
		WebView embed = (WebView) embeds.getChildAt(0);
		Object loaded = shadowOf(embed).getLastLoadDataWithBaseURL();
		assertTrue(shadowOf(embed).getLastLoadDataWithBaseURL().data.contains("src=\"https://host/embed/1\""));
		// The https source stays as it is, while the protocol-relative one becomes http.
		assertTrue(shadowOf(embed).getLastLoadDataWithBaseURL().data.contains("src=\"http://host/p.js\""));

		controller.pause().stop().start().resume();
		// Waits until the restart either adds a second embed or reloads the first; either way only
		// one embed must be left.
		waitFor("the popup laid out again", () -> embeds.getChildCount() > 1 || shadowOf(embed).getLastLoadDataWithBaseURL() != loaded);
		assertEquals(1, embeds.getChildCount());
	}

	@Test
	public void aVideoPopupClosesWhenItsVideoFailsAndIgnoresOneThatArrivesAfterBack() throws Exception {
		launch();
		try (ServerSocket slow = new ServerSocket(0)) {
			// A 10 ms accept timeout lets waitFor poll for the popup's request; the IOException on
			// timeout means no request yet.
			slow.setSoTimeout(10);
			NavigationManager.getInstance().showVideoPopup("http://localhost:" + slow.getLocalPort() + "/videos/1");
			waitFor("the video request", () -> {
				try {
					return (taken = slow.accept()) != null;
				} catch (IOException e) {
					return false;
				}
			});
			// Back closes the popup while its video request is still held.
			activity.onBackPressed();
			idle();
			assertNull(fragment("video_popup"));
			answer("/videos/1");
			// Waits until no AsyncTask runs, so the late reply has been handled before the popup
			// is checked again.
			waitFor("the late video", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
			idle();
		}
		assertNull(fragment("video_popup"));

		server.stop();
		NavigationManager.getInstance().showVideoPopup(server.getBaseURL() + "/videos/1");
		// Runs the pending commit at once, so the popup can be seen before the failed load closes
		// it.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(fragment("video_popup"));
		waitFor("the popup to close", () -> fragment("video_popup") == null);
	}
}
