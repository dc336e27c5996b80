package com.cytenex.bestlagu.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * A new Host per test instance; its constructor resets the local broadcast singleton, so
     * receivers from an earlier test are gone.
     */
    private final Host host = new Host();
    private AudioplayerActivity activity;
    private RecyclerView tracks;

    @Before
    public void connect() {
        // Bound before any activity exists, so the activity's bindService reaches the same
        // instance that host.service(AudioCacheService.class) returns later.
        host.bind(AudioCacheService.class);
        // Every data source gets a 1000 ms duration and no preparation delay, so any downloaded
        // file can be prepared and played at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Starts the screen as Android does and waits until it lists count tracks.
     */
    private ActivityController<AudioplayerActivity> start(int count) {
        ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        // Tracks appear only after started intents are delivered and the looper idles, and
        // host.await does both between checks. The exact count is awaited, so a partly filled list
        // is not taken.
        host.await(() -> Host.titles(tracks).size() == count);
        return controller;
    }

    private String status() {
        // The status line the activity writes its progress and errors to, such as "Playing First"
        // or a text holding the HTTP code.
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Saves a playlist of the given tracks, served by the test's own song server, as the app's.
     */
    private void savePlaylist(String... uris) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        // The titles are fixed as First and Second, so callers pass two URIs. Descriptions and
        // track types are left empty.
        expander.expand(uris, new String[]{"First", "Second"}, new String[0], new String[0]);
        // Written under the activity's own PLAYLIST_FILE, so the next start lists these tracks
        // instead of the bundled ones.
        new Playlist.PlaylistLoader(expander.build()).save(host.app, AudioplayerActivity.PLAYLIST_FILE);
    }

    @Test
    public void theFirstStartListsAndSavesTheBundledPlaylistTheNextLoadsIt() {
        // With no saved playlist, the first start lists the three bundled tracks.
        ActivityController<AudioplayerActivity> first = start(3);
        assertEquals(List.of("Morning", "River", "Evening"), Host.titles(tracks));
        assertNotNull(AudioCacheService.getCache(AudioplayerActivity.CACHE_FILE));
        // Saving finishes after the list is shown, so the SAVED status is awaited on its own.
        host.await(() -> PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);

        first.pause().stop().destroy();
        // Clears the in-memory playlist, so the second start must read the saved file. FRESH then
        // shows the playlist came from disk.
        PlaylistManager.setCurrentPlaylist(null);
        start(3);
        assertEquals(List.of("Morning", "River", "Evening"), Host.titles(tracks));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aTapDownloadsAndPlaysATrackOrShowsTheFailure() throws Exception {
        // The first track is a real song; the second answers 404, so its tap must fail.
        savePlaylist(host.serve("/first.wav", 200, "audio/wav", AudioCacheServiceTest.SONG),
                host.serve("/second.wav", 404, "text/plain", "gone".getBytes()));
        start(2);

        tracks.getChildAt(0).performClick();
        // A tap downloads through the cache service and then plays through AudioService, so
        // playback is awaited on that service.
        host.await(() -> host.service(AudioService.class).isPlaying());
        assertEquals("Playing First", status());

        tracks.getChildAt(1).performClick();
        // The failed download's HTTP code surfaces in the status text.
        host.await(() -> status().contains("404"));
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        String uri = host.serve("/tagged.wav", 200, "audio/wav", AudioCacheServiceTest.SONG);
        // The same song under two paths: one will get tags, the other a read error.
        String other = host.serve("/untagged.wav", 200, "audio/wav", AudioCacheServiceTest.SONG);
        savePlaylist(uri, other);
        start(2);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Not in the cache: title and path only.
        tracks.getChildAt(0).performLongClick();
        // The info dialog for an uncached track appears at once, without an await.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("First", shadowOf(info).getTitle().toString());
        assertEquals(uri, shadowOf(info).getMessage().toString());

        // A tap caches the file, which gives it a local path the metadata shadow can answer for.
        tracks.getChildAt(0).performClick();
        host.await(() -> cache.isCached(uri));
        String path = cache.getFilePath(uri);
        // Metadata is keyed by the cached file's path, so it can only be added after the download.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        tracks.getChildAt(0).performLongClick();
        // While the tags are read a progress dialog shows. Afterwards the same AlertDialog returns
        // with the new message, which is what the await checks.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> ShadowDialog.getLatestDialog() == info
                && shadowOf(info).getMessage().toString().startsWith("Artist"));
        // Artist, album and genre, then the URI, each on its own line.
        assertEquals("Artist\nAlbum\nGenre\n" + uri, shadowOf(info).getMessage().toString());

        // A file whose tags can't be read.
        tracks.getChildAt(1).performClick();
        host.await(() -> cache.isCached(other));
        // Keyed by the cached file's DataSource, so reading this track's tags throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getFilePath(other)),
                new IllegalArgumentException("not audio"));
        tracks.getChildAt(1).performLongClick();
        // A failure to read the tags is shown as a toast, not in the info dialog.
        host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Gives the dialog's shadow as a ShadowAlertDialog, so its title and message can be read.
     */
    private static ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
