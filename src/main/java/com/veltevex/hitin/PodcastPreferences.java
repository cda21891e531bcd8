package com.veltevex.hitin;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * How podcast episodes are played, from the app's settings; STREAM when nothing is set.
     */
    public static StreamType getStreamType(Context context) {
        String value = context.getSharedPreferences("com.veltevex.hitin.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        return StreamType.valueOf(value);
    }
}
