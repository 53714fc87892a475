/*
 * Gives every WSManagerListener callback an empty body except requestDidFail, which stays
 * abstract. A listener therefore overrides only the results it expects but must still handle
 * failure. VideoPopupFragment, for example, overrides just videoDidLoad and requestDidFail.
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

public abstract class WSManagerAdapter implements WSManagerListener
{
	@Override
	public void channelsListDidLoad(ArrayList<Channel> channelList) {}

	@Override
	public void postsListDidLoad(ArrayList<Post> postList, AdvInfo advertisingInfo) {}
	
	@Override
	public void postDidLoad(Post selectedPost) {}

	@Override
	public void commentsListDidLoad(ArrayList<Comment> commentList) {}

	@Override
	public void isLiveOnAirDidLoad(boolean apiReturnValue) {}

	@Override
	public void galleryDidLoad(PostGalleryContent gallery) {}

	@Override
	public void galleriesListDidLoad(ArrayList<MediaGallery> galleryList, AdvInfo advertisingInfo) {}

	@Override
	public void videoDidLoad(PostVideoContent video) {}

	@Override
	public void videosListDidLoad(ArrayList<MediaGallery> videoList, AdvInfo advertisingInfo) {}

	@Override
	public void userLoggedIn(User loggedUser) {}

	@Override
	public void nonceDidLoad(String nonce, int pageNumber) {}

	@Override
	public void commentSentSuccessfully() {}

	/**
	 * Left abstract so each subclass decides what a failed request does; the video popup, for
	 * instance, dismisses itself.
	 */
	@Override
	public abstract void requestDidFail(Exception e);
}
