/*
 * Robolectric tests for the settings screen (text size, notifications, terms and guide links), for
 * channel and blog settings (remove, re-add, reorder, blog ticks) and for push notifications that
 * open a post. Before each test, freshProcess clears the DataCacheManager singleton, and tests
 * that simulate a restart destroy the activity, call it again and launch. Helpers tap only views
 * that are shown and enabled, then advance the main looper by 500 ms, so animations and posted
 * work settle before the next assertion. rows() turns a channel settings list into a compact
 * string that is compared with menuChannels() and the channel title shown after a menu tap.
 * device() reads the registration the stub server received.
 */
package com.calrolin.blogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.fragments.NavigationBarFragment;
import com.calrolin.blogo.ws.model.MediaGallery;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import it.blogo.blogo.R;

/** Settings, channel and blog settings, push notifications. */
public class SettingsPushTest extends AppTestCase {

	/** A fresh process: no DataCacheManager left from an earlier test. */
	@Before
	public void freshProcess() {
		// Setting the private static instance to null makes the next getInstance build a new cache
		// manager, as after a process restart.
		ReflectionHelpers.setStaticField(DataCacheManager.class, "instance", null);
		skipWalkthroughs();
	}

	private void tap(View view) {
		// Failing on a hidden or disabled view keeps a click from silently reaching something the
		// user could not tap.
		assertTrue(view.isShown() && view.isEnabled());
		view.performClick();
		// Advances the paused main looper's clock by 500 ms, running tasks posted with delays
		// inside that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private View shown(int id) {
		// Some ids occur in several inflated layouts at once, so the first shown match is taken.
		return find(root(), v -> v.getId() == id && v.isShown());
	}

	private void tap(int id) {
		tap(shown(id));
	}

	/** A view of the header shown on top in the navigation bar. */
	private View header(int id) {
		// The close and edit buttons and the header title live in the custom view the bar shows on
		// top, not in the settings fragments.
		return ((NavigationBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_bar)).getVisibleCustomView().findViewById(id);
	}

	private void back() {
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void waitForFragment(String tag) {
		// Waits for the fragment to be resumed, not merely added, before its views are tapped.
		waitFor(tag, () -> fragment(tag) != null && fragment(tag).isResumed());
	}

	private void openSettings() {
		// The settings button is reached through the menu, so the menu button is tapped only when
		// menu_fragment is absent.
		if (fragment("menu_fragment") == null)
			tap(R.id.nav_menu_button);
		tap(R.id.nav_settings_button);
		waitForFragment("settings");
	}

	private void openChannelSettings() {
		openSettings();
		tap(R.id.settings_canali_button);
		waitForFragment("channels_settings");
	}

	/** Opens the channel settings in edit mode. */
	private void editChannelSettings() {
		openChannelSettings();
		tap(header(R.id.settings_edit));
	}

	/** Closes the channel settings and the settings, back to the open menu. */
	private void closeChannelSettings() {
		// The first close leaves channel settings and the second leaves settings, which leaves the
		// menu open.
		tap(header(R.id.close_button));
		tap(header(R.id.close_button));
	}

	/** The device as the stub server stored it, once the app has registered. */
	private JSONObject device() {
		// Polls until the stub server holds a device under the id DataCacheManager reports, then
		// reads it again for the caller.
		waitFor("registration", () -> server.getDevice(DataCacheManager.getInstance().getNotificationDeviceID()) != null);
		return server.getDevice(DataCacheManager.getInstance().getNotificationDeviceID());
	}

	/** The rows of a channel settings list: name, then ^ and v for the arrows shown in edit mode. */
	private String rows(int listID) {
		// Example: "Blogo Tecnologiav Motori^v Cucina^" means Blogo has no arrows, the first
		// movable channel only a down arrow, the middle one both and the last only an up arrow; in
		// view mode only the names appear.
		ViewGroup list = (ViewGroup) activity.findViewById(listID);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			text.append(i > 0 ? " " : "").append(((TextView) row.findViewById(R.id.channel_name)).getText());
			if (row.findViewById(R.id.edit_field).isShown()) {
				text.append(row.findViewById(R.id.arrow_up).getVisibility() == View.VISIBLE ? "^" : "");
				text.append(row.findViewById(R.id.arrow_down).getVisibility() == View.VISIBLE ? "v" : "");
			}
		}
		return text.toString();
	}

	private View row(String channel) {
		// Finds the TextView whose text equals the channel name and returns its parent row, where
		// the delete and arrow buttons are.
		return (View) find(fragment("channels_settings").getView(),
				v -> v.getId() == R.id.channel_name && ((TextView) v).getText().toString().equals(channel)).getParent();
	}

	/** Taps this row of the open main menu. */
	private void tapOpenMenuRow(int row) {
		ListView menu = visibleList(R.id.menu_list);
		menu.performItemClick(menu.getChildAt(row), row, row);
		idle();
	}

	/** The stub data with a fifth channel, Viaggi. */
	private static JSONObject dataWithViaggi() throws Exception {
		// The Viaggi channel, with one blog, is appended after the stub data's four channels.
		JSONObject data = stubData();
		data.getJSONArray("channels").put(new JSONObject().put("name", "Viaggi").put("slug", "viaggi")
				.put("blogs", new JSONArray().put(new JSONObject().put("name", "Viaggi Blog").put("slug", "viaggiblog"))));
		return data;
	}

	/** The channel rows of the open main menu. */
	private String menuChannels() {
		ListView menu = visibleList(R.id.menu_list);
		StringBuilder text = new StringBuilder();
		// Channel entries start at adapter position 5, as tapOpenMenuRow(5) opening the first
		// channel shows; getView builds each row afresh, so rows scrolled out of the list are read
		// too.
		for (int i = 5; i < menu.getAdapter().getCount(); i++)
			text.append(i > 5 ? " " : "").append(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.menu_label)).getText());
		return text.toString();
	}

	@Test
	public void settingsChangeTextSizeAndNotificationsOpenTermsAndGuideAndClose() throws Exception {
		launch();
		// After the first registration the server holds notifications as off.
		assertFalse(device().getBoolean("enabled"));
		openSettings();
		assertTrue(shown(R.id.settings_no_zoom_button).isSelected());
		tap(R.id.settings_zoom_button);
		assertTrue(shown(R.id.settings_zoom_button).isSelected());
		assertFalse(shown(R.id.settings_no_zoom_button).isSelected());

		tap(R.id.settings_notifiche_checkbox);
		// Ticking the box sends the registration again, and the wait polls until the server stores
		// enabled.
		waitFor("notifications on at the server", () -> device().optBoolean("enabled"));
		assertTrue(DataCacheManager.getInstance().isNotificationEnabled());

		tap(R.id.settings_condizioni_button);
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertTrue(terms.getDataString().endsWith("/condizioni"));
		tap(R.id.settings_guida_button);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/guida"));

		tap(header(R.id.close_button));
		assertNull(fragment("settings"));
		assertNotNull("the menu stays open behind", visibleList(R.id.menu_list));
		openSettings();
		assertTrue("the choice is kept", shown(R.id.settings_zoom_button).isSelected());
		assertTrue(((CheckBox) shown(R.id.settings_notifiche_checkbox)).isChecked());
		// Back first closes settings and then the menu.
		back();
		assertNull(fragment("settings"));
		back();
		assertNull(visibleList(R.id.menu_list));

		// post text follows
		ListView list = visibleList(R.id.channel_list_view);
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor("post", () -> shown(R.id.post_detail_title) != null && ((TextView) shown(R.id.post_detail_title)).getText().length() > 0);
		float density = activity.getResources().getDisplayMetrics().scaledDensity;
		// After choosing the zoom option, the post title is 24 sp, which is 24 × scaledDensity
		// pixels, within 0.01.
		assertEquals(24 * density, ((TextView) shown(R.id.post_detail_title)).getTextSize(), 0.01);
	}

	@Test
	public void channelSettingsRemoveAddAndMoveChannelsForMenuAndPagerAlsoAfterARestart() throws Exception {
		launch();
		// Waits for the first registration to reach the server before any channel changes.
		device();
		openChannelSettings();
		assertEquals("Blogo Tecnologia Motori Cucina", rows(R.id.active_channels));
		assertEquals("", rows(R.id.non_active_channels));
		tap(header(R.id.settings_edit));
		assertEquals("Done", ((TextView) header(R.id.settings_edit)).getText().toString());
		assertEquals("Blogo Tecnologiav Motori^v Cucina^", rows(R.id.active_channels));
		// Deleting an active channel moves it to the non-active list, and the arrows of the rows
		// left are recomputed.
		tap(row("Tecnologia").findViewById(R.id.delete));
		assertEquals("Blogo Motoriv Cucina^", rows(R.id.active_channels));
		assertEquals("Tecnologia", rows(R.id.non_active_channels));
		tap(row("Cucina").findViewById(R.id.arrow_up));
		assertEquals("Blogo Cucinav Motori^", rows(R.id.active_channels));
		// Delete on a non-active row adds it back at the end of the active list.
		tap(row("Tecnologia").findViewById(R.id.delete));
		assertEquals("Blogo Cucinav Motori^v Tecnologia^", rows(R.id.active_channels));
		tap(header(R.id.settings_edit));
		assertEquals("Edit", ((TextView) header(R.id.settings_edit)).getText().toString());

		tap(row("Cucina"));
		waitForFragment("blogs_settings");
		assertEquals("Cucina", ((TextView) header(R.id.settings_header_title)).getText().toString());
		// Turning off notifications for Cucina must leave its slug out of the registration sent
		// when channel settings close, which then lists 3 channels.
		tap(R.id.notifiche_cb);
		back();
		assertNull(fragment("blogs_settings"));
		tap(header(R.id.close_button));
		waitFor("registration sent again", () -> device().optJSONArray("channels").length() == 3);
		assertFalse(device().toString().contains("cucina"));
		tap(header(R.id.close_button));
		assertEquals("Cucina Motori Tecnologia", menuChannels());
		tapOpenMenuRow(5);
		// Row 5 is the first channel in the new order, and its title shows in upper case.
		assertEquals("CUCINA", ((TextView) shown(R.id.nav_channel_title_label)).getText().toString());

		// a restart keeps the order, and the arrows then move the channels they are on
		controller.pause().stop().destroy();
		freshProcess();
		launch();
		editChannelSettings();
		assertEquals("Blogo Cucinav Motori^v Tecnologia^", rows(R.id.active_channels));
		// Each tap on the up arrow swaps Tecnologia with the channel above it: first Motori, then
		// Cucina.
		tap(row("Tecnologia").findViewById(R.id.arrow_up));
		assertEquals("Blogo Cucinav Tecnologia^v Motori^", rows(R.id.active_channels));
		tap(row("Tecnologia").findViewById(R.id.arrow_up));
		assertEquals("Blogo Tecnologiav Cucina^v Motori^", rows(R.id.active_channels));
		closeChannelSettings();
		assertEquals("Tecnologia Cucina Motori", menuChannels());
	}

	@Test
	public void removingTheLastChannelOrMovingOneOfTwoLeavesNoArrowPastTheEnds() throws Exception {
		launch();
		editChannelSettings();
		tap(row("Cucina").findViewById(R.id.delete));
		assertEquals("Blogo Tecnologiav Motori^", rows(R.id.active_channels));
		tap(row("Tecnologia").findViewById(R.id.delete));
		// With only one movable channel left, neither arrow shows.
		assertEquals("Blogo Motori", rows(R.id.active_channels));
		tap(row("Cucina").findViewById(R.id.delete));
		assertEquals("Blogo Motoriv Cucina^", rows(R.id.active_channels));
		// Re-added Cucina goes last, and Motori's down arrow swaps the two.
		tap(row("Motori").findViewById(R.id.arrow_down));
		assertEquals("Blogo Cucinav Motori^", rows(R.id.active_channels));
		closeChannelSettings();
		assertEquals("Cucina Motori", menuChannels());
	}

	@Test
	public void aChannelAddedBackAfterSeveralRemovalsIsLastInSettingsMenuAndPager() throws Exception {
		restartServer(dataWithViaggi());
		launch();
		editChannelSettings();
		// Removing Cucina, Motori and Viaggi and then re-adding Motori leaves Tecnologia followed
		// by Motori.
		tap(row("Cucina").findViewById(R.id.delete));
		tap(row("Motori").findViewById(R.id.delete));
		tap(row("Viaggi").findViewById(R.id.delete));
		tap(row("Motori").findViewById(R.id.delete));
		assertEquals("Blogo Tecnologiav Motori^", rows(R.id.active_channels));
		closeChannelSettings();
		assertEquals("Tecnologia Motori", menuChannels());
		// Row 6 is the second channel, Motori.
		tapOpenMenuRow(6);
		assertEquals("MOTORI", ((TextView) shown(R.id.nav_channel_title_label)).getText().toString());

		controller.pause().stop().destroy();
		freshProcess();
		launch();
		editChannelSettings();
		// After a restart the removed channels stay removed, even though the server still lists
		// them.
		assertEquals("Blogo Tecnologiav Motori^", rows(R.id.active_channels));
		tap(row("Motori").findViewById(R.id.arrow_up));
		assertEquals("Blogo Motoriv Tecnologia^", rows(R.id.active_channels));
		closeChannelSettings();
		assertEquals("Motori Tecnologia", menuChannels());
	}

	@Test
	public void aChannelTheServerAddsAfterTheFirstRunIsLastInSettingsMenuAndPager() throws Exception {
		launch();
		controller.pause().stop().destroy();
		restartServer(dataWithViaggi());
		freshProcess();
		launch();
		editChannelSettings();
		// A channel that first appears after a restart goes after the channels already known.
		assertEquals("Blogo Tecnologiav Motori^v Cucina^v Viaggi^", rows(R.id.active_channels));
		tap(row("Viaggi").findViewById(R.id.arrow_up));
		assertEquals("Blogo Tecnologiav Motori^v Viaggi^v Cucina^", rows(R.id.active_channels));
		closeChannelSettings();
		assertEquals("Tecnologia Motori Viaggi Cucina", menuChannels());
		// Row 7 is the third channel, now Viaggi.
		tapOpenMenuRow(7);
		assertEquals("VIAGGI", ((TextView) shown(R.id.nav_channel_title_label)).getText().toString());
	}

	/** Opens Foto (1) or Video (2) from the menu and returns the titles the server listed. */
	private String mediaTitles(int menuRow) {
		clickMenuRow(menuRow);
		waitFor("media list", () -> visibleList(R.id.media_list) != null);
		StringBuilder titles = new StringBuilder();
		// Reads the fragment's private itemsList by reflection, so the titles are all that the
		// server returned, not just the visible rows.
		for (MediaGallery item : ReflectionHelpers.<ArrayList<MediaGallery>>getField(fragment("media_list"), "itemsList"))
			titles.append(titles.length() > 0 ? ", " : "").append(item.getTitle());
		return titles.toString();
	}

	@Test
	public void blogsOfAChannelAreTickedTheLastStaysAndFotoAndVideoListOnlyThose() throws Exception {
		launch();
		openChannelSettings();
		tap(row("Tecnologia"));
		waitForFragment("blogs_settings");
		ViewGroup blogs = (ViewGroup) shown(R.id.blogs);
		CheckBox gadget = (CheckBox) blogs.getChildAt(0).findViewById(R.id.blog_cb);
		CheckBox mobile = (CheckBox) blogs.getChildAt(1).findViewById(R.id.blog_cb);
		assertEquals("Mobile Blog", ((TextView) blogs.getChildAt(1).findViewById(R.id.blog_name)).getText().toString());
		assertTrue(gadget.isChecked() && mobile.isChecked());
		tap(mobile);
		// Mobile Blog is unticked first, so Gadget Blog is then the last ticked blog and refuses
		// to untick.
		tap(gadget);
		assertFalse(mobile.isChecked());
		assertTrue("the last blog can't be unticked", gadget.isChecked());
		assertTrue(((CheckBox) shown(R.id.notifiche_cb)).isChecked());
		tap(R.id.notifiche_cb);
		// The per-channel notification flag is kept in DataCacheManager under the channel slug.
		assertFalse(DataCacheManager.getInstance().isNotificationEnabled("tecnologia"));
		tap(header(R.id.close_button));
		closeChannelSettings();

		tapOpenMenuRow(5);
		// Foto and Video for Tecnologia are fetched after Mobile Blog was unticked, so the
		// expected titles are those of the blog still ticked.
		assertEquals("Il nuovo tablet in foto, Fiera dell'elettronica, Cuffie a confronto", mediaTitles(1));
		assertEquals("Tecnologia", ((TextView) shown(R.id.menu_label)).getText().toString());
		assertEquals("Unboxing del tablet", mediaTitles(2));
	}

	/** Delivers a push message to the receiver, runs the service it starts and returns the notification. */
	private Notification pushPost101() {
		// A push message in the form the receiver expects: the RECEIVE action, the app category,
		// and extras holding the alert text, the slugs and the post id as a string.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("it.blogo.blogo")
				.putExtra("alert", "Il tablet alla prova").putExtra("channel_slug", "tecnologia")
				.putExtra("blog_slug", "gadgetblog").putExtra("post_id", "101");
		context().sendBroadcast(message);
		idle();
		// The receiver starts GcmIntentService, which Robolectric only records; building it and
		// calling handleIntent runs its work on the test thread.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		// The first notification posted is taken as the one the message produced.
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
	}

	@Test
	public void aPushMessageNotifiesAndItsTapOpensThePostOverItsChannel() throws Exception {
		Notification notification = pushPost101();
		assertEquals("Blogo", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Il tablet alla prova", notification.extras.getString(Notification.EXTRA_TEXT));
		// The intent kept inside the notification's PendingIntent is what a tap would deliver.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

		// the app starts from the tap
		controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
		activity = controller.get();
		waitFor("notified post", () -> shown(R.id.post_detail_title) != null);
		assertEquals("Il nuovo tablet alla prova", ((TextView) shown(R.id.post_detail_title)).getText().toString());
		// The channel pager is moved to page 2, the page of the post's channel.
		assertEquals("pager on Tecnologia", 2, ((ViewPager) activity.findViewById(R.id.channel_pager)).getCurrentItem());

		tap(R.id.post_detail_comment_button);
		waitFor("comments", () -> visibleList(R.id.comments_list_view) != null);
		back();
		assertNull(fragment("comment_list"));
		tap(R.id.post_detail_favourite_button);
		assertTrue(FavouriteManager.isFavourite(activity, 101));
		tap(R.id.post_detail_share_button);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String permalink = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(permalink.endsWith("/p/101"));
		tap(find(fragment("post_detail_notification").getView(), v -> v.getId() == R.id.share_twitter_button && v.isShown()));
		// Here the expected tweet URL is built with Uri.encode, not by hand.
		assertEquals("https://twitter.com/intent/tweet?url=" + Uri.encode(server.getBaseURL() + "/g/1") + "&text=" + Uri.encode("Il nuovo tablet in foto"),
				shadowOf(activity).getNextStartedActivity().getDataString());
		back();
		waitFor("post closed", () -> fragment("post_detail_notification") == null);

		// the same tap while the app runs on another channel
		tap(R.id.nav_menu_button);
		tapOpenMenuRow(0);
		// Home, menu row 0, leaves the pager on page 1, so the move back to page 2 below comes
		// from the notification intent.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.channel_pager)).getCurrentItem());
		controller.newIntent(tap);
		waitFor("notified post", () -> shown(R.id.post_detail_title) != null);
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.channel_pager)).getCurrentItem());
		// Post 101 was saved above, so its star is already full.
		assertTrue("a saved post shows its star", shown(R.id.post_detail_favourite_button).isSelected());

		// and from a new start of the activity while the app's data stays loaded
		controller.pause().stop().destroy();
		// No freshProcess here: the DataCacheManager singleton and its loaded data survive the
		// activity's destruction.
		controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
		activity = controller.get();
		waitFor("notified post", () -> shown(R.id.post_detail_title) != null);
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.channel_pager)).getCurrentItem());
	}

	@Test
	public void backFromANotifiedPostOpenedOverFotoLeavesFotoAsItWas() throws Exception {
		launch();
		clickMenuRow(1);
		waitFor("media list", () -> visibleList(R.id.media_list) != null);
		// The tap arrives through newIntent while the Foto list is on screen.
		controller.newIntent(shadowOf(pushPost101().contentIntent).getSavedIntent());
		waitFor("notified post", () -> shown(R.id.post_detail_title) != null);
		back();
		waitFor("post closed", () -> fragment("post_detail_notification") == null);
		assertNotNull(visibleList(R.id.media_list));
		// After back, the Foto list and its upper-case title are still shown.
		assertEquals("FOTO", ((TextView) shown(R.id.nav_main_title_label)).getText().toString());
	}
}
