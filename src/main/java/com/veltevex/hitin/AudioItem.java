/*
 * Describes one playlist track and carries it between components as a Parcelable. Its type checks
 * combine trackType with the URI scheme. Two notions of sameness exist: equals compares every
 * field, while isSameTrack compares only normalized URIs ignoring case, which AudioService uses to
 * find the playing track in a newly set playlist.
 */
package com.veltevex.hitin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name in the playlist's audio folder for an asset, else
 * an http(s) URL.
 */
public class AudioItem implements Parcelable {
    /**
     * One shared instance with every field null, so empty() allocates nothing; isAsset and
     * isRemote both return false for it.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType trackType;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET_FILE;
    }

    /**
     * Any other type, or a REMOTE_FILE whose URI is not http(s), is not downloadable.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE && isRemote();
    }

    /**
     * Trimmed and without a trailing slash; "" for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when their normalized URIs match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.areEqual(title, item.title) && ObjectUtils.areEqual(description, item.description)
                && ObjectUtils.areEqual(artist, item.artist) && ObjectUtils.areEqual(album, item.album)
                && ObjectUtils.areEqual(year, item.year) && ObjectUtils.areEqual(uri, item.uri)
                && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        // Equal items have equal URIs, so hashing the URI alone keeps the equals contract; items
        // that differ only in other fields share a hash.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        // The type travels as its constant name, with null written as null so an item without a
        // type round-trips.
        out.writeString(trackType == null ? null : trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            String type = in.readString();
            // The read order must mirror writeToParcel field for field; valueOf throws
            // IllegalArgumentException for a type name this build does not define.
            item.trackType = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
