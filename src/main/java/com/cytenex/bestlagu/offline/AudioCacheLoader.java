/*
 * Loads a saved cache file on an IntentService worker thread, one request at a time.
 * onHandleIntent opens the private file and lets read parse its tab-separated lines into a fresh
 * AudioCacheMap. The map is registered with AudioCacheService.putCache before a local broadcast
 * reports the outcome. AudioCacheUpdater also calls read when no map is registered for a file.
 */
package com.cytenex.bestlagu.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a private cache file, as AudioCacheSaver writes it, into a new map, registers that map
 * under the file's name with AudioCacheService.putCache, and answers with LOADED, FILE_NOT_FOUND
 * or ERROR. Every answer carries the request's MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The outcome is told by the action alone, and every answer also carries FILENAME.
     */
    private static final String LOADER_LOADED = "com.cytenex.bestlagu.offline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.cytenex.bestlagu.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_ERROR = "com.cytenex.bestlagu.offline.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.cytenex.bestlagu.offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cytenex.bestlagu.offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // ERROR is the default, so any IOException other than a missing file ends as ERROR,
            // including a malformed line from read.
            String action = LOADER_ERROR;
            try {
                AudioCacheService.putCache(fileName, read(openFileInput(fileName)));
                action = LOADER_LOADED;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught ahead of it, so
                // a missing file is FILE_NOT_FOUND rather than ERROR, and no map is registered.
                action = LOADER_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcast = new Intent(action);
            // An intent matches only a filter that holds all of its categories, so receivers'
            // filters must list CATEGORY_DEFAULT.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            // Echoed unchanged, defaulting to false; this service does not act on it.
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                    intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * Reads the entries from in into a new map of the default size, and closes it. A line that is
     * not an entry is an IOException.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        // If the file holds more unpinned entries than the default size, the oldest fall out as
        // later lines add entries, and their files are deleted with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields: "k\tp\tREADY\t" gives four fields, and
                // the empty last one parses as unpinned instead of failing on a missing index.
                String[] fields = line.split("\t", -1);
                try {
                    // Lines come least recently used first, so adding them in turn rebuilds the
                    // saved order. setFilePath creates the entry, and the status and pin fill it
                    // in; the map has no status listener yet, so nobody is told.
                    map.setFilePath(fields[0], fields[1]);
                    map.setStatus(fields[0], CacheItem.CacheStatus.valueOf(fields[2]));
                    map.setPinned(fields[0], Boolean.parseBoolean(fields[3]));
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    // A partly built entry does not matter, because the exception leaves read and
                    // the map is dropped.
                    throw new IOException("Not a cache entry: " + line, e);
                }
            }
        } finally {
            reader.close();
        }
        return map;
    }
}
