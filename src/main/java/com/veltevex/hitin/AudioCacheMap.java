package com.veltevex.hitin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by the remote track's URI. Files live in one cache directory,
 * which AudioCacheService sets when it starts.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String fileName, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    static volatile String cacheDirectory = "";

    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    public AudioCacheApi.ItemStatusListener statusListener;
    public MapListener mapListener;

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Cached means downloaded and kept, with a file name.
     */
    public boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.available && item.fileName.length() > 0;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemState getState(String uri) {
        return getItem(uri).state;
    }

    public String getDirectory() {
        return cacheDirectory;
    }

    /**
     * The full path of the entry's file, "" when it has none.
     */
    public String getPath(String uri) {
        CacheItem item = getItem(uri);
        return item.fileName.length() > 0 ? new File(cacheDirectory, item.fileName).getPath() : "";
    }

    public void setPath(String uri, String path) {
        itemFor(uri).fileName = path != null ? new File(path).getName() : "";
    }

    /**
     * A path in the cache directory for this URI, keeping its file extension.
     */
    public String createPath(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return new File(cacheDirectory, Integer.toHexString(uri.hashCode()) + extension).getPath();
    }

    public void setStatus(String uri, CacheItem.ItemState state) {
        itemFor(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public void setFlag(String uri, boolean keep) {
        itemFor(uri).available = keep;
    }

    public void setProgress(String uri, int percent) {
        itemFor(uri).progress = percent;
    }

    /**
     * Adds the other map's entries that this one does not hold.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
