/*
 * Robolectric tests of the audio cache service and of the page's cache menu handlers. Service-only
 * tests make a Host and feed AudioCacheService request intents through onStartCommand. Page tests
 * launch the page and pick context menu groups for a row. After each step host.run() is called,
 * and the results are checked through the service's getters, files on disk, Server hit counts and
 * the broadcasts the shadow application recorded.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velrolix.lagunatalterbaik.CacheItem.ItemStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CacheTest extends Fixture {
    /**
     * ACTION and BROADCAST prefix the cache service's actions and result broadcasts. EXTRA
     * prefixes every extra, FileDownloader's included.
     */
    private static final String ACTION = "com.velrolix.lagunatalterbaik.AudioCache.action.";
    private static final String BROADCAST = "com.velrolix.lagunatalterbaik.AudioCache.broadcast.";
    private static final String EXTRA = "com.velrolix.lagunatalterbaik.extra.";
    /**
     * A fixed 20000-byte body that the cached file is compared against byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * An explicit intent to AudioCacheService carrying one string extra. For example,
     * request("DOWNLOAD", "FROM_URI", url) has the action "...AudioCache.action.DOWNLOAD" and the
     * extra "...extra.FROM_URI".
     */
    private Intent request(String action, String extra, String value) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    /** An item of the cache groups, which the row's menu doesn't offer. */
    private static RoboMenuItem menuItem(int group, int row) {
        // The row goes in as the item id and the group as the group id, the two values the page's
        // handler receives.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /**
     * Start id 1 is passed directly instead of going through startService. host.run() lets the
     * work finish before anything is asserted.
     */
    private void ask(AudioCacheService cache, Intent request) {
        cache.onStartCommand(request, 0, 1);
        host.run();
    }

    private void handle(int group, int row) {
        select(menuItem(group, row));
    }

    @Test
    public void downloadCachesAServedTrackOnce() throws Exception {
        // Only the host is built and no page is launched, so only the service is exercised.
        host = new Host();
        try (Server audio = new Server(200, "audio/mpeg", AUDIO, false);
             Server html = new Server(200, "text/html; charset=utf-8", "<html></html>".getBytes(), false)) {
            String url = audio.url("/track.mp3");
            ask(host.cache, request("DOWNLOAD", "FROM_URI", url));
            File file = new File(host.cache.getFilePath(url));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(ItemStatus.DOWNLOADED, host.cache.getStatus(url));
            assertEquals(1, sent(BROADCAST + "DOWNLOADED").size());

            // A second request for a cached URL answers ALREADY_IN_CACHE. A hit count still at 1
            // proves nothing was fetched again.
            ask(host.cache, request("DOWNLOAD", "FROM_URI", url));
            assertEquals(1, sent(BROADCAST + "ALREADY_IN_CACHE").size());
            assertEquals(1, audio.hits.get());

            // The .mp3 path is served as text/html. The item ends in ERROR, and neither the final
            // file nor the partial file is left behind.
            String page = html.url("/track.mp3");
            ask(host.cache, request("DOWNLOAD", "FROM_URI", page));
            assertEquals(ItemStatus.ERROR, host.cache.getStatus(page));
            assertEquals(1, sent(BROADCAST + "ERROR").size());
            assertFalse(new File(host.cache.getFilePath(page)).exists());
            assertFalse(new File(host.cache.getPartialPath(page)).exists());

            // With no active network, startDownload returns false and starts no service.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertFalse(host.cache.startDownload(audio.url("/other.mp3"), false, false));
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        host = new Host();
        // This server is built with true and is released by gate.countDown() only after the cancel
        // has been sent.
        try (Server audio = new Server(200, "audio/mpeg", AUDIO, true)) {
            String url = audio.url("/track.mp3");
            String path = new File(app.getCacheDir(), "track.mp3").getPath();
            Intent download = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                    .putExtra(EXTRA + "TO_PATH", path);
            IntentServiceController<FileDownloader> downloader =
                    Robolectric.buildIntentService(FileDownloader.class, download).create();
            // onHandleIntent runs on its own thread so the test thread can send the cancel while
            // the request is open. The await makes sure the server has been hit first.
            Thread thread = new Thread(() -> downloader.get().onHandleIntent(download));
            thread.start();
            Host.await(() -> audio.hits.get() == 1);
            // The cancel names the download by the same FROM_URI, with start id 2.
            downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", url), 0, 2);
            audio.gate.countDown();
            thread.join();
            Host.idle();
            assertFalse(new File(path).exists());
            // Cancelling leaves neither the target file nor its ".part" file.
            assertFalse(new File(path + ".part").exists());
            assertEquals(1, sent("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.CANCELLED").size());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        host = new Host();
        try (Server audio = new Server(200, "audio/mpeg", AUDIO, false)) {
            String url = audio.url("/track.mp3");
            ask(host.cache, request("DOWNLOAD", "FROM_URI", url));
            File file = new File(host.cache.getFilePath(url));
            ask(host.cache, request("DELETE", "FROM_URI", url));
            // The test polls for the DELETED broadcast rather than relying on ask's host.run().
            Host.await(() -> !sent(BROADCAST + "DELETED").isEmpty());
            assertFalse(file.exists());
            // After a delete the item stays known, but its status returns to READY and it is no
            // longer cached.
            assertEquals(ItemStatus.READY, host.cache.getStatus(url));
            assertFalse(host.cache.isCached(url));
        }
    }

    @Test
    public void aSavedCacheLoadsInANewServiceAndAPendingLoadWaitsForTheSave() {
        host = new Host();
        host.cache.setFilePath("http://host/a.mp3", "/sdcard/a.mp3");
        // The item is seeded with a path, priority 3 and STOPPED so the load can show all three
        // come back.
        host.cache.setItemStatusWithPriority("http://host/a.mp3", 3, ItemStatus.STOPPED);
        ask(host.cache, request("SAVE_CACHE", "FILENAME", "c.dat"));
        assertEquals(1, sent(BROADCAST + "SAVED").size());

        // A separate service instance proves the state comes from the saved file, not from memory.
        AudioCacheService fresh = Robolectric.setupService(AudioCacheService.class);
        ask(fresh, request("LOAD_CACHE", "FILENAME", "c.dat"));
        assertEquals("c.dat", fresh.loadedFileName);
        assertEquals(ItemStatus.STOPPED, fresh.getStatus("http://host/a.mp3"));
        assertEquals(3, fresh.getCacheItem("http://host/a.mp3").priority);
        assertEquals("/sdcard/a.mp3", fresh.getFilePath("http://host/a.mp3"));

        // The save and the load are issued back to back. Only the saver is started. Once it is
        // delivered and run, the pending load of "d.dat", which was never written, runs and leaves
        // no item.
        fresh.saveCache("c.dat");
        fresh.loadCache("d.dat");
        Intent saver = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        host.deliver(saver);
        host.run();
        assertEquals("d.dat", fresh.loadedFileName);
        assertFalse(fresh.hasItem("http://host/a.mp3"));
    }

    @Test
    public void thePageLoadsItsCacheAndItsCacheHandlersReachTheService() throws Exception {
        // Launching the page makes the service load the page's own cache file.
        launch();
        assertEquals("Audio202009_cache.dat", host.cache.loadedFileName);
        try (Server audio = new Server(200, "audio/mpeg", AUDIO, false)) {
            String url = audio.url("/track04.mp3");
            // Row 3 is pointed at the local server by changing the adapter's own item.
            playlist().getItem(3).uri = url;
            handle(12, 3);
            assertTrue(host.cache.isCached(url));
            // Group 11 on a track that is already cached answers ALREADY_IN_CACHE with AUTOPLAY
            // set.
            handle(11, 3);
            assertTrue(sent(BROADCAST + "ALREADY_IN_CACHE").get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));

            host.cache.setStatus(url, ItemStatus.DOWNLOADING);
            // Called without select(), so the host does not run. The cancel that was started can
            // be read before anything handles it.
            page.onContextItemSelected(menuItem(13, 3));
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(url, cancel.getStringExtra(EXTRA + "FROM_URI"));

            File file = new File(host.cache.getFilePath(url));
            // Group 19 removes the cached file, which is awaited because the removal is not
            // complete when select() returns.
            handle(19, 3);
            Host.await(() -> !file.exists());
        }
    }

    @Test
    public void cacheAndPlayPlaysTheDownloadedFileAlsoWithoutNetwork() throws Exception {
        launch();
        try (Server audio = new Server(200, "audio/mpeg", AUDIO, false)) {
            String url = audio.url("/track04.mp3");
            playlist().getItem(3).uri = url;
            // The player here fetches nothing, so a track played by its URL fails.
            ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not fetched"));
            // Playback succeeds even though the URL fails, so group 11 played the downloaded file.
            handle(11, 3);
            assertTrue(host.audio.isPlaying());
            assertEquals("Tal from the Web", host.audio.getCurrentItem().title);
            Host.await(() -> host.cache.getStatus(url) == ItemStatus.PLAYING);

            handle(17, 3);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // With the network gone, group 14 still plays, and no error broadcast is sent.
            handle(14, 3);
            assertTrue(host.audio.isPlaying());
            assertTrue(sent("com.velrolix.lagunatalterbaik.broadcast.ERROR").isEmpty());
        }
    }

    @Test
    public void playbackHandlersAndTheSyncPassMarkTheRows() {
        launch();
        // On row 0, group 14 plays, 16 pauses and 15 resumes. Group 18 marks the row STOPPED with
        // the position back under one second, and group 17 stops the player.
        handle(14, 0);
        assertEquals("Morning Tal", host.audio.getCurrentItem().title);
        Host.await(() -> host.cache.getStatus("track01.mp3") == ItemStatus.PLAYING);
        handle(16, 0);
        assertTrue(host.audio.isPaused());
        Host.await(() -> host.cache.getStatus("track01.mp3") == ItemStatus.PAUSED);
        handle(15, 0);
        assertTrue(host.audio.isPlaying());
        handle(18, 0);
        assertEquals(ItemStatus.STOPPED, host.cache.getStatus("track01.mp3"));
        assertTrue(host.audio.getCurrentPosition() < 1000);
        handle(17, 0);
        assertTrue(host.audio.isStopped());

        // Row 3 is not cached, so playing it marks the row STREAMING rather than PLAYING.
        handle(14, 3);
        Host.await(() -> host.cache.getStatus(playlist().getUri(3)) == ItemStatus.STREAMING);
    }
}
