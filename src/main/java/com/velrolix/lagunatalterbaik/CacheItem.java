/*
 * Holds one uri's cache state: its status, its file path, whether it was downloaded, its priority
 * and whether a save was asked for.
 */
package com.velrolix.lagunatalterbaik;

/** What the cache holds for one uri. */
public class CacheItem {

    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public ItemStatus status = ItemStatus.NONE;
    public String filePath = "";
    public boolean downloaded;
    public int priority;
    public boolean saveRequested;

    /**
     * Every call returns one shared instance, so a write to its public fields is seen by all
     * callers.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
