package com.veltevex.hitin;

/**
 * One constant per value of R.array.Audio525228_track_types.
 */
public enum TrackType {
    ASSET_FILE,
    REMOTE_FILE,
    LIVE_STREAM,
    PODCAST_FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
