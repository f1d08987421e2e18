/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the extras, builds the MediaStore row, streams the audio into it and
 * then picks the result broadcast. The inner catch removes the inserted row and rethrows, so the
 * outer catch is the single place where a failure becomes ERROR. Both outcomes end the same way:
 * the default category is added and the intent is broadcast.
 */
package com.velrolix.lagunatalterbaik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: adds it to MediaStore as
 * that kind of sound, in the shared storage folder for it, copies its audio there and sets it as
 * the default. Broadcasts RINGTONE_SET, or ERROR with a message when a step fails, after removing
 * the entry that it added.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Request extras and result actions are scoped under this prefix. The error message extra uses
     * the package-wide extra prefix instead of PKG.
     */
    private static final String PKG = "com.velrolix.lagunatalterbaik.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PKG + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PKG + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PKG + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.velrolix.lagunatalterbaik.extra.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PKG + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PKG + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This read is outside the try, but a missing item only fails at item.uri inside it. The
        // NullPointerException is a RuntimeException, so it becomes an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. Any type other than alarm or notification goes to the
        // Ringtones folder, yet each IS_ flag is set only on an exact match, so an unknown type
        // leaves all three false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null result means no row exists, so the IOException goes straight to the outer
            // catch with nothing to delete.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_add_to_media_store, item.title));
            }
            try {
                // Asset items are opened from the app's assets under the folder extra, and all
                // others from their URL. Both streams are closed before the default is set, so the
                // default never points at a half-written file.
                try (InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder))
                        : new URL(item.uri).openStream();
                     OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // read may return fewer bytes than the buffer holds, so only n bytes are
                    // written each pass.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // A failure here also falls into the catch below, which removes the row.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (IOException | RuntimeException e) {
                // No entry without its audio stays in the device's sound lists.
                getContentResolver().delete(uri, null, null);
                // Rethrowing the same exception keeps its message for the broadcast.
                throw e;
            }
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            // String.valueOf turns an exception without a message into "null" rather than a null
            // extra.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // A receiver's filter must list every category on a broadcast, so listeners must declare
        // the default category to get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
