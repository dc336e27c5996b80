/*
 * Runs playlist requests one at a time on an IntentService worker thread. LOAD reads a playlist
 * file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from the
 * cached one and four string-array resources through a Playlist.PlaylistExpander, and can save it
 * at once; SAVE writes the cached playlist. Each step records a PlaylistStatus in a field and in
 * shared preferences, where the static is* helpers read it, and ends with a local broadcast.
 * CANCEL is acted on in onStartCommand, on the main thread, against the loader or expander the
 * worker holds.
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

//////////////////////////////////////////////////////
// Service for loading playlist in background
//////////////////////////////////////////////////////

public class Audioplayer_1594624302_ddd81d7ebb_PlaylistManager extends IntentService {

    //////////////////////////////////////////////////////
    // Variable declarations
    //////////////////////////////////////////////////////

    // Broadcast local event manager
    private LocalBroadcastManager broadcastManager;

    // Last loaded or expanded playlist
    private static Playlist cachedPlaylist;

    // Current status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Private members for keeping track of playlist loading/expanding/saving
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Written by the worker thread and read from onStartCommand and onDestroy on the main thread;
     * volatile keeps each side seeing the other's latest reference.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never cleared, so once set every later load or expand handled by
     * this service instance reports cancellation.
     */
    private volatile boolean cancelled;

    // Intent actions
    private static final String ACTION_PREFIX = "com.cytenex.bestlagu.offline.Audioplayer_1594624302_ddd81d7ebb.PlaylistManager.";
    /**
     * Each action is ACTION_PREFIX plus a suffix, so getActionPrefix() + "action.EXPAND" names the
     * same action as ACTION_EXPAND.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Local event broadcasts
    private static final String BROADCAST_PREFIX = "com.cytenex.bestlagu.offline.Audioplayer_1594624302_ddd81d7ebb.PlaylistManager.broadcast.";
    /**
     * ERROR carries the status name and, when known, the filename or the playlist id.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * PLAYLIST_LOADED carries filename and playlist id; PLAYLIST_NOT_LOADED carries filename and
     * the status name instead.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * EXPANDED carries only the playlist id; SAVED carries only the filename.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Intent action parameters
    private static final String EXTRA_PREFIX = "com.cytenex.bestlagu.offline.PlaylistManager.extra.";
    /**
     * Extra keys have their own prefix, without the part ACTION_PREFIX adds, so callers must build
     * them from this text and not from getActionPrefix.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read with a default of false, so an expand saves only when asked and given a non-empty
     * filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four keys hold resource ids of string arrays, and each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Shared preferences key for any playlist status
    private static final String KEY_STATUS = "STATUS";

    // Name of sharedPreferences file in which to store (key-value) pairs
    private static final String PREFS = "com.cytenex.bestlagu.offline.Audioplayer_1594624302_ddd81d7ebb.PlaylistManager";

    /**
     * The name given to super becomes the worker thread's name; intents are handled one at a time
     * on that thread.
     */
    public Audioplayer_1594624302_ddd81d7ebb_PlaylistManager() {
        super("Audioplayer_1594624302_ddd81d7ebb_PlaylistManager");
    }

    ///////////////////////////////////////////////////////
    // Method: setCachedPlaylist
    // Purpose: Set the cached playlist.
    ///////////////////////////////////////////////////////

    static void setCachedPlaylist(final Playlist newPlaylist) {
        // Static, so the playlist outlives any one service instance and is shared with callers in
        // the same process; it is lost when the process ends.
        cachedPlaylist = newPlaylist;
    }

    ///////////////////////////////////////////////////////
    // Method: getCachedPlaylist
    // Purpose: Get the cached playlist.
    ///////////////////////////////////////////////////////

    static Playlist getCachedPlaylist() {
        // Hands back the stored reference itself, not a copy.
        return cachedPlaylist;
    }

    ///////////////////////////////////////////////////////
    // Method: onCreate
    // Purpose: Initialise broadcast manager.
    ///////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or the worker, so the broadcast
        // helpers can rely on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    ///////////////////////////////////////////////////////
    // Method: onDestroy
    // Purpose: Called when service is destroyed.
    ///////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while onHandleIntent may still be busy; pending or
        // running work is cancelled, but a loader is left unmarked while the status is SAVING.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Written directly from the main thread; the worker sees it through isCancelled after
            // load returns.
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        // super stops the worker's looper: a request already in onHandleIntent runs to its end,
        // and queued ones are dropped.
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////
    // Method: onStartCommand
    // Purpose: Main entry point for processing intents
    //          wrapped as Start Request Messages.
    // Notes: @param intent The intent that contains relevant
    //        info for service.
    ///////////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent waits behind earlier queued intents, so cancel is handled here to reach
        // work already running.
        if (intent != null) {
            // Process Cancel Load/Save/Expand requests.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set before the loader and expander are touched, so a request that has not
                // created them yet still finds the flag when it checks cancelled.
                cancelled = true;
                // Both fields are null when no work has started, and then only the flag records
                // the cancel.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    ///////////////////////////////////////////////////////
    // Method: onHandleIntent
    // Purpose: Process an intent representing a request
    //          to load, expand or save the playlist.
    // Notes: When all work represented by this intent is
    //        complete the service stops itself.
    //        @param intent The intent to handle.
    ///////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored, and an intent with any other action, CANCEL included, does
        // nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                // Get parameters
                String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, 24 × 60 × 60 × 1000, one day;
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Validate parameters
                if (loadFilename == null || "".equals(loadFilename)) {
                    // A null or empty filename fails before any file is touched; broadcastError
                    // leaves a null filename out.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                // Load playlist from disk
                Playlist loadedPlaylist = loadPlaylist(loadFilename, maxAgeMillisecs);

                // Handle cancellation or loading result
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation is checked before the result, so a load that finished but was
                    // cancelled reports CANCELLED_LOADING, even though loadPlaylist may already
                    // have set FRESH and notified AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The error carries the filename but no playlist id.
                    broadcastError(loadFilename, null);
                }
                else if (loadedPlaylist == null) {
                    // A null result comes with a status such as NOT_FOUND, STALE or ERROR_LOADING;
                    // its name is sent so receivers can tell why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    if (loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is replaced only on a successful, uncancelled load, before
                        // receivers are told.
                        cachedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and isSavingOrExpanding report true
                // while the arrays are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the cached playlist, so a load or setCachedPlaylist
                // must come first; with none, the result is ERROR_EXPANDING.
                Playlist playlist = cachedPlaylist;

                // Check if cached playlist is ready for expansion
                if (playlist == null) {
                    // The error carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get playlist ID
                String playlistId = playlist.id;

                // Get parameters
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // The same FILENAME key names the file to save into after expanding.
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one passes this check, and the later
                // save then ends with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Expand the cached playlist
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion started skips the work entirely.
                if (cancelled) {
                    // The error carries the cached playlist's id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so a cancel from onStartCommand
                        // or onDestroy reaches this expander while it works.
                        playlistExpander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            // Each of the four resource extras must be set: a missing one defaults
                            // to 0, which is not a valid resource id, and getStringArray throws
                            // Resources.NotFoundException for it.
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);

                            // Copy metadata that is not set in constructor
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.language = playlist.language;

                            // Runs on the worker thread; a cancel from the main thread can stop it
                            // part-way, which isCancelled reports below.
                            expandedPlaylist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                // Handle cancellation or expanding result
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // playlistId was taken from the cached playlist before expanding, so it names
                    // the input, not the result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    // EXPANDED is stored before AudioService is told and before the broadcast, so
                    // a receiver that reads the stored status sees it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service about the playlist that was expanded
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast success
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers of EXPANDED that call getCachedPlaylist get the expanded
                        // playlist, since the field changes before the send.
                        cachedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save playlist after expanding
                    if (saveAfterExpanding) {
                        // Saving runs in the same request after the EXPANDED broadcast, and its
                        // SAVING status replaces EXPANDED.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }

                    return;
                }

                // Reached when resources are unavailable or the expander yields no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist runs; a missing filename or no cached
                // playlist then turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save playlist to disk
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is cached when this request runs; with no cached playlist this
                // ends in ERROR_SAVING.
                savePlaylist(cachedPlaylist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    ///////////////////////////////////////////////////////
    // Method: loadPlaylist
    // Purpose: Load the playlist from internal storage.
    // Notes: @param filename The name of the file
    //        containing the playlist.
    // Returns: A new Playlist object or null if it could
    //          not be loaded or was too old.
    ///////////////////////////////////////////////////////

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns a playlist only when the load completes uncancelled, unfailed and fresh enough;
        // only then is FRESH set and AudioService told.
        Playlist playlist = null;
        // A new loader for each load replaces the field, so a cancel and onDestroy act on this
        // load, not an earlier one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Load the playlist from the filename
            try {
                // now is taken before reading, so the age does not include the time spent loading.
                final long now = System.currentTimeMillis();
                // A missing file throws FileNotFoundException, which is caught apart below.
                playlistLoader.load(this, filename);
                // No status is set here for a cancelled or failed load, so it stays LOADING; a
                // failed load then reaches the NOT_LOADED broadcast with that name.
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.isFailed()) {
                    // Example: a file saved 3,600,000 ms ago with the one-day default has age
                    // 3,600,000 ≤ 86,400,000, so it is FRESH; one saved two days ago is STALE.
                    final long age = now - playlistLoader.timestamp;
                    // A max age of 0 or less turns the check off; a negative age, meaning a
                    // timestamp after now, counts as STALE.
                    if (maxAgeMillisecs <= 0
                            || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Create and return new Playlist object
                        playlist = playlistLoader.getPlaylist(this);
                        // FRESH is stored before AudioService hears of the playlist.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // STALE returns null, so onHandleIntent sends NOT_LOADED with STALE as the
                        // status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException ex) {
                // A missing file gets NOT_FOUND, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex) {
                ex.printStackTrace();
                // ERROR_LOADING also returns null and leads to NOT_LOADED, not to an ERROR
                // broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    ///////////////////////////////////////////////////////
    // Method: savePlaylist
    // Purpose: Save the playlist to internal storage.
    // Notes: @param playlist The playlist to save.
    //        @param filename The name of the file
    //        where the playlist will be saved.
    ///////////////////////////////////////////////////////

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Validate parameters
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null playlist or a null or empty filename gives ERROR_SAVING and an error
            // broadcast, and no file is written.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and broadcastError then leaves it out.
            broadcastError(filename, null);
            return;
        }

        // Save the playlist to the filename
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist for writing and replaces the field, so onDestroy and
        // cancel requests now see this saver rather than an earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
            // SAVED.
            broadcastSaved(filename);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error carries the filename, never a playlist id.
            broadcastError(filename, null);
        }
    }

    ///////////////////////////////////////////////////////
    // Method: setStatus
    // Purpose: Set the status of the manager.
    // Notes: @param newStatus The new status value.
    ///////////////////////////////////////////////////////

    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves this instance; the stored copy lets readStatus answer from any
        // component without a reference to the service.
        status = newStatus;
        // Each call also writes to disk through saveStatus; a LOAD that ends FRESH writes twice,
        // first LOADING and then FRESH.
        saveStatus(KEY_STATUS, newStatus);
    }

    ///////////////////////////////////////////////////////
    // Method: saveStatus
    // Purpose: Save the status to local preferences.
    // Notes: @param key The unique key for locating the
    //        status in preferences.
    //        @param newStatus The new status value.
    ///////////////////////////////////////////////////////

    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which readStatus turns back with valueOf. Renaming a
                // PlaylistStatus constant makes an older stored name throw
                // IllegalArgumentException there.
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the calling thread, normally the worker, so the
                // status is stored before the next step runs.
                editor.commit();
            }
        }
    }

    ///////////////////////////////////////////////////////
    // Method: readStatus
    // Purpose: Read the playlist status from preferences.
    // Returns: A PlaylistStatus enum value.
    ///////////////////////////////////////////////////////

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet. The stored value persists across
        // process restarts, so it is the last status written, even if that work never finished.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // The getString default is never used, since contains was checked first.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    ///////////////////////////////////////////////////////
    // Method: isExpanding
    // Purpose: Return true if playlist is currently being expanded.
    ///////////////////////////////////////////////////////

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Based on the stored status, not on a live check of this service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    ///////////////////////////////////////////////////////
    // Method: isLoadingOrExpanding
    // Purpose: Return true if playlist is currently being loaded or expanded.
    ///////////////////////////////////////////////////////

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // Example: between setStatus(LOADING) and FRESH this is true; after FRESH, STALE or
        // NOT_FOUND it is false.
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    ///////////////////////////////////////////////////////
    // Method: isSavingOrExpanding
    // Purpose: Return true if playlist is being saved or currently expanding.
    ///////////////////////////////////////////////////////

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // An expand with saving stores EXPANDING, EXPANDED, SAVING and SAVED in turn, so this is
        // false for the moment EXPANDED is stored.
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    ///////////////////////////////////////////////////////
    // Method: createLoadIntent
    // Purpose: Create an intent for loading the playlist.
    // Notes: @param context The context for creating the intent.
    //        @param loadFilename The name of the file to load.
    // Returns: An intent for loading a playlist.
    ///////////////////////////////////////////////////////

    static Intent createLoadIntent(final Context context, final String loadFilename) {
        // A max age of 0 turns the age check off, so loads started from this intent never end
        // STALE.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594624302_ddd81d7ebb_PlaylistManager.class);
        // A null or empty filename makes the load end at once with ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        // Must be a long: getLongExtra does not read an int extra and would fall back to the
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    ///////////////////////////////////////////////////////
    // Method: broadcastSaved
    // Purpose: Broadcast a message that a playlist has been saved to disk.
    // Notes: @param filename The name of the file which was saved.
    ///////////////////////////////////////////////////////

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    ///////////////////////////////////////////////////////
    // Method: broadcastError
    // Purpose: Broadcast a message that there was any error.
    // Notes: @param filename The name of the file associated with this error.
    //        @param playlistId The id of the playlist associated with this error.
    ///////////////////////////////////////////////////////

    private void broadcastError(final String filename, final String playlistId) {
        // The status is read at send time, so callers set it first; filename and id are added only
        // when non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Returns the prefix for all actions
    public static String getActionPrefix() {
        // Lets other classes match or build actions without access to the private constants.
        return ACTION_PREFIX;
    }
}
