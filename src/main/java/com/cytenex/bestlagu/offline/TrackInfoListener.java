/*
 * It has a single method, so a lambda can implement it.
 */
package com.cytenex.bestlagu.offline;

/**
 * Receives the tags read from a track's file, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
