/*
 * Plain data for one cache entry: a final key and public mutable fields, with a field-by-field
 * copy constructor and a placeholder for a missing entry.
 */
package com.cytenex.bestlagu.offline;

/**
 * One entry of the audio cache: the source URI it is kept under, its local file and the state of
 * its download. A pinned entry is never evicted from its map.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String filePath = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean pinned;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies every field, so later writes to the copy's fields leave the given item unchanged.
     */
    CacheItem(CacheItem item) {
        this(item.key);
        filePath = item.filePath;
        status = item.status;
        progress = item.progress;
        pinned = item.pinned;
    }

    /**
     * Stands for an entry that is not there: no key, no file, READY.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
