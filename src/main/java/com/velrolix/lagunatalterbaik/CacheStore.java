package com.velrolix.lagunatalterbaik;

import com.velrolix.lagunatalterbaik.CacheItem.ItemStatus;

/** A cache of audio files on shared storage, with a CacheItem for each uri. */
public interface CacheStore {
    boolean hasItem(String uri);

    /** Whether the uri's file has been downloaded. */
    boolean isCached(String uri);

    ItemStatus getStatus(String uri);

    CacheItem getCacheItem(String uri);

    String getFilePath(String uri);

    /** Where the download of the uri's file is written until it is whole. */
    String getPartialPath(String uri);

    /** A new file path for the uri in the cache folder. */
    String generatePath(String uri);

    String getCacheDirPath();

    void setStatusListener(StatusListener listener);

    void setPriority(String uri, int priority);

    void setItemStatusWithPriority(String uri, int priority, ItemStatus status);

    void setStatus(String uri, ItemStatus status);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    void setSaveRequested(String uri, boolean saveRequested);
}
