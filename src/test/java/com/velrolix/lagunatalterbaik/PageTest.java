/*
 * Tests the Audio202009 page through Fixture. They cover its title, rows and controls, the share
 * text and the shuffle and repeat buttons and menu items. They check the modes those store in the
 * page's preferences, going to the current track, keeping state across recreation, and the
 * playlist manager's expand, refresh, save and load cycle. That cycle is seen through its
 * broadcasts and the saved JSON file, with the host run after each step.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends Fixture {
    /**
     * These are the indicator tints expected for a mode that is on or off. They are compared as
     * SRC_IN filters.
     */
    private static final int ON = 0xFFFFFFFF;
    private static final int OFF = 0xFF78909C;

    /**
     * Reads the mode the page stored under the key, or null when none is stored.
     */
    private String mode(String key) {
        return app.getSharedPreferences("com.velrolix.lagunatalterbaik.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private boolean checked(int menuId, int itemId) {
        // onPrepareOptionsMenu updates the checked items from the current modes before the submenu
        // is read.
        Menu menu = shadowOf(page).getOptionsMenu();
        page.onPrepareOptionsMenu(menu);
        return menu.findItem(menuId).getSubMenu().findItem(itemId).isChecked();
    }

    private PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void thePageOpensWithItsTracksAndControls() {
        launch();
        assertEquals("Laguna Tal Terbaik", page.getTitle().toString());
        assertEquals("Laguna Tal Terbaik", page.getActionBar().getTitle().toString());
        assertEquals(5, list().getChildCount());
        assertEquals("Tal Radio", ((android.widget.TextView) list().getChildAt(4).findViewById(R.id.title)).getText().toString());
        assertTrue(shows(R.id.music_controls) && shows(R.id.play) && !shows(R.id.pause));
        assertEquals(View.GONE, page.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        launch();
        shadowOf(page).clickMenuItem(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Laguna Tal Terbaik", share.getStringExtra(Intent.EXTRA_TEXT));
        // Once row 0 is tapped, the share text names that row's title instead of the page title.
        tapRow(0);
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tal", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuSetTheModes() {
        launch();
        ImageButton shuffle = page.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = page.findViewById(R.id.indicator_repeat);
        assertEquals(tint(OFF), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(ON), shuffle.getColorFilter());
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(OFF), shuffle.getColorFilter());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));

        // Each tap moves repeat from off to single, then all, then back to off, with one toast per
        // step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(ON), repeat.getColorFilter());
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", mode("REPEAT_MODE"));
        assertEquals(tint(OFF), repeat.getColorFilter());

        // Menu items set the same modes as the buttons. The shuffle mode reaches the adapter's
        // playlist.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void goToCurrentTrackShowsItsRowOrTellsThereIsNone() {
        launch();
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        tapRow(0);
        // Three taps on next move from row 0 to row 3.
        for(int i = 0; i < 3; i++)
            click(R.id.next);
        assertNull(page.layoutManager.findViewByPosition(3));
        int toasts = ShadowToast.shownToastCount();
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        host.run();
        assertNotNull(page.layoutManager.findViewByPosition(3));
        // With a current track the page scrolls instead of showing a toast, so the toast count is
        // unchanged.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void turningTheDeviceKeepsThePageState() {
        launch();
        tapRow(1);
        // Recreation makes a new activity, so page is read again. The playing row stays activated
        // and pause stays shown.
        controller.recreate();
        page = controller.get();
        host.run();
        assertEquals("Evening Tal", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertEquals(5, list().getChildCount());
        assertTrue(list().getChildAt(1).isActivated());
    }

    @Test
    public void thePlaylistIsExpandedFirstThenLoadedRefreshedAndSaved() {
        launch();
        // On the first launch no playlist is saved, so the manager reports NOT_LOADED, expands the
        // playlist and writes the JSON file.
        assertEquals(1, sent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").size());
        assertEquals(1, sent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_EXPANDED").size());
        assertTrue(app.getFileStreamPath("Audio202009_playlist.json").exists());
        assertEquals(5, list().getChildCount());

        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // The refresh item shows an action view while the refresh works and clears it once the
        // host has run. A second EXPANDED follows.
        page.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(2, sent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_EXPANDED").size());

        // With the file deleted, pausing and stopping the page writes it again.
        app.getFileStreamPath("Audio202009_playlist.json").delete();
        controller.pause().stop();
        host.run();
        assertTrue(app.getFileStreamPath("Audio202009_playlist.json").exists());
        controller.destroy();

        Audio202009 next = Robolectric.buildActivity(Audio202009.class).setup().get();
        host.run();
        // The next page loads the saved playlist. EXPANDED stays at 2, so the loaded playlist is
        // not expanded again.
        assertEquals(1, sent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_LOADED").size());
        assertEquals(2, sent("com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_EXPANDED").size());
        assertEquals(5, ((android.support.v7.widget.RecyclerView) next.findViewById(R.id.recycler)).getChildCount());
        assertFalse(Audio202009_PlaylistManager.isLoadingOrExpanding(next));
    }
}
