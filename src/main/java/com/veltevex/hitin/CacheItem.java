package com.veltevex.hitin;

/**
 * One entry of the audio cache: the state of a remote track and the name of its file in the
 * cache directory.
 */
public class CacheItem {
    public enum ItemState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Set while the downloaded file is kept. */
    public boolean available;
    public ItemState state = ItemState.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
