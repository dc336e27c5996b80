/*
 * Runs the same save, load, expand, cancel and status-reading scenarios against three playlist
 * service classes. A Kind gathers what differs between them: the class, the action prefix, and
 * method references to each one's static playlist accessors, load-intent builder, status reader
 * and three status predicates. Every scenario begins with start, which ends the previous Host and
 * makes a new one that records the service's five result broadcasts. send then starts an intent
 * through the app and waits, via Host.await, for the named broadcast. Results are read from the
 * broadcast's extras, the stored status, the static playlist, AudioService.playlist and the files
 * in the app's file directory.
 */
package com.cytenex.bestlagu.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Each job runs for each of the three playlist services, started as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Prefix of every extra key, such as FILENAME, STATUS or PLAYLIST_ID. It is the same for all
     * three kinds, unlike the action prefix.
     */
    private static final String EXTRA = "com.cytenex.bestlagu.offline.PlaylistManager.extra.";

    /**
     * One playlist service and its static members.
     */
    private static final class Kind {
        /**
         * The service class: the explicit target of every action intent and the instance whose
         * worker looper the cancel test reads.
         */
        final Class<? extends Service> type;
        /**
         * Followed by "action." or "broadcast." to form action names. Without its last character,
         * it is also the shared preferences name the status is stored under.
         */
        final String prefix;
        /**
         * Reads and writes the service's static playlist; tests set it before SAVE and EXPAND and
         * read it after LOAD.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * The service's own builder of a load intent from a context and a file name.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * In the order isExpanding, isLoadingOrExpanding, isSavingOrExpanding, which the expected
         * rows of the status test follow.
         */
        final List<Predicate<ContextWrapper>> readers;

        Kind(Class<? extends Service> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status, List<Predicate<ContextWrapper>> readers) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadIntent = loadIntent;
            this.status = status;
            this.readers = readers;
        }
    }

    private static final Kind FIRST = new Kind(PlaylistManager.class,
            PlaylistManager.getActionPrefix(), PlaylistManager::getCurrentPlaylist,
            PlaylistManager::setCurrentPlaylist, PlaylistManager::createLoadIntent,
            PlaylistManager::getStatus, readers(PlaylistManager::isExpanding,
            PlaylistManager::isLoadingOrExpanding, PlaylistManager::isSavingOrExpanding));
    /**
     * The accessor and status method names differ here (getCachedPlaylist, readStatus); Kind hides
     * the difference from the tests.
     */
    private static final Kind SECOND = new Kind(Audioplayer_1594624302_ddd81d7ebb_PlaylistManager.class,
            Audioplayer_1594624302_ddd81d7ebb_PlaylistManager.getActionPrefix(),
            Audioplayer_1594624302_ddd81d7ebb_PlaylistManager::getCachedPlaylist,
            Audioplayer_1594624302_ddd81d7ebb_PlaylistManager::setCachedPlaylist,
            Audioplayer_1594624302_ddd81d7ebb_PlaylistManager::createLoadIntent,
            Audioplayer_1594624302_ddd81d7ebb_PlaylistManager::readStatus,
            readers(Audioplayer_1594624302_ddd81d7ebb_PlaylistManager::isExpanding,
                    Audioplayer_1594624302_ddd81d7ebb_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1594624302_ddd81d7ebb_PlaylistManager::isSavingOrExpanding));
    private static final Kind THIRD = new Kind(Audioplayer_1594625791_249a55510a_PlaylistManager.class,
            Audioplayer_1594625791_249a55510a_PlaylistManager.getActionPrefix(),
            Audioplayer_1594625791_249a55510a_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1594625791_249a55510a_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1594625791_249a55510a_PlaylistManager::createLoadIntent,
            Audioplayer_1594625791_249a55510a_PlaylistManager::readStatus,
            readers(Audioplayer_1594625791_249a55510a_PlaylistManager::isExpanding,
                    Audioplayer_1594625791_249a55510a_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1594625791_249a55510a_PlaylistManager::isSavingOrExpanding));
    /**
     * Every test walks these in order, each kind with its own Host and recorded broadcasts.
     */
    private static final Kind[] KINDS = {FIRST, SECOND, THIRD};

    @SafeVarargs
    private static List<Predicate<ContextWrapper>> readers(Predicate<ContextWrapper>... readers) {
        List<Predicate<ContextWrapper>> list = new ArrayList<>();
        for (Predicate<ContextWrapper> reader : readers) {
            list.add(reader);
        }
        return list;
    }

    private Host host;
    private List<Intent> received;

    /**
     * A new process for kind, with its broadcasts recorded.
     */
    private Host start(Kind kind) {
        // The old Host is stopped first, so its services are destroyed and its server closed
        // before a new Host resets the broadcast manager.
        if (host != null) {
            host.stop();
        }
        host = new Host();
        // Each kind uses its own prefix, so only broadcasts from the service under test are
        // recorded.
        String broadcast = kind.prefix + "broadcast.";
        received = host.record(broadcast + "PLAYLIST_SAVED", broadcast + "ERROR",
                broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED");
        return host;
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Starts intent as the app does and waits for the broadcast name; returns it.
     */
    private Intent send(Kind kind, Intent intent, String name) {
        // startService only queues the intent; it is delivered when Host.await drains the queue.
        host.app.startService(intent);
        return await(kind, name);
    }

    private Intent await(Kind kind, String name) {
        String action = kind.prefix + "broadcast." + name;
        host.await(() -> received.stream().anyMatch(i -> action.equals(i.getAction())));
        // Returns the first recorded match. Within one Host a later broadcast of the same action
        // is never returned, which is why scenarios call start again between cases.
        return received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    private Intent action(Kind kind, String action, String fileName) {
        // No data URI, and the component is the kind's class, so the start goes to that service
        // only.
        Intent intent = new Intent(kind.prefix + "action." + action, null, host.app, kind.type);
        // CANCEL is sent with a null file name, so it carries no FILENAME extra.
        return (fileName != null) ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent;
    }

    private static Playlist playlist() {
        // A one-track playlist with every field set, so loads and expansions can be checked field
        // by field.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Road songs");
        expander.description = "For the road";
        expander.author = "Tester";
        expander.sourceName = "stubs";
        // Track URL, title A, description First and track type audio, one entry each.
        return expander.expand(new String[]{"http://127.0.0.1/a.wav"}, new String[]{"A"},
                new String[]{"First"}, new String[]{"audio"}).build();
    }

    private Intent expandIntent(Kind kind) {
        // Names the bundled resource arrays and asks for a save afterwards, so a PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED and expanded.properties is written.
        return action(kind, "EXPAND", "expanded.properties")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        for (Kind kind : KINDS) {
            start(kind);
            // SAVE writes whatever the static playlist holds, so it is set before the intent is
            // sent.
            kind.setCurrent.accept(playlist());
            send(kind, action(kind, "SAVE", "saved.properties"), "PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, kind.status.apply(host.app));
            assertTrue(host.app.getFileStreamPath("saved.properties").exists());

            // A new Host, so the first save's broadcasts are not in the list awaited next.
            start(kind);
            // With no playlist, SAVE answers with an ERROR broadcast whose status is ERROR_SAVING
            // and writes no file.
            kind.setCurrent.accept(null);
            Intent error = send(kind, action(kind, "SAVE", "none.properties"), "ERROR");
            assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
            assertFalse(host.app.getFileStreamPath("none.properties").exists());
        }
    }

    @Test
    public void loadReadsASavedPlaylistAndTellsAudioService() throws Exception {
        for (Kind kind : KINDS) {
            start(kind);
            // Written straight through PlaylistLoader, so only the load goes through the service.
            new Playlist.PlaylistLoader(playlist()).save(host.app, "load.properties");
            Intent loaded = send(kind, kind.loadIntent.apply(host.app, "load.properties"), "PLAYLIST_LOADED");

            assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // FRESH marks a playlist just read from disk.
            assertEquals(PlaylistStatus.FRESH, kind.status.apply(host.app));
            Playlist playlist = kind.current.get();
            assertEquals("Road songs", playlist.title);
            assertEquals("Tester", playlist.author);
            assertArrayEquals(new String[]{"http://127.0.0.1/a.wav"}, playlist.tracks);
            assertArrayEquals(new String[]{"First"}, playlist.descriptions);
            // The service hands AudioService the very instance it keeps as current.
            assertSame(playlist, AudioService.playlist);
        }
    }

    @Test
    public void loadReportsAStaleMissingOrUnnamedFile() throws Exception {
        for (Kind kind : KINDS) {
            start(kind);
            new Playlist.PlaylistLoader(playlist()).save(host.app, "old.properties");
            // Set two days back (2 x 86,400,000 ms = 172,800,000 ms). That is twice the one day
            // allowed, so the load must report STALE.
            host.app.getFileStreamPath("old.properties")
                    .setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            // Without a maximum age, one day is allowed.
            Intent stale = send(kind, action(kind, "LOAD", "old.properties"), "PLAYLIST_NOT_LOADED");
            // The stale case arrives as PLAYLIST_NOT_LOADED with its reason in STATUS, not as an
            // ERROR broadcast.
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

            start(kind);
            // A missing file is also PLAYLIST_NOT_LOADED, with NOT_FOUND as the status.
            Intent missing = send(kind, kind.loadIntent.apply(host.app, "missing.properties"), "PLAYLIST_NOT_LOADED");
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            // Each case gets its own Host, so each await can only find its own broadcast.
            start(kind);
            Intent unnamed = send(kind, kind.loadIntent.apply(host.app, ""), "ERROR");
            assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() throws Exception {
        for (Kind kind : KINDS) {
            start(kind);
            // The same resource array the expand intent names, read here to build the expected
            // track list.
            String[] bundled = host.app.getResources().getStringArray(R.array.playlist_files);
            kind.setCurrent.accept(playlist());
            Intent expanded = send(kind, expandIntent(kind), "PLAYLIST_EXPANDED");
            // The save comes after the expansion and is awaited before the files are checked.
            await(kind, "PLAYLIST_SAVED");

            assertEquals("pl-1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = kind.current.get();
            // AudioService is told of the expanded playlist, not the one it started from.
            assertSame(playlist, AudioService.playlist);
            List<String> tracks = new ArrayList<>();
            // Only THIRD keeps the starting track ahead of the bundled ones, along with its source
            // name, title and description; the others hold the bundled tracks alone.
            if (kind == THIRD) {
                tracks.add("http://127.0.0.1/a.wav");
                assertEquals("stubs", playlist.sourceName);
                assertEquals("A", playlist.titles[0]);
                assertEquals("First", playlist.descriptions[0]);
            }
            for (String file : bundled) {
                tracks.add(file);
            }
            assertArrayEquals(tracks.toArray(), playlist.tracks);
            // Morning is the first of the three bundled titles, at index size - 3. That is 0 for
            // FIRST and SECOND with three tracks, and 1 for THIRD with four.
            assertEquals("Morning", playlist.titles[tracks.size() - 3]);
            // Only SECOND keeps the author; FIRST alone drops the description.
            assertEquals(kind == SECOND ? "Tester" : null, playlist.author);
            assertEquals(kind == FIRST ? null : "For the road", playlist.description);

            // A fresh loader reads the file back, so the check covers what was written, not the
            // in-memory playlist.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(host.app, "expanded.properties");
            assertArrayEquals(tracks.toArray(), loader.getPlaylist(host.app).tracks);

            start(kind);
            // With no playlist to expand, EXPAND answers with ERROR_EXPANDING.
            kind.setCurrent.accept(null);
            Intent error = send(kind, expandIntent(kind), "ERROR");
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aCancelBeforeALoadOrAnExpansionEndsIt() throws Exception {
        for (Kind kind : KINDS) {
            start(kind);
            new Playlist.PlaylistLoader(playlist()).save(host.app, "load.properties");
            // Queued before the load, and Host.await delivers starts in order, so the cancel is
            // handled first and the load ends with CANCELLED_LOADING.
            host.app.startService(action(kind, "CANCEL", null));
            Intent load = send(kind, kind.loadIntent.apply(host.app, "load.properties"), "ERROR");
            assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));

            start(kind);
            kind.setCurrent.accept(playlist());
            host.app.startService(action(kind, "CANCEL", null));
            Intent expand = send(kind, expandIntent(kind), "ERROR");
            // The worker is idled, so a second broadcast from the same request would be seen.
            Field worker = IntentService.class.getDeclaredField("mServiceLooper");
            worker.setAccessible(true);
            // Reads the running instance's private IntentService looper and idles it, so any work
            // still queued for this request runs before the count is checked.
            shadowOf((Looper) worker.get(host.service(kind.type))).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
            // The cancellation is stored as the status too, not only broadcast.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, kind.status.apply(host.app));
            // Exactly one ERROR, so the cancelled expansion sends no second failure.
            assertEquals(1, received.stream().filter(i -> i.getAction().endsWith(".ERROR")).count());
            // The save after expanding never ran, so no file exists.
            assertFalse(host.app.getFileStreamPath("expanded.properties").exists());
        }
    }

    @Test
    public void theStatusReadersAnswerFromTheStoredStatus() {
        for (Kind kind : KINDS) {
            start(kind);
            // The action prefix without its last character, as the status store's preferences
            // name.
            String prefs = kind.prefix.substring(0, kind.prefix.length() - 1);
            // Nothing stored yet gives UNKNOWN; each kind has its own preferences name, so earlier
            // kinds in the loop do not affect it.
            assertEquals(PlaylistStatus.UNKNOWN, kind.status.apply(host.app));
            // isExpanding, isLoadingOrExpanding, isSavingOrExpanding
            String[][] expected = {{"EXPANDING", "true true true"}, {"LOADING", "false true false"},
                    {"SAVING", "false false true"}, {"SAVED", "false false false"}};
            for (String[] row : expected) {
                // commit writes at once, so the readers see the new STATUS on their next call.
                host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                        .putString("STATUS", row[0]).commit();
                List<String> answers = new ArrayList<>();
                for (Predicate<ContextWrapper> reader : kind.readers) {
                    answers.add(String.valueOf(reader.test(host.app)));
                }
                // The stored status is the failure message, so a mismatch names the row that
                // failed.
                assertEquals(row[0], row[1], String.join(" ", answers));
            }
        }
    }
}
