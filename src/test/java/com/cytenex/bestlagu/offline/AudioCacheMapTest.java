/*
 * Checks AudioCacheMap's eviction and merge on a map that holds two entries, with a listener that
 * records every key it is called for.
 */
package com.cytenex.bestlagu.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    /**
     * Records each call as "key deleted" or "key kept", according to the listener's ok flag.
     */
    private final AudioCacheMap map =
            new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + (ok ? " deleted" : " kept")));

    /**
     * Creates a real temp file, so a test can see eviction delete it from disk.
     */
    private String file(String key) throws Exception {
        File file = File.createTempFile("song-" + key, ".wav");
        map.setFilePath(key, file.getPath());
        return file.getPath();
    }

    @Test
    public void theLeastRecentlyUsedUnpinnedEntryFallsOutWithItsFile() throws Exception {
        String a = file("a");
        String b = file("b");
        // Reading a's status touches it, so b becomes the least recently used and falls out when c
        // makes three entries.
        map.getStatus("a");
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);

        assertFalse(map.hasEntry("b"));
        assertFalse(new File(b).exists());
        assertEquals(Arrays.asList("b deleted"), deleted);

        // Pinning a shields it, so adding d evicts c, the oldest unpinned entry.
        map.setPinned("a", true);
        map.setStatus("d", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.hasEntry("a"));
        assertTrue(new File(a).exists());
        assertFalse(map.hasEntry("c"));
        // c had no file: it falls out unannounced.
        assertEquals(1, deleted.size());
    }

    @Test
    public void mergeReplacesEntriesUnderTheSameKeyAndKeepsTheSize() throws Exception {
        file("a");
        map.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("c", CacheItem.CacheStatus.QUEUED);
        other.setStatus("b", CacheItem.CacheStatus.ERROR);
        other.setFilePath("a", "/music/a2.wav");
        other.setStatus("a", CacheItem.CacheStatus.READY);

        // Merged in other's order, c, b, a: c is then the least recently used.
        map.merge(other);
        // Under the same key, other's path and READY replace a's local file path and DOWNLOADED.
        assertEquals("/music/a2.wav", map.getFilePath("a"));
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus("a"));
        assertEquals(CacheItem.CacheStatus.ERROR, map.getStatus("b"));
        assertFalse(map.hasEntry("c"));
    }
}
