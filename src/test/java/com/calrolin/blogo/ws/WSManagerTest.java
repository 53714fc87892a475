/*
 * Integration tests of WSManager against a StubServer started on a free port for each test. The
 * server's base URL reaches WSManager through the SERVER_PROPERTY system property, and the
 * DataCacheManager singleton is reset before and after each test. Every request goes through call,
 * which hands WSManager a proxy listener that records the callback name and arguments. waitFor
 * pumps the main looper until a callback has arrived. The tests cover channels and their
 * preferences cache, posts, login with nonce-based comments, gallery filtering and paging, live
 * videos, device registration, and failures.
 */
package com.calrolin.blogo.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.Blog;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.blogo.ws.model.Comment;
import com.calrolin.blogo.ws.model.MediaGallery;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.blogo.ws.model.PostGalleryContent;
import com.calrolin.blogo.ws.model.User;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** WSManager against the stub server, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class WSManagerTest {

	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty(WSManager.SERVER_PROPERTY, server.getBaseURL());
		context = RuntimeEnvironment.getApplication();
		// Clears the static instance field by reflection so no DataCacheManager is left over from
		// another test.
		ReflectionHelpers.setStaticField(DataCacheManager.class, "instance", null);
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so later tests in the same JVM don't pick up a stopped server's address.
		System.clearProperty(WSManager.SERVER_PROPERTY);
		ReflectionHelpers.setStaticField(DataCacheManager.class, "instance", null);
	}

	@Test
	public void channelsLoadAndLeaveTheirCache() throws Exception {
		List<Channel> channels = (List<Channel>) call("channelsListDidLoad", ws -> ws.getChannelsList(context))[0];
		assertTrue(channels.size() >= 3);
		assertEquals("blogo", channels.get(0).getSlug());
		assertTrue(channels.get(1).getBlogs().size() >= 2);
		assertTrue(channels.get(1).getDownloadURL().startsWith(server.getBaseURL()));

		// The channels must also be stored as JSON under key list in the channels_cache
		// preferences, mirroring the returned objects: name, download_url, a non-empty logo, and
		// the nested blogs.blog entries.
		JSONArray cached = new JSONObject(context.getSharedPreferences("channels_cache", 0).getString("list", ""))
				.getJSONObject("channels").getJSONArray("channel");
		assertEquals(channels.size(), cached.length());
		JSONObject second = cached.getJSONObject(1);
		assertEquals(channels.get(1).getName(), second.getString("name"));
		assertEquals(channels.get(1).getDownloadURL(), second.getString("download_url"));
		assertFalse(second.getString("logo").isEmpty());
		assertEquals(channels.get(1).getBlogs().get(0).getSlug(),
				second.getJSONObject("blogs").getJSONArray("blog").getJSONObject(0).getString("slug"));
		// isLiveOnAir takes no context and answers through isLiveOnAirDidLoad with a Boolean that
		// must be true here.
		assertEquals(true, call("isLiveOnAirDidLoad", ws -> ws.isLiveOnAir())[0]);
	}

	@Test
	public void postsListAndOnePost() throws Exception {
		// getPostsList takes a full URL and reports two arguments: the posts and the list's
		// AdvInfo.
		Object[] list = call("postsListDidLoad", ws -> ws.getPostsList(server.getBaseURL() + "/channels/tecnologia/posts"));
		List<Post> posts = (List<Post>) list[0];
		AdvInfo adv = (AdvInfo) list[1];
		assertFalse(posts.isEmpty());
		assertTrue(adv.getInstreamFrequency() >= 1);
		assertTrue(adv.getBottomURL().startsWith(server.getBaseURL()));
		Post first = posts.get(0);
		assertEquals("Tecnologia", first.getCanale());
		assertTrue(first.getVideosCount() > 0 && first.containsVideos() && first.containsPhotos());
		assertEquals(adv, first.getAdvInfo());
		// The raw JSON wraps the post in a post object whose post_id matches getPostID.
		assertEquals(first.getPostID(), new JSONObject(first.getRawJSONPost()).getJSONObject("post").getInt("post_id"));

		Post post = (Post) call("postDidLoad", ws -> ws.getPost(first.getPostID(), first.getDowndloadURL()))[0];
		assertEquals(first.getTitle(), post.getTitle());
		assertEquals(first.getDowndloadURL(), post.getDowndloadURL());
		assertTrue(post.getPostContents().stream().anyMatch(c -> c instanceof PostGalleryContent));
		assertEquals(post.getTitle(), new JSONObject(post.getRawJSONPost()).getJSONObject("post").getString("post_title"));
		// from a push notification only the id is known
		Post pushed = (Post) call("postDidLoad", ws -> ws.getPost(post.getPostID(), null))[0];
		assertEquals(post.getTitle(), pushed.getTitle());
	}

	@Test
	public void commentWithLoginAndNonce() throws Exception {
		DataCacheManager dcm = DataCacheManager.createInstance(context);
		// Post 101 is loaded first because the nonce and comment calls need its blog domain and
		// slug.
		Post post = (Post) call("postDidLoad", ws -> ws.getPost(101, null))[0];
		String domain = post.getBlogDomain();
		// Before login the nonce request must fail; call lets an expected requestDidFail through
		// instead of turning it into an error.
		Exception refused = (Exception) call("requestDidFail", ws -> ws.getNonce(domain, null))[0];
		assertNotNull(refused.getMessage());

		assertNotNull(((Exception) call("requestDidFail", ws -> ws.login("mario", "wrong"))[0]).getMessage());
		// A wrong password fails, and the right one yields a User that keeps the credentials.
		// Login cookies then sit in DataCacheManager, and the nonce request that follows must
		// succeed where the first one was refused.
		User user = (User) call("userLoggedIn", ws -> ws.login("mario", "blogo2015"))[0];
		assertEquals("mario", user.getUsername());
		assertEquals("blogo2015", user.getPassword());
		assertFalse(dcm.getLoginCookies().isEmpty());

		// nonceDidLoad passes the nonce string and an Integer, which sendComment takes as its last
		// argument.
		Object[] nonce = call("nonceDidLoad", ws -> ws.getNonce(domain, null));
		Consumer<WSManager> send = ws -> ws.sendComment(domain, 101, "Ottima prova", (String) nonce[0], post.getSlug(), (Integer) nonce[1]);
		call("commentSentSuccessfully", send);
		assertNotNull(((Exception) call("requestDidFail", send)[0]).getMessage()); // a nonce is used once

		// With a Facebook id and token set on the logged user, the comment goes out with a null
		// nonce and 1 as the last argument.
		User fbUser = new User();
		fbUser.setFbUserID("4242");
		fbUser.setFbAccessToken("token");
		dcm.setLoggedUser(fbUser);
		call("commentSentSuccessfully", ws -> ws.sendComment(domain, 101, "Da Facebook", null, post.getSlug(), 1));

		// Newest first: the Facebook comment, then mario's. The post's comment count must grow by
		// exactly 2 and equal the number of listed comments.
		List<Comment> comments = (List<Comment>) call("commentsListDidLoad", ws -> ws.getCommentsList(post.getCommentsURL()))[0];
		assertEquals("Da Facebook", comments.get(0).getText());
		assertEquals("Ottima prova", comments.get(1).getText());
		assertEquals("mario", comments.get(1).getUserName());
		Post reloaded = (Post) call("postDidLoad", ws -> ws.getPost(101, null))[0];
		assertEquals(post.getCommentsCount() + 2, reloaded.getCommentsCount());
		assertEquals(reloaded.getCommentsCount(), comments.size());
	}

	@Test
	public void galleriesFilteredByActiveBlogsAndPaged() throws Exception {
		// Two blogs of the channel, of which only gadgetblog is active; every gallery returned
		// must come from Gadget Blog.
		ArrayList<Blog> blogs = new ArrayList<Blog>();
		for (String slug : new String[] { "gadgetblog", "mobileblog" }) {
			Blog blog = new Blog();
			blog.setSlug(slug);
			blog.setActive(slug.equals("gadgetblog"));
			blogs.add(blog);
		}
		List<MediaGallery> all = new ArrayList<MediaGallery>();
		// Pages 0 to 2 with a page size of 2. Each page holds at most 2 items and the three pages
		// hold 3 together, for example 2 + 1 + 0.
		for (int page = 0; page < 3; page++) {
			final int p = page;
			// The lambda needs an effectively final page number, hence p.
			Object[] result = call("galleriesListDidLoad", ws -> ws.getGalleriesList("tecnologia", p, 2, blogs));
			assertTrue(((AdvInfo) result[1]).getInstreamFrequency() >= 1);
			List<MediaGallery> items = (List<MediaGallery>) result[0];
			assertTrue(items.size() <= 2);
			all.addAll(items);
		}
		assertEquals(3, all.size());
		for (MediaGallery gallery : all)
			assertEquals("Gadget Blog", gallery.getBlog());
		// With channel home and a null blog list, one page of 10 must hold more than the three
		// filtered galleries.
		List<MediaGallery> home = (List<MediaGallery>) call("galleriesListDidLoad", ws -> ws.getGalleriesList("home", 0, 10, null))[0];
		assertTrue(home.size() > all.size());

		// The full gallery loaded from the list entry's download URL must keep its title and have
		// as many images as the entry's count.
		PostGalleryContent gallery = (PostGalleryContent) call("galleryDidLoad", ws -> ws.getGallery(all.get(0).getDownloadURL()))[0];
		assertEquals(all.get(0).getTitle(), gallery.getTitle());
		assertEquals(all.get(0).getImagesCount(), gallery.getImages().size());
		assertTrue(gallery.getImages().get(0).getLargeURL().startsWith(server.getBaseURL()));
	}

	@Test
	public void liveVideosCarryTheirVideo() throws Exception {
		// Live videos arrive through videosListDidLoad as MediaGallery items. Their video content
		// must carry a provider, a timestamp and an embed that points at the stub server.
		List<MediaGallery> live = (List<MediaGallery>) call("videosListDidLoad", ws -> ws.getLiveVideosList(0, 10))[0];
		assertFalse(live.isEmpty());
		assertNotNull(live.get(0).getVideoContent().getProvider());
		assertTrue(live.get(0).getVideoContent().getHtmlBody().contains(server.getBaseURL()));
		assertNotNull(live.get(0).getVideoContent().getTimestamp());
	}

	@Test
	public void deviceRegistrationSendsTheSwitchesAndKeepsTheId() throws Exception {
		DataCacheManager dcm = DataCacheManager.createInstance(context);
		// createInstance fills the channels asynchronously, so this waits for them before the
		// per-channel switches below are set.
		waitFor(() -> dcm.getChannels() != null);
		dcm.setNotificationEnabled(true);
		// Notifications are on overall but off for motori. The device record must list blogo and
		// cucina and leave out motori.
		dcm.setNotificationEnabled("motori", false);
		// No listener is given, so the test polls for the device id that DataCacheManager stores
		// instead of waiting on a callback.
		new WSManager(null).registerDeviceForNotification("reg-1");
		waitFor(() -> dcm.getNotificationDeviceID() != 0);

		// getDevice returns what the stub server recorded for that id: the reg_id, the enabled
		// flag and the channel list.
		JSONObject device = server.getDevice(dcm.getNotificationDeviceID());
		assertEquals("reg-1", device.getString("reg_id"));
		assertTrue(device.getBoolean("enabled"));
		String channels = device.getJSONArray("channels").toString();
		assertTrue(channels.contains("\"blogo\"") && channels.contains("\"cucina\"") && !channels.contains("motori"));
	}

	@Test
	public void serverDownOrErrorFailsWithAMessage() throws Exception {
		// A server started and stopped at once gives a base URL with nothing answering, so both
		// requests must fail through requestDidFail with a message.
		StubServer down = StubServer.start(0);
		down.stop();
		System.setProperty(WSManager.SERVER_PROPERTY, down.getBaseURL());
		assertNotNull(((Exception) call("requestDidFail", ws -> ws.getChannelsList(context))[0]).getMessage());
		assertNotNull(((Exception) call("requestDidFail", ws -> ws.getPostsList(down.getBaseURL() + "/channels/blogo/posts"))[0]).getMessage());
		// Back on the live server, post 999 must fail as well, this time through the server's
		// answer rather than a refused connection.
		System.setProperty(WSManager.SERVER_PROPERTY, server.getBaseURL());
		assertNotNull(((Exception) call("requestDidFail", ws -> ws.getPost(999, null))[0]).getMessage());
	}

	/** Runs the request and returns the arguments of the callback, which must be the expected one. */
	private Object[] call(String callback, Consumer<WSManager> request) throws Exception {
		// One-element arrays act as cells the proxy lambda can write to, since captured locals
		// must be effectively final.
		String[] name = new String[1];
		Object[][] args = new Object[1][];
		// Every listener method lands in this handler, which records its name and arguments and
		// returns null. A later callback would overwrite an earlier one.
		WSManagerListener listener = (WSManagerListener) Proxy.newProxyInstance(WSManagerListener.class.getClassLoader(),
				new Class<?>[] { WSManagerListener.class }, (proxy, method, a) -> {
					args[0] = a;
					name[0] = method.getName();
					return null;
				});
		request.accept(new WSManager(listener, context));
		// Waits up to about 10 s for the first callback of any kind.
		waitFor(() -> name[0] != null);
		// An unexpected failure is rethrown with its cause, so the output shows the request's
		// error instead of a bare name mismatch.
		if (name[0].equals("requestDidFail") && !callback.equals(name[0]))
			throw new AssertionError("request failed: " + ((Exception) args[0][0]).getMessage(), (Exception) args[0][0]);
		assertEquals(callback, name[0]);
		// The proxy gets null instead of an empty array for a callback without parameters, so this
		// can be null.
		return args[0];
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round runs all queued main-looper tasks and then sleeps 20 ms so background threads
		// progress, for about 10 s at most. If the condition never holds, the assert fails with
		// timed out.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
