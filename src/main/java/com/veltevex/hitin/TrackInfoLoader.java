/*
 * Runs as an AsyncTask: the background step points a MediaMetadataRetriever at the asset's byte
 * range, reads four tags, and releases the retriever and closes the descriptor on every path;
 * onPostExecute passes the tags to the listener on the main thread. The static helpers are
 * package-visible and keep the tag order title, artist, album, year.
 */
package com.veltevex.hitin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset track.
 */
public class TrackInfoLoader extends ProgressUpdater<AssetFileDescriptor, String[]> {
    private final TrackInfoListener listener;

    public TrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of a larger file, so the offset and length select its bytes.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failed read still reports, with four null tags.
            return new String[4];
        } finally {
            release(retriever);
            try {
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }

    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void report(TrackInfoListener listener, String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * release is declared to throw IOException here; a failure is only printed.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
