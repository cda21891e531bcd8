package com.veltevex.hitin;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a cursor, a shuffle order and the shuffle and repeat modes.
 */
public class Playlist {
    /** Folder of assets that holds the asset tracks. */
    public static final String AUDIO_FOLDER = "audio";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum OrderType {
        AUTOMATIC
    }

    /** MANUAL is a user's prev/next; AUTOMATIC is the step when a track ends. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public String name;
    public String playlistId;
    public String libraryId;
    public String ownerClassName;
    public String audioFolder = AUDIO_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public OrderType orderType = OrderType.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    public ArrayList<Integer> shuffleOrder;
    public String version;
    public String title;
    public String description;
    public String author;
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * The playlist a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) throws IOException {
        try {
            JSONObject json = store.json;
            name = json.optString("name", null);
            playlistId = json.optString("playlistId", null);
            libraryId = json.optString("libraryId", null);
            ownerClassName = json.optString("ownerClassName", null);
            audioFolder = json.optString("audioFolder", AUDIO_FOLDER);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            orderType = OrderType.valueOf(json.getString("orderType"));
            version = json.optString("version", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            JSONArray items = json.getJSONArray("tracks");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                        entry.getString("uri"), TrackType.valueOf(entry.getString("trackType")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                tracks.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            int index = json.optInt("currentIndex", -1);
            currentIndex = isValidIndex(index) ? index : -1;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Loads and initialises the class.
     */
    public static void ensureLoaded() {
    }

    /**
     * True when the activity's track types hold a podcast feed, which the manager expands.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio525228_track_types)) {
            if (TrackType.valueOf(type) == TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public int getTrackCount() {
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getTrackCount();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The key a track's saved position is kept under.
     */
    public String getTrackKey(int index) {
        AudioItem item = getTrack(index);
        return item == null ? null : AudioItem.normalizeUri(item.uri);
    }

    /**
     * Same length, and the same track (by URI) at each place.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.getTrackCount() != getTrackCount()) {
            return false;
        }
        for (int i = 0; i < getTrackCount(); i++) {
            if (!AudioItem.isSameTrack(getTrack(i), other.getTrack(i))) {
                return false;
            }
        }
        return true;
    }

    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < getTrackCount(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Steps to the next track in play order. A track ending with ONE_TRACK stays on it; past the
     * last track the order wraps, except a track ending with repeat OFF, which returns false.
     */
    public boolean moveToNext(AdvanceMode mode) {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Steps to the previous track in play order, wrapping to the last.
     */
    public boolean moveToPrevious() {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == getTrackCount();
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays. The Context form builds at once, from the
     * activity's arrays unless setTracks gave others; expand also fetches each podcast feed and
     * puts its episodes, newest first, in its place.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            RESOURCES,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile ExpanderState expanderState = ExpanderState.PENDING;
        public String libraryId;
        public String ownerClassName;
        public OrderType orderType = OrderType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String version;
        public String title;
        public String description;
        public String author;
        private final Context context;
        private final String playlistId;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private Playlist result;

        public PlaylistExpander(Context context) {
            this.context = context;
            this.playlistId = null;
            this.name = null;
        }

        public PlaylistExpander(String playlistId, String name) {
            this.context = null;
            this.playlistId = playlistId;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            if (files == null && context != null) {
                Resources res = context.getResources();
                setTracks(res.getStringArray(R.array.Audio525228_track_files),
                        res.getStringArray(R.array.Audio525228_track_titles),
                        res.getStringArray(R.array.Audio525228_track_descriptions),
                        res.getStringArray(R.array.Audio525228_track_types));
            }
            Playlist playlist = newPlaylist();
            for (int i = 0; files != null && i < files.length; i++) {
                playlist.tracks.add(itemAt(i));
            }
            finish(playlist);
            return playlist;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            expanderState = ExpanderState.RUNNING;
            Playlist playlist = newPlaylist();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = itemAt(i);
                if (item.trackType != TrackType.PODCAST_FEED) {
                    playlist.tracks.add(item);
                    continue;
                }
                try {
                    playlist.tracks.addAll(fetchEpisodes(item.uri));
                } catch (IOException | XmlPullParserException e) {
                    // A fetch broken off by cancel stays cancelled.
                    if (!isCancelled()) {
                        e.printStackTrace();
                        expanderState = ExpanderState.FAILED;
                    }
                    return this;
                }
            }
            if (isCancelled()) {
                return this;
            }
            finish(playlist);
            result = playlist;
            expanderState = ExpanderState.DONE;
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist toPlaylist() {
            return result;
        }

        public void cancel() {
            expanderState = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return expanderState == ExpanderState.CANCELLED;
        }

        private Playlist newPlaylist() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId != null ? playlistId : libraryId;
            playlist.name = name != null ? name : libraryId;
            playlist.libraryId = libraryId;
            playlist.ownerClassName = ownerClassName;
            playlist.orderType = orderType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.version = version;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            return playlist;
        }

        private void finish(Playlist playlist) {
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        private AudioItem itemAt(int i) {
            return new AudioItem(titles != null && i < titles.length ? titles[i] : "",
                    descriptions != null && i < descriptions.length ? descriptions[i] : "",
                    files[i], TrackType.valueOf(types[i]));
        }

        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final List<Long> dates = new ArrayList<Long>();
            final List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem episode = null;
                long date = 0L;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (isCancelled()) {
                        break;
                    }
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            episode = new AudioItem("", "", null, TrackType.REMOTE_FILE);
                            episode.album = channelTitle;
                            date = 0L;
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            String text = parser.nextText().trim();
                            if (episode != null) {
                                episode.title = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(tag) && episode != null) {
                            episode.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag) && episode != null) {
                            date = parseDate(parser.nextText().trim());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        if (episode.uri != null) {
                            episodes.add(episode);
                            dates.add(date);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < episodes.size(); i++) {
                order.add(i);
            }
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return dates.get(b).compareTo(dates.get(a));
                }
            });
            List<AudioItem> newestFirst = new ArrayList<AudioItem>();
            for (Integer i : order) {
                newestFirst.add(episodes.get(i));
            }
            return newestFirst;
        }

        private static long parseDate(String text) {
            try {
                return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text).getTime();
            } catch (ParseException e) {
                return 0L;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON (with the time it was saved) in the app's private
     * files.
     */
    public static class PlaylistStore {
        public enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        JSONObject json;
        private final Playlist playlist;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read or is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("saved");
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("saved", System.currentTimeMillis());
                json.put("name", playlist.name);
                json.put("playlistId", playlist.playlistId);
                json.put("libraryId", playlist.libraryId);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("audioFolder", playlist.audioFolder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("orderType", playlist.orderType.name());
                json.put("version", playlist.version);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("uri", item.uri);
                    entry.put("trackType", item.trackType.name());
                    items.put(entry);
                }
                json.put("tracks", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
