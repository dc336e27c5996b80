/*
 * Robolectric tests for the offline playlist loader and expander. The loader is checked on three
 * inputs: a properties file that is not a playlist sets it to failed, a preset cancelled state is
 * kept, and a missing file throws. The expander is checked to append new tracks after existing
 * ones, pad the shorter parallel arrays with empty strings, and ignore further input once
 * cancelled.
 */
package com.cytenex.bestlagu.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aLoaderFailsOnAFileThatIsNoPlaylistAndStaysCancelled() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.properties", Context.MODE_PRIVATE)) {
            out.write("id=x\ntracks=many\n".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.properties");
        assertTrue(loader.isFailed());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting the state before load checks that loading the bad file does not overwrite a
        // cancelled state with failed.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(context, "bad.properties");
        assertTrue(cancelled.isCancelled());

        try {
            // No none.properties is ever written, so load must throw FileNotFoundException, and
            // reaching the next line fails the test.
            new Playlist.PlaylistLoader().load(context, "none.properties");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void anExpanderAppendsAlignedTracksUntilCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Seeding one existing track shows that it stays first and that the title and type arrays
        // gain an empty entry to stay aligned with it.
        expander.files = new String[]{"base.wav"};
        // Two tracks, one title and two types give three tracks in all, so the titles become "",
        // "A", "" and the types "", "audio", "audio".
        Playlist playlist = expander.expand(new String[]{"a.wav", "b.wav"}, new String[]{"A"},
                new String[0], new String[]{"audio", "audio"}).build();
        assertArrayEquals(new String[]{"base.wav", "a.wav", "b.wav"}, playlist.tracks);
        assertArrayEquals(new String[]{"", "A", ""}, playlist.titles);
        assertArrayEquals(new String[]{"", "audio", "audio"}, playlist.trackTypes);

        // Once cancelled, expand adds nothing, so build still holds only the three earlier tracks.
        expander.cancel();
        expander.expand(new String[]{"c.wav"}, new String[]{"C"}, new String[]{"c"}, new String[]{"audio"});
        assertTrue(expander.isCancelled());
        assertEquals(3, expander.build().tracks.length);
    }
}
