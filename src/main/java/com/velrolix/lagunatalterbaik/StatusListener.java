package com.velrolix.lagunatalterbaik;

/** Hears each change of a cache item's status. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.ItemStatus status);
}
