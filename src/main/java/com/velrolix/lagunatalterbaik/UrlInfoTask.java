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
            return read(retriever);
        } finally {
            retriever.release();
        }
    }

    static StreamInfo read(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }
}
