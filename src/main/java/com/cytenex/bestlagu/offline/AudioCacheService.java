/*
 * Runs a background service that tracks audio downloads in one in-use map keyed by source URI and
 * saves that map under a named cache file. Commands arrive as intents in onStartCommand or as
 * direct calls through the binder. The work is handed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, whose result broadcasts reach four inner receivers
 * registered in onCreate. Those receivers update the in-use map, the pending-download set and the
 * counter that keeps the service in the foreground, then re-broadcast outcomes under this class's
 * own actions. A static name-to-map table, filled by putCache and read by getCache, links map
 * objects to file names across saves, loads and merges.
 */
package com.cytenex.bestlagu.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cytenex.bestlagu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over the map held in cache, with currentFileName naming the file that
 * map belongs to. The public accessors forward to that map while it is non-null, and fall back to
 * neutral values after onDestroy clears it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private static final String TAG = "AudioCacheService";

    /**
     * Command actions are matched in onStartCommand by exact string comparison. An intent carrying
     * any other action falls through every branch and only returns START_NOT_STICKY.
     */
    private static final String ACTION_START = "com.cytenex.bestlagu.offline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.cytenex.bestlagu.offline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.cytenex.bestlagu.offline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.cytenex.bestlagu.offline.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.cytenex.bestlagu.offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.cytenex.bestlagu.offline.AudioCache.action.DELETE";

    /**
     * Outcome actions this service sends on the local broadcast manager. Every helper below adds
     * CATEGORY_DEFAULT to the intents it sends, the same category the inner receivers put in their
     * own filters.
     */
    private static final String ACTION_DOWNLOADED = "com.cytenex.bestlagu.offline.AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = "com.cytenex.bestlagu.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DOWNLOADING = "com.cytenex.bestlagu.offline.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_LOADED = "com.cytenex.bestlagu.offline.AudioCache.broadcast.LOADED";
    private static final String ACTION_CANCELLED = "com.cytenex.bestlagu.offline.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_DELETED = "com.cytenex.bestlagu.offline.AudioCache.broadcast.DELETED";
    private static final String ACTION_ERROR = "com.cytenex.bestlagu.offline.AudioCache.broadcast.ERROR";
    private static final String ACTION_SAVED = "com.cytenex.bestlagu.offline.AudioCache.broadcast.SAVED";
    private static final String ACTION_STATUS_CHANGE = "com.cytenex.bestlagu.offline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * FileDownloaderReceiver listens for the first five actions, which FileDownloader sends.
     * DOWNLOADER_CANCEL works the other way: cancelDownload sends it to FileDownloader as a
     * command.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.ERROR";
    private static final String DOWNLOADER_CANCEL = "com.cytenex.bestlagu.offline.FileDownloader.action.CANCEL";

    /**
     * Saver results; AudioCacheSaverReceiver acts on them only when their file name equals
     * savingFileName.
     */
    private static final String SAVER_SAVED = "com.cytenex.bestlagu.offline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.cytenex.bestlagu.offline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.cytenex.bestlagu.offline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Loader results; LOADED and FILE_NOT_FOUND take different paths depending on whether the load
     * was a merge started by loadFile or a plain load started by startLoad.
     */
    private static final String LOADER_LOADED = "com.cytenex.bestlagu.offline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.cytenex.bestlagu.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.cytenex.bestlagu.offline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.cytenex.bestlagu.offline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Updater results report a download recorded in a cache file other than the current one.
     * SET_DOWNLOADED is the command FileDownloaderReceiver sends to start that recording.
     */
    private static final String UPDATER_SAVED = "com.cytenex.bestlagu.offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.cytenex.bestlagu.offline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.cytenex.bestlagu.offline.AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_SET_DOWNLOADED = "com.cytenex.bestlagu.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Extra keys shared by commands and broadcasts; each side must read the key the other wrote.
     * For example, the source URI travels as EXTRA_FROM_URI to and from FileDownloader, but as
     * EXTRA_KEY in updater results.
     */
    private static final String EXTRA_STATUS = "com.cytenex.bestlagu.offline.extra.STATUS";
    private static final String EXTRA_FILE = "com.cytenex.bestlagu.offline.extra.FILE";
    private static final String EXTRA_FILENAME = "com.cytenex.bestlagu.offline.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.cytenex.bestlagu.offline.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.cytenex.bestlagu.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cytenex.bestlagu.offline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.cytenex.bestlagu.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.cytenex.bestlagu.offline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.cytenex.bestlagu.offline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cytenex.bestlagu.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.cytenex.bestlagu.offline.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.cytenex.bestlagu.offline.extra.OVERWRITE";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cytenex.bestlagu.offline.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.cytenex.bestlagu.offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cytenex.bestlagu.offline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.cytenex.bestlagu.offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cytenex.bestlagu.offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.cytenex.bestlagu.offline.extra.KEY";
    private static final String EXTRA_PATH = "com.cytenex.bestlagu.offline.extra.PATH";

    /**
     * Static, so it lasts for the life of the process and outlives onDestroy; putCache creates it
     * lazily as a ConcurrentHashMap. Before the first put it is null, and getCache then returns
     * null.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Capacity given to every AudioCacheMap this class creates, directly in the field initializer
     * and through getDefaultCacheSize elsewhere.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Given to or set on each map that becomes the in-use map. It turns a map-driven file deletion
     * into a DELETED broadcast, or into an ERROR broadcast whose message is the localized text
     * with the path filled in.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the in-use map belongs to; empty until setCurrentFile runs. It fills
     * in a missing name for save and load commands, and it tags each download so results can be
     * matched back to this map.
     */
    private String currentFileName = "";
    /**
     * A file name to load once the running save ends. The saver receiver starts it when a save
     * result arrives, and startLoad or a plain LOADED result for that name clears it.
     */
    private String queuedFileName = "";

    /**
     * Built at field initialization, so a map exists even before onCreate. onCreate replaces it
     * only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save in flight, empty when none. startSave drops a second save of the same name,
     * and saver results are ignored unless their name matches.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight. startLoad skips a repeat of this name, and the cancel,
     * not-found and error results count only when they match it.
     */
    private String loadingFileName;
    /**
     * Wall-clock millis compared by hasChanges. A change stamped in the same millisecond as a
     * confirmed save counts as saved, because the check is strictly greater-than: change at 1000
     * and save at 1000 give false.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Count of downloads put in the foreground. Each end path decrements it and clamps it at zero;
     * on reaching zero it saves pending changes and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so text and progress set for one download
     * stay on the builder until the next one overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener; cacheListener calls it after broadcasting, whenever it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * URIs handed to FileDownloader whose end has not been handled yet. It is an ArraySet created
     * on the first add and reset to null whenever it empties, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * Set on the in-use map. Every status change stamps lastChangeTime, which makes hasChanges
     * true until the next confirmed save, and is re-broadcast as STATUS_CHANGE.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String fileName, final CacheItem.CacheStatus status) {

            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileName, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside the app process; every send and every receiver registration
        // in this class goes through this one manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityUtil gets the application context here, before enqueueDownload or
        // deleteCachedFile call isOnline.
        ConnectivityUtil.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder passes. Low importance with no lights, vibration, badge or
        // lock-screen display keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally already built a map, so this rebuilds only for a null or
        // EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here so status changes on the initial map are stamped and broadcast from the
        // start.
        cache.cacheListener = cacheListener;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and nulls the field, so the two methods stay paired.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty, so no save counts as in flight when the service comes up.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getAction is compared with equals, so every command intent needs an action.
        // START_NOT_STICKY below means the system does not restart the service with a null intent
        // after a kill.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Only brings the service up.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing name falls back to currentFileName. If both are empty, the name
            // stays null or empty and startSave ignores it.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change was stamped after
            // the last confirmed save; otherwise it runs unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged) {
                if (hasChanges()) {
                    saveFile(fileName);
                }
            } else {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as the save branch. startLoad then ignores an empty name, or a name
            // whose load is already in flight.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            startLoad(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Accepted but not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay flag and PendingIntent travel with the download. FileDownloader's
            // DOWNLOADED broadcast later carries them back, and FileDownloaderReceiver fires the
            // intent.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // Handled by deleteCachedFile, which reports the real outcome later as a broadcast.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // Not sticky: if the process is killed, the service comes back only when a new command or
        // bind arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each call raises the counter and reposts the notification under one shared id. Several
     * concurrent downloads therefore share a single foreground notice but add one count each.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called when the last download ends and in onDestroy. It writes the in-use map under
     * currentFileName only when something changed since the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Saves without the change check; used by the SAVE_CACHE command and by setCurrentFile before
     * it leaves a file.
     */
    private void saveFile(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Registers the map under its name in the static table before starting the saver, because the
     * intent carries only the name. Starting it as a foreground service lets it start from the
     * background on API 26 and later. Saving "a" twice in a row starts one saver; the second call
     * is dropped until a saver result for "a" clears savingFileName.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(fileName, cache);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    savingFileName = fileName;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts a plain load, without MERGE_AND_DELETE, so its LOADED result goes to the switchCache
     * branch of the loader receiver. A name equal to the load in flight is skipped. A queued name
     * is cleared once its load starts.
     */
    final void startLoad(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * An empty or null name is ignored, and a null map removes the name. switchCache and startSave
     * use it to register the in-use map under a file name.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(filename, map);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any put, or for an unregistered name. switchCache and
     * the merge branch treat null as "no map for that file".
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cachesByName != null) {
                result = cachesByName.get(filename);
            }
        }
        return result;
    }

    /**
     * Starts a merge load of another file: the loader gets MERGE_AND_DELETE, and its LOADED result
     * merges maps, deletes that file and marks it not found. Names already marked not found, and
     * the current name, are skipped. A null name throws on length. Unlike startLoad, this neither
     * checks nor sets loadingFileName, so merge results bypass in-flight tracking.
     */
    public final void loadFile(final String fileName) {
        if (fileName.length() > 0) {

            boolean notFound = false;
            if (fileName.length() > 0) {
                // markNotFound writes the "notfound_" flag when a merge consumed the file or the
                // loader found it missing during a merge, so later calls skip that name.
                final SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Makes fileName the current file. If no map is registered under that name, a load is started
     * and a map is registered for it: the map in use when archive is true, so its entries are
     * kept, else a new empty one. When the load reports back, the non-merge LOADED branch calls
     * this method again and finds the loaded map. If a registered map is found and archive is
     * true, the entries of the map in use are merged into it before it replaces that map.
     */
    private void switchCache(String fileName, boolean archive) {

        // A null result means no map is registered under fileName yet, so a load has to be
        // started.
        AudioCacheMap foundCache = getCache(fileName);
        if (foundCache == null) {
            // Without archive the old map is dropped for a fresh one. With archive the in-use map
            // is kept and registered under the new name, so entries recorded before the first file
            // was chosen carry over.
            if (!archive || (cache == null)) {
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            cache.cacheListener = cacheListener;
            putCache(fileName, cache);
            // The map was registered just above, so a second switch to the same name before the
            // load returns finds it instead of starting another load.
            startLoad(fileName);
        } else {
            foundCache.deleteListener = deleteListener;
            foundCache.cacheListener = cacheListener;
            if (archive) {
                // The identity check stops the map from merging into itself. That case arises when
                // the map registered before the load is still the one found afterwards.
                if ((cache != null) && (foundCache != cache)) {
                    foundCache.merge(cache);
                }
            }
            cache = foundCache;

        }
        // Set last, after cache points at the map for fileName, so downloads tagged with this name
        // match the right map.
        currentFileName = fileName;
    }

    /**
     * With a current file already set, the old map is re-registered under its name and saved, then
     * switchCache with archive false finds the new file's map or starts fresh. With no current
     * file, the first switch uses archive true. With no map at all, it falls through to the false
     * switch. Repeating the current name returns at once, and a null name throws on length.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    putCache(currentFileName, cache);
                    saveFile(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }

            switchCache(fileName, false);
        }
    }

    /**
     * Both times start at zero, so a new service reports no changes until a status change is
     * stamped.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Creates the set on demand; it stays non-null only while it holds at least one URI.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the key and the set, which is null whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * A plain download without overwrite, autoplay or a notification intent; returns
     * enqueueDownload's result.
     */
    public final boolean download(final String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built lazily as one ongoing, silent builder on the "audio_cache" channel. Later calls change
     * only its content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk (reported as
     * ALREADY_IN_CACHE), or when a download starts. Returns false when the map is null, the URI is
     * empty, or the device is offline. overwrite only skips the on-disk check; the FileDownloader
     * intent below is sent with OVERWRITE false.
     */
    public final boolean enqueueDownload(String fromUri,
                                         final boolean overwrite,
                                         final boolean autoplay,
                                         final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {

            // A cached entry whose file is missing from disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(fromUri)) {

                final String toPath = cache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Offline requests return false and leave the entry's status unchanged.
            if (ConnectivityUtil.isOnline()) {

                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Creates the cache directory and any parents before the downloader writes into
                // it.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The entry's path is switched to a temp path first, so the TO_PATH read back from
                // the map on the next lines is that temp path.
                String toPath = cache.getTempPath(fromUri);

                cache.setFilePath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current file name. The receiver compares the tag with
                // currentFileName to decide between updating this map and handing the result to
                // AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                // Shown, and counted, only for a download that starts: only its end takes the
                // count back down.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Marked pending only after the start, so a repeat request for the same URI
                // returns true at the top without starting a second download.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel command. The outcome comes back later as
     * DOWNLOADER_CANCELLED, which sets CANCELLED status and releases the pending slot and counter.
     */
    public final void cancelDownload(final String fromUri) {

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent(
                        DOWNLOADER_CANCEL,
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the map is present, the device online and the entry cached, even when the
     * path is empty or before the delete finishes. The real outcome arrives as a DELETED or ERROR
     * broadcast. A file already gone from disk only unpins the entry and sets it READY, with no
     * broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {

        boolean result = false;

        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (ConnectivityUtil.isOnline()) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getFilePath(fromUri);
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The callback reads the cache field when it runs, not the map in
                                // use at the call, so if the current file changes in between, a
                                // different map is updated.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            // The entry stays in the map, unpinned and READY,
                                            // instead of DOWNLOADED.
                                            cache.setPinned(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(
                                                    fromUri,
                                                    getString(R.string.unable_to_delete_file,
                                                            path));
                                        }
                                    }
                                }).execute(new String[]{path});
                            } else {
                                cache.setPinned(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the in-use map's directory, not currentFileName, and an empty string once onDestroy
     * has cleared the map.
     */
    public final String getCurrentFile() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * This and the accessors below forward to the in-use map. Once cache is null they return an
     * empty item, false or an empty string, or do nothing.
     */
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return (cache != null) && cache.hasEntry(key);
    }

    public final boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again
     * after all clients unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    /**
     * Receivers are unregistered before the final save, so no late helper result changes state
     * during teardown. A saver started by saveIfChanged here has no receiver left to report to.
     * The listeners are then detached, because the static table may still hold this map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built from this service, through which clients
        // call the public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Sent from FileDownloaderReceiver and AudioCacheUpdaterReceiver when a download finishes,
     * with the source URI and the written path.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {

        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {

        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {

        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error without a message. EXTRA_FILE is set to an empty string, so listeners
     * reading it get "" rather than null.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the source URI as fileName, and it goes out as EXTRA_FILE along with the
     * message.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Sends the status as its enum constant name, for example "DOWNLOADING", with the entry key as
     * EXTRA_FILE.
     */
    private void broadcastStatusChanged(final String fileName, final CacheItem.CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores notfound_<name> = true in this service's private preferences, which loadFile reads to
     * skip that name. apply writes asynchronously, so a read right after may come from memory
     * before the disk write.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity for every new map outside the field initializer.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Turns FileDownloader broadcasts into map updates, re-broadcasts and counter changes. A
     * result applies to this map when its tag equals currentFileName or the map already has an
     * entry for the URI. The action checks are separate ifs, but an intent has one action, so only
     * one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing tag never matches, so untagged results depend on hasEntry alone.
            boolean forCurrentFile = ((audioCacheFileName != null) && audioCacheFileName.equals(currentFileName));
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.hasEntry(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Added again here, so the DOWNLOADED, CANCELLED and ERROR branches treat
                        // the URI as one of this service's downloads and release its count.
                        addPending(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.hasEntry(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // These changes stamp lastChangeTime through cacheListener, so the save at
                        // the end of the last download includes them.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the pending set is cleared below, since isPending would be
                        // false afterwards.
                        boolean pending = forCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only a result tagged with the current file or still pending decrements.
                        // With two active downloads, the first DOWNLOADED leaves 1; the second
                        // reaches 0, saves and removes the foreground notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the in-use map held an entry for the URI and was updated
                    // above, so such a result is recorded both here and in its own file.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwarded only when the file tag, the URI and the path are all
                        // non-empty; otherwise the other file never hears of the result.
                        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty()) {
                            if ((fromUri != null) && !fromUri.isEmpty()) {
                                if ((toPath != null) && !toPath.isEmpty()) {
                                    Intent updateIntent = new Intent(
                                            UPDATER_SET_DOWNLOADED,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every extra of the downloader's broadcast,
                                        // including the autoplay flag and intent. The file, key
                                        // and path are then set explicitly.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                                    updateIntent.putExtra(EXTRA_KEY, fromUri);
                                    updateIntent.putExtra(EXTRA_PATH, toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.hasEntry(fromUri)) {

                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (toPath != null) {
                            // Shows only the last path segment, splitting on '/' and, only if
                            // there is none, on '\\'. For example "/data/x/song.tmp" shows
                            // "song.tmp", and a path with no separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        // Missing byte extras read as 0. The notification keeps the id
                        // startForeground used, so the foreground notice itself shows the
                        // progress.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fileName)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Unlike DOWNLOADED, a cancelled result for another file is not forwarded to the
            // updater.
            if (DOWNLOADER_CANCELLED.equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if (DOWNLOADER_ERROR.equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (forCurrentFile || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // The downloader's message goes out in EXTRA_FILE, not
                        // EXTRA_ERROR_MESSAGE, and without the URI. An empty message falls back to
                        // broadcastError.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save in flight: each outcome for the matching name clears savingFileName and then
     * starts any queued load. Only SAVED moves lastSaveTime, so after a cancelled or failed save
     * hasChanges stays true and the next conditional save tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Stamped when the save is confirmed, not when it started, so changes stamped
                    // while the saver ran also count as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFileName = "";

                    // A load queued behind the save starts only now, so it does not run alongside
                    // the save that just finished.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles load results in two modes chosen by MERGE_AND_DELETE. Merge loads from loadFile fold
     * another file into the in-use map and consume that file. Plain loads from startLoad finish a
     * switch to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        boolean broadcastLoaded = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFileName)) {

                                // The other file's map comes from the static table. If none is
                                // registered, nothing is merged, deleted or broadcast, and the
                                // file is not marked.
                                AudioCacheMap otherCache = getCache(filename);
                                if (otherCache != null) {
                                    if (otherCache != null) {
                                        otherCache.deleteListener = deleteListener;
                                        otherCache.cacheListener = cacheListener;
                                        // merge is called on the other file's map with the in-use
                                        // map. That map then becomes the in-use map and is
                                        // registered under the current name, so the current file
                                        // holds the combined entries.
                                        if ((otherCache != cache) && (cache != null)) {
                                            otherCache.merge(cache);
                                        }
                                        cache = otherCache;
                                        putCache(currentFileName, cache);
                                    }

                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. The consumed file is deleted, marked not
                                    // found so loadFile skips it, and removed from the static
                                    // table.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean deleted) {
                                                // The outcome of removing the merged file is not used.
                                            }
                                        });
                                        deleteTask.execute(new String[]{path});
                                    }
                                    // Marked even before the asynchronous delete reports back, and
                                    // whatever its outcome.
                                    markNotFound(AudioCacheService.this, filename);

                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (cachesByName != null) {
                                            cachesByName.remove(filename);
                                        }
                                    }
                                    broadcastLoaded = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime makes hasChanges true, so the merged map is
                        // written by the next conditional save.
                        if (broadcastLoaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load applies only while its file is still current; a result for
                        // a file already left is ignored.
                        if (filename.equals(currentFileName)) {
                            // With archive true, switchCache merges the map in use, including
                            // downloads recorded while the load ran, into the loaded map, which
                            // then becomes the in-use map.
                            switchCache(filename, true);

                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge, a missing file is only marked not found so loadFile skips it later;
                // nothing is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if (LOADER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge errors are dropped. Plain errors for the load in flight broadcast a
                // generic error and clear loadingFileName.
                if (!merge && (fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that AudioCacheUpdater recorded in another cache file, keyed by
     * EXTRA_KEY. A key still pending here ends the same way as in FileDownloaderReceiver: it
     * leaves the pending set, and the counter drops, saving and leaving the foreground at zero.
     * SAVED also fires autoplay and broadcasts DOWNLOADED with the path from EXTRA_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {

                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A key FileDownloaderReceiver already released is no longer pending, so it
                    // does not lower the counter a second time.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Broadcast whether or not the key was pending here.
                    broadcastDownloaded(key, toPath);

                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {

                // Cancel and error results from the updater only release the pending slot and the
                // counter; no broadcast is sent for them.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {

                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {

                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
