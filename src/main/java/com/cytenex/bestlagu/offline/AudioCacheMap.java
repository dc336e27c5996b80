/*
 * Holds the cache entries for AudioCacheService and the worker services. Setters create an entry
 * on first use through entry, which also trims the map back to its size. Getters hand out copies,
 * so callers never hold an object the map later changes. Lookups through get reorder the
 * access-ordered map, so reading an entry shields it from trimming. The map's own monitor guards
 * every read and write, and the status listener runs outside it.
 */
package com.cytenex.bestlagu.offline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries by key (the source URI), least recently used first. When the map holds more
 * than its size, unpinned entries fall out from the least recently used end, and the file of each
 * is deleted. Its methods are synchronized, because the saver and the updater read a map on their
 * worker threads while the service changes it on the main thread.
 */
public class AudioCacheMap {
    /**
     * With size 0, each new entry pushes out every older unpinned one, so only pinned entries and
     * the newest stay.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told after the map tried to delete the file of an entry that fell out.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Public and unsynchronized; setStatus calls it outside the lock, on the caller's thread.
     */
    public AudioCacheApi.StatusListener cacheListener;
    public DeleteListener deleteListener;

    private final int size;
    // Access order: every lookup moves an entry to the most recently used end.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies every entry of other into this map, where they replace entries under the same key.
     */
    public void merge(AudioCacheMap other) {
        // The copies are taken under other's lock before this lock is taken, so the two monitors
        // are never held at once.
        List<CacheItem> merged = other.getItems();
        synchronized (this) {
            for (CacheItem item : merged) {
                // put on an existing key replaces the entry and moves it to the most recently used
                // end; new keys join there too.
                items.put(item.key, item);
            }
            // With no key to keep, merged entries can fall out as well when the map overflows,
            // oldest first.
            trim(null);
        }
    }

    /**
     * Copies of the entries, least recently used first.
     */
    public synchronized List<CacheItem> getItems() {
        List<CacheItem> result = new ArrayList<>();
        for (CacheItem item : items.values()) {
            // Each entry is copied, so the list can be walked outside the lock while the map keeps
            // changing.
            result.add(new CacheItem(item));
        }
        return result;
    }

    /**
     * True for an entry with a file that is downloaded, or READY after a download. Whether the
     * file is still on disk is not checked.
     */
    public synchronized boolean isCached(String key) {
        // get moves the entry to the most recently used end, so even a check counts as a use for
        // trimming.
        CacheItem item = items.get(key);
        return (item != null) && (item.filePath.length() > 0)
                && ((item.status == CacheItem.CacheStatus.DOWNLOADED)
                || (item.status == CacheItem.CacheStatus.READY));
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey leaves the access order alone, unlike get.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes to the returned copy do not reach the map.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A status for a key with no entry counts as a change, so the first status set on a
            // key always notifies.
            changed = (item == null) || (item.status != status);
            entry(key).status = status;
        }
        // The listener is called after the lock is released.
        if (changed && (cacheListener != null)) {
            cacheListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is set first, so a listener told of the new status can already read the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        // Null becomes empty text, so filePath is never null and isCached and trim can call length
        // on it.
        entry(key).filePath = (path != null) ? path : "";
    }

    /**
     * The last part of the entry's path, or an empty text.
     */
    public synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * Where a download of key is written: the cache directory, and a name made of the key's hash
     * and the last segment of the URI, so that two URIs ending alike keep apart.
     */
    public String getTempPath(String key) {
        // getLastPathSegment is null for a URI with no path segments, and the name audio is used
        // then.
        String name = Uri.parse(key).getLastPathSegment();
        // Example: a key whose hashCode is 255 with last segment a.mp3 gives the music folder plus
        // ff-a.mp3. A negative hash prints as eight hex digits, so -1 gives ffffffff.
        return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + "-"
                + ((name != null) ? name : "audio");
    }

    /**
     * The device's public music folder, as no context reaches the map.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    private CacheItem entry(String key) {
        // Only called from synchronized methods, so it always runs under the map's lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // trim gets the new key so that the entry just made is never the one dropped when the
            // map is full.
            trim(key);
        }
        return item;
    }

    /**
     * Drops unpinned entries, least recently used first, until the map is within its size. The
     * entry under keep, just added, stays.
     */
    private void trim(String keep) {
        Iterator<CacheItem> it = items.values().iterator();
        // Stops once the map is within its size or the entries run out. Example: size 2 holding A
        // pinned, B and C, and D added: B and C go, and A and D stay. A map made only of pinned
        // entries can stay over its size.
        while ((items.size() > size) && it.hasNext()) {
            CacheItem item = it.next();
            if (!item.pinned && !item.key.equals(keep)) {
                // Removed through the iterator, since removing from items directly during the loop
                // would break iteration.
                it.remove();
                File file = new File(item.filePath);
                // An entry with no path or with a missing file is dropped silently; the listener
                // hears only of files that existed.
                if ((item.filePath.length() > 0) && file.exists()) {
                    // Deletion and the listener call both run while the map's lock is held.
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(item.key, item.filePath, deleted);
                    }
                }
            }
        }
    }
}
