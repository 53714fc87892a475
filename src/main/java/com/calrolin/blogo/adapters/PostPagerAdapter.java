/*
 * Supplies one PostDetailFragment per post to a view pager, passing each the post id, its download
 * URL, its index and whether the list came from favourites as arguments. Fragments are created on
 * first request and cached by index in an array sized to the post list at construction.
 */
package com.calrolin.blogo.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calrolin.blogo.fragments.PostDetailFragment;
import com.calrolin.blogo.ws.model.Post;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter for posts viewer
 */
public class PostPagerAdapter extends FragmentStatePagerAdapter {
    private CopyOnWriteArrayList<Post> posts;
    private Fragment[] pageFragments;
    private boolean isFromFavourite;

    public PostPagerAdapter(FragmentManager fm, CopyOnWriteArrayList<Post> _posts, boolean isfav) {
        super(fm);
        this.posts = _posts;
        this.isFromFavourite = isfav;
        this.pageFragments = new Fragment[this.posts.size()];
        for(int i = 0; i < pageFragments.length; i++) {
            pageFragments[i] = null;
        }
    }

    @Override
    public Fragment getItem(int i) {
        Fragment f;
        // Returns the cached fragment when this index was built before, so repeated requests for a
        // page get the same instance; otherwise it builds and stores a new one.
        if(pageFragments[i] != null) {
            f = pageFragments[i];
        } else {
            Post post = posts.get(i);
            f = new PostDetailFragment();
            Bundle arg = new Bundle();
            arg.putInt("post_id", post.getPostID());
            arg.putString("post_download_url", post.getDowndloadURL());
            arg.putInt("post_index", i);
            arg.putBoolean("is_from_favourite", isFromFavourite);
            f.setArguments(arg);
            pageFragments[i] = f;
        }
        return f;
    }

    @Override
    public int getCount() {
        return this.posts.size();
    }
}
