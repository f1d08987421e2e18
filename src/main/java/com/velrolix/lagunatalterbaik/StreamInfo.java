package com.velrolix.lagunatalterbaik;

/**
 * What a track info lookup found. empty() is one shared instance, so "no info" is told apart by
 * reference.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String songTitle;

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
