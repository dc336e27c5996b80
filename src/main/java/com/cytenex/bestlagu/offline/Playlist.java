/*
 * Holds a playlist's eleven metadata strings and four parallel track arrays, and maps them to and
 * from a flat Properties file. fields and setFields move the metadata in the order of FIELDS,
 * which PlaylistLoader uses as the property names when it saves and loads. PlaylistLoader and
 * PlaylistExpander each keep a volatile state: a worker thread moves it from PENDING through
 * RUNNING to DONE, or for the loader FAILED, while another thread may set CANCELLED, which the
 * worker then leaves in place. PlaylistExpander grows its own files array and copies the result
 * into a new Playlist in build.
 */
package com.cytenex.bestlagu.offline;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * A playlist: its metadata and its tracks, where tracks[i] is the file (URI) of a track and
 * titles[i], descriptions[i] and trackTypes[i] belong to it. A playlist is stored as a properties
 * file in the app's private files; PlaylistLoader reads and writes it and PlaylistExpander builds
 * one.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String language;
    public String itemPath;
    public String artistQueryParam;
    public String albumQueryParam;
    public String imageUrl;
    public String sourceName;
    public String[] tracks = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * These are the property names for the metadata. Their order must match fields() and setFields
     * index by index, or values land under the wrong key.
     */
    private static final String[] FIELDS = {"id", "title", "description", "category", "author",
            "language", "itemPath", "artistQueryParam", "albumQueryParam", "imageUrl", "sourceName"};

    String[] fields() {
        return new String[]{id, title, description, category, author, language, itemPath,
                artistQueryParam, albumQueryParam, imageUrl, sourceName};
    }

    /**
     * Expects at least eleven values in FIELDS order; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    void setFields(String[] values) {
        id = values[0];
        title = values[1];
        description = values[2];
        category = values[3];
        author = values[4];
        language = values[5];
        itemPath = values[6];
        artistQueryParam = values[7];
        albumQueryParam = values[8];
        imageUrl = values[9];
        sourceName = values[10];
    }

    /**
     * Made with () it loads a playlist, made with (Playlist) it saves that one. The playlist
     * services read its state on their worker thread and set it CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum State {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * volatile, so a CANCELLED written on the main thread is seen at the worker's next check.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded file was last saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Properties properties;

        public PlaylistLoader() {
        }

        /**
         * Builds the properties to save right away, so a loader made this way can save without any
         * load.
         */
        public PlaylistLoader(Playlist playlist) {
            properties = new Properties();
            String[] values = playlist.fields();
            for (int i = 0; i < FIELDS.length; i++) {
                if (values[i] != null) {
                    properties.setProperty(FIELDS[i], values[i]);
                }
            }
            // For two tracks the layout is tracks=2, then track.0.file, track.0.title,
            // track.0.description and track.0.type, and the same keys under track.1.
            properties.setProperty("tracks", String.valueOf(playlist.tracks.length));
            for (int i = 0; i < playlist.tracks.length; i++) {
                properties.setProperty("track." + i + ".file", playlist.tracks[i]);
                putTrackField("title", i, playlist.titles);
                putTrackField("description", i, playlist.descriptions);
                putTrackField("type", i, playlist.trackTypes);
            }
        }

        private void putTrackField(String name, int i, String[] values) {
            // A title, description or type array shorter than tracks, or a null entry, leaves its
            // key out; getPlaylist reads a missing key back as "".
            if ((i < values.length) && (values[i] != null)) {
                properties.setProperty("track." + i + "." + name, values[i]);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the private file name. A missing file throws FileNotFoundException; a file that is
         * no playlist leaves the loader FAILED. A loader cancelled before or while it reads stays
         * CANCELLED.
         */
        public void load(Context context, String name) throws IOException {
            // Returning before state is written keeps an earlier cancel from being overwritten by
            // RUNNING.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            Properties read = new Properties();
            FileInputStream in = context.openFileInput(name);
            try {
                read.load(in);
            } finally {
                in.close();
            }
            // timestamp is the file's modification time, so a later save under the same name
            // changes it.
            timestamp = context.getFileStreamPath(name).lastModified();
            // The read properties are kept even when the checks below fail, so getPlaylist still
            // sees them.
            properties = read;
            // Valid means an id key is present and the tracks count parses as an int, with a
            // missing count read as "0". For example, tracks=two marks the file FAILED.
            boolean valid = (read.getProperty("id") != null);
            try {
                Integer.parseInt(read.getProperty("tracks", "0"));
            } catch (NumberFormatException e) {
                valid = false;
            }
            if (!isCancelled()) {
                state = valid ? State.DONE : State.FAILED;
            }
        }

        /**
         * The playlist that was loaded.
         */
        public Playlist getPlaylist(Context context) {
            // Needs properties, either from a load that read the file or from the Playlist
            // constructor; on a fresh loader they are null. Each call builds a new Playlist.
            Playlist playlist = new Playlist();
            String[] values = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                values[i] = properties.getProperty(FIELDS[i]);
            }
            playlist.setFields(values);
            int count = Integer.parseInt(properties.getProperty("tracks", "0"));
            playlist.tracks = new String[count];
            playlist.titles = new String[count];
            playlist.descriptions = new String[count];
            playlist.trackTypes = new String[count];
            // A track missing any of its keys gets "" for that value, so all four arrays always
            // have count entries.
            for (int i = 0; i < count; i++) {
                playlist.tracks[i] = properties.getProperty("track." + i + ".file", "");
                playlist.titles[i] = properties.getProperty("track." + i + ".title", "");
                playlist.descriptions[i] = properties.getProperty("track." + i + ".description", "");
                playlist.trackTypes[i] = properties.getProperty("track." + i + ".type", "");
            }
            return playlist;
        }

        /**
         * Writes the playlist to the private file name.
         */
        public void save(Context context, String name) throws IOException {
            // save writes whatever the properties hold and ignores a cancelled state;
            // openFileOutput replaces any file with that name.
            state = State.RUNNING;
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from its id and title, the metadata set on it, the tracks in files (with
     * their titles, descriptions and trackTypes) to start from, and the tracks that expand appends
     * (tracks itself is not used). It can be cancelled from another thread while it expands.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Grows with every expand; build hands this same array to the new Playlist as its tracks.
         */
        public String[] files = new String[0];

        /**
         * A separate state from any PlaylistLoader, with the same values; it is volatile so a
         * cancel from another thread stops the loop.
         */
        private volatile Playlist.PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends the tracks, one for each entry of files; a missing title, description or type
         * is empty, as is one that the tracks it started from lack. A cancel stops it before the
         * next track.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Once cancelled, the expander stays cancelled: later calls return it unchanged.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            int start = this.files.length;
            String[] newFiles = Arrays.copyOf(this.files, start + files.length);
            String[] newTitles = pad(this.titles, start + files.length);
            String[] newDescriptions = pad(this.descriptions, start + files.length);
            String[] newTypes = pad(this.trackTypes, start + files.length);
            int count = start;
            // count starts at the old size and rises with each appended track, so after a cancel
            // it marks how far the loop got.
            for (int i = 0; (i < files.length) && !isCancelled(); i++, count++) {
                newFiles[count] = files[i];
                newTitles[count] = (i < titles.length) ? titles[i] : "";
                newDescriptions[count] = (i < descriptions.length) ? descriptions[i] : "";
                newTypes[count] = (i < trackTypes.length) ? trackTypes[i] : "";
            }
            // For example, with two tracks held, three given and a cancel seen after the first,
            // count is 3 and every array ends with three entries.
            this.files = Arrays.copyOf(newFiles, count);
            this.titles = Arrays.copyOf(newTitles, count);
            this.descriptions = Arrays.copyOf(newDescriptions, count);
            this.trackTypes = Arrays.copyOf(newTypes, count);
            if (!isCancelled()) {
                state = PlaylistLoader.State.DONE;
            }
            return this;
        }

        private static String[] pad(String[] values, int length) {
            // Copies values to the given length and fills the slots past the old end with "". A
            // longer input is cut short. For example, {"A"} padded to 3 gives {"A", "", ""}.
            String[] result = Arrays.copyOf(values, length);
            for (int i = values.length; i < length; i++) {
                result[i] = "";
            }
            return result;
        }

        /**
         * The playlist as it stands.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // The metadata is copied, but tracks is the same files array. A later expand puts a
            // new array in files, so it does not change a playlist already built.
            playlist.setFields(fields());
            playlist.tracks = files;
            // Padding to files.length keeps the three parallel arrays as long as tracks, even when
            // titles was set shorter from outside.
            playlist.titles = pad(titles, files.length);
            playlist.descriptions = pad(descriptions, files.length);
            playlist.trackTypes = pad(trackTypes, files.length);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
