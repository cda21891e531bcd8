/*
 * Drives Audio525228_PlaylistManager inside the running app and checks how it expands the podcast
 * feed into a playlist, saves that playlist as JSON in the app's files folder, reloads it,
 * refreshes it, cancels and fails. The tests read outcomes from the status the manager records,
 * from the saved file or from the screen text, often after changing what the feed host offers. The
 * feed's episodes follow four other tracks and start at index 4, and adding an episode pushes the
 * older ones one place down.
 */
package com.veltevex.hitin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PlaylistManagerTest extends AppTestBase {
    /**
     * Actions are this prefix plus a verb, while the extras below use a shorter prefix without the
     * Audio525228 segment.
     */
    private static final String PREFIX = "com.veltevex.hitin.Audio525228.PlaylistManager.action.";

    private File savedFile() {
        return new File(host.app.getFilesDir(), "Audio525228_playlist.json");
    }

    private PlaylistStatus status() {
        return Audio525228_PlaylistManager.loadStatus(host.app);
    }

    /**
     * Adds Episode Three to the site by copying a second episode and inserting an item before the
     * feed's closing channel tag. Files.copy throws if episode3.mp3 already exists, so this can
     * run only once per site. If the feed lacks that exact indented tag, it is written back
     * unchanged.
     */
    private void addThirdEpisode() throws Exception {
        Files.copy(new File(site, "files/episode2.mp3").toPath(), new File(site, "files/episode3.mp3").toPath());
        File feed = new File(site, "feed.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        Files.write(feed.toPath(), xml.replace("  </channel>", "    <item>\n      <title>Episode Three</title>\n"
                + "      <pubDate>Mon, 16 Nov 2026 09:00:00 GMT</pubDate>\n"
                + "      <enclosure url=\"http://localhost:8765/files/episode3.mp3\" type=\"audio/mpeg\" />\n"
                + "    </item>\n  </channel>").getBytes(StandardCharsets.UTF_8));
    }

    private void startManager(String action, String fileName) {
        Intent intent = new Intent(PREFIX + action, null, host.app, Audio525228_PlaylistManager.class);
        intent.putExtra("com.veltevex.hitin.PlaylistManager.extra.FILENAME", fileName);
        host.app.startService(intent);
    }

    @Test
    public void aFirstStartExpandsAndSaves() throws Exception {
        host.launch(null);
        assertEquals(PlaylistStatus.SAVED, status());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(6, saved.getJSONArray("tracks").length());
        assertEquals("Episode Two", saved.getJSONArray("tracks").getJSONObject(4).getString("title"));
        // The saved field holds milliseconds since the epoch, so a value within a minute of now
        // shows that this launch wrote the file.
        assertTrue(System.currentTimeMillis() - saved.getLong("saved") < 60000L);
    }

    @Test
    public void aSecondStartLoadsTheSavedFileWithoutTheFeed() throws Exception {
        host.launch(null);
        // With the server stopped the feed can't be fetched, so the rows after the relaunch can
        // only come from the saved file.
        stopServer();
        step("relaunch");
        assertTrue(screen(), screen().contains("    4. Episode Two\n    5. Episode One\n"));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void anOldOrUnreadableFileIsExpandedAgain() throws Exception {
        host.launch(null);
        step("leave");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // Backdating the save time by 25 hours makes the file count as too old, so the relaunch
        // expands again and picks up the episode added next.
        saved.put("saved", System.currentTimeMillis() - 25L * 3600 * 1000);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        addThirdEpisode();
        step("relaunch");
        assertTrue(screen(), screen().contains("    4. Episode Three\n"));
        Files.write(savedFile().toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
        step("relaunch");
        assertTrue(screen(), screen().contains("    4. Episode Three\n"));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshFetchesTheFeedAgainAndShowsProgressUntilDone() throws Exception {
        host.launch(null);
        addThirdEpisode();
        // The progress text must show once refresh is picked and be gone after settle lets the
        // fetch finish.
        host.activity().onOptionsItemSelected(((android.support.v7.widget.Toolbar) host.activity()
                .findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertTrue(screen(), screen().contains("refreshing…"));
        host.settle();
        assertTrue(screen(), screen().contains("    4. Episode Three\n    5. Episode Two\n    6. Episode One\n"));
        assertFalse(screen(), screen().contains("refreshing…"));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsTheRefreshWithAnError() throws Exception {
        host.launch(null);
        stopServer();
        step("menu refresh");
        // A refresh that can't reach the feed ends in ERROR_EXPANDING and clears the progress
        // text, while the playlist already shown stays, with row 5 still Episode One.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(screen(), screen().contains("refreshing…"));
        assertTrue(screen(), screen().contains("    5. Episode One\n"));
    }

    @Test
    public void comingBackLoadsTheSavedPlaylistAgain() throws Exception {
        host.launch(null);
        step("leave");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        saved.getJSONArray("tracks").getJSONObject(0).put("title", "Sunrise");
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        step("return");
        assertTrue(screen(), screen().contains("    0. Sunrise\n"));
    }

    @Test
    public void aPlayingServiceKeepsItsTrackWhenTheListChanges() throws Exception {
        host.launch(null);
        step("tap 5");
        addThirdEpisode();
        step("menu refresh");
        AudioService service = host.service(AudioService.class);
        assertEquals("Episode One", service.getCurrentItem().title);
        // Inserting Episode Three moves Episode One from index 5 to 6. The service follows its
        // track to the new index and keeps playing, rather than staying at 5, which now holds
        // Episode Two.
        assertEquals(6, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(screen(), screen().contains("  > 6. Episode One\n"));
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() throws Exception {
        host.launch(null);
        AudioService service = host.service(AudioService.class);
        Playlist other = new Playlist();
        other.playlistId = "other";
        service.setPlaylist(other);
        step("hold 5 11");
        assertEquals("Episode One", service.getCurrentItem().title);
        // The service held a playlist with another id, so the request had to load the app's
        // playlist before playing row 5.
        assertEquals("Audio525228/playlist_965939_828981_525228", service.getPlaylist().playlistId);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aPlayWaitingForThePlaylistGetsItExpanded() throws Exception {
        host.launch(null);
        AudioService service = host.service(AudioService.class);
        String id = service.getPlaylist().playlistId;
        Playlist other = new Playlist();
        other.playlistId = "other";
        service.setPlaylist(other);
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        host.app.startService(play.putExtra("com.veltevex.hitin.extra.PLAYLIST_ID", id)
                .putExtra("com.veltevex.hitin.extra.TRACK_INDEX", 4));
        addThirdEpisode();
        step("menu refresh");
        // The waiting play is served from the refreshed list, where index 4 is Episode Three
        // rather than Episode Two, so the index is applied to the list as expanded.
        assertEquals("Episode Three", service.getCurrentItem().title);
    }

    @Test
    public void cancelStopsAnExpansionInProgressOrALoad() throws Exception {
        host.launch(null);
        // feedHost takes the manager's feed request but never answers, which holds the expansion
        // in progress.
        ServerSocket feedHost = takeOverPort();
        Audio525228_PlaylistManager manager = host.service(Audio525228_PlaylistManager.class);
        Intent expand = new Intent(PREFIX + "EXPAND", null, host.app, Audio525228_PlaylistManager.class);
        expand.putExtras(host.activity().getIntent());
        expand.putExtra("com.veltevex.hitin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525228_track_files);
        expand.putExtra("com.veltevex.hitin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525228_track_titles);
        expand.putExtra("com.veltevex.hitin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525228_track_descriptions);
        expand.putExtra("com.veltevex.hitin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525228_track_types);
        manager.onStartCommand(expand, 0, 1);
        Socket fetch = feedHost.accept();
        manager.onStartCommand(new Intent(PREFIX + "CANCEL", null, host.app, Audio525228_PlaylistManager.class), 0, 2);
        // Closing the connection lets the pending fetch end so settle can finish, and the status
        // must still read CANCELLED_EXPANDING rather than an error.
        fetch.close();
        feedHost.close();
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        startManager("CANCEL", null);
        startManager("LOAD", "Audio525228_playlist.json");
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void requestsItCannotServeEndInTheirErrors() throws Exception {
        host.launch(null);
        // An empty file name can't be loaded, a SAVE without a file name can't be written, and an
        // EXPAND after the current playlist is set to null has nothing to expand; each ends in its
        // own ERROR status.
        startManager("LOAD", "");
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        startManager("SAVE", null);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        Audio525228_PlaylistManager.setCurrentPlaylist(null);
        startManager("EXPAND", "Audio525228_playlist.json");
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }
}
