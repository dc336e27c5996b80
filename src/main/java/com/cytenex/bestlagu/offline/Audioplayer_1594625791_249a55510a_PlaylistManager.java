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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a background
 * thread. Results are reported to clients through local broadcasts, and the current status is
 * stored in the shared preferences.
 */
public class Audioplayer_1594625791_249a55510a_PlaylistManager extends IntentService {
    //------------------------------------
    // Constants
    //------------------------------------
    private static final String DEFAULT_MINUTES_LIVE = "1440";

    /**
     * Every action and broadcast string starts with getActionPrefix(), so receivers can match on
     * that prefix.
     */
    private static final String ACTION_LOAD =
            "com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.action.CANCEL";

    //------------------------------------
    // Member variables
    //------------------------------------
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy() and onStartCommand() on the main
     * thread, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist(). LOAD, EXPAND and setCurrentPlaylist() replace it; SAVE and EXPAND read
     * it.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread and read on the worker thread. No code in this class ever clears it,
     * so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;


    public Audioplayer_1594625791_249a55510a_PlaylistManager() {
        super("Audioplayer_1594625791_249a55510a_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flag the loader as cancelled only if it is still active.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // While SAVING, the loader is the one writing the file, so it is left alone.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a task already
        // running in onHandleIntent(). stopSelf() without a start id also ends the service while
        // intents are still queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent
                        .getStringExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent: 1440 × 60 × 1000 = 86,400,000
                // ms. createLoadIntent() passes 0, which disables the age check.
                final long maxAge = intent.getLongExtra(
                        "com.cytenex.bestlagu.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        Long.parseLong(DEFAULT_MINUTES_LIVE) * 60 * 1000);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null name adds no FILENAME extra to the error broadcast; an empty name is
                    // sent as "".
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked after loading. A playlist read before the cancel arrived is
                    // discarded, and currentPlaylist is not updated.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null &&
                            expander.isCancelled()) {
                        // Task has been stopped. One of the cancel flags is set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist()
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded. It is STALE or NOT_FOUND,
                            // ERROR_LOADING after an IOException, or still LOADING if the loader
                            // failed without throwing.
                            broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept for the broadcasts sent after the expansion attempt.
                    final String currentPlaylistId = basePlaylist.id;

                    // Resource IDs of the string arrays used to expand the playlist.
                    final int filesRes =
                            intent.getIntExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent
                            .getIntExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes =
                            intent.getIntExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent
                            .getIntExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName =
                            intent.getStringExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME");
                    // A null name passes this check. savePlaylist() then rejects it and reports
                    // ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(fileName) && intent
                            .getBooleanExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist expandedPlaylist = null;
                    // Covers a cancel that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                expander.description = basePlaylist.description;
                                // The expander starts from the base playlist's tracks, with
                                // their titles, descriptions and track types, not only the
                                // resource arrays.
                                expander.files = basePlaylist.tracks;
                                expander.titles = basePlaylist.titles;
                                expander.descriptions = basePlaylist.descriptions;
                                expander.trackTypes = basePlaylist.trackTypes;
                                expander.sourceName = basePlaylist.sourceName;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is seen here through expander.cancel() in
                    // onStartCommand().
                    if (!(expander != null && expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, with the added tracks.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before saving, so SAVE_AFTER_EXPANDING writes the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            if (savePlaylist) {
                                // If this save fails, an ERROR broadcast with ERROR_SAVING follows
                                // the PLAYLIST_EXPANDED one.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent
                        .getStringExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME");
                // With no current playlist this reports ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param fileName The name of the file containing the playlist properties.
     * @param maxAge If this is positive and the playlist is older than this value, the method
     *               takes no further action and returns null.
     *
     * @return A new playlist object, or null.
     */
    private Playlist loadPlaylist(String fileName, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Cancelled or failed: no playlist is returned.
                } else {
                    // Example: maxAge 86,400,000 and a file modified 25 hours ago gives age
                    // 90,000,000, which is STALE. A negative age means the timestamp is later than
                    // now.
                    long age = now - loader.timestamp;

                    // A maxAge of 0 or less disables both the too-old and the future-date checks.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old, or dated in the future, and there is an upper limit for
                        // permitted age.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch, because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist object to a file.
     *
     * @param playlist The object to save to file.
     * @param fileName The name of the file in internal storage.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from LOAD. onDestroy() does not cancel this one while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, an empty or null name, and a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Private method for setting the current status value.
     *
     * @param status The status value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is persisted, so other components can read it through readStatus()
        // without binding to the service.
        saveStatus("STATUS", this.status);
    }

    /**
     * Stores the specified playlist status in the shared preferences
     *
     * @param keyName The name of the SharedPreferences key to modify.
     * @param newStatus The new value for the specified key.
     */
    private void saveStatus(String keyName, final PlaylistStatus newStatus) {
        // This preferences name and the key "STATUS" must match readStatus().
        SharedPreferences statusPrefs = getSharedPreferences(
                "com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager",
                Context.MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(keyName, newStatus.name());
                // commit() writes synchronously, so the status is stored before the next step of
                // the task.
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * Returns the current playlist status.
     *
     * @param ctx The Context to use for accessing the shared preferences.
     *
     * @return The current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = ctx.getSharedPreferences(
                "com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager",
                Context.MODE_PRIVATE);

        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            // valueOf() throws if the stored text is no longer a PlaylistStatus constant, for
            // example after a constant is renamed.
            status = PlaylistStatus
                    .valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded; false otherwise.
     *
     * @param ctx The Context to use for accessing the shared preferences.
     *
     * @return true if the playlist is being loaded or expanded; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being saved or expanded; false otherwise.
     *
     * @param ctx The Context to use for accessing the shared preferences.
     *
     * @return true if the playlist is being saved or expanded; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to load the <code>Playlist</code> stored in the specified file, without
     * any limit on the playlist's age.
     *
     * @param context Context to use when constructing the intent.
     * @param fileName The name of the file (in internal storage) that contains the playlist.
     *
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594625791_249a55510a_PlaylistManager.class);
        loadIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME", fileName);
        // We don't set a limit on age here so pass zero.
        loadIntent
                .putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Broadcasts a message to notify clients that a playlist was saved. The broadcast has the
     * category <code>CATEGORY_DEFAULT</code>.
     *
     * @param fileName The file name that the playlist was saved to.
     */
    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error message carrying the current status.
     *
     * @param fileName The file name of the playlist concerned, or null.
     * @param playlistId The ID of the playlist that could not be expanded, or null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status at send time, so callers set the status before calling this.
        broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.cytenex.bestlagu.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix for the actions for this service.
     *
     * @return the prefix for playlist manager actions.
     */
    public static String getActionPrefix() {
        return "com.cytenex.bestlagu.offline.Audioplayer_1594625791_249a55510a.PlaylistManager.";
    }
}
