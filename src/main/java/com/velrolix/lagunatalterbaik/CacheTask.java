package com.velrolix.lagunatalterbaik;

/**
 * A piece of cache work that runs apart from the page. The page holds one that waits for the
 * cache service in pendingTask, and drops it when the connection goes.
 */
public interface CacheTask {
}
