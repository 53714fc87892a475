/*
 * Wraps the server's HTTP endpoints. Each public method builds a Request with a type code, a URL,
 * an optional form and an optional extra argument, then starts it on the thread pool. In the
 * background the response body becomes a JSON object, and HTTP failures and a JSON "status" of
 * "error" become exceptions with a message. A per-type parser then builds the model objects. Back
 * on the main thread, onPostExecute records login cookies and the device id in DataCacheManager,
 * then casts the result for the listener callback chosen by the same type code, so parse and
 * onPostExecute must agree on which types return an Object[] pair.
 */
package com.calrolin.blogo.ws;

import android.content.Context;
import android.os.AsyncTask;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.Blog;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.blogo.ws.model.Comment;
import com.calrolin.blogo.ws.model.MediaGallery;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.blogo.ws.model.PostGalleryContent;
import com.calrolin.blogo.ws.model.PostImageContent;
import com.calrolin.blogo.ws.model.PostVideoContent;
import com.calrolin.blogo.ws.model.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client del web service Blogo. Ogni richiesta gira in un AsyncTask con DefaultHttpClient; il
 * listener (che puo' essere null) riceve sul main thread la callback di successo oppure
 * requestDidFail con un'eccezione che ha sempre un messaggio.
 * L'indirizzo del server e' la System property "blogo.server" (default: stub server locale).
 */
public class WSManager {

	/**
	 * Read on every getServerURL call, so a change affects only requests built afterwards.
	 */
	public static final String SERVER_PROPERTY = "blogo.server";
	public static final String DEFAULT_SERVER = "http://localhost:8089";
	/**
	 * Used in milliseconds for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Each code selects both the parser branch and the listener callback. COMMENT has no case in
	 * parse and falls to its default, and DEVICE has no listener callback.
	 */
	private static final int CHANNELS = 0, LIVE = 1, LOGIN = 2, POSTS = 3, POST = 4, COMMENTS = 5, NONCE = 6,
			COMMENT = 7, GALLERIES = 8, VIDEOS = 9, GALLERY = 10, VIDEO = 11, DEVICE = 12;

	/**
	 * May be null: results are then only applied to DataCacheManager (login cookies, device id),
	 * and errors are dropped.
	 */
	private WSManagerListener listener;
	/**
	 * Only used to write the raw channels response into the "channels_cache" preferences; when it
	 * is null, that cache is not written.
	 */
	private Context context;

	public WSManager(WSManagerListener listener) {
		this(listener, null);
	}

	public WSManager(WSManagerListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	/** Indirizzo base del server, senza '/' finale. */
	public static String getServerURL() {
		String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	/** URL di un post dato il solo id (notifiche push). */
	public static String getPostURL(int postID) {
		// For postID 42 this gives the server URL followed by "/posts/42".
		return getServerURL() + "/posts/" + postID;
	}

	/* ---------------------------------------------------------------- richieste */

	public void login(String username, String password) {
		// The password also goes in as arg because the LOGIN parser copies it into the returned
		// User; the parser reads only the username and avatar from the response.
		new Request(LOGIN, getServerURL() + "/login", false).post("username", username, "password", password).arg(password).start();
	}

	public void getChannelsList(Context context) {
		// A non-null context replaces the constructor's one so the channel cache gets written;
		// null keeps the earlier context.
		if (context != null)
			this.context = context;
		new Request(CHANNELS, getServerURL() + "/channels", false).start();
	}

	public void isLiveOnAir() {
		new Request(LIVE, getServerURL() + "/live", false).start();
	}

	public void getPostsList(String downloadURL) {
		new Request(POSTS, downloadURL, false).start();
	}

	public void getPost(int postID, String downloadURL) {
		// da una notifica push basta l'id del post
		if (downloadURL == null || downloadURL.length() == 0)
			downloadURL = getPostURL(postID);
		// The id and the URL travel as a two-element array that the POST parser unpacks in this
		// order; the int id is autoboxed to the Integer that the parser casts to.
		new Request(POST, downloadURL, false).arg(new Object[] { postID, downloadURL }).start();
	}

	public void getCommentsList(String commentsURL) {
		new Request(COMMENTS, commentsURL, false).start();
	}

	public void getNonce(String blogDomain, String action) {
		// With no action the query is left off; otherwise the action is URL-encoded, so "edit
		// post" is sent as "action=edit+post".
		String url = blogURL(blogDomain) + "/nonce" + (action != null ? "?action=" + encode(action) : "");
		// The true flag copies the stored login cookies into the client before sending.
		new Request(NONCE, url, true).start();
	}

	public void sendComment(String blogDomain, int postID, String comment, String nonce, String slug, int pageNumber) {
		// Both stay null for a nonce-based comment, and post() then leaves them out of the form.
		String fbUserID = null, fbAccessToken = null;
		if (nonce == null) {
			// utente Facebook: niente nonce, si identifica con id e token Facebook
			DataCacheManager dcm = DataCacheManager.getInstance();
			User user = dcm != null ? dcm.getLoggedUser() : null;
			if (user != null) {
				fbUserID = user.getFbUserID();
				fbAccessToken = user.getFbAccessToken();
			}
		}
		// Because post() skips null values, the form carries the nonce when one is given; when
		// nonce is null and a logged user exists, it carries that user's Facebook id and token
		// instead.
		new Request(COMMENT, blogURL(blogDomain) + "/comments", true).post("post_id", String.valueOf(postID), "slug", slug,
				"content", comment, "page", String.valueOf(pageNumber), "nonce", nonce,
				"fb_user_id", fbUserID, "fb_access_token", fbAccessToken).start();
	}

	public void getGalleriesList(String slug, int page, int itemsPerPage, ArrayList<Blog> blogs) {
		new Request(GALLERIES, mediaListURL("/galleries", slug, page, itemsPerPage, blogs), false).start();
	}

	public void getVideosList(String slug, int page, int itemsPerPage, ArrayList<Blog> blogs) {
		new Request(VIDEOS, mediaListURL("/videos", slug, page, itemsPerPage, blogs), false).start();
	}

	public void getLiveVideosList(int page, int itemsPerPage) {
		// Unlike the two lists above, this one has no channel or blogs filter, yet it goes through
		// the same VIDEOS parser and callback.
		String url = getServerURL() + "/live/videos?page=" + page + "&per_page=" + itemsPerPage;
		new Request(VIDEOS, url, false).start();
	}

	public void getGallery(String downloadURL) {
		new Request(GALLERY, downloadURL, false).start();
	}

	public void getVideo(String downloadURL) {
		new Request(VIDEO, downloadURL, false).start();
	}

	public void registerDeviceForNotification(String regID) {
		DataCacheManager dcm = DataCacheManager.getInstance();
		String deviceID = null, enabled = null, channels = null;
		if (dcm != null) {
			// canali per cui l'utente ha lasciato attive le notifiche
			StringBuilder slugs = new StringBuilder();
			// Example: channels "news" and "sport" with only "sport" enabled give "sport"; with
			// both enabled they give "news,sport", since a comma is added only after the first
			// slug.
			if (dcm.getChannels() != null)
				for (Channel channel : dcm.getChannels())
					if (dcm.isNotificationEnabled(channel.getSlug()))
						slugs.append(slugs.length() > 0 ? "," : "").append(channel.getSlug());
			// With no DataCacheManager instance all three values stay null and post() drops them,
			// so only reg_id is sent.
			deviceID = String.valueOf(dcm.getNotificationDeviceID());
			enabled = String.valueOf(dcm.isNotificationEnabled());
			channels = slugs.toString();
		}
		new Request(DEVICE, getServerURL() + "/devices", false).post("reg_id", regID, "device_id", deviceID,
				"enabled", enabled, "channels", channels).start();
	}

	/* ---------------------------------------------------------------- HTTP */

	private class Request extends AsyncTask<Void, Void, Object> {
		private final int type;
		private final String url;
		private final boolean sendLoginCookies;
		/**
		 * Null means GET; once post() has set it the request is a form POST, even when every value
		 * was null and the list is empty.
		 */
		private List<NameValuePair> form;
		/**
		 * Extra data for parse: the password for LOGIN and the {id, url} array for POST.
		 */
		private Object arg;
		/**
		 * Captured only after a response passes every check; onPostExecute stores it for LOGIN
		 * only.
		 */
		private List<Cookie> cookies;

		Request(int type, String url, boolean sendLoginCookies) {
			this.type = type;
			this.url = url;
			this.sendLoginCookies = sendLoginCookies;
		}

		/** Richiesta POST con form UTF-8; le coppie con valore null non vengono inviate. */
		Request post(String... keyValues) {
			form = new ArrayList<NameValuePair>();
			// Values are read two at a time, so keyValues must have an even length: key at i,
			// value at i + 1.
			for (int i = 0; i < keyValues.length; i += 2)
				if (keyValues[i + 1] != null)
					form.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
			return this;
		}

		Request arg(Object arg) {
			this.arg = arg;
			return this;
		}

		/** In parallelo: l'executor seriale di default accoderebbe le richieste ai banner. */
		void start() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		protected Object doInBackground(Void... params) {
			// A fresh client per request, shut down in finally, so requests share no connection or
			// cookie store.
			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
			client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
			try {
				if (url == null)
					throw new Exception("Indirizzo mancante");
				HttpUriRequest request;
				if (form != null) {
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
					request = post;
				} else
					request = new HttpGet(url);
				DataCacheManager dcm = DataCacheManager.getInstance();
				// Each stored login cookie is added before execute, so the request carries the
				// session that login created.
				if (sendLoginCookies && dcm != null && dcm.getLoginCookies() != null)
					for (Cookie cookie : dcm.getLoginCookies())
						client.getCookieStore().addCookie(cookie);

				HttpResponse response = client.execute(request);
				int status = response.getStatusLine().getStatusCode();
				// A missing entity becomes "", which the JSONObject constructor then rejects.
				String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
				JSONObject json = null;
				try {
					json = new JSONObject(body);
				} catch (JSONException e) {
					// An unparsable body is an error only for a 2xx status; for other statuses
					// json stays null and the status check below reports the HTTP code.
					if (status >= 200 && status < 300)
						throw new Exception("Risposta del server non valida: " + e.getMessage(), e);
				}
				// A JSON "status" of "error" is checked before the HTTP status, so its message is
				// reported even on a 500.
				if (json != null && "error".equalsIgnoreCase(json.optString("status")))
					throw new Exception(json.optString("message", "Errore del server"));
				if (status < 200 || status >= 300)
					throw new Exception("Errore del server (HTTP " + status + ")");

				cookies = client.getCookieStore().getCookies();
				// Missing keys (JSONException) and the parsers' own Exceptions thrown here are
				// mapped by the catch blocks below.
				return parse(json, body);
			} catch (IOException e) {
				// Connect and read timeouts arrive here as IOExceptions; an exception without a
				// message is described by its class name.
				return new Exception("Errore di connessione: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
			} catch (JSONException e) {
				return new Exception("Risposta del server non valida: " + e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				// HttpGet and HttpPost reject a malformed URL with IllegalArgumentException.
				return new Exception("Indirizzo non valido: " + url, e);
			} catch (Exception e) {
				// Keeps the rule that every failure has a message: an exception that has one
				// passes through unchanged, and any other is wrapped.
				return e.getMessage() != null ? e : new Exception("Errore: " + e, e);
			} finally {
				client.getConnectionManager().shutdown();
			}
		}

		/**
		 * Runs on the background thread. Its return value must match the cast used for the same
		 * type in onPostExecute.
		 */
		private Object parse(JSONObject json, String body) throws Exception {
			switch (type) {
			case CHANNELS:
				ArrayList<Channel> channels = parseChannels(json);
				if (context != null)
					context.getSharedPreferences("channels_cache", Context.MODE_PRIVATE).edit().putString("list", body).commit();
				return channels;
			case LIVE:
				// A missing "live" key throws and is reported as an invalid response.
				return json.getBoolean("live");
			case LOGIN:
				JSONObject jsonUser = json.getJSONObject("user");
				User user = new User();
				user.setUsername(jsonUser.getString("username"));
				user.setPassword((String) arg);
				user.setAvatarURL(jsonUser.optString("avatar", null));
				return user;
			case POSTS:
				return parsePostsList(json);
			case POST:
				Object[] postArgs = (Object[]) arg;
				JSONObject jsonPost = json.getJSONObject("post");
				// The id comes from the request arguments, not from the response.
				Post post = new Post((Integer) postArgs[0], jsonPost);
				// The adv object is set only when the response has an "adv" key and is otherwise
				// null; the list parsers instead always build an AdvInfo.
				fillPost(post, jsonPost, (String) postArgs[1], json.has("adv") ? parseAdv(json.getJSONObject("adv")) : null);
				// Keeps the whole response body on the post.
				post.setRawJSONPost(body);
				return post;
			case COMMENTS:
				return parseComments(json);
			case NONCE:
				// The page defaults to 1 when the response has none.
				return new Object[] { json.getString("nonce"), json.optInt("page", 1) };
			case GALLERIES:
				return new Object[] { parseMediaList(json, "galleries", "gallery"), parseAdv(json.optJSONObject("adv")) };
			case VIDEOS:
				return new Object[] { parseMediaList(json, "videos", "video"), parseAdv(json.optJSONObject("adv")) };
			case GALLERY:
				return parseGallery(json.getJSONObject("gallery"));
			case VIDEO:
				return parseVideo(json.getJSONObject("video"));
			case DEVICE:
				// Returned as an Integer, which onPostExecute stores as the notification device
				// id.
				return json.getInt("device_id");
			default: // COMMENT
				// The COMMENT response is returned unchanged and only signals success;
				// onPostExecute does not read it.
				return json;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			// Failures come back as the return value rather than being thrown, since
			// doInBackground cannot reach the listener directly.
			if (result instanceof Exception) {
				if (listener != null)
					listener.requestDidFail((Exception) result);
				return;
			}
			DataCacheManager dcm = DataCacheManager.getInstance();
			// The cookies are stored before the listener runs, so requests it starts can send
			// them.
			if (type == LOGIN && dcm != null)
				dcm.setLoginCookies(cookies);
			// Stored even when the listener is null, which is how MainActivity's listener-less
			// registration still records the id.
			if (type == DEVICE && dcm != null)
				dcm.setNotificationDeviceID((Integer) result);
			if (listener == null)
				return;
			// Null for results that are not arrays; only POSTS, NONCE, GALLERIES and VIDEOS read
			// it.
			Object[] pair = result instanceof Object[] ? (Object[]) result : null;
			switch (type) {
			case CHANNELS: listener.channelsListDidLoad((ArrayList<Channel>) result); break;
			case LIVE: listener.isLiveOnAirDidLoad((Boolean) result); break;
			case LOGIN: listener.userLoggedIn((User) result); break;
			case POSTS: listener.postsListDidLoad((ArrayList<Post>) pair[0], (AdvInfo) pair[1]); break;
			case POST: listener.postDidLoad((Post) result); break;
			case COMMENTS: listener.commentsListDidLoad((ArrayList<Comment>) result); break;
			// The page arrives boxed as an Integer by autoboxing in the NONCE parser.
			case NONCE: listener.nonceDidLoad((String) pair[0], (Integer) pair[1]); break;
			case COMMENT: listener.commentSentSuccessfully(); break;
			case GALLERIES: listener.galleriesListDidLoad((ArrayList<MediaGallery>) pair[0], (AdvInfo) pair[1]); break;
			case VIDEOS: listener.videosListDidLoad((ArrayList<MediaGallery>) pair[0], (AdvInfo) pair[1]); break;
			case GALLERY: listener.galleryDidLoad((PostGalleryContent) result); break;
			case VIDEO: listener.videoDidLoad((PostVideoContent) result); break;
			}
		}
	}

	/* ---------------------------------------------------------------- parser JSON */

	/** Stesso formato letto da ChannelPagerFragment dalla cache "channels_cache". */
	private static ArrayList<Channel> parseChannels(JSONObject json) throws JSONException {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		// Every key read with get* is required, so one malformed channel or blog fails the whole
		// list.
		JSONArray jsonChannels = json.getJSONObject("channels").getJSONArray("channel");
		for (int i = 0; i < jsonChannels.length(); i++) {
			JSONObject jsonCh = jsonChannels.getJSONObject(i);
			Channel channel = new Channel();
			channel.setName(jsonCh.getString("name"));
			channel.setLogo(jsonCh.getString("logo"));
			channel.setSlug(jsonCh.getString("slug"));
			channel.setDownloadURL(jsonCh.getString("download_url"));
			// Every parsed channel and blog starts active.
			channel.setActive(true);
			ArrayList<Blog> blogs = new ArrayList<Blog>();
			JSONArray jsonBlogs = jsonCh.getJSONObject("blogs").getJSONArray("blog");
			for (int j = 0; j < jsonBlogs.length(); j++) {
				Blog blog = new Blog();
				blog.setName(jsonBlogs.getJSONObject(j).getString("name"));
				blog.setSlug(jsonBlogs.getJSONObject(j).getString("slug"));
				blog.setActive(true);
				blogs.add(blog);
			}
			channel.setBlogs(blogs);
			channels.add(channel);
		}
		return channels;
	}

	private static Object[] parsePostsList(JSONObject json) throws Exception {
		// One AdvInfo is built per response and shared by every post in it.
		AdvInfo adv = parseAdv(json.optJSONObject("adv"));
		ArrayList<Post> posts = new ArrayList<Post>();
		JSONArray jsonPosts = json.getJSONObject("posts").getJSONArray("post");
		for (int i = 0; i < jsonPosts.length(); i++) {
			JSONObject jsonPost = jsonPosts.getJSONObject(i);
			try {
				// A post that throws JSONException is skipped, so one bad entry does not fail the
				// list.
				Post post = new Post(jsonPost.getInt("post_id"), jsonPost);
				fillPost(post, jsonPost, jsonPost.optString("download_url", null), adv);
				// stesso formato di getPost, cosi' i preferiti si rileggono
				post.setRawJSONPost(new JSONObject().put("post", jsonPost).toString());
				posts.add(post);
			} catch (JSONException e) {
				// post malformato: lo salto
			}
		}
		// l'adapter della lista usa sempre il primo post come header
		if (posts.isEmpty())
			throw new Exception("Nessun articolo disponibile");
		// Returns posts then adv, the order onPostExecute reads from the pair.
		return new Object[] { posts, adv };
	}

	private static void fillPost(Post post, JSONObject jsonPost, String downloadURL, AdvInfo adv) {
		post.setDowndloadURL(downloadURL);
		post.setVideosCount(jsonPost.optInt("num_videos"));
		post.setCanale(jsonPost.optString("canale", ""));
		post.setAdvInfo(adv);
	}

	/** Mai null; frequenza instream almeno 1, interstitial disattivato se manca l'URL. */
	private static AdvInfo parseAdv(JSONObject json) {
		AdvInfo adv = new AdvInfo();
		if (json == null)
			json = new JSONObject();
		adv.setBottomURL(json.optString("bottom_url", null));
		adv.setInstreamURL(json.optString("instream_url", null));
		adv.setInterstitialURL(json.optString("interstitial_url", null));
		adv.setIntroPageURL(json.optString("intro_page_url", null));
		// Example: a missing value gives 5, and 0 or a negative value gives 1.
		adv.setInstreamFrequency(Math.max(1, json.optInt("instream_frequency", 5)));
		int interstitialFrequency = json.optInt("interstitial_frequency", 0);
		// Example: with an interstitial URL and a frequency of 3 the result is 3; with no URL, or
		// a frequency of 0 or less, it is Integer.MAX_VALUE.
		adv.setInterstitialFrequency(adv.getInterstitialURL() == null || interstitialFrequency <= 0
				? Integer.MAX_VALUE : interstitialFrequency);
		return adv;
	}

	private static ArrayList<Comment> parseComments(JSONObject json) throws JSONException {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		JSONObject jsonList = json.optJSONObject("comments");
		// A missing "comments" object or "comment" array gives an empty list instead of an error.
		JSONArray jsonComments = jsonList != null ? jsonList.optJSONArray("comment") : null;
		for (int i = 0; jsonComments != null && i < jsonComments.length(); i++) {
			JSONObject jsonComment = jsonComments.getJSONObject(i);
			Comment comment = new Comment();
			comment.setUserName(jsonComment.getString("author"));
			comment.setAvatarURL(jsonComment.optString("avatar", null));
			comment.setPublishedTimestamp(jsonComment.getString("date"));
			comment.setText(jsonComment.getString("content"));
			comments.add(comment);
		}
		return comments;
	}

	private static ArrayList<MediaGallery> parseMediaList(JSONObject json, String listKey, String itemKey) throws JSONException {
		ArrayList<MediaGallery> items = new ArrayList<MediaGallery>();
		JSONObject jsonList = json.optJSONObject(listKey);
		// Missing list keys give an empty list; each item still needs a "title".
		JSONArray jsonItems = jsonList != null ? jsonList.optJSONArray(itemKey) : null;
		for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
			JSONObject jsonItem = jsonItems.getJSONObject(i);
			MediaGallery item = new MediaGallery();
			item.setTitle(jsonItem.getString("title"));
			item.setCover(jsonItem.optString("cover", null));
			item.setImagesCount(jsonItem.optInt("num_images"));
			item.setBlog(jsonItem.optString("blog", ""));
			item.setDownloadURL(jsonItem.optString("download_url", null));
			// le dirette portano il video completo
			if (jsonItem.optJSONObject("video") != null)
				item.setVideoContent(parseVideo(jsonItem.getJSONObject("video")));
			// The item is added with or without embedded video content.
			items.add(item);
		}
		return items;
	}

	private static PostGalleryContent parseGallery(JSONObject json) throws Exception {
		PostGalleryContent gallery = new PostGalleryContent();
		gallery.setContentID(json.optString("id", null));
		gallery.setTitle(json.getString("title"));
		gallery.setPermalink(json.getString("permalink"));
		// optString with no default gives "" for a missing thumb, not null.
		gallery.setThumb(json.optString("thumb"));
		ArrayList<PostImageContent> images = new ArrayList<PostImageContent>();
		JSONArray jsonImages = json.getJSONObject("images").getJSONArray("image");
		for (int i = 0; i < jsonImages.length(); i++) {
			JSONObject jsonImage = jsonImages.getJSONObject(i);
			JSONObject sizes = jsonImage.getJSONObject("sizes");
			PostImageContent image = new PostImageContent();
			image.setContentID(jsonImage.optString("sid", null));
			image.setTitle(jsonImage.optString("title"));
			// Width and height are -1 when the response omits them.
			image.setWidth(jsonImage.optInt("width", -1));
			image.setHeight(jsonImage.optInt("height", -1));
			image.setThumbURL(sizes.getString("thumb"));
			image.setMediumURL(sizes.getString("mid"));
			image.setLargeURL(sizes.getString("large"));
			images.add(image);
		}
		// GalleryActivity mostra subito la prima immagine
		if (images.isEmpty())
			throw new Exception("Galleria senza immagini");
		gallery.setImages(images);
		// The count is taken from the parsed images, not from the response.
		gallery.setImagesCount(images.size());
		return gallery;
	}

	private static PostVideoContent parseVideo(JSONObject json) throws JSONException {
		PostVideoContent video = new PostVideoContent();
		video.setContentID(json.optString("id", null));
		video.setTitle(json.optString("title", ""));
		// come in Post: src="//..." diventa http://
		video.setHtmlBody(json.getString("html_embed").replace("src=\"//", "src=\"http://"));
		video.setProvider(json.optString("provider", ""));
		video.setWidth(json.optInt("width"));
		video.setHeight(json.optInt("height"));
		video.setPermalink(json.optString("permalink"));
		video.setThumb(json.optString("thumb"));
		// Defaults to "0" when there is no "published" value.
		video.setTimestamp(json.optString("published", "0"));
		return video;
	}

	/* ---------------------------------------------------------------- utilita' */

	/** blog_domain e' host[:porta]; si accetta anche un URL completo. */
	private static String blogURL(String blogDomain) {
		String url = blogDomain == null ? getServerURL()
				: blogDomain.startsWith("http://") || blogDomain.startsWith("https://") ? blogDomain : "http://" + blogDomain;
		// Strips only one trailing slash, unlike getServerURL.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** "home" senza blog = tutti i canali; altrimenti solo i blog attivi del canale. */
	private static String mediaListURL(String path, String slug, int page, int perPage, ArrayList<Blog> blogs) {
		// Example: "/videos", slug "home", page 2, 20 per page and null blogs give the server URL
		// plus "/videos?channel=home&page=2&per_page=20".
		String url = getServerURL() + path + "?channel=" + encode(slug) + "&page=" + page + "&per_page=" + perPage;
		if (blogs != null) {
			StringBuilder active = new StringBuilder();
			for (Blog blog : blogs)
				if (blog.isActive())
					active.append(active.length() > 0 ? "," : "").append(blog.getSlug());
			// A non-null list with no active blog still adds the key, as "&blogs=" with an empty
			// value.
			url += "&blogs=" + encode(active.toString());
		}
		return url;
	}

	private static String encode(String s) {
		try {
			// A null string is encoded as "".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not reached.
			return "";
		}
	}
}
