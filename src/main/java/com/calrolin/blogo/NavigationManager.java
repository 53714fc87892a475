/*
 * Keeps one shared coordinator per activity that decides which fragments fill the main activity's
 * containers, with a boolean field recording whether each overlay is open: menu, post detail,
 * comments, settings screens, video popup, walkthrough and interstitial. Each show method sets its
 * flag and adds or replaces a fragment under a fixed tag; the matching dismiss method clears the
 * flag and then pops the back stack or animates the fragment out and removes it. backPressed reads
 * these flags in a fixed priority to pick the single overlay to close. The navigation bar fragment
 * is looked up by id on each call, and custom headers pushed onto it are popped by the matching
 * dismiss. createInstance must run before getInstance returns a non-null value, and it immediately
 * puts the channel pager on screen.
 */
package com.calrolin.blogo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrolin.blogo.fragments.AdvInterstitialFragment;
import com.calrolin.blogo.fragments.BlogsSettingsFragment;
import com.calrolin.blogo.fragments.ChannelPagerFragment;
import com.calrolin.blogo.fragments.ChannelsSettingsFragment;
import com.calrolin.blogo.fragments.CommentsListFragment;
import com.calrolin.blogo.fragments.FavouriteFragment;
import com.calrolin.blogo.fragments.MediaListFragment;
import com.calrolin.blogo.fragments.MenuFragment;
import com.calrolin.blogo.fragments.NavigationBarFragment;
import com.calrolin.blogo.fragments.PostDetailNotificationFragment;
import com.calrolin.blogo.fragments.PostDetailPagerFragment;
import com.calrolin.blogo.fragments.SettingsFragment;
import com.calrolin.blogo.fragments.VideoPopupFragment;
import com.calrolin.blogo.fragments.WalkthroughFragment;
import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.model.Blog;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.blogo.ws.model.PostVideoContent;
import com.calrolin.util.GAUtils;

import it.blogo.blogo.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.UiThread;

/**
 * A content flag tracks what sits in main_container beneath any overlays. menuItemSelected always
 * leaves exactly one of isChannelPagerVisible, isMediaListOpen, isFavouriteListOpen and
 * isLiveListOpen true.
 */
public class NavigationManager {
    
    //Variables
    private static NavigationManager instance = null;
    /**
     * Context for animations, fonts, GAUtils calls, FavouriteManager, the share chooser and the
     * push registration id; set once in the constructor.
     */
    private MainActivity mainActivity;
    /**
     * Every tag or id lookup and every transaction in this class goes through this manager, so the
     * tags used here ("channel_viewer", "media_list", "post_pager", "wt" and others) must match
     * the ones given when fragments are added.
     */
    private FragmentManager fragmentManager;
    /**
     * Changed only inside showMenu, which compares it with the requested state to ignore repeated
     * open or close requests.
     */
    private boolean isMenuOpen = false;
    /**
     * Starts true because the constructor adds the channel pager to main_container before any menu
     * choice.
     */
    private boolean isChannelPagerVisible = true;
    /**
     * While true, showMenu and deviceMenuButtonPressed do nothing, and the favourites list or
     * pager stays behind the post pager as its backdrop.
     */
    private boolean isPostDetailOpen = false;
    /**
     * Guards the post opened by id and download URL, as opposed to the list-based post pager.
     */
    private boolean isPostDetailNotificationOpen = false;
    /**
     * When true, backPressed and showMenu look up the "media_list" fragment to close its own menu
     * first.
     */
    private boolean isMediaListOpen = false;
    /**
     * Set back to false inside showCommentsList when no current post can be found, so a later call
     * can try again.
     */
    private boolean isCommentsListOpen = false;
    /**
     * Decides in showPostDetail and dismissPostDetail whether the "favourite_list" fragment is the
     * backdrop, and adds "is_from_favourite" to the pager's arguments.
     */
    private boolean isFavouriteListOpen = false;
    private boolean isLiveListOpen = false;
    /**
     * Shared by both showVideoPopup overloads, so only one popup can be open whichever form opened
     * it.
     */
    private boolean isVideoPopupOpen = false;
    /**
     * The three settings flags are checked in backPressed in blogs, channels, general order; each
     * of those screens adds a back-stack entry that its dismiss pops.
     */
    private boolean isSettingsOpen = false;
    private boolean isChannelSettingsOpen = false;
    private boolean isBlogsSettingsOpen = false;
    /**
     * One flag covers every walkthrough: home, menu and post walkthroughs share the "wt" tag, and
     * backPressed removes the fragment found under that tag.
     */
    private boolean isWTVisible = false;
    /**
     * Once set it is never cleared on this instance, so a pre-app interstitial appears at most
     * once per createInstance.
     */
    private boolean hasShownPreappAdv = false;
    /**
     * Checked first in backPressed, so an open interstitial takes every back press before anything
     * else.
     */
    private boolean isInterstitialOpen = false;
    /**
     * Held between startPlayingVideo and stopPlayingVideo so that stopping can ask the client to
     * hide its custom view.
     */
    private WebChromeClient currentVideoClient;
    /**
     * At most one timer is kept; a new favourite press cancels the pending one so the confirmation
     * fades three seconds after the latest press.
     */
    private Timer faderTimer = null;
    /**
     * Checked in backPressed before the video popup flag, so a back press first ends playback and
     * only a second press closes the popup.
     */
    private boolean isPlayingVideo = false;
    
    //Constructors    
    private NavigationManager() {
       
    }
    
    /**
     * Runs only through createInstance. It adds the channel pager and, the first time the "home"
     * view is seen according to DataCacheManager, lays the home walkthrough over it in
     * general_container.
     */
    private NavigationManager(MainActivity activity, FragmentManager fragManager) {
        
        //Set instance vars
        mainActivity = activity;
        // Kept in the field and used by every later method; the walkthrough transaction below uses
        // the parameter directly, which is the same object.
        fragmentManager = fragManager;
        
        //Open channel pager fragment
        Fragment channelViewer = new ChannelPagerFragment();
        // The "channel_viewer" tag given here is what menuItemSelected, showPostDetail and
        // dismissSettings look up later.
        fragmentManager.beginTransaction().add(R.id.main_container, channelViewer, "channel_viewer").commit();
        
        //Check if first time:
        if(DataCacheManager.getInstance().isFirstVisualization("home")) {
            //Instantiate fragment
            Fragment wtFragment = new WalkthroughFragment();
            // WalkthroughFragment receives the layout to show through the "layout_id" argument;
            // the menu and post walkthroughs pass their own layouts the same way.
            Bundle args = new Bundle();
            args.putInt("layout_id", R.layout.fragment_wt_home);
            wtFragment.setArguments(args);
            
            //Start transaction
            fragManager.beginTransaction().add(R.id.general_container, wtFragment, "wt").commit();
            
            //Set visible
            isWTVisible = true;
            
            //Mark as visited
            DataCacheManager.getInstance().setViewVisualized("home");
        }
    }
    
    //Singleton methods
    public static NavigationManager createInstance(MainActivity activity, FragmentManager fragManager) 
    {
        // Each call replaces the previous instance and adds a new channel pager to the given
        // manager; the old instance's fields are no longer reachable through getInstance.
        instance = new NavigationManager(activity, fragManager);
        return instance;
    }
    
    public static NavigationManager getInstance() 
    {
        // Returns null until createInstance has run, so callers reached before that would get no
        // coordinator.
        return instance;
    }
    
    //Other methods
    public boolean backPressed() 
    {
        //Var
        boolean returnValue = false;
        
        // Closes at most one thing per press, in the priority order of this chain. The result is
        // true only when nothing was closed, and false whenever this call consumed the press.
        if(isInterstitialOpen)
        {
            dismissIntestitialAdv();
        }
        else if(isWTVisible)
        {
            //Remove walkthrough
            isWTVisible = false;
            
            //Remove fragment
            Fragment wtFragment = fragmentManager.findFragmentByTag("wt");
            // Removes whatever fragment is currently tagged "wt", without animation.
            fragmentManager.beginTransaction().remove(wtFragment).commit();
        }
        else if(isBlogsSettingsOpen)
        {
            //Close blogs settings
            dismissBlogsSettings();
        }
        else if(isChannelSettingsOpen)
        {
            //Close channels settings
            dismissChannelSettings();
        }
        else if(isSettingsOpen)
        {
            //Close settings
            dismissSettings();
        }
        else if(isPlayingVideo)
        {
            //Stop video
            stopPlayingVideo(true);
        }
        else if(isVideoPopupOpen)
        {
            // Reached only when no video is playing; otherwise the playing branch above handles
            // the press.
            dismissVideoPopup();
        }
        else if(isMenuOpen)
        {
            //Close menu
            showMenu(false);
        }
        else if(isCommentsListOpen)
        {
            // Comments sit above a post detail, so they are closed before either kind of post
            // detail.
            dismissCommentList();
        }
        else if(isPostDetailNotificationOpen)
        {
            // The notification post detail is checked before the list post pager, so it closes
            // first when both flags are set.
            dismissPostNotificationDetail();
        }
        else if(isPostDetailOpen)
        {
            //Close post detail
            dismissPostDetail();
        }
        else
        {
            // With no overlay left, a media list that has its own menu open still takes the press
            // to close that menu.
            if(isMediaListOpen)
            {
                MediaListFragment mediaFragment = (MediaListFragment) fragmentManager.findFragmentByTag("media_list");
                if(mediaFragment.isMenuOpen())
                {
                    mediaFragment.showMenu(false);
                    // Returns false early because the media list's menu consumed the press.
                    return returnValue;
                }
            }
            
            //Nothing left to close
            returnValue = true;
        }
        
        // False for every branch that closed something, true only from the final fallback.
        return returnValue;
    }
    
    /**
     * Toggles the side menu and returns true only when this call opened it. While a post detail is
     * open nothing changes and false is returned.
     */
    public boolean deviceMenuButtonPressed() 
    {
        //Vars
        boolean menuOpen = false;
        
        //Check if post detail is open
        if(!isPostDetailOpen)
        {
            //Check if menu is open
            if(!isMenuOpen)
            {
                // showMenu applies its own guard as well, so the flag check here only decides the
                // return value and the direction.
                showMenu(true);
                menuOpen = true;
            }
            else
            {
                // Closing goes through popBackStack inside showMenu.
                showMenu(false);
            }
        }
        
        return menuOpen;
    }
    
    /**
     * Does nothing when the menu is already in the requested state or a post detail is open.
     * Opening adds a MenuFragment with a back-stack entry; closing pops the top back-stack entry,
     * so it expects the menu's entry to be on top at that moment.
     */
    public void showMenu(boolean show)
    {
        //Check if opening or closing
        if((!show && !isMenuOpen) || (show && isMenuOpen) || isPostDetailOpen)
        {
            //Do nothing
        }
        else
        {
            //Set bool
            isMenuOpen = show;

            //Check if opening or closing
            if(isMenuOpen)
            {
                //Check if media list is open
                if(isMediaListOpen)
                {
                    //Close menu of media list
                    MediaListFragment mediaFragment = (MediaListFragment) fragmentManager.findFragmentByTag("media_list");
                    // The media list's inner menu is closed before the side menu opens, so both
                    // are never open together.
                    if(mediaFragment.isMenuOpen())
                    {
                        mediaFragment.showMenu(false);
                    }
                }

                //Add menu
                Fragment menuFragment = new MenuFragment();
                // addToBackStack is what lets the close branch remove this fragment with a single
                // popBackStack.
                fragmentManager.beginTransaction().add(R.id.main_container, menuFragment, "menu_fragment").addToBackStack(null).commit();

                //GA
                GAUtils.sendScreen(mainActivity, "Menu/");
            }
            else
            {
                //Pop fragment
                fragmentManager.popBackStack();
            }

            //Get navigation bar fragment
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);

            //Call animation menu for transparency
            navBar.startMenuPressedAnimation(isMenuOpen);

            //Check if options has walkthrough
            if(isMenuOpen && DataCacheManager.getInstance().isFirstVisualization("menu"))
            {
                //Instantiate fragment
                Fragment wtFragment = new WalkthroughFragment();
                // Same walkthrough setup as in the constructor, with the menu layout and the
                // "menu" visualization key; it is shown only on opening.
                Bundle args = new Bundle();
                args.putInt("layout_id", R.layout.fragment_wt_menu);
                wtFragment.setArguments(args);

                //Start transaction
                fragmentManager.beginTransaction().add(R.id.general_container, wtFragment, "wt").commit();

                //Set visible
                isWTVisible = true;

                //Mark as visited
                DataCacheManager.getInstance().setViewVisualized("menu");
            }
        }
    }
    
    /**
     * Maps menu indexes to content: 0 and anything above 4 select a home channel, 1 photos, 2
     * videos, 3 favourites, and 4 matches no branch, so the menu stays open. Every handled branch
     * sets hideMenu so the menu is popped at the end.
     */
    public void menuItemSelected(int itemIndex) 
    {
        //Vars
        boolean hideMenu = false;
        
        //Check for home buttons
        if(itemIndex == 0 || itemIndex > 4)
        {
            // Writes a fixed line under the "TEST" log tag on every channel selection.
            Log.i("TEST", "OK");
            
            //Calculate index
            if(itemIndex > 4)
            {
                // Channel items after the fixed entries are shifted down by 4: itemIndex 6 becomes
                // 2, and 0 stays 0.
                itemIndex -= 4;
            }
            
            //Set home content
            if(isChannelPagerVisible)
            {
                //Change page of pager fragment
                ChannelPagerFragment viewer = (ChannelPagerFragment) fragmentManager.findFragmentByTag("channel_viewer");
                // When the pager is already showing, only its page changes; with itemIndex 2 it
                // moves to page 2.
                viewer.setCurrentPage(itemIndex);

                hideMenu = true;
            }
            else
            {
                //set flags
                isChannelPagerVisible = true;
                // Switching back to the pager clears the other content flags so the
                // one-true-content rule holds.
                isMediaListOpen = false;
                isFavouriteListOpen = false;
                isLiveListOpen = false;

                //Set content to channel pager
                Fragment channelViewer = new ChannelPagerFragment();
                Bundle args = new Bundle();
                // The new pager is told itemIndex+1, so itemIndex 2 creates a pager with
                // "selected_channel" 3, while the branch above passes 2 to setCurrentPage.
                args.putInt("selected_channel", itemIndex+1);
                channelViewer.setArguments(args);
                // replace removes what main_container holds and installs the new pager under the
                // tag the rest of the class looks up.
                fragmentManager.beginTransaction().replace(R.id.main_container, channelViewer, "channel_viewer").commit();

                hideMenu = true;
            }
            
            //GA
            if(itemIndex == 0)
            {
                // Index 0 is reported as the home screen; any other index is reported with the
                // name of the channel at that index.
                GAUtils.sendScreen(mainActivity, "Home/");
            }
            else
            {
                // Reads the channel list from DataCacheManager and indexes it with the shifted
                // itemIndex.
                GAUtils.sendScreen(mainActivity, DataCacheManager.getInstance().getChannels(true).get(itemIndex).getName()+"/");
            }
        }
        else
        {
            //Check for galleries button
            if(itemIndex == 1)
            {
                //Get selected channel
                int selectedChannel = 0;
                // The current channel is carried into the photo list from the pager's page or from
                // an open media list; coming from favourites it stays 0.
                if(isChannelPagerVisible)
                {
                    //Get index of selected channel
                    ChannelPagerFragment channelPager = (ChannelPagerFragment) fragmentManager.findFragmentByTag("channel_viewer");
                    selectedChannel = channelPager.getCurrentPage();
                }
                else if(isMediaListOpen)
                {
                    MediaListFragment mediaFragment = (MediaListFragment) fragmentManager.findFragmentByTag("media_list");
                    selectedChannel = mediaFragment.getCurrentChannelIndex();
                }
                
                //Set flags
                isMediaListOpen = true;
                isChannelPagerVisible = false;
                isFavouriteListOpen = false;
                isLiveListOpen = false;
                
                //Set content to media list
                Fragment mediaFragment = new MediaListFragment();
                Bundle args = new Bundle();
                // "is_galleries" true makes this a photo list; the video branch passes false with
                // the same fragment class.
                args.putBoolean("is_galleries", true);
                args.putInt("selected_channel", selectedChannel);
                mediaFragment.setArguments(args);
                // Uses the "media_list" tag again, so a later photo or video choice finds this
                // list and reads its channel index.
                fragmentManager.beginTransaction().replace(R.id.main_container, mediaFragment, "media_list").commit();
                                
                //Set navigation title
                NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
                // Sets the bar title to "FOTO" through the navigation bar fragment found by id.
                navBar.setMainTitle("FOTO");
                
                // Tells the end of the method to close the side menu.
                hideMenu = true;
                
                //GA
                GAUtils.sendScreen(mainActivity, "Fotos/");
            }
            else if (itemIndex == 2)
            {
                //Get selected channel
                int selectedChannel = 0;
                // Same channel carry-over as the photo branch, so switching between photos and
                // videos keeps the channel.
                if(isChannelPagerVisible)
                {
                    //Get index of selected channel
                    ChannelPagerFragment channelPager = (ChannelPagerFragment) fragmentManager.findFragmentByTag("channel_viewer");
                    selectedChannel = channelPager.getCurrentPage();
                }
                else if(isMediaListOpen)
                {
                    MediaListFragment mediaFragment = (MediaListFragment) fragmentManager.findFragmentByTag("media_list");
                    // Reads the channel index back from the list being replaced.
                    selectedChannel = mediaFragment.getCurrentChannelIndex();
                }
                
                 //Set flags
                isMediaListOpen = true;
                // Same flag switch as the photo branch.
                isChannelPagerVisible = false;
                isFavouriteListOpen = false;
                isLiveListOpen = false;
                
                //Set content to video media list
                Fragment mediaFragment = new MediaListFragment();
                Bundle args = new Bundle();
                // "is_galleries" false selects the video form of the list.
                args.putBoolean("is_galleries", false);
                args.putInt("selected_channel", selectedChannel);
                mediaFragment.setArguments(args);
                // Replaces the photo or video list or pager under the same "media_list" tag.
                fragmentManager.beginTransaction().replace(R.id.main_container, mediaFragment, "media_list").commit();
                
                //Set navigation title
                NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
                // Bar title becomes "VIDEO".
                navBar.setMainTitle("VIDEO");
                
                // Closes the side menu at the end of the method.
                hideMenu = true;
                
                //GA
                GAUtils.sendScreen(mainActivity, "Videos/");
            }
            else if(itemIndex == 3)
            {
                //set flags
                isFavouriteListOpen = true;
                // Favourites become the only content flag set, which makes showPostDetail use
                // "favourite_list" as its backdrop.
                isMediaListOpen = false;
                isChannelPagerVisible = false;
                isLiveListOpen = false;

                //Set content to favourite list
                Fragment favFragment = new FavouriteFragment();
                // FavouriteFragment gets no arguments; it does not depend on a selected channel.
                fragmentManager.beginTransaction().replace(R.id.main_container, favFragment, "favourite_list").commit();
                
                //Set navigation title
                NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
                // Bar title becomes "PREFERITI".
                navBar.setMainTitle("PREFERITI");
                
                // Closes the side menu at the end of the method.
                hideMenu = true;
                
                //GA
                GAUtils.sendScreen(mainActivity, "Preferiti/");
            }
        }
        
        //Hide menu
        if(hideMenu)
        {
            // showMenu(false) pops the menu's back-stack entry and runs the bar's menu animation
            // in reverse.
            showMenu(false);
        }
    }
    
    /**
     * Opens a post given by id, download URL and channel slug, then turns the channel pager to
     * that post's channel. A second call while one is open is ignored.
     */
    @UiThread
    public void showPostDetail(int id, String downloadURL, String channelSlug) 
    {
        // Only one notification post can be open at a time; this flag is independent of
        // isPostDetailOpen.
        if(!isPostDetailNotificationOpen)
        {
            //Set flag
            isPostDetailNotificationOpen = true;

            //Add post fragment
            Fragment postDetail = new PostDetailNotificationFragment();
            // The fragment gets the post through arguments, not through a Post object.
            Bundle args = new Bundle();
            args.putInt("post_id", id);
            args.putString("post_download_url", downloadURL);
            args.putString("post_channel_slug", channelSlug);
            postDetail.setArguments(args);
            // Added over main_container without replacing, so the pager underneath stays and can
            // animate back on dismiss.
            fragmentManager.beginTransaction().add(R.id.main_container, postDetail, "post_detail_notification").commit();

            //Get selected channel index
            int selectedChannel = 0;
            // Finds the channel whose slug matches, ignoring case; for channels with slugs "a",
            // "b", "c" and channelSlug "B" it picks 1. With no list or no match it stays 0.
            if(DataCacheManager.getInstance().getChannels(true) != null)
            {
                ArrayList<Channel> channels = DataCacheManager.getInstance().getChannels(true);
                for(Channel ch : channels)
                {
                    if(ch.getSlug().equalsIgnoreCase(channelSlug))
                    {
                        selectedChannel = channels.indexOf(ch);
                        break;
                    }
                }
            }

            //Change page of pager fragment
            ChannelPagerFragment viewer = (ChannelPagerFragment) fragmentManager.findFragmentByTag("channel_viewer");
            // The pager is missing when the menu has replaced it with a media or favourites list;
            // then the page is left alone.
            if(viewer != null)
            {
                viewer.setCurrentPage(selectedChannel);
            }

            //Animate navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // The bar runs the notification variant of the post animation, which needs no Post
            // object.
            navBar.startAnimationForNotifiedPost();
        }
    }
    
    /**
     * Opens the post pager at a list position over the current content, animates the backdrop out
     * and may show the post walkthrough once.
     */
    @UiThread
    public void showPostDetail(Post selectedPost, int position) 
    {
        // Repeated calls while the pager is open are ignored, which also protects against double
        // taps on a list.
        if(!isPostDetailOpen)
        {
            //Set flag
            isPostDetailOpen = true;

            //Change fav status of post
            selectedPost.setFavourite(FavouriteManager.isFavourite(mainActivity, selectedPost.getPostID()));

            //Add post fragment
            Fragment postPager = new PostDetailPagerFragment();
            // "selected_post_index" is the list position the pager starts on.
            Bundle args = new Bundle();
            args.putInt("selected_post_index", position);

            //Check if from favourites, the fragment must know
            if(isFavouriteListOpen)
            {
                // Only added when favourites are showing; otherwise the key is absent from the
                // arguments.
                args.putBoolean("is_from_favourite", true);
            }

            // Arguments must be set before the transaction adds the fragment.
            postPager.setArguments(args);

            // Added, not replaced, so the backdrop fragment keeps its state and view for the
            // reverse animation in dismissPostDetail.
            fragmentManager.beginTransaction().add(R.id.main_container, postPager, "post_pager").commit();

            //Animate navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // The bar is configured from the tapped post, whose favourite flag was just refreshed
            // from FavouriteManager.
            navBar.startAnimationForPost(selectedPost);

            //Start animation for closing current fragment
            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_exit);
            // The backdrop is the pager when it is visible and otherwise whatever is tagged
            // "favourite_list"; dismissPostDetail makes the same choice.
            Fragment viewer;
            if(isChannelPagerVisible)
            {
                viewer = fragmentManager.findFragmentByTag("channel_viewer");
            }
            else
            {
                viewer = fragmentManager.findFragmentByTag("favourite_list");
            }
            // The exit animation plays on the backdrop's view while the pager is being added.
            viewer.getView().startAnimation(anim);

            //Check if post detail has walkthrough
            if(DataCacheManager.getInstance().isFirstVisualization("post"))
            {
                //Instantiate fragment
                Fragment wtFragment = new WalkthroughFragment();
                // Post walkthrough shown only the first time "post" is visualized, using the same
                // "wt" tag and flag as the others.
                Bundle args1 = new Bundle();
                args1.putInt("layout_id", R.layout.fragment_wt_post);
                wtFragment.setArguments(args1);

                //Start transaction
                fragmentManager.beginTransaction().add(R.id.general_container, wtFragment, "wt").commit();

                //Set visible
                isWTVisible = true;

                //Mark as visited
                DataCacheManager.getInstance().setViewVisualized("post");
            }
        }
    }
    
    /**
     * Sets the bar's post menu from the post the pager currently shows; does nothing if there is
     * no pager or no current post.
     */
    public void configureNavigationBarForCurrentPost() 
    {
        //Get post fragment
        PostDetailPagerFragment postPager = (PostDetailPagerFragment) fragmentManager.findFragmentByTag("post_pager");
        
        //Get current post
        if(postPager != null)
        {
            // getCurrentPost can return null, which the next check handles.
            Post currentPost = postPager.getCurrentPost();
            
            //Act on navigation bar
            if(currentPost != null)
            {
                //Configure navigation bar
                NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
                // Rebuilds the bar's buttons for this post.
                navBar.configureMenuForPost(currentPost);
            }
        }
    }
    
    public void configureNavigationBarForNotificationPost(Post currentPost) 
    {
        // As for a list post in showPostDetail, the star follows the stored favourites
        currentPost.setFavourite(FavouriteManager.isFavourite(mainActivity, currentPost.getPostID()));
        
        //Configure navigation bar
        NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
        // Uses the bar found by id; a notification post has no pager, so the post comes from the
        // caller.
        navBar.configureMenuForPost(currentPost);
    }
    
    /**
     * Configures the bar for the pager's current post and then hides its favourite and share
     * buttons; does nothing without a pager or post.
     */
    public void clearNavigationBarButtons() 
    {
        //Get post fragment
        PostDetailPagerFragment postPager = (PostDetailPagerFragment) fragmentManager.findFragmentByTag("post_pager");
        
        //Get current post
        if(postPager != null)
        {
            // Same lookup as configureNavigationBarForCurrentPost.
            Post currentPost = postPager.getCurrentPost();
            
            //Act on navigation bar
            if(currentPost != null)
            {
                //Configure navigation bar
                NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
                // Configuration runs first, so the two hides below override whatever visibility it
                // set.
                navBar.configureMenuForPost(currentPost);
                
                //Hide buttons
                navBar.getFavouriteButton().setVisibility(View.GONE);
                // Share is hidden together with favourite.
                navBar.getShareButton().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the list post pager with a reverse animation and brings the backdrop back. Returns
     * true only if the pager was open.
     */
    @UiThread
    public boolean dismissPostDetail() 
    {
        //Vars
        boolean returnValue = false;
        
        //Check if post detail is open
        if(isPostDetailOpen)
        {
            //Set flag
            isPostDetailOpen = false;

            //remove fragment
            final PostDetailPagerFragment postPager = (PostDetailPagerFragment) fragmentManager.findFragmentByTag("post_pager");
            
            //Clear layout
            postPager.clearCurrentPostView();

            //Animate closing
            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_entrance_reversed);
            // The fragment is removed only when the closing animation ends, so its view stays
            // visible while it animates out; postPager is final so the listener can reach it.
            anim.setAnimationListener(new Animation.AnimationListener() {

                // Start and repeat events need no handling; only the end removes the fragment.
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // Empty because the animation is not set to repeat here.
                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is a new transaction committed from the animation callback, after
                    // the flag was already cleared above.
                    fragmentManager.beginTransaction().remove(postPager).commit();
                }
            });
            // Starts the closing animation on the pager's own view.
            postPager.getView().startAnimation(anim);

            //Get current view for animation
            Animation entranceAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_exit_reversed);
            // Mirrors the backdrop choice in showPostDetail.
            Fragment viewer;
            if(isChannelPagerVisible)
            {
                viewer = fragmentManager.findFragmentByTag("channel_viewer");
            }
            else
            {
                // The favourites list is reloaded before it animates back, as favouritePressed may
                // have saved or deleted favourites while the detail was open.
                viewer = fragmentManager.findFragmentByTag("favourite_list");
                ((FavouriteFragment)viewer).loadFavourites();
            }
            // The reversed exit animation brings the backdrop back in at the same time the pager
            // leaves.
            viewer.getView().startAnimation(entranceAnim);

            //Animate navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Returns the bar from its post state.
            navBar.startBackAnimationFromPost();
            
            // Reached only when the pager was open at the start.
            returnValue = true;
        }
        
        // False tells the caller nothing was open.
        return returnValue;
    }
    
    /**
     * Closes the notification post the same way dismissPostDetail closes the pager, clearing its
     * web views first. Returns true only if it was open.
     */
    @UiThread
    public boolean dismissPostNotificationDetail() 
    {
        //Var
        boolean returnValue = false;
        
        //Check if post detail is open
        if(isPostDetailNotificationOpen)
        {
            //Set flag
            isPostDetailNotificationOpen = false;
            
            //remove fragment
            final PostDetailNotificationFragment postDetail = (PostDetailNotificationFragment) fragmentManager.findFragmentByTag("post_detail_notification");
            // Web views are cleared before the closing animation starts.
            postDetail.clearWebViews();

            //Animate closing
            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_entrance_reversed);
            // Same deferred-removal pattern as in dismissPostDetail.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removes the notification fragment only once its view has finished animating.
                    fragmentManager.beginTransaction().remove(postDetail).commit();
                }
            });
            // Starts the closing animation on the notification fragment's view.
            postDetail.getView().startAnimation(anim);

            //Get current view for animation
            Animation entranceAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_exit_reversed);
            // The channel pager animates back in. It is missing when other content has replaced
            // it; the animation is then skipped.
            Fragment viewer = fragmentManager.findFragmentByTag("channel_viewer");
            if(viewer != null)
            {
                viewer.getView().startAnimation(entranceAnim);
            }

            //Animate navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // The bar gets the same back animation used for the list post pager.
            navBar.startBackAnimationFromPost();
            
            // Set only on the path that closed something.
            returnValue = true;
        }
        
        return returnValue;
    }
    
    /**
     * Opens the comments for whichever post is showing, preferring the list post pager over the
     * notification post, and pushes a comment header onto the bar.
     */
    @UiThread
    public void showCommentsList() 
    {
        // Ignored while comments are already open.
        if(!isCommentsListOpen)
        {
            //Set flag
            isCommentsListOpen = true;
            
            //Get current post
            PostDetailPagerFragment postPager = (PostDetailPagerFragment) fragmentManager.findFragmentByTag("post_pager");
            // When no pager exists the notification fragment is assumed to be present and supplies
            // the post.
            Post currentPost;
            if(postPager == null)
            {
                PostDetailNotificationFragment postDetail = (PostDetailNotificationFragment) fragmentManager.findFragmentByTag("post_detail_notification");
                currentPost = postDetail.getPost();
            }
            else
            {
                // With a pager, its current page gives the post.
                currentPost = postPager.getCurrentPost();
            }

            // With no post the flag is rolled back and nothing is added.
            if(currentPost == null)
            {
                isCommentsListOpen = false;
            }
            else
            {
                //Add comments fragment
                Fragment commentFragment = new CommentsListFragment();
                // The comments fragment gets id, comments URL, count, blog domain and slug, all
                // read from the current post.
                Bundle args = new Bundle();
                args.putInt("post_id", currentPost.getPostID());
                args.putString("download_url", currentPost.getCommentsURL());
                args.putInt("comments_count", currentPost.getCommentsCount());
                args.putString("blog_domain", currentPost.getBlogDomain());
                args.putString("slug", currentPost.getSlug());
                commentFragment.setArguments(args);
                // Added over main_container so the post stays underneath for the reverse
                // animation.
                fragmentManager.beginTransaction().add(R.id.main_container, commentFragment, "comment_list").commit();

                //Start animation for closing current fragment
                Animation entranceAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_exit);
                // Same pager-then-notification order as the post lookup above.
                Fragment viewer = fragmentManager.findFragmentByTag("post_pager");
                if(viewer == null)
                {
                    viewer = fragmentManager.findFragmentByTag("post_detail_notification");
                }
                // The post view animates out as the comments come in.
                viewer.getView().startAnimation(entranceAnim);

                //Animate navigation bar (custom view)
                LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                // Inflated with no parent; the bar becomes its container through pushCustomView.
                View commNavView = inflater.inflate(R.layout.comment_header, null);

                //Set fonts
                Typeface font = Typeface.createFromAsset(mainActivity.getAssets(), mainActivity.getString(R.string.normal_font_name));
                // The fonts are loaded from assets on each call, using font names taken from
                // string resources.
                TextView numCommLabel = (TextView) commNavView.findViewById(R.id.num_comment_label);
                numCommLabel.setTypeface(font);
                // Concatenating with "" turns the int count into text.
                numCommLabel.setText(""+currentPost.getCommentsCount());
                Typeface boldFont = Typeface.createFromAsset(mainActivity.getAssets(), mainActivity.getString(R.string.bold_font_name));
                TextView titleCommLabel = (TextView) commNavView.findViewById(R.id.comment_list_title);
                titleCommLabel.setTypeface(boldFont);
                NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
                // Pushed here and popped in dismissCommentList; increaseCommentCountForCurrentPost
                // reads the label back from the visible custom view.
                navBar.pushCustomView(commNavView);

                //Close button listener
                ImageButton closeButton = (ImageButton) commNavView.findViewById(R.id.close_button);
                // The header's close button closes the comments the same way a back press does.
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //Close comment list
                        dismissCommentList();
                    }
                });

                //GA
                GAUtils.sendScreen(mainActivity, currentPost.getCanale()+"/Articolo/"+currentPost.getBlog()+"/"+currentPost.getPostID()+"/"+currentPost.getTitle()+"/Commenti/");
            }
        }
    }
    
    /**
     * Adds one to the current post's comment count and shows it in the comment header and the
     * bar's menu; the count held by the post object is changed in place.
     */
    public void increaseCommentCountForCurrentPost() 
    {
        //Get current post
        PostDetailPagerFragment postPager = (PostDetailPagerFragment) fragmentManager.findFragmentByTag("post_pager");
        // Same pager-first, then notification post lookup as showCommentsList.
        Post currentPost;
        if(postPager != null)
        {
            currentPost = postPager.getCurrentPost();
        }
        else
        {
            PostDetailNotificationFragment viewer = (PostDetailNotificationFragment) fragmentManager.findFragmentByTag("post_detail_notification");
            // Reads the post from the notification fragment when no pager exists.
            currentPost = viewer.getPost();
        }
        
        // With no post nothing is updated.
        if(currentPost != null)
        {
            //Increase comment count and update navigation bar label
            currentPost.setCommentsCount(currentPost.getCommentsCount()+1);
            // The label is found in the bar's visible custom view, which is the comment header
            // pushed by showCommentsList while comments are open; a count of 12 becomes 13.
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            TextView numCommLabel = (TextView) navBar.getVisibleCustomView().findViewById(R.id.num_comment_label);
            // Written from the post after the increment, so label and post agree.
            numCommLabel.setText(""+currentPost.getCommentsCount());
            
            //Refresh navigation bar menu
            navBar.configureMenuForPost(currentPost);
        }
    }
    
    /**
     * Closes the comments with a reverse animation, brings the post view back and pops the comment
     * header off the bar.
     */
    public void dismissCommentList() 
    {
        // Ignored when comments are not open.
        if(isCommentsListOpen)
        {
            //Set flag
            isCommentsListOpen = false;
            
            //remove fragment
            final Fragment commentFragment = fragmentManager.findFragmentByTag("comment_list");

            //Animate closing
            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_entrance_reversed);
            // Same deferred-removal pattern as the post dismiss methods.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removes the comments fragment once its closing animation ends.
                    fragmentManager.beginTransaction().remove(commentFragment).commit();
                }
            });
            // Starts the closing animation on the comments fragment's view.
            commentFragment.getView().startAnimation(anim);

            //Get current view for animation
            Animation entranceAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.content_fragment_exit_reversed);
            // The post view underneath is found in the same pager-then-notification order used
            // when comments opened.
            Fragment viewer = fragmentManager.findFragmentByTag("post_pager");
            if(viewer == null)
            {
                viewer = fragmentManager.findFragmentByTag("post_detail_notification");
            }
            // Brings the post view back with the reversed exit animation.
            viewer.getView().startAnimation(entranceAnim);

            //Animate navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Matches the pushCustomView in showCommentsList.
            navBar.popCustomView();
        }
    }
    
    /**
     * Stores the star state on the current post and saves or deletes it through FavouriteManager;
     * for a list post being starred it also flashes a confirmation for three seconds.
     */
    public void favouritePressed(boolean isFavourite) 
    {
        //Get current post
         PostDetailPagerFragment postPager = (PostDetailPagerFragment) fragmentManager.findFragmentByTag("post_pager");
         // Pager post if a pager exists, otherwise the notification post.
         Post currentPost;
        // The postPager null check also decides later whether the confirmation is shown.
        if(postPager == null)
        {
            PostDetailNotificationFragment postDetail = (PostDetailNotificationFragment) fragmentManager.findFragmentByTag("post_detail_notification");
            currentPost = postDetail.getPost();
        }
        else
        {
            currentPost = postPager.getCurrentPost();
        }
         
        if(currentPost != null)
        {
            //Set fav status of post
            currentPost.setFavourite(isFavourite);
            
            // Starring saves the post and removing deletes it; both send a "preferiti" event with
            // the same label format.
            if(isFavourite)
            {
                //Show confirmation
                if(postPager != null)
                {
                    // The confirmation view belongs to the pager's layout, so the notification
                    // post gets no confirmation.
                    final View favouriteConfirmationView = postPager.getView().findViewById(R.id.favourite_confirmation);
                    favouriteConfirmationView.setVisibility(View.VISIBLE);
                    Animation fadeAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_in);
                    // Fades the confirmation in at once; the timer below fades it out.
                    favouriteConfirmationView.startAnimation(fadeAnim);

                    //Check timer
                    if(faderTimer != null)
                    {
                        // Cancelling the pending timer restarts the three-second window on each
                        // new star.
                        faderTimer.cancel();
                    }

                    //Create faderTimer
                    faderTimer = new Timer();
                    // TimerTask runs on the timer's own thread, so the fade-out is posted to the
                    // main looper, where view animations are started.
                    faderTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            //Create handler
                            Handler mainHandler = new Handler(mainActivity.getMainLooper());

                            // The handler is made for the activity's main looper on each timer
                            // run.
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    //Hide confirmation
                                    Animation faedOutAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_out);
                                    // Starts the fade-out on the confirmation view captured when
                                    // the press happened.
                                    favouriteConfirmationView.startAnimation(faedOutAnim);
                                    // Cancelled, so that its thread ends, and cleared once the
                                    // fade-out starts: the next press has no timer left to cancel.
                                    faderTimer.cancel();
                                    faderTimer = null;
                                }
                            });


                        }
                    }, 3000);
                }
                
                //Save post to favourites
                FavouriteManager.savePost(mainActivity, currentPost);
                
                //GA
                String label = currentPost.getCanale()+"/Articolo/"+currentPost.getBlog()+"/"+currentPost.getPostID()+"/"+currentPost.getTitle();
                // The label joins channel, blog, post id and title with slashes, matching the
                // screen paths sent elsewhere.
                GAUtils.sendEvent(mainActivity, "preferiti", "Aggiunta ai preferiti", label);
            }
            else
            {
                 //Remove post from favourites
                FavouriteManager.deleteFavourite(mainActivity, currentPost);
                
                //GA
                String label = currentPost.getCanale()+"/Articolo/"+currentPost.getBlog()+"/"+currentPost.getPostID()+"/"+currentPost.getTitle();
                // Same label as the save branch, with the removal action.
                GAUtils.sendEvent(mainActivity, "preferiti", "Rimozione dai preferiti", label);
            }
        }
    }
    
    /**
     * Sends the current post's title as subject and permalink as text through a system chooser
     * titled "Condividi"; does nothing without a current post.
     */
    public void sharePressed() 
    {
       //Get current post
        PostDetailPagerFragment postPager = (PostDetailPagerFragment) fragmentManager.findFragmentByTag("post_pager");
        Post currentPost;
        if(postPager == null)
        {
            // Used only when no list post pager exists.
            PostDetailNotificationFragment postDetail = (PostDetailNotificationFragment) fragmentManager.findFragmentByTag("post_detail_notification");
            currentPost = postDetail.getPost();
        }
        else
        {
            currentPost = postPager.getCurrentPost();
        }
        
        // A null post means there is nothing to share.
        if(currentPost != null)
        {
            // ACTION_SEND with plain text lets any app that accepts text receive the link.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The flag marks the shared activity to be cleared from the task when the task is
            // reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            intent.putExtra(Intent.EXTRA_SUBJECT, currentPost.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, currentPost.getPermalink());
            // createChooser shows the app picker rather than a default handler.
            mainActivity.startActivity(Intent.createChooser(intent, "Condividi"));
            
            //GA
            String label = currentPost.getCanale()+"/Articolo/"+currentPost.getBlog()+"/"+currentPost.getPostID()+"/"+currentPost.getTitle();
            // Uses the same label format as the favourite events.
            GAUtils.sendEvent(mainActivity, "condivisione", "Condividi articolo", label);
        }
    }
       
    /**
     * Records the client for a full-screen video so that stopPlayingVideo, reached from
     * backPressed, can hide it; a new call replaces any client already stored.
     */
    public void startPlayingVideo(WebChromeClient client) 
    {
        //Set client variable, so we can access later to change current view, in order to stop the video
        currentVideoClient = client;
        
        //Set flag
        isPlayingVideo = true;
    }
    
    /**
     * Ends playback bookkeeping; with stopClient false only the flag and client are reset and
     * onHideCustomView is not called. Does nothing when no video is playing.
     */
    public void stopPlayingVideo(boolean stopClient) 
    {
        //Only proceed if currently playing video
        if(isPlayingVideo)
        {
            //Set flag
            isPlayingVideo = false;

            //Stop video client
            if(stopClient)
            {
                // backPressed passes true, so a back press asks the client to leave its custom
                // view.
                currentVideoClient.onHideCustomView();
            }
            // The client reference is dropped in both cases.
            currentVideoClient = null;
        }
    }
    
    /**
     * Opens a video popup that loads from a URL given in the arguments; ignored while any popup is
     * open.
     */
    @UiThread
    public void showVideoPopup(String downloadURL) 
    {
        if(!isVideoPopupOpen)
        {
            //Set bool
            isVideoPopupOpen = true;

            //Show video popup
            VideoPopupFragment videoFrag = new VideoPopupFragment();
            Bundle args = new Bundle();
            args.putString("download_url", downloadURL);
            videoFrag.setArguments(args);
            // Added to general_container without a back-stack entry, so it is closed only by
            // dismissVideoPopup.
            fragmentManager.beginTransaction().add(R.id.general_container, videoFrag, "video_popup").commit();
        }
    }
    
    /**
     * Opens the popup for a video object, passing it through DataCacheManager instead of fragment
     * arguments.
     */
    @UiThread
    public void showVideoPopup(PostVideoContent video) 
    {
        if(!isVideoPopupOpen)
        {
            //Set bool
            isVideoPopupOpen = true;
            
            //Save video to cache
            DataCacheManager.getInstance().setSelectedVideo(video);

            //Show video popup
            Fragment videoFrag = new VideoPopupFragment();
            // Same container and tag as the URL form, so dismissVideoPopup closes either.
            fragmentManager.beginTransaction().add(R.id.general_container, videoFrag, "video_popup").commit();
        }
    }
    
    /**
     * Clears the popup's web views and removes it immediately, without animation.
     */
    @UiThread
    public void dismissVideoPopup() 
    {
        if(isVideoPopupOpen)
        {
            //Set flag
            isVideoPopupOpen = false;

            //remove fragment
            final VideoPopupFragment videoFrag = (VideoPopupFragment) fragmentManager.findFragmentByTag("video_popup");
            // Web views are cleared before removal.
            videoFrag.clearWebViews();

            // No back stack involved, matching how the popup was added.
            fragmentManager.beginTransaction().remove(videoFrag).commit();
        }
    }
    
    /**
     * Pushes the settings header onto the bar and adds SettingsFragment with a back-stack entry;
     * ignored while settings are open.
     */
    @UiThread
    public void showSettings() {
        
        // Prevents pushing a second header and a second fragment.
        if(!isSettingsOpen)
        {
            //Set flag
            isSettingsOpen = true;
            
            //Render custom view for Navigation Bar
            LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Header inflated without a parent for the bar to host.
            View settingsNavView = inflater.inflate(R.layout.settings_header, null);

            //Set title font
            Typeface mainTitleFont = Typeface.createFromAsset(mainActivity.getAssets(), mainActivity.getString(R.string.title_font_name));
            // Only the typeface changes; the title text comes from the layout.
            TextView titleCommLabel = (TextView) settingsNavView.findViewById(R.id.settings_header_title);
            titleCommLabel.setTypeface(mainTitleFont);

            //Push view
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Popped again in dismissSettings.
            navBar.pushCustomView(settingsNavView);
            
            //Close button listener
            ImageButton closeButton = (ImageButton) settingsNavView.findViewById(R.id.close_button);
            // The header's close button calls the private dismissSettings directly.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Close settings
                    dismissSettings();
                }
            });
            
            //Load settings view
            SettingsFragment settingsFrag = new SettingsFragment();
            
            //Show fragment
            fragmentManager.beginTransaction().add(R.id.main_container, settingsFrag, "settings").addToBackStack(null).commit();
            
            //GA
            GAUtils.sendScreen(mainActivity, "Settings/");
        }
    }
    
    /**
     * Pops the settings entry and header, then detaches and reattaches the content fragment and
     * the menu fragment in single transactions so their views are rebuilt and show any changed
     * settings.
     */
    @UiThread
    private void dismissSettings() {
        
        // Ignored when settings are not open.
        if(isSettingsOpen)
        {
            //Set flag
            isSettingsOpen = false;

            //Pop fragment
            fragmentManager.popBackStack();
            
            //Pop Navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Removes the header pushed by showSettings.
            navBar.popCustomView();
            
            //Update fragments
            Fragment viewer = null;
            // The pager or the media list is refreshed; with favourites showing, viewer stays null
            // and no content is rebuilt.
            if(isChannelPagerVisible)
            {
                viewer = fragmentManager.findFragmentByTag("channel_viewer");
                  
            }
            else if(isMediaListOpen)
            {
                viewer = fragmentManager.findFragmentByTag("media_list");
            }
            
            if(viewer != null)
            {
                // Detach and attach in one transaction tear down and recreate the fragment's view
                // while keeping the fragment itself.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.detach(viewer);
                ft.attach(viewer);
                ft.commit();
            }
            
          
                    
            //Update menu fragment (is open behind)
            MenuFragment menuFragment = (MenuFragment)fragmentManager.findFragmentByTag("menu_fragment");
            // The menu fragment is refreshed the same way; this assumes settings were opened while
            // the menu was on screen, as the existing comment says.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach(menuFragment);
            ft.attach(menuFragment);
            ft.commit();
        }
    }

    /**
     * Pushes the channel settings header, wires its close and edit buttons and adds
     * ChannelsSettingsFragment with a back-stack entry.
     */
    @UiThread
    public void showChannelsSettings() {
        
        // Ignored while channel settings are open.
        if(!isChannelSettingsOpen) {
            
            //Set flag
            isChannelSettingsOpen = true;
            
            //Render custom view for Navigation Bar
            LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // The same header layout is reused by showBlogsSettings.
            View settingsNavView = inflater.inflate(R.layout.settings_channels_header, null);

            //Set title font
            Typeface mainTitleFont = Typeface.createFromAsset(mainActivity.getAssets(), mainActivity.getString(R.string.title_font_name));
            // Sets only the typeface; the title text comes from the layout.
            TextView titleCommLabel = (TextView) settingsNavView.findViewById(R.id.settings_header_title);
            titleCommLabel.setTypeface(mainTitleFont);

            //Push view
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Popped in dismissChannelSettings.
            navBar.pushCustomView(settingsNavView);
            
            //Close button listener
            ImageButton closeButton = (ImageButton) settingsNavView.findViewById(R.id.close_button);
            // Closing through the header goes through the same private dismiss as the back key.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Close channels settings
                    dismissChannelSettings();
                }
            });
            
            //Add edit listener
            final TextView edit = (TextView) settingsNavView.findViewById(R.id.settings_edit);
            // Each tap flips edit mode on the fragment found by tag and sets the label to "Done"
            // while editing and "Edit" otherwise; with no fragment the tap does nothing.
            edit.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Looked up at tap time, since the fragment is added after this listener is
                    // set.
                    ChannelsSettingsFragment channelSettings = (ChannelsSettingsFragment) fragmentManager.findFragmentByTag("channels_settings");
                    if(channelSettings != null) 
                    {
                        // The fragment's own edit state decides which way the toggle goes.
                        if(!channelSettings.isEditMode())
                        {
                            edit.setText("Done");
                            // Label and mode change together.
                            channelSettings.setEditMode(true);
                        }
                        else
                        {
                            edit.setText("Edit");
                            // Back to normal mode.
                            channelSettings.setEditMode(false);
                        }
                    }
                }
            });
            
            //Load channel settings
            ChannelsSettingsFragment settings = new ChannelsSettingsFragment();
            
            //Show fragment
            fragmentManager.beginTransaction().add(R.id.main_container, settings, "channels_settings").addToBackStack(null).commit();
        }
    }
    
    /**
     * Pops the channel settings entry and header, then re-sends the device's push registration
     * through WSManager.
     */
    @UiThread
    private void dismissChannelSettings() {
        
        // Ignored when channel settings are not open.
        if(isChannelSettingsOpen)
        {
            //Set flag
            isChannelSettingsOpen = false;

            //Pop fragment
            fragmentManager.popBackStack();
            
            //Pop Navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Removes the header pushed by showChannelsSettings.
            navBar.popCustomView();
            
            //Update push notification registration
            String regID = mainActivity.getRegistrationId(mainActivity);
            // A null or empty registration id skips the call.
            if(regID != null && !regID.isEmpty())
            {
                //Register device for push notifications
                new WSManager(null).registerDeviceForNotification(regID);
            }
        }
    }

    /**
     * Opens the blog list of one channel, reusing the channel settings header with the given title
     * and the edit button hidden.
     */
    @UiThread
    public void showBlogsSettings(String headerTitle, String channelSlug, ArrayList<Blog> blogs) {
        
        // Ignored while blog settings are open.
        if(!isBlogsSettingsOpen) {
            
            //Set flag
            isBlogsSettingsOpen = true;
            
            //Render custom view for Navigation Bar
            LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Same layout as channel settings, so it has the same title, close and edit views.
            View settingsNavView = inflater.inflate(R.layout.settings_channels_header, null);

            //Set title font
            Typeface mainTitleFont = Typeface.createFromAsset(mainActivity.getAssets(), mainActivity.getString(R.string.title_font_name));
            // Unlike the other settings headers, the title text is replaced.
            TextView titleCommLabel = (TextView) settingsNavView.findViewById(R.id.settings_header_title);
            titleCommLabel.setTypeface(mainTitleFont);
            titleCommLabel.setText(headerTitle);

            //Push view
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Popped in dismissBlogsSettings.
            navBar.pushCustomView(settingsNavView);
            
            //Close button listener
            ImageButton closeButton = (ImageButton) settingsNavView.findViewById(R.id.close_button);
            // The close button goes through the private dismiss.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Close blogs settings
                    dismissBlogsSettings();
                }
            });
            
            //Hide edit button
            TextView edit = (TextView) settingsNavView.findViewById(R.id.settings_edit);
            // Edit mode applies only to channel settings.
            edit.setVisibility(View.GONE);
            
            //Load blogs settings
            BlogsSettingsFragment settings = new BlogsSettingsFragment();
            Bundle args = new Bundle();
            // The list goes into the arguments as a Serializable, which ArrayList is.
            args.putSerializable("blogs", blogs);
            args.putString("slug", channelSlug);
            settings.setArguments(args);
            
            //Show fragment
            fragmentManager.beginTransaction().add(R.id.main_container, settings, "blogs_settings").addToBackStack(null).commit();
            
             
        }
    }
    
    /**
     * Pops the blog settings entry and its header; backPressed checks this screen first among the
     * settings screens.
     */
    @UiThread
    private void dismissBlogsSettings() {
        
        // Ignored when blog settings are not open.
        if(isBlogsSettingsOpen)
        {
            //Set flag
            isBlogsSettingsOpen = false;

            //Pop fragment
            fragmentManager.popBackStack();
            
            //Pop Navigation bar
            NavigationBarFragment navBar = (NavigationBarFragment) fragmentManager.findFragmentById(R.id.navigation_bar);
            // Removes the header pushed by showBlogsSettings.
            navBar.popCustomView();
        }
    }

    /**
     * Shows an interstitial from a URL unless one is already open; a pre-app one is shown at most
     * once per instance, while other ones may be shown again after each dismiss.
     */
    @UiThread
    public void showIntestitialAdv(String advURL, boolean isPreapp) 
    {
        // Two pre-app calls in a row: the first sets hasShownPreappAdv and shows, the second fails
        // the first condition. A non-pre-app call passes it and then depends only on
        // isInterstitialOpen.
        if((!isPreapp || !hasShownPreappAdv) && !isInterstitialOpen)
        {
            // The pre-app flag is set before the fragment is added and is never reset.
            if(isPreapp)
            {
                //set flag
                hasShownPreappAdv = true;
            }
            
            //Set flag
            isInterstitialOpen = true;
            
            //Load adv fragment
            AdvInterstitialFragment advFrag = new AdvInterstitialFragment();
            // The fragment reads the address from the "adv_url" argument.
            Bundle args = new Bundle();
            args.putString("adv_url", advURL);
            // Arguments are set before the transaction below adds the fragment.
            advFrag.setArguments(args);
            
            //Show fragment
            fragmentManager.beginTransaction().add(R.id.general_container, advFrag, "adv_frag").addToBackStack(null).commit();
        }
    }
    
    /**
     * Pops the top back-stack entry, expected to be the interstitial's, since backPressed handles
     * it before anything else.
     */
    @UiThread
    public void dismissIntestitialAdv() 
    {
        // Ignored when no interstitial is open, so no unrelated back-stack entry is popped.
        if(isInterstitialOpen)
        {
            //Update flag
            isInterstitialOpen = false;
            
            //Pop fragment
            fragmentManager.popBackStack();
        }
    }
}
