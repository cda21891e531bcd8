/*
 * Marks one remote track as downloaded in a cache file and rewrites that file, as a foreground
 * IntentService, then reports by local broadcast. It takes the map registered under
 * AUDIO_CACHE_FILENAME when there is one, else reads the file with AudioCacheLoader.read, else
 * starts an empty map. After setting the entry's path, keep flag and DOWNLOADED state it writes
 * the whole map back with AudioCacheSaver.write.
 */
package com.veltevex.hitin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download made for a cache file that is not the current one in that
 * file, then broadcasts SAVED (or ERROR) with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification + 2, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!"com.veltevex.hitin.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.veltevex.hitin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.veltevex.hitin.extra.KEY");
        String path = intent.getStringExtra("com.veltevex.hitin.extra.PATH");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so holders of that map see the update too, and
            // setStatus calls its status listener.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(new DataInputStream(new BufferedInputStream(openFileInput(fileName))));
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first download recorded for that
                    // name creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath keeps only the file's name; getPath later joins it with the cache directory,
            // so the download must sit in that directory for the entry to resolve.
            map.setPath(key, path);
            map.setFlag(key, true);
            // setStatus comes last, so a listener it calls already sees the path and keep flag.
            map.setStatus(key, CacheItem.ItemState.DOWNLOADED);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                AudioCacheSaver.write(map, out);
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent out = new Intent("com.veltevex.hitin.AudioCacheUpdater.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, which is how KEY, PATH and the autoplay
        // extras reach the receiver.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
