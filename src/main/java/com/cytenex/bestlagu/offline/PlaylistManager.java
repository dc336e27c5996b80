/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * getStatus helpers can check progress from any Context. A loaded or expanded playlist becomes the
 * static current playlist, which EXPAND and SAVE then read, so a load or a setCurrentPlaylist call
 * must come first. Cancel requests are acted on in onStartCommand on the main thread, while the
 * worker may still be busy.
 */
package com.cytenex.bestlagu.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.cytenex.bestlagu.offline.Audioplayer_1594623880_d7b63507df.PlaylistManager.";
	private static final String PREFS_NAME = "com.cytenex.bestlagu.offline.Audioplayer_1594623880_d7b63507df.PlaylistManager";

	private static final String EXTRA_FILENAME = "com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.cytenex.bestlagu.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_LOAD = "com.cytenex.bestlagu.offline.Audioplayer_1594623880_d7b63507df.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.cytenex.bestlagu.offline.Audioplayer_1594623880_d7b63507df.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cytenex.bestlagu.offline.Audioplayer_1594623880_d7b63507df.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = "com.cytenex.bestlagu.offline.Audioplayer_1594623880_d7b63507df.PlaylistManager.action.EXPAND";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytenex.bestlagu.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.cytenex.bestlagu.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cytenex.bestlagu.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytenex.bestlagu.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytenex.bestlagu.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.cytenex.bestlagu.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.cytenex.bestlagu.offline.PlaylistManager.extra.STATUS";

	/**
	 * Every broadcast this service sends uses one of these five actions, together with
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * These are volatile because onStartCommand and onDestroy read and change them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String STATUS = "STATUS";

	/**
	 * This is process-wide, not per service instance, so it outlives any one run of the service
	 * and is what EXPAND and SAVE work on.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager(){
		super("Audioplayer_1594623880_d7b63507df_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses this, so broadcasts depend on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also keeps its loader in this field. Skipping this while SAVING keeps a save that
		// is still writing from being marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null){
			if(loader.isPending() || loader.isRunning()){
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expander != null){
			if(expander.isRunning() || expander.isPending()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			// This runs before the intent is queued, so a cancel reaches a load or expand the
			// worker is still running. The queued CANCEL intent itself does nothing in
			// onHandleIntent.
			if(ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf with no id stops the service even if other intents are still queued.
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, 1000*60*60*24 = 86,400,000 ms.
				// createLoadIntent always passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000 * 60 * 60 *24);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// This is checked before the result, so a cancel during the load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if(playlist != null){
						sendPlaylistLoaded(playlist, filename);
					}
					else {
						// A null result carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed.
						sendPlaylistNotLoaded(filename);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
				else {
					// Kept so the error broadcasts after expanding still name the playlist that
					// was asked for.
					String playlistid = playlist.id;
					Playlist expandedPlaylist = null;
					// All four array ids are needed. 0 is the default when an extra is missing,
					// and it is passed to getStringArray as it is.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist =
							! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point skips the expansion entirely.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else {
						if(playlist != null){
							Resources res = getResources();
							if(res != null){
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null){
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.itemPath = playlist.itemPath;
									expander.artistQueryParam = playlist.artistQueryParam;
									expander.albumQueryParam = playlist.albumQueryParam;
									expander.imageUrl = playlist.imageUrl;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked even when a playlist was built, so a cancel during expand is
					// reported instead of the result.
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistid);
					}
					else if(expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast. sendPlaylistExpanded replaces
						// the current playlist, so a later SAVE writes the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendPlaylistExpanded(expandedPlaylist);
						if(savePlaylist){
							// Saving moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING, so EXPANDED is only stored briefly.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistid);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)){
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()){
					final long age = timeNow - loader.timestamp;
					// Example: a timestamp two hours old gives an age of 7,200,000, which is
					// within a one-day maxAge, so the playlist is FRESH. A future timestamp gives
					// a negative age and counts as STALE unless maxAge is 0 or less.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)){
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass of
				// it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename){
		boolean result = false;
		// Null or empty input falls through with result still false, and is reported as
		// ERROR_SAVING with the given filename.
		if(playlist == null || filename == null || "".equals(filename)){
			// error
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel from onStartCommand during the save
			// marks this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null){
				return;
			}
			try {
				loader.save(this, filename);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(result){
			setStatus(PlaylistStatus.SAVED);
			sendSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}// ACTION_PREFIX

	/**
	 * Each change is written at once with commit, so getStatus elsewhere reads the latest value.
	 * sendError and sendPlaylistNotLoaded read this field, so setStatus must be called before
	 * them.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value){
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null){
			SharedPreferences.Editor e = sp.edit();
			if(e != null){
				e.putString(key, value.name());
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
	 * saveStatus, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null){
			if(sp.contains(STATUS)){
				status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	private void sendSaved(String filename){
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Always carries the status name, so receivers can tell a cancel from a failure. The filename
	 * and id are added only when they are not null.
	 */
	private void sendError(String filename, String playlistId){
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistLoaded(Playlist playlist, String filename){
		if(playlist != null){
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getCurrentPlaylist see the new
			// playlist.
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void sendPlaylistNotLoaded(String filename){
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendPlaylistExpanded(Playlist playlist){
		if(playlist != null){
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

}// PlaylistManager
