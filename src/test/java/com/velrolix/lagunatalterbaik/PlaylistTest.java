/*
 * Checks Playlist's advance rules, shuffle order, id matching and item sameness, plus TimeFormat's
 * labels. Each test uses three-track playlists built by playlist through PlaylistExpander.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules that playback and the page rest on: the play order, sameness, time labels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, Playlist.RepeatMode repeat) {
        // The repeat mode is set on the expander before build. The names array is passed for both
        // of the first two arguments, and every track's type is "asset".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "T");
        expander.repeatMode = repeat;
        String[] files = {"a.mp3", "b.mp3", "c.mp3"};
        return expander.addTracks(files, files, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatModeAndANextPressWraps() {
        Playlist off = playlist("p", Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, an automatic advance from the last index returns false. A manual next wraps to
        // 0, and previous from 0 wraps back to 2.
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist("p", Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 on an automatic advance, but a manual next still moves on to 2.
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist("p", Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 back to 0 on its own.
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist playlist = playlist("p", Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Advancing follows the order (2, 0, 1) from the current index: 2 goes to 0, then 0 to 1.
        // At the end an automatic next returns false, and previous steps back from 1 to 0.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        // Shuffling only reorders indexes: sorted, the order is still 0, 1, 2.
        playlist.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), playlist.shuffleOrder.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void playlistsMatchByIdAndItemsAreTheSameByUri() {
        Playlist a = playlist("p", Playlist.RepeatMode.OFF);
        Playlist b = playlist("p", Playlist.RepeatMode.ALL_TRACKS);
        // b differs in repeat mode and has lost an item, yet it matches a with the same id. A
        // different id or null does not match.
        b.items.remove(0);
        assertTrue(a.matches(b));
        assertFalse(a.matches(playlist("q", Playlist.RepeatMode.OFF)));
        assertFalse(a.matches(null));
        AudioItem item = new AudioItem("A", "http://host/a.mp3", "", "url");
        // isSame ignores title, surrounding spaces, letter case and a trailing slash in the URI,
        // but not a different file name. equals holds where the types differ only in case.
        assertTrue(AudioItem.isSame(item, new AudioItem("B", " HTTP://host/A.mp3/", "", "url")));
        assertFalse(AudioItem.isSame(item, new AudioItem("A", "http://host/b.mp3", "", "url")));
        assertFalse(AudioItem.isSame(item, null));
        assertEquals(item, new AudioItem("A", "http://host/a.mp3", "", "URL"));
    }

    @Test
    public void timesShowMinutesThenHours() {
        // 999 ms shows "0:00" because partial seconds are dropped. Hours appear only from 3600000
        // ms: 3599999 gives "59:59" and 3601000 gives "1:00:01".
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("3:05", TimeFormat.format(185000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:01", TimeFormat.format(3601000));
    }
}
