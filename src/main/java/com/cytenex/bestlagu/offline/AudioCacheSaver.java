/*
 * Persists one registered cache map. onStartCommand puts the service in the foreground and queues
 * the request. onHandleIntent looks the map up by file name, write streams a snapshot of its
 * entries as UTF-8 text, and a local broadcast reports the result. AudioCacheLoader.read parses
 * this format back, so the two must change together.
 */
package com.cytenex.bestlagu.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cytenex.bestlagu.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache map registered under a file name (AudioCacheService.getCache) to the private
 * file of that name on its worker thread, and answers with SAVED or ERROR. A file holds one line
 * an entry, least recently used first: key, path, status and pin, apart by tabs.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Both answers carry FILENAME.
     */
    private static final String SAVER_SAVED = "com.cytenex.bestlagu.offline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_ERROR = "com.cytenex.bestlagu.offline.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.cytenex.bestlagu.offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        // super queues the intent for the worker thread, which then calls onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            String action = SAVER_ERROR;
            // With no registered map the answer is ERROR, and any existing file is left as it is.
            if (map != null) {
                try {
                    // MODE_PRIVATE replaces the file's content instead of appending to it.
                    write(map, openFileOutput(fileName, Context.MODE_PRIVATE));
                    action = SAVER_SAVED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * The notification of the services that AudioCacheService starts in the foreground, on the
     * channel that it creates.
     */
    static Notification foregroundNotification(Context context) {
        // Both foreground services post this under the id R.id.audio_download_notification, so
        // they share one notification slot.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Writes the entries of map to out, and closes it.
     */
    static void write(AudioCacheMap map, OutputStream out) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        try {
            // getItems copies under the map's lock, so the service can keep changing the map while
            // the lines are written.
            for (CacheItem item : map.getItems()) {
                // pinned prints as true or false, which Boolean.parseBoolean reads back. The
                // status is written by name, for CacheStatus.valueOf.
                writer.write(item.key + '\t' + item.filePath + '\t' + item.status.name() + '\t'
                        + item.pinned + '\n');
            }
        } finally {
            // Closing flushes the buffer and closes out; a failed flush surfaces as IOException.
            writer.close();
        }
    }
}
