/*
 * Unit test of Post parsing from a hand-written feed entry. Its post_content mixes HTML with img,
 * gallery, video, iframe and occhiello shortcodes whose data sits under shortcodes, and
 * getPostContents must split it into typed blocks in document order.
 */
package com.calrolin.blogo.ws.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class PostTest {

	/**
	 * The same three image sizes, spliced into both img entries by formatted through the %1$s
	 * placeholders.
	 */
	private static final String SIZES = "\"sizes\":{\"thumb\":\"t\",\"mid\":\"m\",\"large\":\"l\"}";

	@Test
	public void feedShortcodesBecomeContentBlocksInOrderWithSchemesOnTheirEmbedSources() throws Exception {
		JSONObject json = new JSONObject("""
				{"blog_domain":"d","blog":"b","post_published":"1400000000","comments_count":0,"post_permalink":"p",
				 "image_cover":"c","post_title":"T","post_author_name":"A","blog_name":"B","comments_url":"u",
				 "post_types":{"type":["gallery_post"]},
				 "post_content":"<p>Intro</p> [img sid='1'] [gallery sid='g'] [video sid='v'] [iframe sid='f'] [occhiello sid='o'] <p>Fine</p>",
				 "shortcodes":{"img":{"1":{"title":"Uno",%1$s},"2":{"title":"Due",%1$s}},
				  "gallery":{"g":{"title":"Galleria","num_images":2,"permalink":"http://g","images":{"sid":["1","2"]}}},
				  "video":{"v":{"provider":"youtube","width":560,"height":315,"permalink":"http://v",
				            "html_embed":"<iframe src=\\"//x/embed\\"></iframe><script src=\\"https://x/p.js\\"></script>"}},
				  "iframe":{"f":{"html_embed":"<iframe src=\\"https://f\\"></iframe>"}},
				  "occhiello":{"o":{"html_embed":"<p>Occhiello</p>"}}}}""".formatted(SIZES));
		ArrayList<PostContent> contents = new Post(7, json).getPostContents();

		// Eleven blocks: img, gallery, video and iframe become typed blocks 1, 3, 5 and 7. The
		// text around and between the shortcodes, and occhiello at 9, stay plain PostContent.
		Class<?>[] expected = { PostContent.class, PostImageContent.class, PostContent.class, PostGalleryContent.class,
				PostContent.class, PostVideoContent.class, PostContent.class, PostIFrameContent.class, PostContent.class,
				PostContent.class, PostContent.class };
		assertEquals(expected.length, contents.size());
		for (int i = 0; i < expected.length; i++)
			assertEquals("block " + i, expected[i], contents.get(i).getClass());

		// The gallery resolves its sids 1 and 2 against the img shortcodes, so its second image
		// carries the title Due.
		PostGalleryContent gallery = (PostGalleryContent) contents.get(3);
		assertEquals("Galleria", gallery.getTitle());
		assertEquals("http://g", gallery.getPermalink());
		assertEquals("Due", gallery.getImages().get(1).getTitle());
		PostVideoContent video = (PostVideoContent) contents.get(5);
		assertEquals("youtube", video.getProvider());
		// The protocol-relative source //x/embed is given the http scheme.
		assertTrue(video.getHtmlBody().contains("src=\"http://x/embed\""));
		// a source with a scheme is kept as it is
		assertTrue(video.getHtmlBody().contains("src=\"https://x/p.js\""));
		assertEquals("<iframe src=\"https://f\"></iframe>", contents.get(7).getHtmlBody());
		assertEquals("occhiello", contents.get(9).getHtmlType());
	}
}
