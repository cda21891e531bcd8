/*
 * Loads a saved audio cache map from app-private storage on the IntentService worker thread and
 * reports the outcome by local broadcast. The file is parsed with read, whose layout must match
 * AudioCacheSaver.write; AudioCacheUpdater reuses read for files that are not registered.
 */
package com.veltevex.hitin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's private files, registers its map under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR (with MERGE_AND_DELETE as it was asked).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");
        String result;
        try {
            // The argument is evaluated first, so registerCache runs only after the whole file
            // parses, and a read that throws registers nothing.
            AudioCacheService.registerCache(fileName, read(new DataInputStream(
                    new BufferedInputStream(openFileInput(fileName)))));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent out = new Intent("com.veltevex.hitin.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.veltevex.hitin.extra.FILENAME", fileName);
        out.putExtra("com.veltevex.hitin.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.veltevex.hitin.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    /**
     * Parses an int entry count, then a key, file name, state name and keep flag per entry. A
     * count of zero or less yields an empty map, a repeated key replaces the earlier entry, and
     * progress is not stored. The stream is closed even when parsing fails.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.available = in.readBoolean();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
