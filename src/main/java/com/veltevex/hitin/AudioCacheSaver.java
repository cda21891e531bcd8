/*
 * Persists a registered audio cache map to app-private storage as a foreground IntentService and
 * reports the result by local broadcast. onStartCommand promotes the service with a notification
 * before the intent is queued, then onHandleIntent looks the map up by file name and serializes
 * it. write and notification are shared with AudioCacheUpdater, and write's layout is the one
 * AudioCacheLoader.read parses.
 */
package com.veltevex.hitin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to that file of the app's private files, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The id is the download notification's id plus one, while AudioCacheUpdater uses plus
        // two, so the two services' foreground notifications have distinct ids.
        startForeground(R.id.audio_download_notification + 1, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // A file name with no registered map writes nothing and reports ERROR, leaving the file on
        // disk as it was.
        if (map != null) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fileName, Context.MODE_PRIVATE)));
                // The stream is closed even if write throws; close also flushes the buffer, so
                // SAVED is set only after the bytes have been handed to the file.
                try {
                    write(map, out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent out = new Intent("com.veltevex.hitin.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.veltevex.hitin.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    /**
     * Writes the count, then per entry the key, file name, state name and keep flag, in the map's
     * iteration order; progress is not written. A null file name or state makes writeUTF or name()
     * throw NullPointerException.
     */
    static void write(AudioCacheMap map, DataOutputStream out) throws IOException {
        out.writeInt(map.items.size());
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().fileName);
            out.writeUTF(entry.getValue().state.name());
            out.writeBoolean(entry.getValue().available);
        }
    }

    /**
     * The minimal notification both cache services pass to startForeground, posted on the
     * "audio_cache" channel id and titled with the channel's name string.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }
}
