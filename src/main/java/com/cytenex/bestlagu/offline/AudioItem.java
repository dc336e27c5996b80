/*
 * Pairs a track's title with its URI, as the player screen's grid shows and downloads it.
 */
package com.cytenex.bestlagu.offline;

/**
 * A track of the current playlist as the player screen lists it.
 */
final class AudioItem {
    final String title;
    /**
     * The track's URI.
     */
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
