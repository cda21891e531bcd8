/*
 * Handles each request on the IntentService worker thread: it picks the public folder and
 * MediaStore flags from the sound type, copies the track's bytes from the app's assets or from a
 * URL, registers the file, makes it the default for that type and broadcasts the outcome locally.
 * Any IOException or RuntimeException along the way turns the reply into ERROR.
 */
package com.veltevex.hitin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of its sound type, adds it to MediaStore as that type and
 * makes it the default sound; broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.veltevex.hitin.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Notification and alarm sounds get their own folders; every other type value lands in
            // the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last path segment, so "files/remote.mp3" gives
            // "remote.mp3"; a URI with no slash is used whole, since lastIndexOf returns -1 and
            // the substring starts at 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Each flag is true only for its own type, so a ringtone request marks the file as a
            // ringtone and not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            OutputStream out;
            // From Android 10 on, MediaStore places the file in the public folder; before, the app
            // writes it there and gives MediaStore its path.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // On this branch the row is created first, because the output stream is opened on
                // the URI the insert returns.
                uri = insert(values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            // Asset paths are taken relative to the given folder when one is named; any other URI
            // is read over the network.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // Only the pre-Android 10 branch gets here with no URI; it registers the file now that
            // all its bytes are on disk.
            if (uri == null) {
                uri = insert(values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // The success intent is replaced, so a failed request broadcasts only ERROR; an
            // exception without a message is sent as the text "null".
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.veltevex.hitin.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Turns MediaStore's null answer into an IOException, so it ends in the same ERROR broadcast
     * as a failed copy.
     */
    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }
}
