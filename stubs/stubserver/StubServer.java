package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the remote Blogo web service (channels, posts, comments, galleries, videos, live,
 * login, push registrations, images and ad banners), which cannot be reached from here.
 *
 * Data: stubs/stubserver/data.json, read from the file system relative to the working directory
 * (the project root), or from the file named by System property "blogo.stub.data". "${base}" in
 * it becomes this server's http://host:port. Every URL in the answers points back here and every
 * post's blog_domain is this server's host:port. The server completes the data set itself: image
 * sizes, galleries and videos in posts (gallery_id / video_id), counts, post types, comments_count.
 * Comments, sessions, nonces and devices live in memory only.
 *
 * Endpoints (JSON unless noted; errors are {"status":"error","message":...} with a 4xx status):
 *   GET  /channels                           {"channels":{"channel":[{name,logo,slug,download_url,blogs:{blog:[{name,slug}]}}]}}
 *   GET  /channels/{slug}/posts              {"adv":ADV,"posts":{"post":[POST...]}}  (home channel: every post)
 *   GET  /posts/{id}                         {"post":POST,"adv":ADV}
 *   GET  /posts/{id}/comments                {"comments":{"comment":[{author,avatar,date,content}]}}  newest first
 *   GET  /live                               {"live":true|false}
 *   GET  /galleries?channel=&page=&per_page=&blogs=a,b   {"adv":ADV,"galleries":{"gallery":[{title,cover,num_images,blog,download_url}]}}
 *   GET  /galleries/{id}                     {"gallery":{id,title,permalink,num_images,thumb,images:{image:[{sid,title,sizes}]}}}
 *   GET  /videos?channel=&page=&per_page=&blogs=a,b      {"adv":ADV,"videos":{"video":[{title,cover,blog,download_url}]}}
 *   GET  /videos/{id}                        {"video":{id,title,provider,html_embed,width,height,permalink,thumb,published}}
 *   GET  /live/videos?page=&per_page=        as /videos, each item also carries "video":{...}
 *   POST /login  username,password           {"user":{username,avatar}} + Set-Cookie blogo_session
 *   GET  /nonce                              {"nonce":...,"page":1}  only for a logged-in session
 *   POST /comments post_id,slug,content,page + nonce (session) or fb_user_id,fb_access_token
 *                                            {"status":"ok","comment_id":n,"comments_count":n}
 *   POST /devices reg_id,device_id,enabled,channels      {"device_id":n}
 *   GET  /img/{name}.png?w=&h=               solid-colour PNG;  /adv/{bottom,instream,interstitial}.html;
 *   GET  /embed/..., /p/{id}, /g/{id}, /v/{id}            small HTML pages
 * channel "home" = every channel; page is 0-based; blogs (when given) keeps only those blogs.
 *
 * Start: StubServer.start(port) (0 = free port), or main: port argument, default 8089. System
 * property "blogo.stub.host" (default localhost) is the host name put in URLs; when it is set the
 * server listens on every interface, otherwise on the loopback only.
 */
public class StubServer {

	private static final String SESSION_COOKIE = "blogo_session";

	private final HttpServer server;
	private final ExecutorService executor;
	private final String host;
	private final String base;
	private final JSONObject data;
	private final Map<String, JSONObject> blogs = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> channelOfBlog = new HashMap<String, JSONObject>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> nonces = new HashMap<String, String>();
	private final Map<Integer, JSONObject> devices = new LinkedHashMap<Integer, JSONObject>();
	private int nextCommentID = 1, nextDeviceID = 1;

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Blogo stub server on " + stub.getBaseURL());
	}

	private StubServer(int port) throws IOException {
		String hostName = System.getProperty("blogo.stub.host");
		InetSocketAddress address = hostName != null ? new InetSocketAddress(port)
				: new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		server = HttpServer.create(address, 0);
		host = (hostName != null ? hostName : "localhost") + ":" + server.getAddress().getPort();
		base = "http://" + host;
		String file = System.getProperty("blogo.stub.data", "stubs/stubserver/data.json");
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).replace("${base}", base));
			JSONArray channels = data.getJSONArray("channels");
			for (int i = 0; i < channels.length(); i++) {
				JSONArray channelBlogs = channels.getJSONObject(i).getJSONArray("blogs");
				for (int j = 0; j < channelBlogs.length(); j++) {
					blogs.put(channelBlogs.getJSONObject(j).getString("slug"), channelBlogs.getJSONObject(j));
					channelOfBlog.put(channelBlogs.getJSONObject(j).getString("slug"), channels.getJSONObject(i));
				}
			}
			for (JSONObject comment : list(data.getJSONArray("comments")))
				comments.add(comment.put("id", nextCommentID++));
		} catch (Exception e) {
			server.stop(0);
			throw new IOException("Cannot load " + file + ": " + e.getMessage(), e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "blogo-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseURL() {
		return base;
	}

	/** A stored push registration (device_id, reg_id, enabled, channels), or null. */
	public synchronized JSONObject getDevice(int deviceID) {
		return devices.get(deviceID);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/* ------------------------------------------------------------------ HTTP */

	private static class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			if (post)
				params.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Object result;
			synchronized (this) {
				result = route(ex, ex.getRequestURI().getPath(), post, params);
			}
			if (result instanceof byte[])
				send(ex, 200, "image/png", (byte[]) result);
			else if (result instanceof JSONObject)
				send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "text/html; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			int status = e instanceof Failure ? ((Failure) e).status : 500;
			String message = e instanceof Failure ? e.getMessage() : "Errore interno: " + e;
			send(ex, status, "application/json; charset=utf-8", ("{\"status\":\"error\",\"message\":"
					+ JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object route(HttpExchange ex, String path, boolean post, Map<String, String> q) throws Exception {
		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		String first = p[0];
		if (post != (path.equals("/login") || path.equals("/comments") || path.equals("/devices")))
			throw new Failure(405, "Metodo non ammesso: " + ex.getRequestMethod() + " " + path);
		if (path.equals("/channels"))
			return channels();
		if (p.length == 3 && first.equals("channels") && p[2].equals("posts"))
			return postsList(channel(p[1]));
		if (first.equals("posts") && p.length == 2)
			return new JSONObject().put("post", postJSON(post(p[1]))).put("adv", adv());
		if (first.equals("posts") && p.length == 3 && p[2].equals("comments"))
			return commentsList(post(p[1]).getInt("id"));
		if (path.equals("/live"))
			return new JSONObject().put("live", data.optBoolean("live_on_air"));
		if (path.equals("/galleries") || path.equals("/videos") || path.equals("/live/videos"))
			return mediaList(path, q);
		if (first.equals("galleries") && p.length == 2)
			return new JSONObject().put("gallery", galleryJSON(find("galleries", p[1])));
		if (first.equals("videos") && p.length == 2)
			return new JSONObject().put("video", videoJSON(find("videos", p[1])));
		if (path.equals("/login"))
			return login(ex, q);
		if (path.equals("/nonce"))
			return nonce(ex);
		if (path.equals("/comments"))
			return addComment(ex, q);
		if (path.equals("/devices"))
			return registerDevice(q);
		if (first.equals("img") && p.length == 2 && p[1].endsWith(".png"))
			return png(p[1], number(q.get("w"), 320, 1, 2000), number(q.get("h"), 240, 1, 2000));
		if (first.equals("adv") && p.length == 2)
			return advHTML(p[1]);
		if (first.equals("embed") || ((first.equals("p") || first.equals("g") || first.equals("v")) && p.length == 2))
			return page(p);
		throw new Failure(404, "Risorsa non trovata: " + path);
	}

	/* ------------------------------------------------------------------ channels, posts */

	private JSONObject channels() throws Exception {
		JSONArray result = new JSONArray();
		for (JSONObject ch : list(data.getJSONArray("channels"))) {
			JSONArray blogList = new JSONArray();
			for (JSONObject blog : list(ch.getJSONArray("blogs")))
				blogList.put(new JSONObject().put("name", blog.getString("name")).put("slug", blog.getString("slug")));
			result.put(new JSONObject().put("name", ch.getString("name")).put("slug", ch.getString("slug"))
					.put("logo", base + "/img/logo-" + ch.getString("slug") + ".png?w=200&h=60")
					.put("download_url", base + "/channels/" + ch.getString("slug") + "/posts")
					.put("blogs", new JSONObject().put("blog", blogList)));
		}
		return new JSONObject().put("channels", new JSONObject().put("channel", result));
	}

	private JSONObject channel(String slug) throws Exception {
		for (JSONObject ch : list(data.getJSONArray("channels")))
			if (ch.getString("slug").equals(slug))
				return ch;
		throw new Failure(404, "Canale sconosciuto: " + slug);
	}

	private JSONObject postsList(JSONObject channel) throws Exception {
		JSONArray posts = new JSONArray();
		for (JSONObject post : newestFirst(list(data.getJSONArray("posts"))))
			if (channel.optBoolean("home") || channelOfBlog.get(post.getString("blog")) == channel)
				posts.put(postJSON(post));
		return new JSONObject().put("adv", adv()).put("posts", new JSONObject().put("post", posts));
	}

	private JSONObject post(String id) throws Exception {
		return find("posts", id);
	}

	/** A post as Post(int, JSONObject) reads it, plus post_id, download_url, num_videos, canale. */
	private JSONObject postJSON(JSONObject post) throws Exception {
		int id = post.getInt("id");
		String blogSlug = post.getString("blog");
		JSONObject shortcodes = new JSONObject(post.getJSONObject("shortcodes").toString());
		JSONObject images = shortcodes.optJSONObject("img");
		if (images == null)
			shortcodes.put("img", images = new JSONObject());
		for (String sid : keys(images))
			images.getJSONObject(sid).put("sizes", sizes("post" + id + "-" + sid));
		JSONArray types = new JSONArray();
		int imagesCount = images.length();
		if (shortcodes.has("gallery")) {
			types.put("gallery_post");
			for (String sid : keys(shortcodes.getJSONObject("gallery"))) {
				JSONObject gallery = find("galleries", shortcodes.getJSONObject("gallery").getJSONObject(sid).getString("gallery_id"));
				JSONArray sids = new JSONArray();
				for (JSONObject image : list(galleryJSON(gallery).getJSONObject("images").getJSONArray("image"))) {
					images.put(image.getString("sid"), new JSONObject().put("title", image.getString("title")).put("sizes", image.get("sizes")));
					sids.put(image.getString("sid"));
				}
				imagesCount += sids.length();
				shortcodes.getJSONObject("gallery").put(sid, new JSONObject().put("title", gallery.getString("title"))
						.put("num_images", sids.length()).put("permalink", base + "/g/" + gallery.getInt("id"))
						.put("thumb", images.getJSONObject(sids.getString(0)).getJSONObject("sizes").getString("thumb"))
						.put("images", new JSONObject().put("sid", sids)));
			}
		}
		int videosCount = 0;
		if (shortcodes.has("video")) {
			types.put("video_post");
			for (String sid : keys(shortcodes.getJSONObject("video"))) {
				JSONObject video = find("videos", shortcodes.getJSONObject("video").getJSONObject(sid).getString("video_id"));
				shortcodes.getJSONObject("video").put(sid, videoJSON(video));
				videosCount++;
			}
		}
		if (types.length() == 0)
			types.put("standard");
		return new JSONObject().put("post_id", id).put("download_url", base + "/posts/" + id)
				.put("blog_domain", host).put("blog", blogSlug).put("blog_name", blogs.get(blogSlug).getString("name"))
				.put("canale", channelOfBlog.get(blogSlug).getString("name"))
				.put("post_published", String.valueOf(post.getLong("published")))
				.put("comment_status", post.optString("comment_status", "open"))
				.put("comments_count", commentsOf(id).size())
				.put("post_permalink", base + "/p/" + id)
				.put("image_cover", base + "/img/cover-" + id + ".png?w=640&h=360")
				.put("post_title", post.getString("title")).put("post_author_name", post.getString("author"))
				.put("comments_url", base + "/posts/" + id + "/comments")
				.put("num_images", imagesCount).put("num_videos", videosCount)
				.put("post_types", new JSONObject().put("type", types))
				.put("post_content", post.getString("content")).put("shortcodes", shortcodes);
	}

	private JSONObject adv() throws Exception {
		JSONObject adv = data.getJSONObject("adv");
		return new JSONObject().put("bottom_url", base + "/adv/bottom.html").put("instream_url", base + "/adv/instream.html")
				.put("instream_frequency", adv.getInt("instream_frequency"))
				.put("interstitial_url", base + "/adv/interstitial.html")
				.put("interstitial_frequency", adv.getInt("interstitial_frequency"))
				.put("intro_page_url", adv.optString("intro_page_url", null));
	}

	/* ------------------------------------------------------------------ galleries, videos */

	private JSONObject mediaList(String path, Map<String, String> q) throws Exception {
		boolean live = path.equals("/live/videos"), galleries = path.equals("/galleries");
		Set<String> allowed = new HashSet<String>();
		String channelSlug = q.get("channel");
		if (live || channelSlug == null || channelSlug.equals("home"))
			allowed.addAll(blogs.keySet());
		else
			for (JSONObject blog : list(channel(channelSlug).getJSONArray("blogs")))
				allowed.add(blog.getString("slug"));
		if (!live && q.containsKey("blogs"))
			allowed.retainAll(Arrays.asList(q.get("blogs").split(",")));
		int page = number(q.get("page"), 0, 0, Integer.MAX_VALUE), perPage = number(q.get("per_page"), 10, 1, 100);

		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject item : newestFirst(list(data.getJSONArray(galleries ? "galleries" : "videos"))))
			if (allowed.contains(item.getString("blog")) && (galleries || item.optBoolean("live") == live))
				items.add(item);
		String kind = galleries ? "galleries" : "videos";
		JSONArray result = new JSONArray();
		for (long i = (long) page * perPage; i < items.size() && i < (long) (page + 1) * perPage; i++) {
			JSONObject item = items.get((int) i);
			JSONObject row = new JSONObject().put("title", item.getString("title"))
					.put("cover", base + "/img/" + kind + "-" + item.getInt("id") + ".png?w=320&h=180")
					.put("blog", blogs.get(item.getString("blog")).getString("name"))
					.put("download_url", base + "/" + kind + "/" + item.getInt("id"));
			if (galleries)
				row.put("num_images", item.getJSONArray("images").length());
			if (live)
				row.put("video", videoJSON(item));
			result.put(row);
		}
		return new JSONObject().put("adv", adv()).put(kind, new JSONObject().put(galleries ? "gallery" : "video", result));
	}

	private JSONObject galleryJSON(JSONObject gallery) throws Exception {
		int id = gallery.getInt("id");
		JSONArray images = new JSONArray();
		JSONArray titles = gallery.getJSONArray("images");
		for (int i = 0; i < titles.length(); i++) {
			String sid = "gal" + id + "-" + (i + 1);
			images.put(new JSONObject().put("sid", sid).put("title", titles.getString(i)).put("sizes", sizes(sid)));
		}
		return new JSONObject().put("id", String.valueOf(id)).put("title", gallery.getString("title"))
				.put("permalink", base + "/g/" + id).put("num_images", images.length())
				.put("thumb", images.getJSONObject(0).getJSONObject("sizes").getString("thumb"))
				.put("images", new JSONObject().put("image", images));
	}

	private JSONObject videoJSON(JSONObject video) throws Exception {
		int id = video.getInt("id"), width = video.getInt("width"), height = video.getInt("height");
		return new JSONObject().put("id", String.valueOf(id)).put("title", video.getString("title"))
				.put("provider", video.optString("provider", "local"))
				.put("html_embed", "<iframe width=\"" + width + "\" height=\"" + height + "\" src=\"" + base + "/embed/video/" + id
						+ "\" frameborder=\"0\" allowfullscreen></iframe>")
				.put("width", width).put("height", height).put("permalink", base + "/v/" + id)
				.put("thumb", base + "/img/videos-" + id + ".png?w=160&h=90")
				.put("published", String.valueOf(video.getLong("published")));
	}

	private JSONObject sizes(String name) throws Exception {
		String url = base + "/img/" + encode(name) + ".png";
		return new JSONObject().put("thumb", url + "?w=160&h=120").put("mid", url + "?w=640&h=480").put("large", url + "?w=1280&h=960");
	}

	/* ------------------------------------------------------------------ users, comments, devices */

	private JSONObject login(HttpExchange ex, Map<String, String> q) throws Exception {
		for (JSONObject user : list(data.getJSONArray("users")))
			if (user.getString("username").equals(q.get("username")) && user.getString("password").equals(q.get("password"))) {
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.put(session, user.getString("username"));
				ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
				return new JSONObject().put("user", new JSONObject().put("username", user.getString("username"))
						.put("avatar", avatar(user.getString("username"))));
			}
		throw new Failure(401, "Nome utente o password non corretti");
	}

	/** Session id of the request's cookie, or null when it is not a live session. */
	private String session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String cookie : cookies.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1]))
					return kv[1];
			}
		return null;
	}

	private JSONObject nonce(HttpExchange ex) throws Exception {
		String session = session(ex);
		if (session == null)
			throw new Failure(403, "Devi effettuare il login per commentare");
		String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		nonces.put(nonce, session);
		return new JSONObject().put("nonce", nonce).put("page", 1);
	}

	private JSONObject addComment(HttpExchange ex, Map<String, String> q) throws Exception {
		JSONObject post = post(q.get("post_id"));
		if (!post.optString("comment_status", "open").equalsIgnoreCase("open"))
			throw new Failure(403, "I commenti a questo articolo sono chiusi");
		if (q.get("slug") != null && !q.get("slug").equals(post.getString("blog")))
			throw new Failure(400, "Il blog non corrisponde all'articolo");
		String text = q.get("content") != null ? q.get("content").trim() : "";
		if (text.isEmpty())
			throw new Failure(400, "Il commento è vuoto");
		String author, avatar;
		if (q.get("nonce") != null) {
			String session = session(ex);
			// single use, and only from the session it was issued to
			if (session == null || !session.equals(nonces.remove(q.get("nonce"))))
				throw new Failure(403, "Nonce non valido o scaduto");
			author = sessions.get(session);
			avatar = avatar(author);
		} else if (!empty(q.get("fb_user_id")) && !empty(q.get("fb_access_token"))) {
			author = "Utente Facebook";
			avatar = base + "/img/fb-" + encode(q.get("fb_user_id")) + ".png?w=64&h=64";
		} else
			throw new Failure(403, "Autenticazione mancante: serve un nonce o un utente Facebook");
		int postID = post.getInt("id");
		comments.add(new JSONObject().put("id", nextCommentID++).put("post_id", postID).put("author", author)
				.put("avatar", avatar).put("date", Instant.now().getEpochSecond()).put("content", text));
		return new JSONObject().put("status", "ok").put("comment_id", nextCommentID - 1).put("comments_count", commentsOf(postID).size());
	}

	private List<JSONObject> commentsOf(int postID) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject comment : comments)
			if (comment.getInt("post_id") == postID)
				result.add(0, comment);
		return result;
	}

	private JSONObject commentsList(int postID) throws Exception {
		JSONArray result = new JSONArray();
		for (JSONObject c : commentsOf(postID))
			result.put(new JSONObject().put("author", c.getString("author")).put("avatar", c.optString("avatar", avatar(c.getString("author"))))
					.put("date", String.valueOf(c.getLong("date"))).put("content", c.getString("content")));
		return new JSONObject().put("comments", new JSONObject().put("comment", result));
	}

	private JSONObject registerDevice(Map<String, String> q) throws Exception {
		String regID = q.get("reg_id");
		if (empty(regID))
			throw new Failure(400, "reg_id mancante");
		int id = number(q.get("device_id"), 0, 0, Integer.MAX_VALUE);
		if (!devices.containsKey(id)) {
			id = 0;
			for (JSONObject device : devices.values())
				if (device.getString("reg_id").equals(regID))
					id = device.getInt("device_id");
		}
		JSONArray channels = new JSONArray();
		for (String slug : empty(q.get("channels")) ? new String[0] : q.get("channels").split(","))
			channels.put(channel(slug).getString("slug"));
		if (id == 0)
			id = nextDeviceID++;
		devices.put(id, new JSONObject().put("device_id", id).put("reg_id", regID)
				.put("enabled", Boolean.parseBoolean(q.get("enabled"))).put("channels", channels));
		return new JSONObject().put("device_id", id);
	}

	private String avatar(String name) {
		return base + "/img/avatar-" + encode(name) + ".png?w=64&h=64";
	}

	/* ------------------------------------------------------------------ images, HTML */

	/** A w x h PNG of one colour chosen from the name. */
	private static byte[] png(String name, int w, int h) throws IOException {
		int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < h; y++)
				z.write(row);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int32(header, w);
		int32(header, h);
		header.write(new byte[] { 8, 2, 0, 0, 0 });  // 8 bit RGB
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(body);
		int32(out, body.length);
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	private String advHTML(String name) throws Failure {
		if (name.equals("interstitial.html"))  // 1x1: AdvInterstitialFragment closes itself
			return "<div><img src=\"" + base + "/img/adv-interstitial.png?w=1&h=1\" width=\"1\" height=\"1\"></div>";
		if (name.equals("bottom.html") || name.equals("instream.html")) {
			int h = name.equals("bottom.html") ? 50 : 100;
			return "<a href=\"" + base + "/p/101\"><img src=\"" + base + "/img/adv-" + h + ".png?w=320&h=" + h
					+ "\" width=\"320\" height=\"" + h + "\" alt=\"Pubblicit&agrave;\"></a>";
		}
		throw new Failure(404, "Banner sconosciuto: " + name);
	}

	private String page(String[] p) throws Exception {
		String title = String.join(" ", p);
		if (p[0].equals("p"))
			title = post(p[1]).getString("title");
		else if (p[0].equals("g"))
			title = find("galleries", p[1]).getString("title");
		else if (p[0].equals("v") || (p.length == 3 && p[1].equals("video")))
			title = find("videos", p[p.length - 1]).getString("title");
		title = title.replace("&", "&amp;").replace("<", "&lt;");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
				+ "<body style=\"margin:0;font-family:sans-serif\"><img src=\"" + base + "/img/" + encode(String.join("-", p))
				+ ".png?w=320&h=180\" width=\"100%\"><h3>" + title + "</h3></body></html>";
	}

	/* ------------------------------------------------------------------ helpers */

	private JSONObject find(String collection, String id) throws Exception {
		for (JSONObject item : list(data.getJSONArray(collection)))
			if (String.valueOf(item.getInt("id")).equals(id))
				return item;
		throw new Failure(404, "Elemento non trovato: " + collection + "/" + id);
	}

	private static List<JSONObject> list(JSONArray array) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			result.add(array.getJSONObject(i));
		return result;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> items) {
		items.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("published")).reversed());
		return items;
	}

	private static List<String> keys(JSONObject object) {
		List<String> result = new ArrayList<String>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext();)
			result.add(it.next());
		return result;
	}

	private static int number(String value, int fallback, int min, int max) {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(value)));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&"))
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
		return result;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
