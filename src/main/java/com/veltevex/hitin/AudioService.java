/*
 * Plays one playlist at a time, driven by start intents, by static onPlaylistLoaded calls and by
 * MediaPlayer callbacks. Each track gets a fresh MediaPlayer prepared asynchronously: playCurrent
 * picks the data source, onPrepared starts it and onCompletion advances through the playlist. A
 * PLAY for a playlist the service does not hold stores the wanted id and index, fires the caller's
 * load intent and plays once the matching playlist arrives on the main thread. Every state change
 * is copied into the held playlist and broadcast locally with the player type.
 */
package com.veltevex.hitin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist through MediaPlayer: assets from the playlist's audio folder,
 * remote files (from the audio cache when it holds them) and live streams from their URI. It
 * reports to the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused as having a usable player.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.veltevex.hitin.audio.action.";
    private static final String EXTRA_PREFIX = "com.veltevex.hitin.extra.";
    private static final String BROADCAST_PREFIX = "com.veltevex.hitin.broadcast.";

    /** The running service, which the playlist manager's static calls reach. */
    private static AudioService instance;

    /**
     * Milliseconds to seek to when a prepared track starts, used only while autoResume is set and
     * the value is above zero; it applies to every track that starts, not just the first.
     */
    public int resumePosition;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Last PLAYER_TYPE received; a start intent without the extra keeps the old value, and every
     * state broadcast echoes it.
     */
    private int playerType;
    /** A PLAY for a playlist not held yet waits here until the playlist is handed over. */
    private String pendingPlaylistId;
    /**
     * Index for the waiting PLAY, passed to play once the playlist arrives, where an index
     * isValidIndex rejects becomes 0.
     */
    private int pendingTrackIndex = -1;
    /**
     * Main-looper handler, so takePendingPlaylist runs on the same thread as onStartCommand and
     * the player callbacks instead of the loader's thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static onPlaylistLoaded can reach this service; onDestroy clears it
        // only if no newer instance has replaced it.
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before the instance reference is dropped, so sound stops and its
        // resources are freed.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY naming the held playlist, or naming none, plays at once; a different id is
            // deferred until that playlist is loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the request still waits, and a later onPlaylistLoaded with
                // that id completes it.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending id, so a playlist with that id
                        // arriving later is not played.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // A user skip passes MANUAL whereas onCompletion passes AUTOMATIC; when moveToNext
            // returns false the current player keeps its state.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        } else if (action.equals(getPrevAction())) {
            if (playlist != null && playlist.moveToPrevious()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The manager has loaded a playlist (called on its worker thread).
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Copied to a local so the runnable keeps the service it saw even if instance changes
        // before it runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(loaded);
                }
            });
        }
    }

    /**
     * An expanded playlist goes the same way as a loaded one, so it is taken only while a PLAY
     * waits for its id.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePendingPlaylist(Playlist loaded) {
        // Any other playlist, or one arriving with nothing pending, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * Resumes a paused track, else plays the track at index (the first when index is invalid).
     */
    private void play(int index) {
        if (playlist == null || playlist.getTrackCount() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Only a PLAY for the current index resumes a paused track; a PLAY for the current index
        // while Playing, or for any other index, starts that track over with a new player.
        if (state == State.Paused && player != null && index == playlist.getCurrentIndex()) {
            player.start();
            setState(State.Playing);
            return;
        }
        // For example index -1 or one past the end plays track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released first so two tracks never sound at once; a null current track
        // leaves playback stopped.
        releasePlayer();
        currentItem = playlist.getCurrentTrack();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        // TRACK_CHANGED goes out before the source is opened, so it is sent even when the track
        // then fails to open.
        sendBroadcast("TRACK_CHANGED", null);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                // Assets are opened through a descriptor with offset and length taken from the
                // playlist's audio folder; MediaPlayer permits closing the descriptor once
                // setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A remote track plays from its cached file only when the map registered as
                // audio_cache.dat keeps an entry for the URI and that file still exists; otherwise
                // the URI is streamed.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String cachedPath = cache != null && cache.isCached(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
                if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.uri);
                }
            }
            // Preparing is broadcast before prepareAsync; onPrepared or onError follows later on
            // the main thread.
            setState(State.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            setState(State.Stopped);
            broadcastError(getString(R.string.unable_to_play, currentItem.title));
        }
    }

    private void pause() {
        // A pause is ignored unless playing, so a pause during Preparing does not keep onPrepared
        // from starting the track.
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With autoResume on, every newly prepared track starts at resumePosition rather than at
        // zero.
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * The next track follows the playlist's shuffle and repeat modes; none left stops playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's playerState is updated before the broadcast, so a receiver reading it
            // on STATE_CHANGED sees the new value.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void sendNowPlayingText() {
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", getNowPlayingText());
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void sendBroadcast(String action, String nowPlayingText) {
        Intent intent = new Intent(BROADCAST_PREFIX + action);
        // TRACK_CHANGED passes null and so carries no NOW_PLAYING_TEXT extra.
        if (nowPlayingText != null) {
            intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        // Preparing counts as not prepared, so position, duration and seeks are refused until
        // onPrepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * True while the track plays from the network rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A new list that holds the track being played takes it as its current track.
     */
    public void setPlaylist(Playlist playlist) {
        // Only while a track is active and the new list's current track differs does it search for
        // the playing track; if the list lacks it, the list's own current index stands.
        if (playlist != null && currentItem != null && state != State.Stopped
                && !AudioItem.isSameTrack(playlist.getCurrentTrack(), currentItem)) {
            for (int i = 0; i < playlist.getTrackCount(); i++) {
                if (AudioItem.isSameTrack(playlist.getTrack(i), currentItem)) {
                    playlist.setCurrentIndex(i);
                    break;
                }
            }
        }
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getCurrentPosition() {
        // -1 means no prepared player exists.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // POSITION_CHANGED follows only a seek the player received; a seek while Preparing or
            // Stopped is dropped without a broadcast.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            send(intent);
        }
    }

    /**
     * The current track's title, or its URI when it has none; "" with no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * onStartCommand compares incoming actions against these getters, which all share
     * ACTION_PREFIX.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
