/*
 * Serialises the map with its own writeToParcel, marshals the parcel to bytes and writes them
 * privately under the given filename on IntentService's worker thread; AudioCacheLoader reads this
 * format back. The action starts as CANCELLED and becomes SAVED only after the write completes, or
 * ERROR on a failure. One default-category broadcast then echoes the filename.
 */
package com.velrolix.lagunatalterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap (AUDIO_CACHE) to the app's file FILENAME and broadcasts SAVED, or
 * CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_PKG = "com.velrolix.lagunatalterbaik.extra.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PKG + "FILENAME");
        // A missing AUDIO_CACHE extra makes writeToParcel throw a NullPointerException, which the
        // catch below turns into ERROR.
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_PKG + "AUDIO_CACHE");
        String action = "com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.CANCELLED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            // If the service was destroyed in the meantime, the file is left as it was and
            // CANCELLED is sent.
            if (!cancelled) {
                try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    out.write(bytes);
                }
                action = "com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // The parcel goes back to the pool whatever the outcome.
            parcel.recycle();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PKG + "FILENAME", filename);
        sendBroadcast(result);
    }
}
