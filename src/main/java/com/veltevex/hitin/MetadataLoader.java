package com.veltevex.hitin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a remote track from its URI.
 */
public class MetadataLoader extends ProgressUpdater<String, String[]> {
    private final TrackInfoListener listener;

    public MetadataLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfoLoader.readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            TrackInfoLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        TrackInfoLoader.report(listener, tags);
    }
}
