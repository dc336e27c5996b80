/*
 * Exercises AudioCacheService end to end through Host, which serves HTTP responses, starts
 * services and records the listed local broadcasts. The constants repeat the action and extra
 * names that the service and FileDownloader use, so tests can send requests by intent and pick
 * broadcasts out by action. Each test starts a download, cancel, delete, save or load, waits on a
 * recorded broadcast or a condition, then checks the cache item, the file on disk and the order of
 * broadcasts. Clearing broadcasts between steps makes the next await wait for a new broadcast
 * instead of matching an earlier one.
 */
package com.cytenex.bestlagu.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These must equal the service's strings: a broadcast under a different name is never
     * recorded, and an await on it is never satisfied.
     */
    private static final String PREFIX = "com.cytenex.bestlagu.offline.";
    private static final String ACTION_DOWNLOAD = PREFIX + "AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = PREFIX + "AudioCache.action.DELETE";
    private static final String ACTION_SAVE_CACHE = PREFIX + "AudioCache.action.SAVE_CACHE";
    private static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String DOWNLOADING = PREFIX + "AudioCache.broadcast.DOWNLOADING";
    private static final String ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = PREFIX + "AudioCache.broadcast.DELETED";
    private static final String ERROR = PREFIX + "AudioCache.broadcast.ERROR";
    private static final String SAVED = PREFIX + "AudioCache.broadcast.SAVED";
    private static final String LOADED = PREFIX + "AudioCache.broadcast.LOADED";
    private static final String PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    private static final String UPDATER_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ONLY_IF_CHANGED = PREFIX + "extra.ONLY_IF_CHANGED";

    /**
     * The body every served song returns; downloaded files are compared with it byte for byte.
     */
    static final byte[] SONG = "RIFF-song-bytes".getBytes();

    private final Host host = new Host();
    /**
     * Field initializers run in order, so recording is in place before the service below is made
     * and its first broadcasts are caught.
     */
    private final List<Intent> broadcasts = host.record(DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE,
            DELETED, ERROR, SAVED, LOADED, PROGRESS, UPDATER_SAVED);
    private final AudioCacheService service = host.service(AudioCacheService.class);

    @After
    public void stopServer() {
        host.stop();
    }

    /**
     * Actions in arrival order; indexOf on this list gives the first occurrence, which the order
     * checks rely on.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Walks the whole list and keeps overwriting found, so it returns the latest intent with that
     * action, or null if none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private void await(final String action) {
        host.await(() -> actions().contains(action));
    }

    /**
     * Serves the path as a 200 audio/wav response, asks the service for it, and returns the URI
     * once DOWNLOADED has been recorded.
     */
    private String downloaded(String path) throws Exception {
        String uri = host.serve(path, 200, "audio/wav", SONG);
        assertTrue(service.download(uri));
        await(DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndAutoplays() throws Exception {
        String uri = host.serve("/song.wav", 200, "audio/wav", SONG);
        Intent play = new Intent(Intent.ACTION_VIEW);
        // Starts the download by intent, as another component would, with autoplay set and a
        // PendingIntent for the activity to open afterwards.
        host.app.startService(new Intent(ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_AUTOPLAY_INTENT,
                        PendingIntent.getActivity(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // Seeing a foreground notification shows that the download ran as foreground work.
        host.await(() -> shadowOf(service).getLastForegroundNotification() != null);
        await(DOWNLOADED);

        assertTrue(actions().contains(DOWNLOADING));
        // The first PROGRESS must come before the first DOWNLOADED.
        assertTrue(actions().indexOf(PROGRESS) < actions().indexOf(DOWNLOADED));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // A track fetched with autoplay ends up pinned.
        assertTrue(item.pinned);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.filePath).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent has been sent, so its ACTION_VIEW activity is the next one
        // started.
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aTrackInTheCacheIsNotFetchedAgain() throws Exception {
        String uri = downloaded("/again.wav");

        // download still returns true for a cached track, but no service is started and the status
        // becomes READY rather than DOWNLOADED.
        assertTrue(service.download(uri));
        assertNull(shadowOf(host.app).getNextStartedService());
        await(ALREADY_IN_CACHE);
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        // Nothing started, so the download notification stays gone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAndFailedDownloadsEndInError() throws Exception {
        // The charset parameter is dropped before the MIME check, so the ERROR names text/html,
        // and no file is left at the item's path.
        String page = host.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        service.download(page);
        await(ERROR);
        assertTrue(last(ERROR).getStringExtra(EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());

        // Clearing lets the next await wait for the 404's ERROR instead of matching the earlier
        // one.
        broadcasts.clear();
        String missing = host.serve("/missing.wav", 404, "text/plain", "gone".getBytes());
        service.download(missing);
        await(ERROR);
        // The status code and reason phrase go into the message, so it contains "404".
        assertTrue(last(ERROR).getStringExtra(EXTRA_FILE).contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).status);
    }

    @Test
    public void offlineNothingIsDownloaded() {
        ConnectivityManager manager =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses at once and returns false, even for an empty
        // URI, and starts no service.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.download("http://127.0.0.1:9/offline.wav"));
        assertFalse(service.download(""));
        assertNull(shadowOf(host.app).getNextStartedService());
        // Nothing started, so no download notification is shown.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The served response is held until gate counts down, so the cancel below reaches a
        // download that has not finished.
        String uri = host.serve("/slow.wav", 200, "audio/wav", SONG, gate);
        service.download(uri);
        service.cancelDownload(uri);
        host.await(() -> true);
        gate.countDown();

        // Once the gate is released, the held download goes on, yet the item must still end
        // CANCELLED, with no DOWNLOADED broadcast and no file.
        host.await(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(actions().contains(DOWNLOADED));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheEntry() throws Exception {
        String uri = downloaded("/delete.wav");
        String path = service.getFilePath(uri);

        // Deleting by intent removes the file but keeps the entry, now unpinned and READY.
        host.app.startService(new Intent(ACTION_DELETE, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, uri));
        await(DELETED);
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).pinned);
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void aSavedCacheComesBackInANewService() throws Exception {
        // Gathered before any file is chosen, it is carried into the chosen file.
        service.setStatus("http://127.0.0.1/gathered.wav", CacheItem.CacheStatus.ERROR);
        service.setCurrentFile("saved.cache");
        host.await(() -> actions().contains(ERROR)); // no file yet
        // The finished download is followed by a SAVED broadcast for the chosen file.
        String uri = downloaded("/kept.wav");
        String path = service.getFilePath(uri);
        await(SAVED);

        broadcasts.clear();
        Intent saveIfChanged = new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_ONLY_IF_CHANGED, true);
        // Nothing has changed since the last save, so with ONLY_IF_CHANGED no service is started.
        host.app.startService(saveIfChanged);
        host.await(() -> true);
        assertNull(shadowOf(host.app).getNextStartedService());
        // A status change marks the cache as changed, so the same request now leads to SAVED.
        service.setStatus("http://127.0.0.1/other.wav", CacheItem.CacheStatus.ERROR);
        host.app.startService(saveIfChanged);
        await(SAVED);

        // As in a new process: nothing registered, a new service.
        host.stop();
        // Passes null under saved.cache, so what the class keeps under that name does not carry
        // over to the second service.
        AudioCacheService.putCache("saved.cache", null);
        broadcasts.clear();
        AudioCacheService second = host.service(AudioCacheService.class);
        second.setCurrentFile("saved.cache");
        await(LOADED);
        CacheItem item = second.getItem(uri);
        // The downloaded track's status, pin and path, and both ERROR entries, all come back from
        // the file.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(path, item.filePath);
        assertEquals(CacheItem.CacheStatus.ERROR, second.getItem("http://127.0.0.1/other.wav").status);
        assertEquals(CacheItem.CacheStatus.ERROR, second.getItem("http://127.0.0.1/gathered.wav").status);
    }

    @Test
    public void loadFileMergesAnotherCacheFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("http://127.0.0.1/merged.wav", "/music/merged.wav");
        other.setStatus("http://127.0.0.1/merged.wav", CacheItem.CacheStatus.DOWNLOADED);
        // other.cache is written straight to private storage in AudioCacheSaver's format.
        AudioCacheSaver.write(other, host.app.openFileOutput("other.cache", Context.MODE_PRIVATE));
        service.setCurrentFile("main.cache");
        host.await(() -> actions().contains(ERROR)); // main.cache is not there yet

        service.loadFile("other.cache");
        await(LOADED);
        // Merging puts other.cache's entries into the current cache, and the file is then removed.
        assertEquals("/music/merged.wav", service.getFilePath("http://127.0.0.1/merged.wav"));
        host.await(() -> !host.app.getFileStreamPath("other.cache").exists());

        // With other.cache gone, a second loadFile starts no service.
        service.loadFile("other.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile("first.cache");
        host.await(() -> actions().contains(ERROR));
        String uri = host.serve("/elsewhere.wav", 200, "audio/wav", SONG);
        service.download(uri);
        // The current file changes while the download is still running.
        service.setCurrentFile("second.cache");
        await(DOWNLOADED);

        // The download is saved into first.cache, the file current when it began, before
        // DOWNLOADED is broadcast, and it stays out of the now-current cache.
        assertTrue(actions().indexOf(UPDATER_SAVED) < actions().indexOf(DOWNLOADED));
        assertFalse(service.hasEntry(uri));
        host.stop();
        AudioCacheService.putCache("first.cache", null);
        // A fresh service that reads first.cache finds the track DOWNLOADED there.
        AudioCacheService fresh = host.service(AudioCacheService.class);
        broadcasts.clear();
        fresh.setCurrentFile("first.cache");
        await(LOADED);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getItem(uri).status);
    }

    @Test
    public void theLeastRecentlyUsedUnpinnedEntryFallsOut() throws Exception {
        String uri = downloaded("/old.wav");
        String path = service.getFilePath(uri);
        // Once unpinned, the track can be evicted.
        service.setPinned(uri, false);

        // Adding as many new entries as the default size makes one too many, so the oldest
        // unpinned entry, this track, falls out.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("http://127.0.0.1/new" + i, CacheItem.CacheStatus.READY);
        }
        assertFalse(service.hasEntry(uri));
        assertFalse(new File(path).exists());
        // Eviction deletes the file and broadcasts DELETED with the track's URI.
        await(DELETED);
        assertEquals(uri, last(DELETED).getStringExtra(EXTRA_FROM_URI));
        assertNotNull(service.getItem("http://127.0.0.1/new0"));
    }
}
