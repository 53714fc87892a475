/*
 * Holds app-wide state in one lazily created instance: the channel list, the selected posts,
 * gallery and video, the logged user, login cookies and a live-on-air flag. Most user settings are
 * read from and written straight to one private SharedPreferences file. Creating the instance
 * starts asynchronous requests that restore the login, load the channel list and fetch the live
 * flag. When the channel list arrives, saved active flags and positions are applied and observers
 * are notified, also when the request fails. The position and activation methods keep the
 * in-memory channel order and the saved positions in step.
 */
package com.calrolin.blogo;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrolin.blogo.ws.WSManager;
import com.calrolin.blogo.ws.WSManagerAdapter;
import com.calrolin.blogo.ws.model.Blog;
import com.calrolin.blogo.ws.model.Channel;
import com.calrolin.blogo.ws.model.Post;
import com.calrolin.blogo.ws.model.PostGalleryContent;
import com.calrolin.blogo.ws.model.PostVideoContent;
import com.calrolin.blogo.ws.model.User;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.cookie.Cookie;

/**
 * Observers registered through Observable are told only when the channel request ends; every other
 * setter changes state without notifying anyone.
 */
public class DataCacheManager extends Observable {
	
	public static final String USER_PREFS_NAME = "BlogoUserPref";
	private static DataCacheManager instance = null;
	
	/**
	 * Null until the channel request succeeds; after that, active channels come first in saved
	 * position order, then the inactive ones.
	 */
	private ArrayList<Channel> channels;
	/**
	 * Iterators over this list see a snapshot and do not throw ConcurrentModificationException if
	 * the list changes meanwhile.
	 */
	private CopyOnWriteArrayList<Post> selectedPostList;
	private PostGalleryContent selectedGallery;
	private PostVideoContent selectedVideo;
	private User loggedUser = null;
	private boolean liveOnAir = false;
	private boolean useLargeTextSize = false;
	private List<Cookie> loginCookie = null;
	private Context context;
	
	/**
	 * Reached only through createInstance; the requests it starts complete later, so the fields
	 * they set may still be null or false right after construction.
	 */
	private DataCacheManager(Context _context) {
		this.context = _context;
		
		// riconfiguro utente e preferenze
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		
		useLargeTextSize = settings.getBoolean("use_large_font_size", false);
		
		String username = settings.getString("username", null);
		String password = settings.getString("password", null);
		String fbUserID = settings.getString("fb_user_id", null);
		// Saved credentials win over a saved Facebook ID; on success the callback calls
		// setLoggedUser, which writes the user back to the preferences, and a failed login leaves
		// loggedUser null.
		if (username != null && password != null) {
			// faccio login
			WSManager loginManager = new WSManager(new WSManagerAdapter() {
				
				@Override
				public void requestDidFail(Exception exc) {
				}
				
				@Override
				public void userLoggedIn(User loggedUser) {
					DataCacheManager.this.setLoggedUser(loggedUser);
				}
			});
			loginManager.login(username, password);
		} else if (fbUserID != null) {
			// The user is rebuilt from the preferences without a request; username may be null
			// here, and the token comes from the active Facebook session, which must exist at this
			// point.
			User loggedUser = new User();
			loggedUser.setUsername(username);
			loggedUser.setFbUserID(fbUserID);
			loggedUser.setFbAccessToken(Session.getActiveSession().getAccessToken());
			
			this.setLoggedUser(loggedUser);
		}
		
		// carico lista canali
		WSManager wsManager = new WSManager(new WSManagerAdapter() {
			
			@Override
			public void channelsListDidLoad(ArrayList<Channel> _channels) {
				channels = _channels;
				
				SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
				boolean hasCustomPositions = settings.getBoolean("has_channels_positions", false);
				
				// Only on the first successful load each channel gets its server index as saved
				// position, e.g. the third channel gets 2; the flag then stops later loads from
				// overwriting positions the user has changed.
				if(hasCustomPositions == false) {
					for (int i = 0; i < channels.size(); i++) {
						Channel channel = channels.get(i);
						setChannelSettingsPosition(channel.getSlug(), i);
					}
					
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("has_channels_positions", true);
					editor.commit();
				}
				
				for (Channel channel: channels) {
					// Channels and blogs with no saved flag default to active.
					channel.setActive(isChannelSettingsActive(channel.getSlug()));
					ArrayList<Blog> blogs = channel.getBlogs();
					for (Blog blog: blogs) {
						blog.setActive(isBlogSettingsActive(blog.getSlug()));
					}
				}
				
				// swapChannelPositions and reorderChannelsAfterActivation index this list by the
				// positions of getChannels(true), so it follows the saved order, the rest after it
				ArrayList<Channel> orderedChannels = getChannels(true);
				for (Channel channel: channels) {
					if (!orderedChannels.contains(channel))
						orderedChannels.add(channel);
				}
				channels = orderedChannels;
				// setChanged is required first, otherwise notifyObservers does nothing.
				DataCacheManager.this.setChanged();
				DataCacheManager.this.notifyObservers();
			}
			
			@Override
			public void requestDidFail(Exception exc) {
				// Observers are told on failure too, so they must cope with getChannels() still
				// returning null.
				DataCacheManager.this.setChanged();
				DataCacheManager.this.notifyObservers();
			}
		});
		wsManager.getChannelsList(context);
		
		WSManager liveRequest = new WSManager(new WSManagerAdapter() {

			@Override
			public void isLiveOnAirDidLoad(boolean liveOnAir) {
				// Only the field changes; observers are not notified of the live flag.
				DataCacheManager.this.setLiveOnAir(liveOnAir);
			}
			
			@Override
			public void requestDidFail(Exception exc) {
			}
		});
		liveRequest.isLiveOnAir();
	}
	
	/**
	 * Only the first call creates the instance; later calls ignore their context and return the
	 * same one, and getInstance returns null until this has run.
	 */
	public static DataCacheManager createInstance(Context _context) {
		if (instance == null) {
			instance = new DataCacheManager(_context);
		}
		return instance;
	}
	
	public static DataCacheManager getInstance() {
		return instance;
	}

	public ArrayList<Channel> getChannels() {
		return channels;
	}
	
	/**
	 * Returns a new list of the channels whose active flag equals filter, or null before channels
	 * load. Active ones are sorted by saved position: pass i takes those saved at i, for i from 0
	 * to their count minus one. Example: active A at 2, B at 0 and C at 5 give B then A from the
	 * loop, with C appended below.
	 */
	public ArrayList<Channel> getChannels(boolean filter) {
		if (channels != null) {
			ArrayList<Channel> filterChannels = new ArrayList<Channel>();
			for (Channel c: channels) {
				if (c.isActive() == filter) {
					filterChannels.add(c);
				}
			}
			
			ArrayList<Channel> orderedChannels = new ArrayList<Channel>();
			if (filter) {
				for (int i = 0; i < filterChannels.size(); i++) {
					for (Channel c: filterChannels) {
						if (this.getChannelSettingsPosition(c.getSlug()) == i) {
							orderedChannels.add(c);
						}
					}
				}
				// a channel without a saved position among these (e.g. one the server added later) comes last
				for (Channel c: filterChannels) {
					if (!orderedChannels.contains(c))
						orderedChannels.add(c);
				}
				
				return orderedChannels;
			} else {
				// Inactive channels keep their order from channels.
				orderedChannels.addAll(filterChannels);
				return orderedChannels;
			}
		}
		return null;
	}

	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
	}
	
	public CopyOnWriteArrayList<Post> getSelectedPostList() {
		return selectedPostList;
	}
	
	/**
	 * The given list is copied and must not be null, since the CopyOnWriteArrayList constructor
	 * throws on null.
	 */
	public void setSelectedPostList(ArrayList<Post> selectedPostList) {
		this.selectedPostList = new CopyOnWriteArrayList<Post>(selectedPostList);
	}
	
	public boolean isLiveOnAir() {
		return liveOnAir;
	}
	
	public void setLiveOnAir(boolean liveOnAir) {
		this.liveOnAir = liveOnAir;
	}
	
	public PostGalleryContent getSelectedGallery() {
		return selectedGallery;
	}
	
	public void setSelectedGallery(PostGalleryContent selectedGallery) {
		this.selectedGallery = selectedGallery;
	}
	
	public PostVideoContent getSelectedVideo() {
		return selectedVideo;
	}
	
	public void setSelectedVideo(PostVideoContent selectedVideo) {
		this.selectedVideo = selectedVideo;
	}
	
	public User getLoggedUser() {
		return loggedUser;
	}
	
	/**
	 * Persists the user at once with commit so the constructor can restore it on the next start; a
	 * null user removes all four keys, and a null field removes its own key because putString with
	 * a null value acts as remove.
	 */
	public void setLoggedUser(User loggedUser) {
		this.loggedUser = loggedUser;
		
		// salvo nelle preferenze
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (loggedUser != null) {
			editor.putString("username", loggedUser.getUsername());
			editor.putString("password", loggedUser.getPassword());
			editor.putString("avatar", loggedUser.getAvatarURL());
			editor.putString("fb_user_id", loggedUser.getFbUserID());
		} else {
			editor.remove("username");
			editor.remove("password");
			editor.remove("avatar");
			editor.remove("fb_user_id");
		}
		editor.commit();
	}
	
	public List<Cookie> getLoginCookies() {
		return loginCookie;
	}
	
	public void setLoginCookies(List<Cookie> loginCookie) {
		this.loginCookie = loginCookie;
	}
	
	public boolean useLargeTextSize() {
		return useLargeTextSize;
	}
	
	public void setUseLargeTextSize(boolean useLargeTextSize) {
		this.useLargeTextSize = useLargeTextSize;
		
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("use_large_font_size", useLargeTextSize);
		editor.commit();
	}
	
	/**
	 * The view string is the key itself and reads true until setViewVisualized stores false, so it
	 * must not equal another key of this file such as username.
	 */
	public boolean isFirstVisualization(String view) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(view, true);
	}
	
	public void setViewVisualized(String view) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(view, false);
		editor.commit();
	}
	
	public boolean isChannelSettingsActive(String channelSlug) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("channel_"+channelSlug, true);
	}
	
	public void setChannelSettingsActive(String channelSlug, boolean active) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("channel_"+channelSlug, active);
		editor.commit();
	}
	
	/**
	 * -1 means no saved position; getChannels(true) then puts the channel after those whose
	 * positions fall in range.
	 */
	public int getChannelSettingsPosition(String channelSlug) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("channel_pos_"+channelSlug, -1);
	}
	
	public void setChannelSettingsPosition(String channelSlug, int pos) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("channel_pos_"+channelSlug, pos);
		editor.commit();
	}
	
	/**
	 * Both indexes refer to channels, so the saved positions and the list order swap together;
	 * e.g. swapping 0 and 2 with A, B, C saves A at 2 and C at 0.
	 */
	public void swapChannelPositions(int pos1, int pos2) {
		Channel ch1 = channels.get(pos1);
		Channel ch2 = channels.get(pos2);
		setChannelSettingsPosition(ch1.getSlug(), pos2);
		setChannelSettingsPosition(ch2.getSlug(), pos1);
		Collections.swap(channels, pos1, pos2);
	}
	
	public void reorderChannelsAfterActivation(Channel channel, boolean activated) {
		// Deactivation: the channel leaves its place, each channel after it is saved at its new
		// index, and it is appended at the end. Example: A B C D without B saves C at 1 and D at
		// 2, giving A C D B, while B keeps its old saved position.
		if (activated == false) {
			int actualIndex = channels.indexOf(channel);
			channels.remove(channel);
			for (int i = actualIndex; i < channels.size(); i++) {
				Channel ch = channels.get(i);
				setChannelSettingsPosition(ch.getSlug(), i);
			}
			channels.add(channel);
		} else {
			// the active channels, counted apart from their saved positions (the re-added one keeps a stale one)
			int newChannelPosition = channels.size() - getChannels(false).size() - 1;
			// If the channel is already marked active, size minus inactive count minus one is the
			// index right after the other active channels: with X Y P Q C, P and Q inactive, it
			// gives 5-2-1 = 2 and yields X Y C P Q.
			channels.remove(channel);
			channels.add(newChannelPosition, channel);
			
			setChannelSettingsPosition(channel.getSlug(), newChannelPosition);
		}
	}
	
	/**
	 * As with channels, a blog without a saved flag counts as active.
	 */
	public boolean isBlogSettingsActive(String blogSlug) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("blog_"+blogSlug, true);
	}
	
	public void setBlogSettingsActive(String blogSlug, boolean active) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("blog_"+blogSlug, active);
		editor.commit();
	}
	
	/**
	 * The global switch defaults to off, while each channel's switch below defaults to on.
	 */
	public boolean isNotificationEnabled() {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("notification_enabled", false);
	}
	
	public void setNotificationEnabled(boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("notification_enabled", enabled);
		editor.commit();
	}
	
	public boolean isNotificationEnabled(String channelSlug) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("notification_enabled_"+channelSlug, true);
	}
	
	public void setNotificationEnabled(String channelSlug, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("notification_enabled_"+channelSlug, enabled);
		editor.commit();
	}
	
	/**
	 * 0 is returned when no ID has been saved.
	 */
	public int getNotificationDeviceID() {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt("notification_device_id", 0);
	}
	
	public void setNotificationDeviceID(int deviceID) {
		SharedPreferences settings = context.getSharedPreferences(DataCacheManager.USER_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notification_device_id", deviceID);
		editor.commit();
	}
}
