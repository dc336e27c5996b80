/*
 * Runs as an IntentService: each start request is queued and handled in turn on one worker thread,
 * except that a CANCEL request first marks its URI in the shared cancelled set on the main thread.
 * A download request goes from onHandleIntent into download, which opens the HTTP connection,
 * checks the status and MIME type, streams the body into the file and broadcasts each stage.
 * sendError and send copy the request's extras into every broadcast, so receivers can tell
 * requests apart. The cancelled set is the only state the two threads share.
 */
package com.cytenex.bestlagu.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cytenex.bestlagu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on its worker thread, and reports
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. A response of one of the UNACCEPTABLE_MIME_TYPES is refused with an ERROR.
 */
public class FileDownloader extends IntentService {
    private static final String DOWNLOADER_DOWNLOADED = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.cytenex.bestlagu.offline.FileDownloader.broadcast.ERROR";
    private static final String DOWNLOADER_CANCEL = "com.cytenex.bestlagu.offline.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.cytenex.bestlagu.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cytenex.bestlagu.offline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.cytenex.bestlagu.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cytenex.bestlagu.offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.cytenex.bestlagu.offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cytenex.bestlagu.offline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.cytenex.bestlagu.offline.extra.ERROR_MESSAGE";

    /**
     * URIs whose cancel has arrived. Added on the main thread in onStartCommand, so a download that
     * is queued or running sees it; the cancel request itself, handled after them, removes it.
     */
    private final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a download
        // already inside its read loop instead of waiting behind it.
        if ((intent != null) && DOWNLOADER_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // The CANCEL intent is queued as well, so onHandleIntent can clear the mark once the
        // requests ahead of it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (DOWNLOADER_CANCEL.equals(intent.getAction())) {
                // Every download of this URI queued before the cancel has been handled by now.
                cancelled.remove(fromUri);
            } else if ((fromUri != null) && cancelled.contains(fromUri)) {
                // A request still waiting in the queue when its cancel came is answered CANCELLED
                // without opening a connection.
                send(DOWNLOADER_CANCELLED, intent);
            } else {
                download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        send(DOWNLOADER_DOWNLOADING, request);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success. A 404, for example, is reported as "404" plus the
            // server's reason phrase, and the method returns before any file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.download_failed, fromUri,
                        code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before matching, so "text/html; charset=utf-8"
            // becomes "text/html". A missing header gives "", which matches only an empty entry in
            // the list.
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                sendError(request, getString(R.string.download_refused, fromUri, mimeType));
                return;
            }
            // getContentLength is -1 when the length is unknown, and progress broadcasts then
            // carry -1 as the total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            File dir = file.getParentFile();
            if (dir != null) {
                // Parent directories are made first so FileOutputStream can open a path in a new
                // folder.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check comes after each read and before the write, so a cancel discards
                    // the chunk just read and stops within one 64 KiB buffer.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    // Each chunk sends a new Intent with the running byte count, the total and the
                    // request's extras.
                    send(DOWNLOADER_PROGRESS, progress.putExtras(request));
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled transfer's partial file is removed, so it is never taken for a finished
            // download.
            if (cancelled.contains(fromUri)) {
                file.delete();
                send(DOWNLOADER_CANCELLED, request);
            } else {
                send(DOWNLOADER_DOWNLOADED, request);
            }
        } catch (IOException e) {
            // Any I/O failure, including one in the middle of the stream, removes the file at
            // toPath before it is reported.
            file.delete();
            sendError(request, getString(R.string.download_failed, fromUri, e.toString()));
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early returns for a bad status or a
                // refused type.
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        send(DOWNLOADER_ERROR, new Intent().putExtras(request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Sends action with the extras of extras.
     */
    private void send(String action, Intent extras) {
        Intent broadcast = new Intent(action);
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers must
        // list CATEGORY_DEFAULT to match. LocalBroadcastManager keeps these broadcasts inside this
        // process.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
