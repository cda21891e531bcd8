package com.veltevex.hitin;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15". Negative values count as 0.
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
