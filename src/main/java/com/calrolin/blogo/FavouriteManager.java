/*
 * Stores posts as their raw JSON text in two places: a cache of at most 50 files named
 * cache_post_<id> in a folder under the app's data directory, and favourites named post_<id> in
 * the app's private files area. Both readers parse the text, require a post object in it and build
 * a Post that keeps the raw JSON. Favourite IDs come only from the file names. All methods are
 * static and report failure as false or null, except when a post_ file name does not end in a
 * number.
 */
package com.calrolin.blogo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calrolin.blogo.ws.model.Post;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

public class FavouriteManager {

	public final static File DATA_DIR  = Environment.getDataDirectory();
	// inside the app's own data folder (/data/data/it.blogo.blogo on a device)
	private static final String CACHE_DIR = "cache_blogo";
	private static final String CACHE_PREFIX = CACHE_DIR+"/cache_post_";
	private static final String FILE_PREFIX = "post_";
	
	public static boolean cachePost(Context context, Post post) {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			// The file below is opened without append, so caching a post again replaces its
			// earlier copy and refreshes its modification time.
			File dir = new File(context.getApplicationInfo().dataDir, CACHE_DIR);
			if (dir.exists() == false) {
				dir.mkdir();
				for (File f: dir.listFiles()) {
					f.delete();
				}
			}
			
			File newFile = new File(context.getApplicationInfo().dataDir, CACHE_PREFIX + post.getPostID());
			fos = new FileOutputStream(newFile, false);
			fos.write(post.getRawJSONPost().getBytes());
			fos.close();
			
			// keep only the 50 most recently modified cached posts
			Map<Long, File> fileMap = new TreeMap<Long, File>();
			for (File f: dir.listFiles()) {
				if (f.isFile()) {
					fileMap.put(f.lastModified(), f);
				}
			}
			// The sorted times put the oldest first, so each pass deletes the oldest file; with 53
			// files the three oldest go.
			SortedSet<Long> sortedSet = new TreeSet<Long>(fileMap.keySet());
			while (sortedSet.size() > 50) {
				File todelete = fileMap.remove(sortedSet.first());
				if (todelete.isFile()) {
					todelete.delete();
				}
				sortedSet.remove(sortedSet.first());
			}
			
			Log.i("TEST", "" + dir.listFiles().length);
			
			result = true;
		} catch (Exception e) {
			result = false;
		} finally {
			try { if (fos != null) fos.close(); } catch (Exception e) {}
		}
		
		return result;
	}
	
	public static boolean savePost(Context context, Post post) {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			// Private mode replaces any earlier favourite with the same ID.
			fos = context.openFileOutput(FILE_PREFIX+post.getPostID(), Context.MODE_PRIVATE);
			fos.write(post.getRawJSONPost().getBytes());
			fos.close();
			result = true;
		} catch (Exception e) {
			// A failed write removes the file, so no partial JSON is left to be listed as a
			// favourite.
			deleteFavourite(context, post);
			result = false;
		} finally {
			try { if (fos != null) fos.close(); } catch (Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * Any failure, such as a missing file, invalid JSON or no post object, yields null; bytes are
	 * decoded with the default charset, the one getBytes used when writing.
	 */
	public static Post getCachePost(Context context, int postID) {
		Post post = null;
		FileInputStream fis = null;
		try {
			File file = new File(context.getApplicationInfo().dataDir, CACHE_PREFIX + postID);
			fis = new FileInputStream(file);
			
			InputStreamReader reader = new InputStreamReader(fis);
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1024];
			int readedChars = 0;
			
			while ((readedChars = reader.read(buffer, 0, buffer.length)) != -1) {
				builder.append(buffer, 0, readedChars);
			}
			
			String rawJSON = builder.toString();
			JSONObject jsonObj = new JSONObject(rawJSON);
			post = new Post(postID, jsonObj.getJSONObject("post"));
			post.setRawJSONPost(rawJSON);
			
			reader.close();
			fis.close();
		} catch (Exception e) {
			post = null;
		} finally {
			try { if (fis != null) fis.close(); } catch (Exception e) {}
		}
		
		return post;
	}
	
	/**
	 * Same reading as getCachePost, but from the private favourite file.
	 */
	public static Post getFavouritePost(Context context, int postID) {
		Post post = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(FILE_PREFIX+postID);
			
			InputStreamReader reader = new InputStreamReader(fis);
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1024];
			int readedChars = 0;
			
			while ((readedChars = reader.read(buffer, 0, buffer.length)) != -1) {
				builder.append(buffer, 0, readedChars);
			}
			
			String rawJSON = builder.toString();
			JSONObject jsonObj = new JSONObject(rawJSON);
			post = new Post(postID, jsonObj.getJSONObject("post"));
			post.setRawJSONPost(rawJSON);
			
			reader.close();
			fis.close();
		} catch (Exception e) {
			post = null;
		} finally {
			try { if (fis != null) fis.close(); } catch (Exception e) {}
		}
		
		return post;
	}
	
	public static boolean deleteFavourite(Context context, Post post) {
		boolean result = false;
		try {
			result = context.deleteFile(FILE_PREFIX+post.getPostID());
		} catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Order follows context.fileList(); each file starting with post_ must end in an integer,
	 * since Integer.valueOf throws otherwise and nothing here catches it. Example: post_42 gives
	 * 42.
	 */
	public static int[] getFavoritePostIDList(Context context) {
		ArrayList<Integer> postList = new ArrayList<Integer>();
		String[] filenames = context.fileList();
		for (String file: filenames) {
			if (file.startsWith(FILE_PREFIX)) {
				Integer id = Integer.valueOf(file.substring(FILE_PREFIX.length()));
				postList.add(id);
			}
		}
		
		int[] postIDs = new int[postList.size()];
		for (int i = 0; i < postList.size(); i++) {
			Integer id = postList.get(i);
			postIDs[i] = id.intValue();
		}
		
		return postIDs;
	}
	
	/**
	 * Scans the file names without opening any file and returns at the first match.
	 */
	public static boolean isFavourite(Context context, int postID) {
		boolean result = false;
		String[] filenames = context.fileList();
		for (String file: filenames) {
			if (file.startsWith(FILE_PREFIX)) {
				Integer id = Integer.valueOf(file.substring(FILE_PREFIX.length()));
				if (id.intValue() == postID) {
					return true;
				}
			}
		}
		return result;
	}
}
