package com.velrolix.lagunatalterbaik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread and hands the listener success and a StreamInfo,
 * or failure; a cancelled task calls onCancelled() instead.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    private final TaskListener listener;

    protected TrackInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    /** The info for the source, or null when there is none. */
    protected abstract StreamInfo lookUp(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final StreamInfo doInBackground(P... sources) {
        try {
            return lookUp(sources[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onExecute(info != null, info);
    }

    @Override
    protected void onCancelled(StreamInfo info) {
        listener.onCancelled();
    }

    /** The track's own title, as the song title, and its bitrate. */
    static StreamInfo readMetadata(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }
}
