package com.velrolix.lagunatalterbaik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a web track's own metadata, from its URL: its title as the song title, and its bitrate. */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo lookUp(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readMetadata(retriever);
        } finally {
            retriever.release();
        }
    }
}
