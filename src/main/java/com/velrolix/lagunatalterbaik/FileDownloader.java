/*
 * Each start intent is handled in turn on the IntentService's worker thread. The service checks
 * the HTTP status and the content type, then streams the body into TO_PATH plus ".part" and
 * renames that file to TO_PATH at the end. A CANCEL intent is caught in onStartCommand on the main
 * thread, so it reaches the copy loop while the download still runs. Any IOException deletes the
 * partial file and sends ERROR with the exception's message.
 */
package com.velrolix.lagunatalterbaik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, through a partial file that becomes TO_PATH once whole.
 * Broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and TO_PATH.
 * Its CANCEL action stops the running download of FROM_URI and leaves no partial file.
 */
public class FileDownloader extends IntentService {
    static final String PARTIAL_SUFFIX = ".part";
    public static final String ACTION_CANCEL = "com.velrolix.lagunatalterbaik.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PKG = "com.velrolix.lagunatalterbaik.FileDownloader.broadcast.";
    private static final String EXTRA_PKG = "com.velrolix.lagunatalterbaik.extra.";

    /** The uri whose download a CANCEL stopped; it arrives on the main thread. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs before the intent is queued, so the cancel is seen by the download in progress
     * rather than waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA_PKG + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The queued CANCEL intent reaches this method only after the download it stopped, so here
        // it does nothing.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PKG + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PKG + "TO_PATH");
        // For example, a TO_PATH of "/x/a.mp3" is written first as "/x/a.mp3.part".
        File partial = new File(toPath + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PKG + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status except 200 fails, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_failed, fromUri,
                        connection.getResponseCode() + " " + connection.getResponseMessage()));
            }
            // String.valueOf turns a missing content type into "null", so the prefix checks below
            // never see null.
            String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PKG + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Prefix match on the lower-cased type: an entry "text/html" rejects
                    // "text/html; charset=utf-8".
                    if (type.startsWith(mimeType)) {
                        throw new IOException(getString(R.string.download_failed, fromUri, type));
                    }
                }
            }
            sendBroadcast(newBroadcast("DOWNLOADING", fromUri, toPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // The cancel flag is checked before each read, so a cancel that comes during a
                // blocking read takes effect once that read returns.
                for (int n; !fromUri.equals(cancelledUri) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Clearing the flag stops it from ending a later download of the same uri at once.
            if (fromUri.equals(cancelledUri)) {
                cancelledUri = null;
                partial.delete();
                sendBroadcast(newBroadcast("CANCELLED", fromUri, toPath));
            } else if (partial.renameTo(new File(toPath))) {
                Intent downloaded = newBroadcast("DOWNLOADED", fromUri, toPath);
                // AUTOPLAY is passed through only on DOWNLOADED and is false when the request left
                // it out.
                downloaded.putExtra(EXTRA_PKG + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PKG + "AUTOPLAY", false));
                sendBroadcast(downloaded);
            } else {
                throw new IOException(getString(R.string.download_failed, fromUri, toPath));
            }
        } catch (IOException e) {
            partial.delete();
            Intent error = newBroadcast("ERROR", fromUri, toPath);
            error.putExtra(EXTRA_PKG + "ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action is the broadcast prefix plus the event name, for example the prefix followed by
     * "CANCELLED".
     */
    private Intent newBroadcast(String name, String fromUri, String toPath) {
        Intent intent = new Intent(BROADCAST_PKG + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PKG + "FROM_URI", fromUri);
        intent.putExtra(EXTRA_PKG + "TO_PATH", toPath);
        return intent;
    }
}
