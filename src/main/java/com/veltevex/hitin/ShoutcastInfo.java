package com.veltevex.hitin;

/**
 * A Shoutcast server's status line (its /7.html page):
 * current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int listenerSlots;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the text inside the page's body; the song title may itself hold commas.
     */
    public static ShoutcastInfo parse(String line) {
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a Shoutcast status line: " + line);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.listenerSlots = info.maxListeners;
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
