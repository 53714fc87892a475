/*
 * Declares the callbacks through which WSManager hands back results. There is one per kind of
 * loaded data: lists of channels, posts, comments, galleries and videos, a single post, gallery or
 * video, a logged-in user, a nonce with its page number, and a sent comment. A separate
 * requestDidFail callback reports errors.
 */
package com.calrolin.blogo.ws;

import com.calrolin.blogo.ws.model.AdvInfo;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.blogo.ws.model.Comment;
import com.calrolin.blogo.ws.model.MediaGallery;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.blogo.ws.model.PostGalleryContent;
import com.calrolin.blogo.ws.model.PostVideoContent;
import com.calrolin.blogo.ws.model.User;

import java.util.ArrayList;

public interface WSManagerListener
{
	public void channelsListDidLoad(ArrayList<Channel> channelList);
	public void postsListDidLoad(ArrayList<Post> postList, AdvInfo advertisingInfo);
	public void postDidLoad(Post selectedPost);
	public void commentsListDidLoad(ArrayList<Comment> commentList);
	public void isLiveOnAirDidLoad(boolean apiReturnValue);
	public void galleryDidLoad(PostGalleryContent gallery);
	public void galleriesListDidLoad(ArrayList<MediaGallery> galleryList, AdvInfo advertisingInfo);
	public void videoDidLoad(PostVideoContent video);
	public void videosListDidLoad(ArrayList<MediaGallery> videoList, AdvInfo advertisingInfo);
	public void userLoggedIn(User loggedUser);
	public void nonceDidLoad(String nonce, int pageNumber);
	public void commentSentSuccessfully();
	/**
	 * The only failure callback here; the exception is passed on to the listener.
	 */
	public void requestDidFail(Exception e);
}
