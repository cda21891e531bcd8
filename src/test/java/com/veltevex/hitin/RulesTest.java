/*
 * Builds each object directly, without launching the app, and pins one rule per test with concrete
 * values; Robolectric supplies the application whose files folder the playlist store uses.
 */
package com.veltevex.hitin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the jobs rest on: play order, the saved playlist, the Shoutcast line, times and the
 * cache map.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds asset tracks T0, T1, … backed by t0.mp3, t1.mp3, …, with the other settings left at
     * their defaults.
     */
    private static Playlist playlist(int tracks) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < tracks; i++) {
            playlist.tracks.add(new AudioItem("T" + i, "", "t" + i + ".mp3", TrackType.ASSET_FILE));
        }
        return playlist;
    }

    @Test
    public void playOrderFollowsShuffleAndRepeat() {
        Playlist playlist = playlist(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order [2, 0, 1], the first MANUAL move goes to index 2, then 0, then 1.
        playlist.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        // At the end of the order and with the default repeat mode, an AUTOMATIC advance stops and
        // returns false, while a MANUAL one wraps to the start of the order.
        assertFalse(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // Going back from the first entry of the order wraps to its last, index 1.
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 1 on an automatic advance, and ALL_TRACKS wraps from 1 back to
        // 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // An empty playlist can't move, hasSameTracks(null) is false, and an index past the end
        // gives null rather than throwing.
        assertFalse(playlist(0).moveToNext(Playlist.AdvanceMode.MANUAL));
        assertFalse(playlist.hasSameTracks(null));
        assertEquals(null, playlist.getTrack(3));
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsSaveTime() throws Exception {
        Playlist playlist = playlist(2);
        playlist.playlistId = "id";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Setting a current index and repeat mode here checks that the store keeps more than the
        // tracks.
        playlist.setCurrentIndex(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistStore(playlist).write(new DataOutputStream(bytes));
        // The written bytes go into p.json unchanged, where load finds them by name.
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("p.json", 0);
        out.write(bytes.toByteArray());
        out.close();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(RuntimeEnvironment.getApplication(), "p.json");
        Playlist loaded = new Playlist(store, RuntimeEnvironment.getApplication());
        assertTrue(System.currentTimeMillis() - store.timestamp < 10000L);
        assertTrue(loaded.hasSameTracks(playlist));
        assertEquals("id", loaded.playlistId);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // audioFolder is never set on the original, yet the loaded playlist holds
        // Playlist.AUDIO_FOLDER.
        assertEquals(Playlist.AUDIO_FOLDER, loaded.audioFolder);
    }

    @Test
    public void theShoutcastLineAndTimesAreRead() {
        // The fields are current listeners, status, peak, slots, an unchecked fifth, bitrate and
        // the song title. The title is the last field and keeps its commas, and the spaces around
        // the line are trimmed.
        ShoutcastInfo info = ShoutcastInfo.parse(" 3,1,7,32,5,128,Song, with commas ");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.listenerSlots);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with commas", info.getSongTitle());
        // 75000 ms is 75 s, shown as 1:15, and a negative time shows as 0:00.
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void theCacheMapKeepsWhatItIsToldAndMergesWhatItLacks() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://h/a.mp3", map.createPath("http://h/a.mp3"));
        // Setting a path alone doesn't count as cached; setting the flag does, and the created
        // path keeps the .mp3 extension.
        assertFalse(map.isCached("http://h/a.mp3"));
        map.setFlag("http://h/a.mp3", true);
        assertTrue(map.isCached("http://h/a.mp3"));
        assertTrue(map.getPath("http://h/a.mp3").endsWith(".mp3"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://h/a.mp3", CacheItem.ItemState.ERROR);
        other.setStatus("http://h/b.mp3", CacheItem.ItemState.QUEUED);
        // merge adds what this map lacks, so b arrives QUEUED, but it leaves a at its own NONE
        // instead of taking the other map's ERROR. A URL that neither map knows also reads NONE.
        map.merge(other);
        assertEquals(CacheItem.ItemState.NONE, map.getState("http://h/a.mp3"));
        assertEquals(CacheItem.ItemState.QUEUED, map.getState("http://h/b.mp3"));
        assertEquals(CacheItem.ItemState.NONE, map.getState("http://h/c.mp3"));
    }
}
