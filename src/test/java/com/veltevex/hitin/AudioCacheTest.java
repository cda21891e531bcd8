/*
 * Checks the audio cache against the stubs server at localhost:8765: downloads started through the
 * screen or by intent, keeping and deleting the cached file, cancelling a stalled transfer,
 * errors, saving the cache to audio_cache.dat across a fresh Host, and the playback actions. Each
 * test reads state through the rendered screen text, the services the Host created, and the files
 * and preferences on disk.
 */
package com.veltevex.hitin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AudioCacheTest extends AppTestBase {
    /**
     * The track the stubs server serves; its cached copy is expected to be 12512 bytes.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote.mp3";

    /**
     * The same service instance the Host created and bound, so tests see its live state.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void download(String uri) {
        Intent intent = new Intent("com.veltevex.hitin.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra("com.veltevex.hitin.extra.FROM_URI", uri);
        host.app.startService(intent);
        // Returns only after the service's worker and background tasks are idle, so callers can
        // assert at once.
        host.settle();
    }

    @Test
    public void aDownloadedTrackIsKeptAndPlaysFromItsFile() throws Exception {
        host.launch(null);
        step("hold 2 12");
        assertTrue(screen(), screen().contains("cache: 2 DOWNLOADED (kept)"));
        File file = new File(cache().getCachePath(REMOTE));
        assertEquals(12512, file.length());
        download(REMOTE);
        // After the repeat download of a kept track, the test expects the service to have left the
        // foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        step("tap 2");
        assertFalse(host.service(AudioService.class).isStreaming());
        assertTrue(screen(), screen().contains("track: Remote Song  [0:00 / 0:03]"));
    }

    @Test
    public void downloadAndPlayPlaysOnceTheFileIsThere() throws Exception {
        host.launch(null);
        step("hold 4 11");
        AudioService service = host.service(AudioService.class);
        assertEquals("Episode Two", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        assertFalse(service.isStreaming());
        assertTrue(screen(), screen().contains("cache: 4 DOWNLOADED (kept)"));
    }

    @Test
    public void deletingRemovesTheFileAndKeepsTheEntry() throws Exception {
        host.launch(null);
        step("hold 2 12");
        File file = new File(cache().getCachePath(REMOTE));
        // After this step the file is gone but the screen still lists the entry as READY.
        step("hold 2 19");
        assertFalse(file.exists());
        assertTrue(screen(), screen().contains("cache: 2 READY\n"));
        download(REMOTE);
        assertTrue(file.exists());
        Intent delete = new Intent("com.veltevex.hitin.AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
        host.app.startService(delete.putExtra("com.veltevex.hitin.extra.FROM_URI", REMOTE));
        host.settle();
        assertFalse(file.exists());
        download(REMOTE);
        cache().delete(REMOTE);
        cache().onDestroy();
        host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        host.launch(null);
        // The port now belongs to a bare socket, so the download's request waits until the test
        // answers it by hand.
        ServerSocket downloadHost = takeOverPort();
        Launcher.pickContextItem(host.activity(), Launcher.row(host, 2), 2, "12");
        host.deliverPending();
        Socket request = downloadHost.accept();
        OutputStream out = request.getOutputStream();
        // Promises 12512 bytes but sends 100, so the transfer stays under way instead of
        // finishing.
        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 12512\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[100]);
        out.flush();
        // Polls every 10 ms, delivering main-thread work, until the cache reports DOWNLOADING.
        while (cache().getItem(REMOTE).state != CacheItem.ItemState.DOWNLOADING) {
            host.deliverPending();
            Host.sleep(10);
        }
        Launcher.pickContextItem(host.activity(), Launcher.row(host, 2), 2, "13");
        host.deliverPending();
        // The socket and port are released only after the second pick has been delivered.
        request.close();
        downloadHost.close();
        host.settle();
        assertEquals(CacheItem.ItemState.CANCELLED, cache().getItem(REMOTE).state);
        assertFalse(new File(cache().getCachePath(REMOTE)).exists());
    }

    @Test
    public void aRefusedTypeOrAnUnreachableHostEndsInError() throws Exception {
        host.launch(null);
        // The stubs server's status page is requested as a download; the test expects ERROR for
        // it.
        download("http://localhost:8765/7.html");
        assertEquals(CacheItem.ItemState.ERROR, cache().getItem("http://localhost:8765/7.html").state);
        stopServer();
        download(REMOTE);
        assertEquals(CacheItem.ItemState.ERROR, cache().getItem(REMOTE).state);
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void theCacheIsSavedAndLoadedAcrossARestart() throws Exception {
        host.launch(null);
        step("hold 2 12");
        assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").exists());
        // A new Host clears the process-wide state, so the cache can only come back from
        // audio_cache.dat.
        host = new Host();
        host.launch(null);
        assertTrue(cache().isCached(REMOTE));
        assertTrue(screen(), screen().contains("cache: 2 DOWNLOADED (kept)"));
    }

    @Test
    public void aChangeWhileASaveIsUnderWayIsSavedLater() throws Exception {
        host.launch(null);
        step("hold 2 12");
        AudioCacheService cache = cache();
        cache.save(cache.currentFile);
        // Starts a save, runs AudioCacheSaver's handler directly on the test thread with the
        // intent the save queued, then changes an item before the next settle.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        Host.sleep(5);
        cache.setItemStatus(REMOTE, CacheItem.ItemState.READY);
        host.settle();
        cache.onDestroy();
        host.settle();
        File saved = new File(host.app.getFilesDir(), "audio_cache.dat");
        AudioCacheMap map = AudioCacheLoader.read(new DataInputStream(new FileInputStream(saved)));
        // The file read back holds READY, so the change made after the save began was written.
        assertEquals(CacheItem.ItemState.READY, map.getItem(REMOTE).state);
    }

    @Test
    public void theCacheActionsPlayPauseStopAndResetTheTrack() throws Exception {
        host.launch(null);
        AudioService service = host.service(AudioService.class);
        step("hold 1 14");
        assertEquals("Evening", service.getCurrentItem().title);
        step("hold 0 16");
        assertEquals(AudioService.State.Playing, service.getState());
        step("seek 0:02", "hold 1 16");
        assertEquals(AudioService.State.Paused, service.getState());
        step("hold 1 18");
        assertEquals(0, service.getCurrentPosition());
        SharedPreferences saved = host.app.getSharedPreferences("AudioCacheService", 0);
        // The reset also stores position 0 in the service's preferences under the track's file
        // name.
        assertEquals(0, saved.getInt("position_evening.mp3", -1));
        step("hold 1 15", "hold 1 17");
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void theCachePassFollowsTheFilesAndThePlayer() throws Exception {
        host.launch(null);
        step("hold 2 12");
        new File(cache().getCachePath(REMOTE)).delete();
        step("tap 4", "leave", "return");
        assertTrue(screen(), screen().contains("cache: 2 NONE 4 STREAMING\n"));
    }
}
