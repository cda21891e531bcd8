/*
 * Checks the row actions that make a track the ringtone, notification or alarm sound, along with
 * the system-settings and storage permission prompts and the checks that refuse with a toast. It
 * also checks the share action for a row or for the playing track. Results are read back from
 * RingtoneManager's defaults and the media rows they point at, or from the dialogs, toasts and
 * started intents that the screen text lists.
 */
package com.veltevex.hitin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class RingtoneAndShareTest extends AppTestBase {
    /**
     * Follows the type's default URI to its media store row and the file named in its _data
     * column. That file must sit in the given standard folder and hold exactly 12512 bytes, so a
     * partial copy fails.
     */
    private void assertSoundSet(int type, String folder) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertTrue(String.valueOf(uri), uri != null && uri.toString().startsWith("content://media/external/audio/media/"));
        android.database.Cursor row = host.app.getContentResolver().query(uri, null, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(row.getColumnIndex("_data")));
        row.close();
        assertEquals(folder, file.getParentFile().getName());
        assertEquals(12512, file.length());
    }

    @Test
    public void anAssetTrackBecomesEachOfTheThreeSounds() throws Exception {
        host.launch(null);
        // Row 0 is an asset track, and menu items 1, 2 and 3 set the ringtone, notification and
        // alarm sounds, each stored in its own folder.
        step("hold 0 1");
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        step("hold 0 2");
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        step("hold 0 3");
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void withoutTheSettingsGrantTheRationaleLeadsToTheSystemScreen() throws Exception {
        host.launch(null);
        // Without the write-settings grant the app explains first. The positive button opens the
        // system screen for this package, and allowing there completes the pending notification
        // request.
        step("revoke-settings", "hold 0 2");
        assertTrue(screen(), screen().contains("dialog: Setting the sound needs permission to change system settings."));
        step("button positive");
        assertTrue(screen(), screen().contains("started: android.settings.action.MANAGE_WRITE_SETTINGS package:com.veltevex.hitin"));
        step("allow");
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void refusingAGrantDropsTheRequest() throws Exception {
        host.launch(null);
        // A denied settings grant drops the ringtone request. With settings allowed but storage
        // refused, a denied storage prompt and both rationale refusals drop their requests too, so
        // neither default gets set.
        step("revoke-settings", "hold 0 1", "button positive", "deny");
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Host.setCanWriteSettings(true);
        step("hold 0 3", "deny");
        step("hold 0 3");
        assertTrue(screen(), screen().contains("dialog: Saving the sound needs permission to write to storage."));
        step("button negative", "hold 0 1", "button negative");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void eachCheckBeforeTheServiceShowsItsToast() throws Exception {
        host.launch(null);
        step("hold 3 2");
        assertTrue(screen(), screen().contains("toast: Unable to set a live stream as the notification sound"));
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device with no phone, which rules
        // out a ringtone.
        shadowOf((android.telephony.TelephonyManager) host.app.getSystemService("phone")).setPhoneType(0);
        host.activity().onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.recycler) {
            @Override
            public int getGroupId() {
                return 1;
            }

            @Override
            public int getItemId() {
                return 0;
            }
        });
        host.settle();
        assertTrue(screen(), screen().contains("toast: Unable to set a ringtone on a device without a phone"));
        // With external storage reported removed, the alarm request stops at the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        step("hold 0 3");
        assertTrue(screen(), screen().contains("toast: Unable to set the alarm sound: no external storage"));
    }

    @Test
    public void sharingARowOrWhatIsPlaying() throws Exception {
        host.launch(null);
        step("hold 0 4");
        assertTrue(screen(), screen().contains("started: android.intent.action.SEND text/plain \"Listening to Morning\""));
        ((PlaylistAdapter) host.activity().recyclerView.getAdapter()).playlist.getTrack(1).artist = "Hitin Band";
        ((PlaylistAdapter) host.activity().recyclerView.getAdapter()).playlist.getTrack(1).year = "2020";
        // An artist and year set in the adapter's playlist join the shared text in parentheses,
        // and a remote episode adds its URL as well.
        step("hold 1 4");
        assertTrue(screen(), screen().contains("\"Listening to Evening (Hitin Band, 2020)\""));
        step("hold 4 4");
        assertTrue(screen(), screen().contains("\"Listening to Episode Two (Hitin Podcast) http://localhost:8765/files/episode2.mp3\""));
        // Before a row is tapped, the menu share falls back to "Audio Player"; once row 2 plays,
        // it shares that song and its URL.
        step("menu share");
        assertTrue(screen(), screen().contains("\"Listening to Audio Player\""));
        step("tap 2", "menu share");
        assertTrue(screen(), screen().contains("\"Listening to Remote Song http://localhost:8765/files/remote.mp3\""));
    }
}
