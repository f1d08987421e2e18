package com.velrolix.lagunatalterbaik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset track's own metadata: its title as the song title, and its bitrate. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo lookUp(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
