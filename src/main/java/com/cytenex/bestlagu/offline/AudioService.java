/*
 * Plays one local audio file at a time. Each start request with a path releases the current
 * MediaPlayer and prepares a new one, and onDestroy releases it. The static playlist field is set
 * by the playlist manager's worker thread and plays no part in playback.
 */
package com.cytenex.bestlagu.offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service. Started with a track's local path in EXTRA_PATH, it plays that file with
 * a MediaPlayer, in place of any track it was playing. The playlist services tell it of the
 * playlist they loaded or expanded.
 */
public class AudioService extends Service {
    public static final String EXTRA_PATH = "com.cytenex.bestlagu.offline.extra.PATH";

    /**
     * The playlist it was last told of.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    /**
     * Called from the playlist manager's worker thread; volatile makes the new reference visible
     * to other threads.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = (intent != null) ? intent.getStringExtra(EXTRA_PATH) : null;
        if (path != null) {
            // Releasing first keeps at most one MediaPlayer alive.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(path);
                // prepare blocks the calling thread, here the main thread, until the file is
                // ready.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A file that fails to open leaves no player, so isPlaying reports false.
                release();
            }
        }
        // The service is not restarted after its process is killed; playback needs a new start
        // with a path.
        return START_NOT_STICKY;
    }

    /**
     * True while a track plays.
     */
    final boolean isPlaying() {
        return (player != null) && player.isPlaying();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
