/*
 * Marks one finished download in a cache file that is not the current one, on an IntentService
 * worker thread. The map comes from AudioCacheService's registry when one is registered under the
 * file name. Otherwise it comes from AudioCacheLoader.read on the file, or starts empty when the
 * file is missing. The entry is set, the whole map goes back to the file through
 * AudioCacheSaver.write, and a local broadcast echoes the request with the outcome.
 */
package com.cytenex.bestlagu.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cytenex.bestlagu.R;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY becomes
 * downloaded and pinned at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * one in that file), and the map is written to the file. It answers SAVED or ERROR with every extra
 * it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String UPDATER_SAVED = "com.cytenex.bestlagu.offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_ERROR = "com.cytenex.bestlagu.offline.AudioCacheUpdater.broadcast.ERROR";
    /**
     * The only action handled; an intent with any other action is ignored and gets no answer.
     */
    private static final String UPDATER_SET_DOWNLOADED = "com.cytenex.bestlagu.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cytenex.bestlagu.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.cytenex.bestlagu.offline.extra.KEY";
    private static final String EXTRA_PATH = "com.cytenex.bestlagu.offline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent != null) && UPDATER_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            // Starts as ERROR and becomes SAVED only after the file has been written.
            Intent broadcast = new Intent(UPDATER_ERROR);
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        // A malformed file throws IOException here, so nothing is written and the
                        // answer is ERROR.
                        map = AudioCacheLoader.read(openFileInput(fileName));
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the first download for a new
                        // cache file is still recorded.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // setFilePath creates the entry if needed, and trim keeps it as the new key.
                // Pinning it next keeps it through later trims.
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setPinned(key, true);
                // On a registered map this reaches its status listener; a map read from the file
                // has none.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Written even when the map is registered, so the file holds the change at once.
                AudioCacheSaver.write(map, openFileOutput(fileName, Context.MODE_PRIVATE));
                broadcast.setAction(UPDATER_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every extra of the request, so the receiver sees the cache file name, key and
            // path it asked about.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
