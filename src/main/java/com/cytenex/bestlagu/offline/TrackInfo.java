/*
 * Three mutable tag fields with no initial values, so each starts null.
 */
package com.cytenex.bestlagu.offline;

/**
 * The tags read from a track's file; each is null when the file has none.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;
}
