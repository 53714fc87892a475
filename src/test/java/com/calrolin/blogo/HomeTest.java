/*
 * Drives MainActivity under Robolectric against the stub server held in the inherited server
 * field, checking the home screen end to end. Each test calls launch or builds the activity step
 * by step, idles the main looper after each action and reads the outcome back through fragment
 * tags, views and private fields. Walkthrough overlays show under the tag wt unless
 * skipWalkthroughs runs before launch, so tests that are not about walkthroughs call it first.
 * Some tests stop the server, restart it with changed data or point WSManager at a socket that
 * never answers, to see how the screens behave when requests fail or stay open.
 */
package com.calrolin.blogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.model.Channel;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.blogo.blogo.R;

/** Start, channel pager, main menu, walkthroughs, Back and interstitial ads. */
public class HomeTest extends AppTestCase {

	@Test
	public void startShowsEveryKindOfRowAndEachWalkthroughOnlyOnce() {
		// Walkthroughs are not skipped here, so this first start must show one.
		launch();
		assertNotNull(fragment("wt"));
		// The set keeps one entry per distinct view type over every row, so a size of 7 means the
		// first page of the stub data yields each of the seven row kinds at least once.
		ListAdapter rows = visibleList(R.id.channel_list_view).getAdapter();
		Set<Integer> kinds = new HashSet<Integer>();
		for (int i = 0; i < rows.getCount(); i++)
			kinds.add(rows.getItemViewType(i));
		assertEquals("header, normal, flipped, gallery, video, loader and banner rows", 7, kinds.size());
		assertTrue(activity.findViewById(R.id.nav_blogo_title).isShown());

		// Once tapped, the home walkthrough must stay away, also in the fresh activity that the
		// second launch builds.
		tapWalkthrough();
		assertNull(fragment("wt"));

		launch();
		assertNull(fragment("wt"));
		ListView posts = visibleList(R.id.channel_list_view);
		// Row 1 opens a post, whose first opening shows its own walkthrough; Back removes only
		// that overlay and leaves the post pager under it.
		posts.performItemClick(posts.getChildAt(1), 1, 0);
		idle();
		assertNotNull("post walkthrough", fragment("wt"));
		activity.onBackPressed();
		idle();
		assertNull(fragment("wt"));
		assertNotNull(fragment("post_pager"));
	}

	@Test
	public void swipingShowsEachChannelNameAndTheLastWrapsToTheFirst() throws Exception {
		// Walkthroughs are skipped so that no overlay lies over the pager while the pages are set.
		skipWalkthroughs();
		launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.channel_pager);
		ArrayList<Channel> channels = DataCacheManager.getInstance().getChannels(true);
		TextView title = (TextView) activity.findViewById(R.id.nav_channel_title_label);
		// Page p shows channel p - 1, because page 0 and page size + 1 are wrap pages around the
		// real ones. The loop starts at 2 because page 1 holds the first channel, which shows no
		// title. With 4 channels, pages 2 to 4 show the names of channels 1 to 3 in upper case.
		for (int page = 2; page <= channels.size(); page++) {
			pager.setCurrentItem(page, false);
			idle();
			assertEquals(channels.get(page - 1).getName().toUpperCase(), title.getText().toString());
			assertTrue(title.isShown());
		}
		// The wrap page size + 1 jumps back to page 1 only when the scroll state turns idle, so
		// the test reports that state by hand to the listener read from the pager's private field.
		pager.setCurrentItem(channels.size() + 1, false);
		ViewPager.OnPageChangeListener listener = ReflectionHelpers.getField(pager, "mOnPageChangeListener");
		listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertFalse("blogo has no title", title.isShown());
	}

	@Test
	public void menuOpensClosesAndItsRowsOpenTheirScreens() {
		skipWalkthroughs();
		launch();
		// The flag is cleared so that the wait below can only pass if opening the menu sets it
		// again.
		DataCacheManager.getInstance().setLiveOnAir(false);
		activity.findViewById(R.id.nav_menu_button).performClick();
		idle();
		assertNotNull(fragment("menu_fragment"));
		waitFor("live flag", () -> DataCacheManager.getInstance().isLiveOnAir());
		// The menu key closes the menu that the button opened.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		assertNull(fragment("menu_fragment"));

		// Index 0 is unused so that each array is indexed by the menu row itself. Rows 1 and 2
		// share the media_list tag and differ only by title.
		String[] titles = { null, "FOTO", "VIDEO", "PREFERITI" };
		String[] tags = { null, "media_list", "media_list", "favourite_list" };
		for (int row = 1; row <= 3; row++) {
			clickMenuRow(row);
			assertNotNull(fragment(tags[row]));
			assertEquals(titles[row], ((TextView) activity.findViewById(R.id.nav_main_title_label)).getText().toString());
			assertNull(fragment("menu_fragment"));
		}
		ArrayList<Channel> channels = DataCacheManager.getInstance().getChannels(true);
		// Channel rows start at menu row 4, so 4 + size - 1 is the last channel, and the pager it
		// opens must sit on the zero-based index size - 1.
		clickMenuRow(4 + channels.size() - 1);
		waitFor("the last channel's pager", () -> fragment("channel_viewer") != null && fragment("channel_viewer").getView() != null);
		assertEquals(channels.size() - 1, ((com.calrolin.blogo.fragments.ChannelPagerFragment) fragment("channel_viewer")).getCurrentPage());
	}

	private void tapWalkthrough() {
		// Clicks the view that find returns among those in the walkthrough that have a click
		// listener, then idles so the dismissal is committed.
		find(fragment("wt").getView(), View::hasOnClickListeners).performClick();
		idle();
	}

	@Test
	public void backClosesOneLayerPerPressThenLeaves() {
		// No skip: the home walkthrough is dismissed first, so the menu's own walkthrough is the
		// one shown when the menu opens.
		launch();
		tapWalkthrough();
		activity.findViewById(R.id.nav_menu_button).performClick();
		idle();
		assertNotNull("menu walkthrough", fragment("wt"));
		// Each Back removes only the top layer: first the walkthrough, then the menu, and only the
		// third press finishes the activity.
		activity.onBackPressed();
		idle();
		assertNull(fragment("wt"));
		assertNotNull(fragment("menu_fragment"));
		activity.onBackPressed();
		idle();
		assertNull(fragment("menu_fragment"));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void everyNSwipesAnInterstitialShowsWithItsCloseButtonAndAnEmptyOrUnreachableOneClosesItself() throws Exception {
		skipWalkthroughs();
		launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.channel_pager);
		// Only the first two channels, on pages 1 and 2, get a frequency of 2. The first page
		// change, to page 2, shows nothing; the second, back to page 1, must show the
		// interstitial.
		for (Channel channel : DataCacheManager.getInstance().getChannels(true).subList(0, 2)) {
			channel.getAdvInfo().setInterstitialFrequency(2);
			channel.getAdvInfo().setInterstitialURL(server.getBaseURL() + "/adv/bottom.html");
		}
		pager.setCurrentItem(2, false);
		idle();
		assertNull(fragment("adv_frag"));
		pager.setCurrentItem(1, false);
		waitFor("interstitial", () -> fragment("adv_frag") != null && fragment("adv_frag").getView() != null);

		View ad = fragment("adv_frag").getView();
		WebView webView = (WebView) ad.findViewById(R.id.adv_webview);
		waitFor("ad page", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		// Finishing the page by hand makes the client load a URL that calls checkViewSize, and the
		// test then plays the page's part by invoking that interface method reflectively with 250.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("checkViewSize"));
		Object pageInterface = shadowOf(webView).getJavascriptInterface("AdvInterface");
		Method checkViewSize = pageInterface.getClass().getDeclaredMethod("checkViewSize", int.class);
		checkViewSize.setAccessible(true);
		// Threads alive before the size report are noted, so that the loop below checks only Timer
		// threads that the ad starts.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		checkViewSize.invoke(pageInterface, 250);
		idle();
		// Once the size is reported the ad shows, but its close button stays hidden until a timer
		// reveals it.
		assertTrue(ad.findViewById(R.id.adv_container).isShown());
		assertFalse(ad.findViewById(R.id.adv_close_button).isShown());
		waitFor("close button after 3 s", () -> ad.findViewById(R.id.adv_close_button).isShown());
		// java.util.Timer names its threads Timer-N. Each new one must end within a one-second
		// join, which holds only if the ad cancels its timer once the button shows.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-") && !threads.contains(thread)) {
				thread.join(1000);
				assertFalse("the timer's thread ends once the button shows", thread.isAlive());
			}
		ad.findViewById(R.id.adv_close_button).performClick();
		idle();
		assertNull(fragment("adv_frag"));
		checkViewSize.invoke(pageInterface, 250); // a late report of the closed ad changes nothing

		// A one-element array lets the lambda count. Each ad shown or closed is one back-stack
		// change, so 2 means an ad came and went, and 4 means a second one did too.
		int[] backStackChanges = { 0 };
		activity.getSupportFragmentManager().addOnBackStackChangedListener(() -> backStackChanges[0]++);
		NavigationManager.getInstance().showIntestitialAdv(server.getBaseURL() + "/adv/interstitial.html", false);
		waitFor("1-pixel ad to show and close itself", () -> backStackChanges[0] == 2 && fragment("adv_frag") == null);

		// With the server stopped the ad page can't download, and the ad must still close itself.
		server.stop();
		NavigationManager.getInstance().showIntestitialAdv(server.getBaseURL() + "/adv/interstitial.html", false);
		waitFor("an ad that can't download to close itself", () -> backStackChanges[0] == 4 && fragment("adv_frag") == null);
	}

	@Test
	public void theIntroPageShowsOnceWhenTheFirstPostsLoad() throws Exception {
		JSONObject data = stubData();
		data.getJSONObject("adv").put("intro_page_url", "${base}/adv/interstitial.html");
		// The intro page URL goes into the stub data before the server restarts, so the app reads
		// it with the first posts.
		restartServer(data);
		skipWalkthroughs();
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
		int[] backStackChanges = { 0 };
		// The listener is added after create but before start, so the back-stack change made when
		// the intro page shows is counted.
		activity.getSupportFragmentManager().addOnBackStackChangedListener(() -> backStackChanges[0]++);
		controller.start().postCreate(null).resume().visible();
		waitFor("the intro page, which closes itself", () -> backStackChanges[0] == 2 && fragment("adv_frag") == null);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.channel_pager);
		// Loading the fourth channel's posts brings a second set of ad info; the count must stay
		// at 2, so the intro page shows only once.
		pager.setCurrentItem(3, false);
		waitFor("the fourth channel's posts", () -> DataCacheManager.getInstance().getChannels(true).get(3).getAdvInfo() != null);
		idle();
		assertEquals("no second intro page", 2, backStackChanges[0]);
	}

	@Test
	public void withTheServerDownThePagerShowsTheSavedChannels() {
		skipWalkthroughs();
		launch();
		// The first launch fills the cache with the channel list; the second activity is built
		// after the server stops, so it can only read them from there.
		int channels = DataCacheManager.getInstance().getChannels(true).size();
		server.stop();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor("channels from the cache", () -> {
			ViewPager pager = (ViewPager) activity.findViewById(R.id.channel_pager);
			// The adapter counts two wrap pages besides the channels.
			return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == channels + 2;
		});
		assertEquals("Tecnologia", DataCacheManager.getInstance().getChannels(true).get(1).getName());
		// their posts can't come: each page's spinner gives way to the error (the pages fail one by one)
		waitFor("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Errore di connessione"));
		waitFor("no spinner left", () -> find(root(), v -> v.getId() == R.id.channel_activity_indicator && v.isShown()) == null);
	}

	@Test
	public void aPagerLeftBeforeTheChannelsComeIsNoLongerTold() throws Exception {
		skipWalkthroughs();
		// A one-element array lets the observer lambda flag that it was told.
		boolean[] told = { false };
		// a server that takes the requests and never answers; closing it fails them
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty(WSManager.SERVER_PROPERTY, "http://localhost:" + silent.getLocalPort());
			// The activity is destroyed before any channel list arrives. The observer is added
			// afterwards, and closing the socket at the end of the try block fails the pending
			// request; the idle then runs whatever that failure posts to the main looper.
			Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
			DataCacheManager.getInstance().addObserver((o, arg) -> told[0] = true);
		}
		waitFor("the failed channel list", () -> told[0]);
		idle();
	}

	@Test
	public void aListBannerFinishingTwiceAndALinkNoAppOpensLeaveTheListAsItIs() {
		skipWalkthroughs();
		launch();
		ListView list = visibleList(R.id.channel_list_view);
		ListAdapter rows = list.getAdapter();
		int row = 0;
		// Walks to the first row of view type 6; building its view fills the adapter's private
		// banners list that the next line reads.
		while (rows.getItemViewType(row) != 6)
			row++;
		rows.getView(row, null, list);
		WebView banner = ((ArrayList<WebView>) ReflectionHelpers.getField(rows, "banners")).get(0);
		waitFor("banner page", () -> shadowOf(banner).getLastLoadDataWithBaseURL() != null);
		WebViewClient client = shadowOf(banner).getWebViewClient();
		// The page finishing twice must leave the banner in its row.
		client.onPageFinished(banner, null);
		client.onPageFinished(banner, null);
		assertNotNull(banner.getParent());
		// With checkActivities on, the shadow application throws when no activity handles an
		// intent; the link must still be taken as handled and leave the activity running.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(banner, "nessunaapp://offerta"));
		assertFalse(activity.isFinishing());
	}
}
