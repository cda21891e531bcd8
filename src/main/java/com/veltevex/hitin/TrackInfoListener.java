/*
 * Receives an asset track's four tags, each possibly null.
 */
package com.veltevex.hitin;

public interface TrackInfoListener {
    void onTrackInfo(String title, String artist, String album, String year);
}
