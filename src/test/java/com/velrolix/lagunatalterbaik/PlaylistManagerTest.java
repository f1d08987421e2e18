/*
 * Runs Audio202009_PlaylistManager one intent at a time on the test thread. It then checks the
 * status from readStatus, the broadcasts sent, the current playlist, and the file "test.json".
 * Requests are built from the action and extra prefixes, and expand adds the four array resource
 * ids. Four of the five tests first call setBase to install a playlist for a folder and title.
 * Without it, SAVE fails.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistManagerTest extends Fixture {
    private static final String PKG = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.";
    private static final String EXTRA = "com.velrolix.lagunatalterbaik.PlaylistManager.extra.";

    private Intent request(String action) {
        // Every request names "test.json" through FILENAME. The unnamed case is built by hand in
        // the stale-file test.
        return new Intent(PKG + "action." + action, null, app, Audio202009_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "test.json");
    }

    private Intent expand() {
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio202009_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio202009_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio202009_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio202009_track_types);
    }

    private void handle(Intent intent) {
        // create followed by handleIntent runs the work synchronously, so status, broadcasts and
        // file are ready when this returns.
        Robolectric.buildIntentService(Audio202009_PlaylistManager.class, intent).create().handleIntent();
    }

    private PlaylistStatus status() {
        return Audio202009_PlaylistManager.readStatus(app);
    }

    /** The manager's broadcasts so far, by name. */
    private List<String> told() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED". Every broadcast the app sent is listed, in order.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private void setBase() {
        Audio202009_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audio202009/playlist_677080_495624_202009", "Laguna").build());
    }

    @Test
    public void expandBuildsThePlaylistAndSavesIt() {
        setBase();
        // With SAVE_AFTER_EXPANDING the same request also saves, so EXPANDED comes first, then
        // SAVED, and the file exists.
        handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), told());
        assertEquals("Audio202009/playlist_677080_495624_202009",
                sent(PKG + "broadcast.PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("test.json").exists());
        Playlist expanded = Audio202009_PlaylistManager.getCurrentPlaylist();
        // The resource arrays give five tracks, and the last is a live stream. The folder comes
        // from the playlist set by setBase.
        assertEquals(5, expanded.size());
        assertEquals("Audio202009/playlist_677080_495624_202009", expanded.folder);
        assertTrue(expanded.getItem(4).type.isLiveStream());
    }

    @Test
    public void aFreshFileLoadsWithItsOrderModesAndCurrentTrack() {
        setBase();
        handle(expand());
        Playlist saved = Audio202009_PlaylistManager.getCurrentPlaylist();
        // Shuffle, repeat mode and current index are set to non-default values before SAVE, so the
        // load can be checked for each. Clearing the current playlist means the loaded one can
        // only come from the file.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffle();
        saved.setCurrentIndex(3);
        handle(request("SAVE"));
        Audio202009_PlaylistManager.setCurrentPlaylist(null);

        handle(request("LOAD"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", told().get(told().size() - 1));
        Playlist loaded = Audio202009_PlaylistManager.getCurrentPlaylist();
        // matches compares ids only, so items and shuffle order are checked separately.
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
    }

    @Test
    public void aStaleMissingBrokenOrUnnamedFileIsNotLoaded() throws Exception {
        // No file has been written yet, so the result is NOT_FOUND.
        handle(request("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", sent(PKG + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        setBase();
        handle(request("SAVE"));
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS, so the load
        // reports STALE with a second PLAYLIST_NOT_LOADED.
        Thread.sleep(20);
        handle(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(2, sent(PKG + "broadcast.PLAYLIST_NOT_LOADED").size());

        // Truncated JSON cannot be parsed, so the load reports ERROR_LOADING in the third
        // PLAYLIST_NOT_LOADED.
        try (FileOutputStream out = app.openFileOutput("test.json", 0)) {
            out.write("{\"items\": [".getBytes());
        }
        handle(request("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", sent(PKG + "broadcast.PLAYLIST_NOT_LOADED").get(2).getStringExtra(EXTRA + "STATUS"));

        // Without FILENAME, the last broadcast is ERROR rather than PLAYLIST_NOT_LOADED, and the
        // status read afterwards is still ERROR_LOADING.
        handle(new Intent(PKG + "action.LOAD", null, app, Audio202009_PlaylistManager.class));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR", told().get(told().size() - 1));
    }

    @Test
    public void saveWithoutAPlaylistFails() {
        // No playlist was installed, so the only broadcast is ERROR and no file is written.
        handle(request("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("ERROR"), told());
        assertFalse(app.getFileStreamPath("test.json").exists());
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() {
        setBase();
        for (Intent work : Arrays.asList(request("LOAD"), expand())) {
            IntentServiceController<Audio202009_PlaylistManager> manager =
                    Robolectric.buildIntentService(Audio202009_PlaylistManager.class, work).create();
            // CANCEL reaches onStartCommand before the queued work is handled. The load therefore
            // reports CANCELLED_LOADING, the expansion reports CANCELLED_EXPANDING in that order,
            // and no EXPANDED broadcast is sent.
            manager.get().onStartCommand(request("CANCEL"), 0, 1);
            manager.handleIntent();
        }
        List<Intent> errors = sent(PKG + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(sent(PKG + "broadcast.PLAYLIST_EXPANDED").isEmpty());
    }
}
