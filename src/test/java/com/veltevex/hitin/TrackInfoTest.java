/*
 * Opens the track info dialog for each kind of row: an asset's tags, a remote episode's metadata
 * and a live stream's server status. It also covers an unreachable server, cancelling the stream
 * lookup held in currentTask, rotation, and a dialog opened with no track. The screen text joins
 * the dialog's parts with " | ".
 */
package com.veltevex.hitin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ScrollView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

public class TrackInfoTest extends AppTestBase {
    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        host.launch(null);
        step("hold 0 6");
        assertTrue(screen(), screen().contains("dialog: Track info | Morning | Artist | Hitin Band | Album | Daybreak"
                + " | Year | 2019 | Description | A short tune for the morning. | OK"));
    }

    @Test
    public void aRemoteFileShowsItsMetadata() throws Exception {
        host.launch(null);
        step("hold 4 6");
        assertTrue(screen(), screen().contains("dialog: Track info | Episode Two | Artist | Hitin Podcast"
                + " | Description | The second episode. | OK"));
    }

    @Test
    public void aLiveStreamShowsTheServersStatus() throws Exception {
        host.launch(null);
        // Reading from the stream first makes one listener, so the status shows 1 of 32 with a
        // peak of 1, and the song is episode1, the first file streamed.
        HttpURLConnection listener = (HttpURLConnection) new URL(Host.STREAM_URL).openConnection();
        listener.getInputStream().read(new byte[1000]);
        step("hold 3 6");
        listener.disconnect();
        assertTrue(screen(), screen().contains("dialog: Track info | Radio Hitin\n\nepisode1 | Station | Server online\n"
                + "Listeners: 1 of 32\nPeak listeners: 1\nMax listeners: 32\nBitrate: 32 kbps"
                + " | Description | The live radio stream. | OK"));
    }

    @Test
    public void withTheServerDownTheStreamShowsItsTitleAloneAndIsNotAskedAgain() throws Exception {
        host.launch(null);
        stopServer();
        step("hold 3 6");
        assertTrue(screen(), screen().contains("dialog: Track info | Radio Hitin | Description | The live radio stream. | OK"));
        // The failed URL is kept in lastBad7Html, so asking again about that stream starts no
        // lookup, leaves currentTask null and shows the title alone at once.
        assertEquals(Host.STREAM_URL, host.activity().lastBad7Html);
        step("button positive", "hold 3 6");
        assertNull(host.activity().currentTask);
        assertTrue(screen(), screen().contains("dialog: Track info | Radio Hitin | Description"));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        host.launch(null);
        // The socket is never accepted, so the lookup hangs and the cancel comes mid-request.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        host.activity().trackInfoItem = new AudioItem("Quiet", "", "http://localhost:" + silent.getLocalPort() + "/",
                TrackType.LIVE_STREAM);
        host.activity().showDialog(3);
        ProgressUpdater lookup = host.activity().currentTask;
        // Cancelling the progress dialog cancels the task and clears trackInfoItem. Closing the
        // socket then lets the task end, so settle returns with no info dialog showing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lookup.isCancelled());
        assertNull(host.activity().trackInfoItem);
        silent.close();
        host.settle();
        assertFalse(host.activity().showingTrackInfo);
    }

    @Test
    public void rotatingKeepsTheInfoAndItsScroll() throws Exception {
        host.launch(null);
        step("hold 1 6");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 3);
        // The dialog reopens after rotation, and the scroll offset of 3 is kept in
        // trackInfoScrollY.
        step("rotate");
        assertTrue(screen(), screen().contains("dialog: Track info | Evening | Artist | Hitin Band"));
        assertEquals(3, host.activity().trackInfoScrollY);
    }

    @Test
    public void infoPreparedWithNoTrackToastsInstead() throws Exception {
        host.launch(null);
        // With no trackInfoItem chosen, preparing the dialog shows a toast instead and leaves no
        // dialog showing.
        host.activity().showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
