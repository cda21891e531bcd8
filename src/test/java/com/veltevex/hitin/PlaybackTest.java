/*
 * Plays tracks through the launcher's step verbs, then checks both the printed screen and the
 * AudioService the host runs. The tests cover tapping and elapsed time, pause and resume, wrapping
 * with next and prev, seeking, shuffle and repeat modes, the end of a track, the auto-play extra,
 * rotation and a track that fails. Each test launches through host, runs steps, then reads
 * screen() and service(). Some tests call stopServer before the steps that expect no playlist or a
 * failed track.
 */
package com.veltevex.hitin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class PlaybackTest extends AppTestBase {
    /**
     * Fetched from the host on each call.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void tappingATrackPlaysItAndTheTimeCounts() throws Exception {
        host.launch(null);
        step("tap 0");
        assertTrue(screen(), screen().contains("  > 0. Morning"));
        assertTrue(screen(), screen().contains("track: Morning  [0:00 / 0:03]"));
        assertTrue(screen(), screen().contains("[pause]"));
        assertEquals(AudioService.State.Playing, service().getState());
        // After 1.5 s of play the time reads 0:01; "seek 1" matches any progress whose first digit
        // is 1, such as 1500.
        host.pass(1500);
        assertTrue(screen(), screen().contains("track: Morning  [0:01 / 0:03]  seek 1"));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItWas() throws Exception {
        host.launch(null);
        step("tap 0", "wait 1", "pause");
        assertEquals(AudioService.State.Paused, service().getState());
        int pausedAt = service().getCurrentPosition();
        // Half a second into the pause the time is hidden and the play button is shown.
        step("wait 0.5");
        assertTrue(screen(), screen().contains("[play] (time hidden)"));
        step("play");
        assertEquals(AudioService.State.Playing, service().getState());
        // Resuming must continue within 100 ms of where the pause left off.
        assertEquals(pausedAt, service().getCurrentPosition(), 100);
        assertFalse(screen(), screen().contains("time hidden"));
    }

    @Test
    public void nextPrevAndStopGoThroughTheService() throws Exception {
        host.launch(null);
        step("tap 0", "next");
        assertTrue(screen(), screen().contains("track: Evening"));
        // From row 1, two prevs go to row 0 and then wrap to the last row, 5.
        step("prev", "prev");
        assertTrue(screen(), screen().contains("  > 5. Episode One"));
        assertEquals("Episode One", service().getCurrentItem().title);
        step("menu stop");
        assertEquals(AudioService.State.Stopped, service().getState());
        // Stopping rewinds to 0:00, and the seek bar keeps 3096 as its max.
        assertTrue(screen(), screen().contains("[0:00 / 0:03]  seek 0/3096  [play]"));
    }

    @Test
    public void withTheServiceOnAnotherPlaylistNextOnlyMovesTheCursor() throws Exception {
        host.launch(null);
        Playlist other = new Playlist();
        other.tracks.add(new AudioItem("Other", "", "other.mp3", TrackType.ASSET_FILE));
        // The service gets a one-track playlist that is not the screen's, so next must not start
        // playback.
        service().setPlaylist(other);
        step("next", "next");
        assertTrue(screen(), screen().contains("  > 1. Evening"));
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    @Test
    public void withNoPlaylistPrevAndNextOnlyToast() throws Exception {
        // Called before launch, so the screen has no playlist to move through.
        stopServer();
        host.launch(null);
        step("next");
        assertTrue(screen(), screen().contains("toast: No playlist"));
        step("prev");
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        host.launch(null);
        step("tap 1", "seek 0:02");
        // seek 0:02 puts the service at exactly 2000 ms.
        assertEquals(2000, service().getCurrentPosition());
        assertTrue(screen(), screen().contains("[0:02 / 0:03]"));
    }

    @Test
    public void shuffleAndRepeatButtonsToastShowAndKeepTheirModes() throws Exception {
        host.launch(null);
        step("tap 0", "shuffle");
        assertTrue(screen(), screen().contains("shuffle: on  repeat: off"));
        assertTrue(screen(), screen().contains("toast: Shuffle is on"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        // The shuffle order covers all six rows.
        assertEquals(6, service().getPlaylist().shuffleOrder.size());
        // repeat cycles from off to one, to all, and back to off; the relaunch in between keeps
        // shuffle on and repeat set to all.
        step("repeat");
        assertTrue(screen(), screen().contains("repeat: one") && screen().contains("toast: Repeating the current song"));
        step("repeat");
        assertTrue(screen(), screen().contains("repeat: all") && screen().contains("toast: Repeating all songs"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        step("relaunch");
        assertTrue(screen(), screen().contains("shuffle: on  repeat: all"));
        step("repeat");
        assertTrue(screen(), screen().contains("repeat: off") && screen().contains("toast: Repeat is off"));
    }

    @Test
    public void theOptionsMenuSetsShuffleAndRepeat() throws Exception {
        host.launch(null);
        step("menu shuffle_mode_on", "menu repeat_mode_single");
        assertTrue(screen(), screen().contains("shuffle: on  repeat: one"));
        step("menu shuffle_mode_off", "menu repeat_mode_all");
        assertTrue(screen(), screen().contains("shuffle: off  repeat: all"));
    }

    @Test
    public void aTrackEndingFollowsTheRepeatMode() throws Exception {
        host.launch(null);
        // Row 5, the last, ends within 3.5 s, and with repeat off playback stops.
        step("tap 5", "wait 3.5");
        assertEquals(AudioService.State.Stopped, service().getState());
        // Repeat is now one, so Morning starts again when it ends.
        step("repeat", "tap 0", "wait 3.5");
        assertEquals("Morning", service().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service().getState());
        // Repeat is now all, so the end of row 5 wraps to row 0.
        step("repeat", "tap 5", "wait 3.5");
        assertEquals("Morning", service().getCurrentItem().title);
        assertTrue(screen(), screen().contains("  > 0. Morning"));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack 1 starts Evening at launch with no tap.
        host.launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Evening", service().getCurrentItem().title);
        assertTrue(screen(), screen().contains("track: Evening"));
    }

    @Test
    public void rotatingKeepsWhatIsShown() throws Exception {
        host.launch(null);
        // rotate flips the orientation and rebuilds the activity; the row mark, the track and the
        // pause button must survive.
        step("tap 1", "rotate");
        assertTrue(screen(), screen().contains("  > 1. Evening"));
        assertTrue(screen(), screen().contains("track: Evening  [0:00 / 0:03]"));
        assertTrue(screen(), screen().contains("[pause]"));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        host.launch(null);
        // Called after launch, so row 2 is still listed but fails to play.
        stopServer();
        step("tap 2");
        assertTrue(screen(), screen().contains("track: Unable to play Remote Song"));
        assertEquals(AudioService.State.Stopped, service().getState());
    }
}
