/*
 * Builds a blog post from a JSON object and splits its HTML body into an ordered list of content
 * pieces. The constructor scans post_content for tags like [img sid='12'], emits the text between
 * tags as "normal" pieces, and resolves each tag through the "shortcodes" object, keyed first by
 * tag name and then by sid, into an image, gallery, video, iframe or HTML piece. The type checks
 * read postTypes, and equality rests on postID alone.
 */
package com.calrolin.blogo.ws.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
	
	private int postID;
	private String title;
	private String blog;
	private String blogDomain;
	private String slug;
	private String coverURL;
	private String downdloadURL;
	private String permalink;
	private String postTimestamp;
	private boolean commentOpen;
	private int commentsCount;
	private int imagesCount;
	private int videosCount;
	/**
	 * Filled only by the JSON constructor or setPostTypes; containsVideos and containsPhotos
	 * iterate it, so they throw NullPointerException while it is null.
	 */
	private String[] postTypes;
	private String canale;
	private String authorName;
	private String commentsURL;
	/**
	 * Never filled by the JSON constructor; only setRawJSONPost sets it.
	 */
	private String rawJSONPost;
	
	/**
	 * The unmodified post_content, shortcode tags included.
	 */
	private String rawContent;
	/**
	 * Pieces in the order they appear in the body; tags that do not resolve leave no piece here.
	 */
	private ArrayList<PostContent> postContents;
	private boolean favourite = false;
	private AdvInfo advInfo;
	
	/**
	 * Leaves every field at its default, so postTypes and postContents stay null.
	 */
	public Post () {
    	
    }
	
	public int getPostID() {
		return postID;
	}
	public void setPostID(int postID) {
		this.postID = postID;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBlog() {
		return blog;
	}
	public void setBlog(String blog) {
		this.blog = blog;
	}
	public String getBlogDomain() {
		return blogDomain;
	}
	public void setBlogDomain(String blogDomain) {
		this.blogDomain = blogDomain;
	}
	public String getSlug() {
		return slug;
	}
	public void setSlug(String slug) {
		this.slug = slug;
	}
	public String getCoverURL() {
		return coverURL;
	}
	public void setCoverURL(String coverURL) {
		this.coverURL = coverURL;
	}
	public String getDowndloadURL() {
		return downdloadURL;
	}
	public void setDowndloadURL(String downdloadURL) {
		this.downdloadURL = downdloadURL;
	}
	public String getPermalink() {
		return permalink;
	}
	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}
	public String getPostTimestamp() {
		return postTimestamp;
	}
	public void setPostTimestamp(String postTimestamp) {
		this.postTimestamp = postTimestamp;
	}
	public boolean isCommentOpen() {
		return commentOpen;
	}
	public void setCommentOpen(boolean commentOpen) {
		this.commentOpen = commentOpen;
	}
	public int getCommentsCount() {
		return commentsCount;
	}
	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}
	public int getImagesCount() {
		return imagesCount;
	}
	public void setImagesCount(int imagesCount) {
		this.imagesCount = imagesCount;
	}
	public int getVideosCount() {
		return videosCount;
	}
	public void setVideosCount(int videosCount) {
		this.videosCount = videosCount;
	}

	public String[] getPostTypes() {
		return postTypes;
	}
	public void setPostTypes(String[] postTypes) {
		this.postTypes = postTypes;
	}
	public String getCanale() {
		return canale;
	}
	public void setCanale(String canale) {
		this.canale = canale;
	}
	public String getAuthorName() {
		return authorName;
	}
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
	public String getCommentsURL() {
		return commentsURL;
	}
	public void setCommentsURL(String comments_url) {
		this.commentsURL = comments_url;
	}
	public String getRawContent() {
		return rawContent;
	}
	public void setRawContent(String postContent) {
		this.rawContent = postContent;
	}
	public ArrayList<PostContent> getPostContents() {
		return postContents;
	}
	public void setPostContents(ArrayList<PostContent> postContents) {
		this.postContents = postContents;
	}
	
	/**
	 * postID comes from the caller, not the JSON. Each getString, getInt or getJSONObject key is
	 * required and throws JSONException when missing; only the opt* keys fall back to defaults.
	 */
	public Post(int postID, JSONObject jsonPost) throws JSONException {
		
		this.setPostID(postID);				
		this.setBlogDomain(jsonPost.getString("blog_domain"));
		// The slug comes from the "blog" key, while the blog name comes from "blog_name".
		this.setSlug(jsonPost.getString("blog"));
		this.setPostTimestamp(jsonPost.getString("post_published"));
		// A missing comment_status counts as "open"; any other value, in any case, closes
		// comments.
		this.setCommentOpen(jsonPost.optString("comment_status", "open").equalsIgnoreCase("open"));
		this.setCommentsCount(jsonPost.getInt("comments_count"));
		this.setPermalink(jsonPost.getString("post_permalink"));
		this.setCoverURL(jsonPost.getString("image_cover"));
		this.setTitle(jsonPost.getString("post_title"));
		
		this.setAuthorName(jsonPost.getString("post_author_name"));
		this.setBlog(jsonPost.getString("blog_name"));
		this.setCommentsURL(jsonPost.getString("comments_url"));
		// Becomes 0 when num_images is absent.
		this.setImagesCount(jsonPost.optInt("num_images"));
		
		
		/**
		 * Post Types
		 */
		JSONArray jsonType = jsonPost.getJSONObject("post_types").getJSONArray("type");
		String[] types = new String[jsonType.length()];
		for (int i = 0; i < jsonType.length(); i++) 
			types[i] = jsonType.getString(i);
		this.setPostTypes(types);
		
		String postContent = jsonPost.getString("post_content");
		this.setRawContent(postContent);
		ArrayList<PostContent> contents = new ArrayList<PostContent>();
		
		JSONObject shortcodes = jsonPost.getJSONObject("shortcodes");
		
		// For [gallery sid='a1'], group 1 is "gallery" and group 2 is "a1". Neither part may
		// contain whitespace, and the sid must be in single quotes.
		Pattern pattern = Pattern.compile("\\[(\\S+) sid='(\\S+)'\\]");
		Matcher matcher = pattern.matcher(postContent);
		// End offset of the last tag consumed; the text from here to the next tag becomes a
		// "normal" piece.
		int currentParsedIndex = 0;
		while (matcher.find()) {
			int firstParsedIndex = matcher.start();
			String shortcodeName = matcher.group(1);
			String shortcodeID = matcher.group(2);
			
			// A tag at offset 0 emits no leading piece. Two adjacent tags still pass this test and
			// emit a piece whose body is empty.
			if (firstParsedIndex > 0) {
				String htmlContent = postContent.substring(currentParsedIndex, firstParsedIndex).trim();
				
				PostContent c = new PostContent();
				c.setHtmlBody(htmlContent);
				c.setHtmlType("normal");
				contents.add(c);
			}
			// Advanced before the lookups below, so a tag that fails them is dropped from the
			// output along with its text.
			currentParsedIndex = matcher.end();
			// Both lookups are case-sensitive, while the type checks below ignore case.
			if (!shortcodes.has(shortcodeName))
				continue;
			if (!shortcodes.getJSONObject(shortcodeName).has(shortcodeID))
				continue;
			
			JSONObject shortcode = shortcodes.getJSONObject(shortcodeName).getJSONObject(shortcodeID);
			
			if (shortcodeName.equalsIgnoreCase("img")) {
				PostImageContent image = new PostImageContent();
				image.setContentID(shortcodeID);
				image.setTitle(shortcode.optString("title"));
				// Width and height become -1 when absent; the three size URLs are required.
				image.setWidth(shortcode.optInt("width", -1));
				image.setHeight(shortcode.optInt("height", -1));
				
				JSONObject sizes = shortcode.getJSONObject("sizes");
				image.setThumbURL(sizes.getString("thumb"));
				image.setMediumURL(sizes.getString("mid"));
				image.setLargeURL(sizes.getString("large"));
				
				contents.add(image);
			}
			else if (shortcodeName.equalsIgnoreCase("gallery")) {
				// Each image sid in the gallery is looked up under shortcodes.img. A missing entry
				// there throws JSONException instead of being skipped, and every gallery image
				// needs a title.
				PostGalleryContent gallery = new PostGalleryContent();
				
				gallery.setContentID(shortcodeID);
				
				gallery.setTitle(shortcode.getString("title"));
				// Taken from num_images, not counted from the sid list, so it can differ from
				// images.size().
				gallery.setImagesCount(shortcode.getInt("num_images"));
				gallery.setPermalink(shortcode.getString("permalink"));
				gallery.setThumb(shortcode.optString("thumb"));
				
				ArrayList<PostImageContent> images = new ArrayList<PostImageContent>();
				
				JSONArray imagesSIDs = shortcode.getJSONObject("images").getJSONArray("sid");
				for (int i = 0; i < imagesSIDs.length(); i++) {
					String imageSID = imagesSIDs.getString(i);
					JSONObject jsonImage = shortcodes.getJSONObject("img").getJSONObject(imageSID);
					
					PostImageContent image = new PostImageContent();
					image.setContentID(imageSID);
					image.setTitle(jsonImage.getString("title"));
					
					JSONObject sizes = jsonImage.getJSONObject("sizes");
					image.setThumbURL(sizes.getString("thumb"));
					image.setMediumURL(sizes.getString("mid"));
					image.setLargeURL(sizes.getString("large"));
					
					images.add(image);
				}
				gallery.setImages(images);
				contents.add(gallery);
			}
			else if (shortcodeName.equalsIgnoreCase("video")) {
				String htmlBody = shortcode.getString("html_embed");
				int indexHrefStart = 0;
				indexHrefStart = htmlBody.indexOf("src=\"", indexHrefStart);
				while (indexHrefStart != -1) {
					String firstSubstring = htmlBody.substring(0, indexHrefStart);
					String secondSubstring = htmlBody.substring(indexHrefStart + 5);
					
					if (!secondSubstring.startsWith("http:") && !secondSubstring.startsWith("https:"))
						secondSubstring = "http:" + secondSubstring;
					
					htmlBody = firstSubstring + "src=\"" + secondSubstring;
					// Stepping past the five characters of src=" keeps the same occurrence from
					// being found again.
					indexHrefStart = indexHrefStart + 5;
					
					indexHrefStart = htmlBody.indexOf("src=\"", indexHrefStart);
				}
				
				PostVideoContent video = new PostVideoContent();
				
				video.setContentID(shortcodeID);
				video.setTitle(shortcode.optString("title", ""));
				video.setHtmlBody(htmlBody);
				// Provider, width, height and permalink are required, while title and thumb fall
				// back to empty values.
				video.setProvider(shortcode.getString("provider"));
				
				video.setWidth(shortcode.getInt("width"));
				video.setHeight(shortcode.getInt("height"));
				
				video.setPermalink(shortcode.getString("permalink"));
				video.setThumb(shortcode.optString("thumb"));
				contents.add(video);
			}
			else if (shortcode.has("html_embed")) {
				String htmlBody = shortcode.getString("html_embed");
				int indexHrefStart = 0;
				indexHrefStart = htmlBody.indexOf("src=\"", indexHrefStart);
				while (indexHrefStart != -1) {
					String firstSubstring = htmlBody.substring(0, indexHrefStart);
					String secondSubstring = htmlBody.substring(indexHrefStart + 5);
					
					if (!secondSubstring.startsWith("http:") && !secondSubstring.startsWith("https:"))
						secondSubstring = "http:" + secondSubstring;
					
					htmlBody = firstSubstring + "src=\"" + secondSubstring;
					indexHrefStart = indexHrefStart + 5;
					
					indexHrefStart = htmlBody.indexOf("src=\"", indexHrefStart);
				}
				
				PostContent htmlContent;
				if (shortcodeName.equalsIgnoreCase("iframe"))
					htmlContent = new PostIFrameContent();
				else {
					htmlContent = new PostContent();
					if (shortcodeName.equalsIgnoreCase("occhiello"))
						htmlContent.setHtmlType("occhiello");
					else
						htmlContent.setHtmlType("normal");
				}
				
				htmlContent.setContentID(shortcodeID);
				htmlContent.setHtmlBody(htmlBody);
				contents.add(htmlContent);
			}
		}
		// Text after the last tag, or the whole body when it has no tags, becomes a final "normal"
		// piece. An empty body yields an empty list.
		if (currentParsedIndex < postContent.length()) {
			String htmlContent = postContent.substring(currentParsedIndex).trim();
			
			PostContent c = new PostContent();
			c.setHtmlBody(htmlContent);
			c.setHtmlType("normal");
			contents.add(c);
		}
		
		this.setPostContents(contents);
	}

	/**
	 * True if any type matches video_post, ignoring case.
	 */
	public boolean containsVideos() {
		boolean found = false;
		for (String type : postTypes) {
			if (type.equalsIgnoreCase("video_post")) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * True if any type matches gallery_post, ignoring case.
	 */
	public boolean containsPhotos() {
		boolean found = false;
		for (String type : postTypes) {
			if (type.equalsIgnoreCase("gallery_post")) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Post) {
			Post p = (Post) o;
			if (p.postID == this.postID)
				result = true;
		}
		return result;
	}

	/**
	 * Never read from JSON; false until setFavourite is called.
	 */
	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public String getRawJSONPost() {
		return rawJSONPost;
	}

	public void setRawJSONPost(String rawJSONPost) {
		this.rawJSONPost = rawJSONPost;
	}

	/**
	 * Null unless setAdvInfo is called.
	 */
	public AdvInfo getAdvInfo() {
		return advInfo;
	}

	public void setAdvInfo(AdvInfo advInfo) {
		this.advInfo = advInfo;
	}	
	
	
}
