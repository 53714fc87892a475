/*
 * Shows comments in a ListView, where tapping a long comment toggles it between two lines and its
 * full text. Each comment gets its own EllipsizingTextView and expand/collapse ImageView, created
 * on first display and cached by position. getView moves these views into whichever recycled row
 * is showing that position. A listener on each label reveals the icon and marks the comment as
 * having more text once the label reports ellipsizing. isEnabled uses that mark, so only such rows
 * are clickable. The Comment's showAllText flag holds each row's expanded state between taps.
 */
package com.calrolin.blogo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.blogo.ws.model.Comment;
import com.calrolin.util.EllipsizingTextView;
import com.calrolin.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.blogo.blogo.R;

import java.util.ArrayList;

public class CommentsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context _context;
	private ArrayList<Comment> comments;
	private EllipsizingTextView[] textViews;
	private ImageView[] plusViews;

	public CommentsListAdapter(Context context, ListView list, ArrayList<Comment> commentList) {
		_context = context;
		comments = commentList;
		// Both caches are sized from the comment list as it is at construction.
		textViews = new EllipsizingTextView[comments.size() + 1];
		plusViews = new ImageView[comments.size() + 1];
		for(int i = 0; i <= comments.size(); i++) {
			textViews[i] = null;
			plusViews[i] = null;
		}
		// The adapter registers itself as the list's click handler, so onItemClick receives taps
		// for this list.
		list.setOnItemClickListener(this);
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
    public boolean isEnabled(int position)
    {
		// This stays false until the ellipsize listener has set hasMoreText, so taps on comments
		// that fit in two lines are ignored.
		Comment comment = comments.get(position);
		
		return comment.hasMoreText();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.comment_row, null);
		} else {
			rowView = convertView;
		}
		
		Comment comment = comments.get(position);
		
		Typeface normalFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.normal_font_name));
		Typeface boldFont = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.bold_font_name));
		
		ImageView avatarImg = (ImageView)rowView.findViewById(R.id.comment_avatar);
		ImageLoader.getInstance().displayImage(comment.getAvatarURL(), avatarImg);
		
		TextView usernameLabel = (TextView)rowView.findViewById(R.id.comment_username);
		usernameLabel.setTypeface(boldFont);
		usernameLabel.setText(comment.getUserName());
		
		TextView timeLabel = (TextView)rowView.findViewById(R.id.comment_time);
		timeLabel.setTypeface(normalFont);
		timeLabel.setText(StringUtil.getShortFormattedDate(comment.getPublishedTimestamp()));
		
		ImageView plusImage = null;
		EllipsizingTextView commentLabel = null;
		// Reusing the cached label and icon keeps a comment's expanded state and its listener
		// across scrolling, even though the row layout itself is recycled.
		if(textViews[position] != null) {
			commentLabel = textViews[position];
			plusImage = plusViews[position];
		} else {
			plusImage = new ImageView(_context);
			plusImage.setImageResource(R.drawable.expand_icon);
			// INVISIBLE rather than GONE keeps the icon's space, so the row does not shift when
			// the icon appears.
			plusImage.setVisibility(View.INVISIBLE);
			plusViews[position] = plusImage; 
			commentLabel = new EllipsizingTextView(_context);
			commentLabel.setTypeface(normalFont);
			commentLabel.setMaxLines(2);
			commentLabel.setTextSize(12.0f);
			commentLabel.setTextColor(_context.getResources().getColor(android.R.color.black));
			commentLabel.setText(comment.getText());
			commentLabel.addEllipsizeListener(new EllipsizingTextListener(comment, plusImage));
			textViews[position] = commentLabel;
		}
		
		// A view can have only one parent, and addView throws if it still has one. This happens
		// when the cached label was last shown in a different recycled row.
		ViewParent parentTextView = commentLabel.getParent();
		if(parentTextView != null && parentTextView instanceof ViewGroup ) {
       ViewGroup groupTextView = (ViewGroup)parentTextView;
       //Remove EllipsizingTextView from its parent
       groupTextView.removeView(commentLabel);
		}
		
		ViewParent parentImageView = plusImage.getParent();
		if(parentImageView != null && parentImageView instanceof ViewGroup ) {
       ViewGroup groupImageView = (ViewGroup)parentImageView;
       //Remove expand/collapse image from its parent
       groupImageView.removeView(plusImage);
		}
		
		LinearLayout textViewLayout = (LinearLayout)rowView.findViewById(R.id.comment_text);
		// The container may still hold the label of the position this row showed before, so it is
		// emptied first.
		textViewLayout.removeAllViews();
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
       LinearLayout.LayoutParams.MATCH_PARENT,
       LinearLayout.LayoutParams.WRAP_CONTENT
		);
    textViewLayout.addView(commentLabel, params1);
		
		LinearLayout expandCollapseLayout = (LinearLayout)rowView.findViewById(R.id.expand_collapse_image);
		expandCollapseLayout.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
       LinearLayout.LayoutParams.WRAP_CONTENT,
       LinearLayout.LayoutParams.WRAP_CONTENT
		);
		expandCollapseLayout.addView(plusImage, params);
		
		return rowView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Comment postComment = comments.get(position);
		
		ImageView plusImage = plusViews[position];
		
		EllipsizingTextView commentLabel = textViews[position];
		
		// The view caches are filled only by getView, so both are checked for null. Expanding
		// swaps in the collapse icon and calls resetMaxLines; collapsing restores the two-line
		// limit.
		if(!postComment.isShowAllText()) {
			if(plusImage != null) {
				plusImage.setImageResource(R.drawable.collapse_icon);
			}
			if(commentLabel != null) {
				commentLabel.resetMaxLines();
			}
			postComment.setShowAllText(true);
		} else {
			if(plusImage != null) {
				plusImage.setImageResource(R.drawable.expand_icon);
			}
			if(commentLabel != null) {
				commentLabel.setMaxLines(2);
			}
			postComment.setShowAllText(false);
		}
		
	}
	
	private class EllipsizingTextListener implements EllipsizingTextView.EllipsizeListener {

		private Comment comment;
		private ImageView plusImage;
		
		public EllipsizingTextListener(Comment _comment, ImageView _plusImage) {
			comment = _comment;
			plusImage = _plusImage;
		}
		
		@Override
		public void ellipsizeStateChanged(boolean ellipsized) {
			
			// Only a change to ellipsized is acted on. Once shown, the icon stays visible and
			// hasMoreText stays true.
			if(ellipsized) {
				plusImage.setVisibility(View.VISIBLE);
				plusImage.invalidate();
				comment.setHasMoreText(true);
			}
			
		}
		
	}

}
