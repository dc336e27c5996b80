/*
 * Runs the main screen. onCreate registers for the playlist manager's broadcasts, binds
 * AudioCacheService and starts a playlist load. The receiver either asks for the bundled playlist
 * to be expanded or fills the adapter from the current playlist. A tap goes through Downloader,
 * and its result starts AudioService with the local file. A long press looks the track up in the
 * bound cache and reads its tags on a background thread, handing the result back to the main
 * thread through handler. Dialog ids 2 and 3 are built once in onCreateDialog and reused
 * afterwards.
 */
package com.cytenex.bestlagu.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, and the app's start: a status line over a grid of the current playlist's
 * tracks. It binds AudioCacheService and sets its cache file, and asks PlaylistManager for the
 * saved playlist; when there is none, it expands the bundled one and saves it. A tap downloads a
 * track and plays it; a long press shows its track info (dialog 2), reading the tags of a cached
 * file behind a progress dialog (dialog 3).
 */
public class AudioplayerActivity extends Activity {
    /**
     * The cache file name handed to AudioCacheService once it connects.
     */
    static final String CACHE_FILE = "audio.cache";
    static final String PLAYLIST_FILE = "playlist.properties";

    /**
     * Same text as the FILENAME extra key of Audioplayer_1594624302_ddd81d7ebb_PlaylistManager, so
     * the expand request names the file to save into.
     */
    private static final String EXTRA_FILENAME = "com.cytenex.bestlagu.offline.PlaylistManager.extra.FILENAME";

    /**
     * Shown in the status line when the controls are refreshed.
     */
    String statusMessage = "";
    boolean trackInfoShown;
    /**
     * The info fields start as empty text rather than null; trackInfoText still skips both null
     * and empty values.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";

    /**
     * Carries work from the tag-reading thread back to the main thread, where views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView statusView;
    private AlertDialog trackInfoDialog;
    /**
     * Held while a tag read runs; finishTrackInfoRequest clears it.
     */
    private Thread trackInfoRequest;
    /**
     * Null until the binding connects and again after a disconnect; showTrackInfo treats every
     * track as uncached meanwhile.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Set on every connect, so a reconnected service is pointed at the same file again.
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the suffix is compared, so any other registered action, LOADED or EXPANDED,
            // shows the current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBundledPlaylist();
            } else {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        statusView = (TextView) findViewById(R.id.status);
        RecyclerView tracks = (RecyclerView) findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);

        // Action names are built from PlaylistManager's prefix, so they follow it if that text
        // changes.
        String broadcastPrefix = PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts below, so its answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding is asynchronous; cacheService stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Makes an empty base playlist current and has PlaylistManager expand it with the bundled
     * tracks, then save it.
     */
    private void expandBundledPlaylist() {
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("bundled", getString(R.string.app_name)).build());
        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        List<AudioItem> items = new ArrayList<>();
        if (playlist != null) {
            // titles is read at each track's index, so it must be at least as long as tracks.
            for (int i = 0; i < playlist.tracks.length; i++) {
                items.add(new AudioItem(playlist.titles[i], playlist.tracks[i]));
            }
        }
        // The list is replaced rather than edited, and notifyDataSetChanged redraws every cell.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    private void download(AudioItem item) {
        // The status line changes before the download starts, so a tap shows feedback at once.
        statusMessage = getString(R.string.status_downloading);
        refreshControls();
        new Downloader(this).download(item.path, new ResultListener(this, item));
    }

    /**
     * A result with a file is handed to AudioService to play; otherwise the status line shows the
     * failure's message.
     */
    final void onDownloadResult(AudioItem item, LoadResult result) {
        // A result with no path leaves statusMessage as it is; refreshControls runs either way.
        if (result.path != null) {
            // AudioService releases whatever it was playing, so each new result replaces the
            // current track.
            startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, result.path));
            statusMessage = getString(R.string.status_playing, item.title);
        }
        refreshControls();
    }

    /**
     * Reads the tags of a cached track's file on a background thread, for TrackInfoHandler, or
     * ToastRunnable when the read fails. A track with no file in the cache gets DialogRunnable.
     */
    private void showTrackInfo(final AudioItem item) {
        // Empty text when the service is not bound or the track is not cached. new File("") does
        // not exist, so that case takes the DialogRunnable path, as does a cached entry whose file
        // is gone.
        final String file = ((cacheService != null) && cacheService.isCached(item.path))
                ? cacheService.getFilePath(item.path) : "";
        if (!new File(file).exists()) {
            new DialogRunnable(this, item).run();
            return;
        }
        // Dialog 3 shows while the tags are read.
        showDialog(3);
        // Made on the main thread; the thread below reaches it only through handler posts.
        final TrackInfoListener listener = new TrackInfoHandler(this, item);
        trackInfoRequest = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = readTrackInfo(file);
                    // Posted to the main looper so onTrackInfo runs where views may change, even
                    // when info is null.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught, such as setDataSource rejecting the
                    // file; ToastRunnable is posted in place of the info.
                    handler.post(new ToastRunnable(AudioplayerActivity.this));
                }
            }
        });
        trackInfoRequest.start();
    }

    /**
     * The artist, album and genre tags of file, or null when it has none of them.
     */
    private static TrackInfo readTrackInfo(String file) {
        // extractMetadata gives null for a missing tag, and one present tag is enough for a
        // result. Example: only a genre gives info with artist and album null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean none = (info.artist == null) && (info.album == null) && (info.genre == null);
            return none ? null : info;
        } finally {
            try {
                // In finally so the retriever is freed even when setDataSource throws.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    final void finishTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /**
     * Refreshes the controls before the track-info dialog shows.
     */
    final void prepareTrackInfoDialog() {
        refreshControls();
    }

    private void refreshControls() {
        statusView.setText(statusMessage);
    }

    /**
     * Shows the info fields in the track-info dialog, once it exists.
     */
    final void updateTrackInfoViews() {
        // Managed dialogs are built once by onCreateDialog and reused, so later changes to the
        // info fields must be pushed into the existing dialog here.
        if (trackInfoDialog != null) {
            trackInfoDialog.setTitle(infoTitle);
            trackInfoDialog.setMessage(trackInfoText());
        }
    }

    /**
     * The info fields other than the title that have a value, a line each.
     */
    private String trackInfoText() {
        StringBuilder text = new StringBuilder();
        // Example: artist A, an empty album, genre G and the rest empty give A, a newline, then G,
        // with no trailing newline.
        for (String value : new String[]{infoArtist, infoAlbum, infoGenre, infoComment, infoPath}) {
            if ((value != null) && (value.length() > 0)) {
                text.append((text.length() > 0) ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in a field so updateTrackInfoViews can change it after it is built.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        } else if (id == 3) {
            // Indeterminate, since the tag read gives no progress to report.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The grid's cells: each shows a track's title, downloads it on a tap and shows its track info
     * on a long press.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Cells are plain TextViews, so onBindViewHolder can cast itemView.
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Padding is in pixels, not dp.
            view.setPadding(24, 24, 24, 24);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind, since a recycled holder shows another track and
            // must not keep the old item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
