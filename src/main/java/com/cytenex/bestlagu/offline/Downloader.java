/*
 * Starts a download through AudioCacheService and waits for its local broadcasts, with one
 * receiver registered for each call. The receiver ignores broadcasts for other URIs. Between
 * broadcasts it keeps a flag, so that an ERROR broadcast naming no URI is matched to this
 * download. It unregisters itself once it has a result, so onResult runs at most once per call. If
 * no matching broadcast ever comes, the receiver stays registered.
 */
package com.cytenex.bestlagu.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks AudioCacheService to download a track and turns the service's broadcasts for that URI into
 * one result: the local path once it is downloaded or already in the cache, or no path when it
 * fails or is cancelled. The message of a failure comes first, as onStatus(message, -1).
 */
final class Downloader {
    private static final String ACTION_DOWNLOAD = "com.cytenex.bestlagu.offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DOWNLOADED = "com.cytenex.bestlagu.offline.AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = "com.cytenex.bestlagu.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_ERROR = "com.cytenex.bestlagu.offline.AudioCache.broadcast.ERROR";
    private static final String ACTION_STATUS_CHANGE = "com.cytenex.bestlagu.offline.AudioCache.broadcast.STATUS_CHANGE";

    private static final String EXTRA_FROM_URI = "com.cytenex.bestlagu.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cytenex.bestlagu.offline.extra.TO_PATH";
    private static final String EXTRA_STATUS = "com.cytenex.bestlagu.offline.extra.STATUS";
    private static final String EXTRA_FILE = "com.cytenex.bestlagu.offline.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.cytenex.bestlagu.offline.extra.ERROR_MESSAGE";

    interface DownloadListener {
        void onResult(LoadResult result);

        void onStatus(String message, int code);
    }

    private final Context context;

    Downloader(Context context) {
        this.context = context;
    }

    /**
     * Each call registers its own receiver, so two calls for the same URI each get their own
     * result.
     */
    void download(final String uri, final DownloadListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
        filter.addAction(ALREADY_IN_CACHE);
        filter.addAction(ACTION_ERROR);
        filter.addAction(ACTION_STATUS_CHANGE);
        // Broadcasts carrying the DEFAULT category can still match this filter. Broadcasts with no
        // category match it anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            /**
             * Set when the entry turns ERROR: the ERROR broadcast that follows, which names no
             * URI, is this download's.
             */
            private boolean failed;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LoadResult result = null;
                if (ACTION_DOWNLOADED.equals(action) || ALREADY_IN_CACHE.equals(action)) {
                    // Comparing the URI stops other downloads running at the same time from ending
                    // this wait.
                    if (uri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                        result = new LoadResult(uri, intent.getStringExtra(EXTRA_TO_PATH));
                    }
                } else if (ACTION_STATUS_CHANGE.equals(action)) {
                    // Status broadcasts name the URI in EXTRA_FILE, not EXTRA_FROM_URI.
                    if (uri.equals(intent.getStringExtra(EXTRA_FILE))) {
                        String status = intent.getStringExtra(EXTRA_STATUS);
                        // The flag is reset on every status for this URI. So an entry that leaves
                        // ERROR, for example for QUEUED, clears it, and a later ERROR broadcast is
                        // then ignored.
                        failed = CacheItem.CacheStatus.ERROR.name().equals(status);
                        if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                            // A cancel ends the wait with a null path and makes no onStatus call.
                            result = new LoadResult(uri, null);
                        }
                    }
                } else if (failed) {
                    // The downloader's message comes in EXTRA_FILE, a delete's in ERROR_MESSAGE.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The only code this class ever passes is -1. A non-null ERROR_MESSAGE wins
                    // over EXTRA_FILE.
                    listener.onStatus((message != null) ? message : intent.getStringExtra(EXTRA_FILE), -1);
                    result = new LoadResult(uri, null);
                }
                if (result != null) {
                    // The receiver is unregistered before the listener runs, so no later broadcast
                    // can produce a second result.
                    broadcastManager.unregisterReceiver(this);
                    listener.onResult(result);
                }
            }
        }, filter);
        // The receiver is registered before the service is asked to start, so it is already
        // listening when the service's replies are sent. The intent carries no data URI; the
        // track's URI travels in EXTRA_FROM_URI.
        context.startService(new Intent(ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, uri));
    }
}
