/*
 * Drives playback through the launched page: tapping rows, clicking controls and menu items, then
 * checking the player in host.audio and the views the page updates. play advances the main
 * looper's clock and then calls host.run(). Time-based effects happen only through play: the
 * position label, the blinking time while paused, and tracks ending. The media player shadow
 * reports Host.TRACK_DURATION as each track's length. One test replaces the media info so that one
 * track fails.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PlaybackTest extends Fixture {

    private void play(Duration time) {
        // Idling the main looper for the given time fires delayed work that falls due within it,
        // and only then is host.run() called.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.run();
    }

    private String current() {
        return host.audio.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        launch();
        tapRow(0);
        // Tapping a row is expected to pass through Preparing before Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Morning Tal", text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_DURATION, seekBar.getMax());
        assertEquals("3:05", text(R.id.time_total));
        // After 2500 ms the label reads "0:02", so partial seconds are dropped. Checking progress
        // with at least 2000 allows for update timing.
        play(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
    }

    @Test
    public void pauseBlinksPlayGoesOnAndStopClears() {
        launch();
        tapRow(2);
        play(Duration.ofSeconds(10));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        Set<Integer> seen = new HashSet<>();
        // Four half-second steps cover two seconds, enough for a blinking label to be seen both
        // VISIBLE and INVISIBLE. The set keeps only the distinct values.
        for (int i = 0; i < 4; i++) {
            play(Duration.ofMillis(500));
            seen.add(page.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Resuming continues the same track from where it paused, at least 10 s in.
        assertEquals("Night Tal", current());
        assertTrue(host.audio.getCurrentPosition() >= 10000);
        assertTrue(shows(R.id.time_current));

        // Stop comes from the options menu. Afterwards the title is empty and the seek bar is back
        // at 0.
        shadowOf(page).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, ((SeekBar) page.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousChangeTheTrackOrTheSelection() {
        launch();
        tapRow(0);
        // From row 0, next gives "Evening Tal". Two previous steps end at "Tal Radio", so going
        // back from the first track wraps to the last one.
        click(R.id.next);
        assertEquals("Evening Tal", current());
        assertEquals("Evening Tal", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tal Radio", current());

        // With the player's playlist set to null, next only moves the list selection to index 0
        // and activates row 0. Previous then wraps to index 4 and is expected to start playing
        // "Tal Radio".
        host.audio.setPlaylist(null);
        click(R.id.next);
        assertEquals(0, playlist().getCurrentIndex());
        assertTrue(list().getChildAt(0).isActivated());
        click(R.id.prev);
        assertEquals(4, playlist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        assertEquals("Tal Radio", current());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tapRow(0);
        SeekBar seekBar = page.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. It expects a
        // seek to 60000 ms, a "1:00" label, and a POSITION_CHANGED broadcast carrying 60000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertTrue(host.audio.getCurrentPosition() >= 60000);
        assertEquals("1:00", text(R.id.time_current));
        assertEquals(60000, sent("com.velrolix.lagunatalterbaik.broadcast.POSITION_CHANGED").get(0)
                .getIntExtra("com.velrolix.lagunatalterbaik.extra.SEEK_POSITION", 0));
    }

    @Test
    public void repeatModesDecideWhatPlaysWhenATrackEnds() {
        launch();
        // The expected cycle runs as follows. After one click, the ended track plays again. After
        // two clicks, row 4 ending moves on to "Morning Tal" at the start. After three clicks, the
        // player stops at the end.
        click(R.id.indicator_repeat);
        tapRow(1);
        play(Duration.ofMillis(Host.TRACK_DURATION + 1000));
        assertEquals("Evening Tal", current());
        assertTrue(host.audio.isPlaying());

        click(R.id.indicator_repeat);
        tapRow(4);
        play(Duration.ofMillis(Host.TRACK_DURATION + 1000));
        assertEquals("Morning Tal", current());

        click(R.id.indicator_repeat);
        tapRow(4);
        play(Duration.ofMillis(Host.TRACK_DURATION + 1000));
        assertTrue(host.audio.isStopped());
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsError() {
        launch();
        String url = playlist().getUri(3);
        // Returning null media info for row 3's URL alone makes the shadow player fail on that
        // track, while every other source gets TRACK_DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(url))
                ? null : new ShadowMediaPlayer.MediaInfo(Host.TRACK_DURATION, 0));
        tapRow(3);
        // The error message replaces the title, and the player ends stopped.
        assertEquals("Unable to play Tal from the Web", text(R.id.track_title));
        assertTrue(host.audio.isStopped());
        assertEquals(1, sent("com.velrolix.lagunatalterbaik.broadcast.ERROR").size());
    }
}
