/*
 * Carries cache status changes out of the map: AudioCacheMap.setStatus calls onStatusChanged only
 * when the status actually differs.
 */
package com.cytenex.bestlagu.offline;

/**
 * The audio cache as its clients see it. AudioCacheService implements it, and every status change
 * of a cache entry reaches a StatusListener.
 */
public interface AudioCacheApi {
    /**
     * Told of each status change, with the key (the source URI) of the entry that changed.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
