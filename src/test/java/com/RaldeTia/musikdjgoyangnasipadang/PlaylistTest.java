/*
 * Checks Playlist's rules on lists built in code: where advance and previous land at both ends
 * under each repeat mode, that shuffling reorders only when shuffle mode is on and keeps the
 * current item and every track, and which resource arrays count as expandable. Each test builds
 * its own lists, so no state is shared between tests.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules of Playlist the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds n bundled tracks, t0.wav with title T0 and so on, so every uri differs, which the
     * shuffle test's set comparison needs; the titles array fills both the second and third
     * argument of addTracks.
     */
    private static Playlist list(int n) {
        final String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder("Audio286204/p", "p").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowRepeatMode() {
        final Playlist p = list(3);
        // Rows are read by ordinal, so they must follow RepeatMode's declaration order; with three
        // tracks OFF holds at 2 and 0, while both repeat modes wrap to 0 and 2.
        final int[][] expected = {{2, 0}, {0, 2}, {0, 2}}; // OFF, ONE_TRACK, ALL_TRACKS: after advance at last, previous at first
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            // Restarting from the middle each round clears what the last mode left, and the first
            // advance must reach 2 in every mode, so a manual advance moves on even under
            // ONE_TRACK.
            p.setCurrentIndex(1);
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(2, p.getCurrentIndex());
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), expected[mode.ordinal()][0], p.getCurrentIndex());
            p.setCurrentIndex(0);
            p.previous();
            assertEquals(mode.name(), expected[mode.ordinal()][1], p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndAllTracks() {
        final Playlist p = list(30);
        final Set<String> before = new HashSet<String>();
        for (int i = 0; i < p.size(); i++) {
            before.add(p.getUri(i));
        }
        p.setCurrentIndex(17);
        final AudioItem current = p.getCurrentItem();

        p.shuffle();
        assertEquals(17, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        final Set<String> after = new HashSet<String>();
        for (int i = 0; i < p.size(); i++) {
            after.add(p.getUri(i));
        }
        assertEquals(before, after);
        assertEquals(30, p.size());
        // With 30 tracks a shuffle that lands back on the built order is all but impossible, so
        // this check does not rest on luck.
        assertFalse(p.hasSameOrder(list(30)));
    }

    @Test
    public void isExpandableByType() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio286203_track_types, R.array.Audio286203_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio286204_track_types, R.array.Audio286204_track_files));
    }
}
