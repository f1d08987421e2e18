/*
 * Runs on IntentService's worker thread and turns the cache file back into an AudioCacheMap. It
 * unmarshals the file's bytes into a Parcel and reads them with AudioCacheMap.CREATOR, the reverse
 * of what AudioCacheSaver writes. Every outcome goes out as one default-category broadcast that
 * echoes the FILENAME extra, so a receiver can tell which file the result concerns.
 */
package com.velrolix.lagunatalterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's file FILENAME and broadcasts LOADED with it, or CANCELLED
 * or ERROR. A file that is not there yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_PKG = "com.velrolix.lagunatalterbaik.extra.";

    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PKG + "FILENAME");
        Intent result;
        try {
            AudioCacheMap map = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the position at the end of the data; rewinding to 0 lets
                    // createFromParcel start at the item count.
                    parcel.setDataPosition(0);
                    map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } finally {
                    parcel.recycle();
                }
            }
            // A load that finishes after onDestroy is reported as CANCELLED, yet it still carries
            // the map it read.
            result = new Intent(cancelled ? "com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.CANCELLED"
                    : "com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.LOADED");
            result.putExtra(EXTRA_PKG + "AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PKG + "FILENAME", filename);
        sendBroadcast(result);
    }
}
