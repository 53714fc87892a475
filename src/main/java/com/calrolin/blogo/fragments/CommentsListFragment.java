/*
 * Shows a post's comments and lets the user send a new one. The comments are downloaded once from
 * the URL passed in the arguments and reused when the fragment starts again. The typed text is
 * kept in commentToSend; if nobody is logged in, LoginActivity is started, and onResume sends the
 * pending text on return if a login happened. sendComment disables the button and either requests
 * a nonce first or, for a user with a Facebook ID, sends at once. WSResultAdapter then restores
 * the button and, on success, clears the field and reloads the list.
 */
package com.calrolin.blogo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.LoginActivity;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.adapters.CommentsListAdapter;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.Comment;
import com.calrolin.util.GAUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.blogo.blogo.R;

import java.util.ArrayList;

public class CommentsListFragment extends Fragment
{
	private ListView commentListView;
	
	private ArrayList<Comment> comments = null; 
	
	/**
	 * Text waiting to be sent, set at the tap and cleared when the send succeeds or fails, or when
	 * the user returns without logging in.
	 */
	private String commentToSend = null;
	
	private String postBlogDomain;
	
	private int postID;
	
	private String postSlug;
	
	private String commentsDownloadURL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Bundle args = getArguments();
		// The arguments bundle must hold post_id, download_url, blog_domain and slug.
		postID = args.getInt("post_id");
		commentsDownloadURL = args.getString("download_url");
		postBlogDomain = args.getString("blog_domain");
		postSlug = args.getString("slug");
		
		View fragmentView = inflater.inflate(R.layout.fragment_comments_list, container, false);
		
		commentListView = (ListView)fragmentView.findViewById(R.id.comments_list_view);
		// Image loading pauses while the list scrolls or flings, as set by the two true flags.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(),true,true);
		commentListView.setOnScrollListener(listener);
		
		Button addCommentButton = (Button)fragmentView.findViewById(R.id.add_comment_button);
		
		addCommentButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				EditText commentField = (EditText)getView().findViewById(R.id.add_comment_field);
				String comment = commentField.getText().toString().trim();
				
				// The text is trimmed first, so input made only of whitespace counts as empty.
				if(comment.length() == 0){
					Toast.makeText(getActivity(), R.string.empty_comment_error, Toast.LENGTH_SHORT).show();
				} else {
					commentToSend = comment;
					if(DataCacheManager.getInstance().getLoggedUser() == null){
						//ask the user to log in
				    	Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
				    	startActivity(loginIntent);
					} else {
						//proceed to comment bright away
						sendComment();
					}
				}
			}
		});

		return fragmentView;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// comments stays null until a download succeeds, so after a failure the download runs
		// again on the next onStart.
		if(comments == null){
			//download content
			
			Animation entranceAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.content_fragment_entrance);
			getView().startAnimation(entranceAnim);
			
			WSManager wsManager = new WSManager(new WSManagerAdapter()
			{
				@Override
				public void requestDidFail(Exception error) 
				{
					// On failure the list is shown without an adapter.
					commentListView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void commentsListDidLoad(ArrayList<Comment> _comments) 
				{
					comments = _comments;
					commentListView.setVisibility(View.VISIBLE);
					commentListView.setAdapter(new CommentsListAdapter(getActivity(), commentListView, comments));
				}
			});
			wsManager.getCommentsList(commentsDownloadURL);
		} else {
			//resuse content
			commentListView.setVisibility(View.VISIBLE);
			commentListView.setAdapter(new CommentsListAdapter(getActivity(), commentListView, comments));
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// a comment still being sent is not sent again
		if(commentToSend != null && getView().findViewById(R.id.add_comment_button).isEnabled()){
			//user commented and then logged in
			if(DataCacheManager.getInstance().getLoggedUser() != null){
				sendComment();
			}else {
				//user is not logged in
				commentToSend = null;
			}
		}
	}
	
	private class WSResultAdapter extends WSManagerAdapter
	{
		@Override
		public void requestDidFail(Exception error) 
		{
			// Callbacks can arrive after the fragment has left its activity; in that case the UI
			// is not touched.
			if(getActivity() == null){
				return;
			}
			// the text stays in the field; only a new tap sends it again
			commentToSend = null;
			Button addCommentButton = (Button)getView().findViewById(R.id.add_comment_button);
			//enable add button
			addCommentButton.setEnabled(true);
			addCommentButton.setVisibility(View.VISIBLE);
			
			Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void nonceDidLoad(String nonce, int pageNumber) 
		{
			// The send reports to this same adapter, so it shares the success and failure
			// handling, and the page number from the nonce call is passed through.
			WSManager commentRequest = new WSManager(this);
			commentRequest.sendComment(postBlogDomain, postID, commentToSend, nonce, postSlug, pageNumber);
		}
		
		@Override
		public void commentSentSuccessfully() 
		{
			if(getActivity() == null){
				return;
			}
			Button addCommentButton = (Button)getView().findViewById(R.id.add_comment_button);
			//enable add button
			addCommentButton.setEnabled(true);
			addCommentButton.setVisibility(View.VISIBLE);
		
			EditText commentField = (EditText)getView().findViewById(R.id.add_comment_field);
			commentField.setText("");
			commentField.onEditorAction(EditorInfo.IME_ACTION_DONE);
			
			
			//empty comment sent (clear commentToSend cache)
			commentToSend = null;
			
			//increase comment count for this post in cache
			NavigationManager.getInstance().increaseCommentCountForCurrentPost();
			
			//get the comments' updated list from the web
			WSManager wsManager = new WSManager(new WSManagerAdapter()
			{
				@Override
				public void requestDidFail(Exception error) 
				{
					//do nothing
				}
				
				@Override
				public void commentsListDidLoad(ArrayList<Comment> _comments) 
				{
					if(getActivity() == null){
						return;
					}
					comments = _comments;
					commentListView.setAdapter(new CommentsListAdapter(getActivity(), commentListView, comments));
				}
				
			});
			// The fresh list replaces the adapter; if this download fails, the old list stays on
			// screen.
			wsManager.getCommentsList(commentsDownloadURL);
			
			//analytics (post a comment)
			GAUtils.sendEvent(getActivity(), "commenti", "Commento", commentsDownloadURL);
		}
	}
	
	private void sendComment()
	{
		Button addCommentButton = (Button)getView().findViewById(R.id.add_comment_button);
		//disable add button
		addCommentButton.setEnabled(false);
		// The button stays disabled for the whole request, and onResume reads its enabled state to
		// avoid a second send.
		addCommentButton.setVisibility(View.INVISIBLE);
		
		// This requires a logged user; both callers check for one before calling.
		if(DataCacheManager.getInstance().getLoggedUser().getFbUserID() == null){
			//request a nonce in order to sign the user which owns the comment
			WSManager nonceRequest = new WSManager(new WSResultAdapter());
			nonceRequest.getNonce(postBlogDomain, null);
		} else {
			//facebook users don't need to sign their comments
			WSManager commentRequest = new WSManager(new WSResultAdapter());
			// Without a nonce, the comment goes straight out with page 1.
			commentRequest.sendComment(postBlogDomain, postID, commentToSend, null, postSlug, 1);
		}
	}

}
