/*
 * Runs an audio player screen. A RecyclerView lists the tracks of a Playlist. Play, pause, seek,
 * shuffle and repeat requests go as intents to a bound AudioService, and its local broadcasts
 * return through AudioServiceReceiver to update the seek bar, time labels, title and play/pause
 * buttons. The playlist is either built in onCreate from string-array resources or, when
 * expandable, loaded, expanded and saved by Audio525228_PlaylistManager; PlaylistManagerReceiver
 * takes each result and gives it to the list and the service. A second bound AudioCacheService
 * backs the per-track download, cancel, delete and reset actions, and PlaylistCacheTask checks its
 * entries against files on disk. Services are bound and receivers registered in onStart and
 * released in onStop; audioCacheService is cleared in onStop and audioService in onDestroy, so
 * most methods test them for null.
 */
package com.veltevex.hitin;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This one instance is the click listener for the control buttons and the adapter's track-click
 * and context-menu listener. onClick, onTrackClicked and onCreateTrackContextMenu therefore all
 * work on the same playlist and service fields.
 */
public class Audio525228 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    public Audio525228() {
    }

    /**
     * Holds the index of this class name in the activity_000_classes array, found in onCreate. It
     * stays -1 when the class is not listed. It is passed to ActivityTitles.getTitle to build
     * fallback share text when a track gives no text of its own.
     */
    int activityIndex = -1;
    /**
     * Holds request code 1, 2 or 3 (ringtone, notification, alarm) while a permission dialog or
     * the write-settings screen is open; -1 means nothing is pending. pendingTrackPosition holds
     * the track index of the same request, and every path that ends a request resets both to -1
     * together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;
    private Playlist playlist;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * primaryColor and accentColor are replaced by applyColorTheme, from the theme or the toolbar
     * swatch. The shuffle and repeat indicators read them again each time they change state.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound turns true only when serviceConnection delivers the service. bindRequested
     * stops onStart from calling bindService again while a bind is still pending. onStop clears
     * both after unbinding, so the next start binds anew.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which
     * actions onContextItemSelected runs; shareMenuEnabled decides whether the share action stays
     * in the options menu. All start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    /**
     * The blink runnable flips this flag on each tick to alternate the current-time label between
     * shown and hidden while playback is paused.
     */
    private boolean timeVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     * Listener callbacks use it to defer dialog changes until the current call has returned.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the track index from the launching intent's AutoPlayTrack extra. It is played once
     * both the service and the playlist exist, whichever arrives last, and is then reset to -1 so
     * a later reconnect does not play it again.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog (id 2). Keeping them in fields lets
     * onSaveInstanceState store them and onPrepareDialog fill the views again after the activity
     * is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the track whose info is being fetched while progress dialog 3 is showing. A non-null
     * value marks a lookup in progress. It is saved as GettingTrackInfo, so onCreate can tell that
     * a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * Holds the running info loader. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and it is cleared when a result arrives.
     */
    ProgressUpdater currentTask;
    /**
     * Holds the URL of the last stream whose Shoutcast lookup ended with error code -1 or -3,
     * written by ShoutcastListener.onError. onPrepareDialog skips a new lookup for that same URL.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist is managed by the playlist manager service (loaded, expanded and
     * saved as a file). False when it is built from resources in onCreate. Restored from the saved
     * state.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the options menu refresh action; its action view is expanded to show
     * progress during an expand. progressWhenReady records a progress request made before the menu
     * existed, and onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh
     * item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, and
     * it is saved across recreation so onCreate can tell that the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Holds the last text passed to setTrackTitle. Several methods compare it with the no_track
     * string to tell a real title from the placeholder.
     */
    private String statusText;
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
    private int toolbarColor;
    private AudioCacheApi cacheLoader;

    /**
     * Receives the AudioService through the ServiceBinder and reconciles the two playlists. If the
     * service already holds the same tracks, this activity and its adapter adopt the service's
     * playlist object. If the service holds no tracks, it is given this activity's playlist. If it
     * holds different tracks, both are left as they are. After that, a pending autoPlayTrack is
     * played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null; updatePlaybackUi and each step below check
            // audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // This covers a service that was already paused before the bind: the time label starts
            // blinking at once instead of waiting for a state broadcast.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startProgressBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
                    // With the same tracks, the service's object replaces this activity's playlist
                    // and the adapter is pointed at it, so both sides work on one current index
                    // and one shuffle order. The resume position is zeroed and auto-resume turned
                    // off.
                    if (playlist.hasSameTracks(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks, so it takes this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A launch request plays its track once. The refresh flag is also cleared, so
                // refreshRecyclerView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored choice even if the service's playlist says something else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so later calls
            // still reach that object until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Makes audio_cache.dat the cache service's current file, merges this activity's own cache
     * file into it when needed, then starts a cache pass over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // If a cache map is loaded for a different, non-empty file, that file is saved and
            // closed before switching. A map with no file name switches with true. No map at all
            // switches with false.
            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                    if (audioCacheService.currentFile == null
                            || audioCacheService.currentFile.length() <= 0) {
                        audioCacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        audioCacheService.save(audioCacheService.currentFile);
                        audioCacheService.closeCache(audioCacheService.currentFile);
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.setCurrentFile("audio_cache.dat", false);
            }
            // The per-activity cache file is merged into the shared one through AudioCacheLoader
            // with MERGE_AND_DELETE. This is skipped when wasNotFound reports it merged or when it
            // is already the active file.
            if (!AudioCacheService.wasNotFound(audioCacheService, "Audio525228_cache.dat")
                    && !"Audio525228_cache.dat".equals(audioCacheService.currentFile)) {
                Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.veltevex.hitin.extra.FILENAME", "Audio525228_cache.dat");
                mergeIntent.putExtra("com.veltevex.hitin.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(mergeIntent);
            }
            // Both this callback and refreshRecyclerView call startCacheTask, which does nothing
            // until the cache service and the playlist both exist. The pass therefore starts when
            // the later of the two arrives.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoader is dropped along with the flag. audioCacheService itself is only cleared
            // in onStop.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTask blinker = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so ticks do nothing until it
            // has been found.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. Since timeVisible starts false, the
                // first tick after startProgressBlink hides the label and the next one shows it.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and copies it to the seek bar and
     * the current-time label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when no position is known; that case shows
                    // 0:00 instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posts itself only while the service is playing. A pause or stop ends the
                    // loop, and the next Playing state restarts it through updatePlaybackUi.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. Title "Song" with artist "A" and year "1999" gives "Song (A,
     * 1999)"; with only album "B" it gives "Song (B)"; with no extras just "Song". Remote items
     * add a space and the URI. With no title, only the URI is used. The result is wrapped in the
     * listening_to string, or empty when there is neither title nor URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The default empty string is what callers test to decide on the fallback text. It is
        // returned for a null item or one with neither title nor URI.
        String track = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // Only the present fields are joined with ", ". For example, artist "A" and year
                // "1999" without album give "Song (A, 1999)", and album alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    track = titleText + " (";
                    if (hasArtist) {
                        track = track + trackArtist;
                        if (hasAlbum) {
                            track = track + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            track = track + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        track = track + trackAlbum;
                        if (hasYear) {
                            track = track + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        track = track + trackYear;
                    }
                    track = track + ")";
                } else {
                    track = titleText;
                }
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
            } else {
                String urlText = item.uri;
                if (urlText != null && urlText.length() > 0) {
                    track = item.uri;
                }
            }
        }
        // getString puts the track text into the listening_to resource. Both share paths treat the
        // empty result as the signal to use the activity title instead.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted; request code 1, 2 or 3 selects the type. The code and position are stored first, so
     * the rationale dialog and onRequestPermissionsResult can finish the request later.
     * onContextItemSelected and onActivityResult call this only after write-settings access is
     * confirmed.
     */
    private void setRingtoneWithPermission(int requestCode, int currentPosition) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = currentPosition;
        // With storage permission already granted, the sound is set at once and the pending state
        // cleared.
        if (ContextCompat.checkSelfPermission(Audio525228.this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            // A code outside 1 to 3 sets nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(currentPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(currentPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(currentPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
            return;
        }
        // After an earlier refusal a rationale is shown first. Only its positive button goes on to
        // request the permission, using the stored pending code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Audio525228.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525228.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionRequest);
                                return;
                            // The negative button, any other button and cancelling the dialog
                            // all drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
            return;
        }
        // This runs on a first request, or when the system wants no rationale. The answer comes
        // back to onRequestPermissionsResult with the same request code, which there selects the
        // sound type.
        ActivityCompat.requestPermissions(Audio525228.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }

    /**
     * Asks the playlist manager service to load Audio525228_playlist.json, passing maxOriginAgeMS
     * as its max-age extra. PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs
     * the playlist, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxOriginAgeMS) {
        Intent loadIntent = new Intent("com.veltevex.hitin.Audio525228.PlaylistManager.action.LOAD",
                null, this, Audio525228_PlaylistManager.class);
        loadIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.FILENAME", "Audio525228_playlist.json");
        loadIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOriginAgeMS);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog fields for a live stream from the Shoutcast data and shows dialog 2.
     * The dialog work is posted to handler, so it runs after the calling listener has returned.
     */
    private void showTrackInfoDialog(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Clearing both fields ends the lookup state at once. A later onSaveInstanceState then
        // does not store GettingTrackInfo, and a cancel of dialog 3 finds no task to cancel.
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final ShoutcastInfo info = shoutcastInfo;
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The info is compared with ShoutcastInfo.empty() by reference. The value
                    // passed for a skipped URL therefore yields the title-only branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A song title from the stream goes after a blank line. Title "Radio" with
                        // song "Tune" gives "Radio", two line separators, then "Tune". Without a
                        // song, only the item title is shown.
                        trackInfoTitle =
                                info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
                        // Builds one block with one fact per line: online or offline from
                        // serverStatus, current listeners against slots, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.serverStatus != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        sep +
                                        getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.listenerSlots) + sep +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast =
                                "";
                    }
                    // Streams get empty artist, album and year. onPrepareDialog hides any section
                    // whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primaryColor while shuffling, accentColor otherwise. The
     * non-shuffle cases also reset the icon drawable. The filter uses SRC_IN, so the icon's shape
     * keeps only the tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor = 0;
            // The default case repeats the SEQUENTIAL handling for any other mode and returns
            // early after applying the tint itself.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = accentColor;
                    break;
                case SHUFFLE:
                    shuffleColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = accentColor;
                    shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the toast if one is given.
     * Shuffling happens again on every call with SHUFFLE, even if the mode was already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                // The service's shuffle order is copied from the activity's when the sizes match
                // or the service has no tracks, so both play the same order; otherwise the service
                // shuffles on its own. For example, 10 local entries against 10 service tracks are
                // copied, while 10 against 12 causes a reshuffle.
                if (playlist != null && playlist.shuffleOrder != null && (
                        servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
                    // The list is copied, so a later reshuffle of one playlist does not change the
                    // other's order.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);
        // The mode is stored in settings prefs, which getShuffleMode reads first. It therefore
        // survives restarts and takes priority over the playlist's own field. commit writes before
        // returning.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Picks the icon and tint for the repeat button. ONE_TRACK gets the repeat-one icon and the
     * other modes get the plain repeat icon. ONE_TRACK and ALL_TRACKS get primaryColor, and OFF
     * gets accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int indicatorColor = 0;
            // The default case treats any other mode like OFF and returns after setting its own
            // tint.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(Audio525228.this, R.attr.colorPrimary));
                    indicatorColor = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = accentColor;
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the icon and
     * stores REPEAT_MODE, so getRepeatMode returns the new mode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Preferences are written even when neither the service nor the playlist exists yet, so
        // the choice applies to the next playlist built.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Both buttons report to onButtonClick, which tells them apart by the which argument.
     * onCancel covers the dialog being cancelled.
     */
    private void showPermissionDialog(String message,
                                       DialogInterface.OnClickListener onButtonClick,
                                       DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio525228.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick);
        // Negative button: cancel, handled by the same listener
        dialogBuilder.setNegativeButton(android.R.string.cancel, onButtonClick);
        dialogBuilder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this activity's tracks;
     * otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The two branches reduce to: playing and the service holding this activity's tracks.
        boolean shouldShowPlayPause = playing;
        if (shouldShowPlayPause && isServicePlayingPlaylist()) {
            shouldShowPlayPause = true;
        } else {
            shouldShowPlayPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible at a time. GONE removes the hidden one from the
        // layout.
        if (playButton != null) {
            if (shouldShowPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from the last URL whose Shoutcast lookup failed. A
     * null url gives false, so onPrepareDialog opens the dialog with empty stream info instead of
     * starting a lookup.
     */
    private boolean isDifferentFromLastHtml(String url) {
        if (url != null) {
            return !url.equals(lastBad7Html);
        }
        return false;
    }

    /**
     * Used when write-settings access is missing. It shows an explanation and, on OK, opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * checks the grant and continues the stored ringtone request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This activity action lets the user grant WRITE_SETTINGS; the
                                // package URI limits the screen to this app.
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.veltevex.hitin"));
                                startActivityForResult(settingsIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Reuses one Toast object, created on first use, and only changes its text. Null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached. onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets primaryColor from the argument or, when the argument is -1, from the toolbar theme's
     * text color. accentColor is then derived through getSecondaryColor, and all player controls
     * are tinted. Here the shuffle and repeat buttons get accentColor whatever their mode; their
     * own update methods pick the mode-based colour.
     */
    private void applyColorTheme(int color) {
        int themeId;
        // -1 asks for the theme color; onCreate passes it, and onToolbarSwatchReady forwards its
        // buttonColor unchanged.
        if (color == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // If the theme attribute is missing, primaryColor keeps its previous value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // accentColor equals primaryColor unless a toolbar theme exists to derive a secondary
        // color from.
        accentColor = primaryColor;
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeViewLocal = (TextView) findViewById(R.id.time_total);
        if (totalTimeViewLocal != null) {
            totalTimeViewLocal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the request and hands the track to SetRingtoneService. The first failed check shows a
     * long toast and returns: storage not mounted, no playlist, bad index, live stream, or a
     * ringtone on a device without telephony.
     */
    private void setRingtoneForTrack(int currentTrackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. Read-only storage counts as unavailable for setting a sound.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(currentTrackIndex)) {
            selectedItem = playlist.getTrack(currentTrackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file to use as a sound, so it is refused with the type name
        // in the message.
        if (selectedItem.trackType.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Notification and alarm sounds are still allowed without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist's audio folder and the RingtoneManager type.
        // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.veltevex.hitin.SetRingtoneService.AUDIO_ITEM", selectedItem);
        ringtoneIntent.putExtra("com.veltevex.hitin.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        ringtoneIntent.putExtra("com.veltevex.hitin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes index current in the activity's playlist, then starts the service's play action with a
     * TRACK_INDEX extra. The item is read from the adapter's playlist only to confirm that the
     * index refers to a track; without such an item or without a service, nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getTrack(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.veltevex.hitin.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // When already bound, the controls refresh at once. Otherwise the play intent is also
            // used to bind, and serviceConnection refreshes the controls when the service arrives.
            if (serviceBound) {
                updatePlaybackUi();
                return;
            }
            bindRequested = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getTypeName(int ringtoneType) {
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * statusText is set even when the view is missing, so no_track comparisons elsewhere still see
     * the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
            return;
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager's EXPAND action,
     * asking it to save to Audio525228_playlist.json afterwards. The refresh action shows progress
     * until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.veltevex.hitin.Audio525228.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525228_PlaylistManager.class);
        // A new expander-built playlist carries the library id, the saved shuffle and repeat modes
        // and this class name. It is passed to the manager through setCurrentPlaylist before the
        // service starts.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.libraryId = "Audio525228/playlist_965939_828981_525228";
        playlistExpander.orderType = Playlist.OrderType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio525228_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The track data is sent as resource ids rather than string arrays, so the service reads
        // the four arrays itself.
        expandIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525228_track_files);
        expandIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525228_track_titles);
        expandIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525228_track_descriptions);
        expandIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525228_track_types);
        expandIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.FILENAME",
                "Audio525228_playlist.json");
        expandIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshButton();
    }

    /**
     * Attaches an adapter or points the existing one at the current playlist, starts a cache pass
     * and restores the saved scroll row. If a track is pending, it then starts playback.
     */
    private void refreshRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheTask();
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            // listIndex is written by savePlaybackState on pause and before a refresh. It defaults
            // to row 0.
            int scrollIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or paused on different tracks; a
            // service already playing keeps going. For example, when the service is paused on the
            // same tracks, nothing is played but autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.hasSameTracks(audioService.getPlaylist());
                boolean shouldPlay = false;
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !sameTracks) {
                        shouldPlay = true;
                    }
                } else {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!needsPlaylistRefresh) {
                return;
            } else {
                boolean sameTracks = playlist.hasSameTracks(audioService.getPlaylist());
                boolean shouldPlay = false;
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !sameTracks) {
                        shouldPlay = true;
                    }
                } else {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    playTrackAt(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * The file name is fixed, so its values do not depend on this class name. getPreferences, used
     * for list position and track, is per activity.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.veltevex.hitin.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF when absent; valueOf throws on a stored name
     * that is not a RepeatMode. The playlist, service and OFF fallbacks apply only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to this activity's preferences. Nothing is saved until the layout manager exists.
     */
    private void savePlaybackState() {
        SharedPreferences.Editor editor;
        SharedPreferences settings;
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, for example in an empty list, 0 is saved instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Without a playlist, only the list position is written and the earlier track
                    // values are kept.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same tracks as this activity's playlist. This test
     * gates the seek bar, the prev and next routing, the pause blink and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService == null || playlist == null || !playlist.hasSameTracks(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android M (API 23) write-settings access is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio525228.this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE means no radio. A missing TelephonyManager is treated as having one.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu has not been built yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always drops a pending request, so a menu
     * built later starts without progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and syncs every player view with the service: max, position,
     * time labels, title, play/pause state and a one-second progress loop while playing. If the
     * service is absent or holds other tracks, the controls reset to 0:00, no_track and the play
     * button.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces only a missing view or a no_track placeholder,
                    // so a title set by a broadcast or an error is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0 and 0:00, as does a duration of -1 below.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // This starts the progress loop only while playing. If the service is merely
                    // prepared, the position shown above stays fixed until playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. It seeks only while the service still
                // holds these tracks, but it updates the time label for any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls arrive with fromUser
                        // false and do not feed back into the service.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or holds other tracks: the seek bar is disabled
            // and all playback views are reset.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressBlink();
            // The list is redrawn after the reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves through the manager's SAVE action to Audio525228_playlist.json.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.veltevex.hitin.Audio525228.PlaylistManager.action.SAVE", null, this, Audio525228_PlaylistManager.class);
        saveIntent.putExtra("com.veltevex.hitin.PlaylistManager.extra.FILENAME", "Audio525228_playlist.json");
        // The playlist reaches the manager through the static setCurrentPlaylist, not as an intent
        // extra, so it must be set before the service runs.
        Audio525228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Posts the blink runnable after its delay. The running flag prevents a second post while one
     * is already scheduled.
     */
    private void startProgressBlink() {
        if (blinker != null) {
            BlinkTask task = blinker;
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.delayMillis);
                task.running = true;
            }
        }
    }

    /**
     * Removes any pending tick and leaves the label visible. While currentTimeView has not been
     * looked up yet, nothing is done and the running flag stays as it was.
     */
    private void stopProgressBlink() {
        if (blinker != null && currentTimeView != null) {
            BlinkTask task = blinker;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Runs the cache pass once both the cache service and the playlist are there; a pass still
     * running is cancelled for the new one.
     */
    private void startCacheTask() {
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                // The old pass is cancelled, not waited for. Its loop checks isCancelled, and
                // AsyncTask runs onCancelled instead of onPostExecute for it, so it does not
                // redraw the list.
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            // The activity reference is set before execute, because doInBackground and
            // onPostExecute reach all state through it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Callers assign playlist = loadedPlaylist just before calling, so this compares
                // the loaded playlist with the service's field by field. The same object counts as
                // equal without any field checks.
                Playlist other = playlist;
                boolean samePlaylist = true;
                if (other != servicePlaylist) {
                    if (other instanceof Playlist) {
                        if (!ObjectUtils.areEqual(servicePlaylist.name, other.name)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistId, other.playlistId)
                                || !ObjectUtils.areEqual(servicePlaylist.ownerClassName, other.ownerClassName)
                                || !ObjectUtils.areEqual(servicePlaylist.audioFolder, other.audioFolder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.orderType, other.orderType)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.libraryId, other.libraryId)
                                || !ObjectUtils.areEqual(servicePlaylist.tracks, other.tracks)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // When the two playlists differ but hold the same tracks, the service's current
                // track is carried over. When the tracks differ, the method returns and the
                // service keeps its own playlist.
                if (!samePlaylist) {
                    if (!servicePlaylist.hasSameTracks(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise that item is searched for in the loaded tracks, first
                    // by equals, then by URI ignoring case. For example, a service URI "A.MP3"
                    // matches a loaded "a.mp3" at index 4, so 4 becomes current.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getTrack(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (serviceItem != null) {
                            if (loadedPlaylist.tracks != null) {
                                int size = loadedPlaylist.tracks.size();
                                // Stops at the first match, so with duplicate tracks the earliest
                                // index wins.
                                for (int i = 0; i < size; i++) {
                                    if (serviceItem.equals(loadedPlaylist.tracks.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                String serviceUri = serviceItem.uri;
                                if (loadedPlaylist.tracks != null && serviceUri != null) {
                                    int size = loadedPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (serviceUri.equalsIgnoreCase(loadedPlaylist.tracks.get(i).uri)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 or any out-of-range index leaves the loaded playlist's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's Playing, Paused or other state is copied onto the loaded playlist
                // so its playerState agrees with the service.
                loadedPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service had no playlist; it then simply takes
            // loadedPlaylist, with its resume position zeroed.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public final void onTrackClicked(final int position) {
        // Negative positions, which the adapter may report for a row with no position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids carry the action and item ids carry the track position; onContextItemSelected
        // reads both back. Groups added here: 6 info, 1 ringtone (only with telephony), 2
        // notification, 3 alarm, 4 share.
        AudioItem item;
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        item = this.playlist.getTrack(position);
        // Info is offered only for an existing item; the header falls back to a generic title when
        // there is none.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is useless without a phone radio, so hasTelephony hides it.
        // setRingtoneForTrack refuses ringtones on such devices as well.
        if (this.ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Request 50 returns from the write-settings screen. With the grant, the stored ringtone
        // request goes on to the storage-permission step. Without it, the request is dropped. A
        // request that has no pending code or position is ignored.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play gives the service this playlist (possibly null) and plays its current index, or
            // 0 without a playlist. Unlike playTrackAt it does not bind or refresh the controls
            // itself.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // A playlist with no current track gives getCurrentIndex's value, which the
                    // service receives unchanged.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.veltevex.hitin.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.veltevex.hitin.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    return;
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    return;
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    return;
                }
                return;
            case R.id.prev:
                // When the service holds these tracks, prev and next go to the service. Otherwise
                // only the local index moves and the list is redrawn without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes based on the saved mode, with a toast for
                // each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    return;
                }
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; the group id picks
        // the action.
        int adapterPosition = item.getItemId();
        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Every break below leaves the switch for the final return true. A disabled or failed
        // action still consumes the selection; only the default case and an id of -1 reach the
        // superclass.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs write-settings access first. With it, the
                    // storage-permission step follows. Without it, the settings screen is
                    // requested, and that flow later returns here through onActivityResult.
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, adapterPosition);
                        return true;
                    }
                    requestSettingsPermission(1, adapterPosition);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, adapterPosition);
                        return true;
                    }
                    requestSettingsPermission(2, adapterPosition);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, adapterPosition);
                        return true;
                    }
                    requestSettingsPermission(3, adapterPosition);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getTrack(adapterPosition);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            // If the track has neither title nor URI, listening_to is filled with
                            // the activity title instead, so the shared text is never empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(Audio525228.this, activityIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem infoTrackItem = this.playlist.getTrack(adapterPosition);
                    if (infoTrackItem != null) {
                        trackInfoItem = infoTrackItem;
                        // Dialog 3 is the progress dialog. Showing it runs onPrepareDialog, which
                        // starts the lookup for trackInfoItem.
                        showDialog(3);
                    }
                }
                return true;
            case 11: {
                if (playlist != null) {
                    AudioItem cacheTrackItem = playlist.getTrack(adapterPosition);
                    // Group 11 applies to downloadable, non-stream tracks. It downloads the track
                    // with an autoplay PendingIntent that starts AudioService's play action on
                    // this index, together with a PendingIntent for reloading the playlist file.
                    if (cacheTrackItem != null && cacheTrackItem.isDownloadable()
                            && !cacheTrackItem.trackType.isLiveStream()) {
                        // Fresh request codes matter because a PendingIntent with the same code
                        // and matching intent is reused with its old extras; a new code keeps this
                        // index and title.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = cacheTrackItem.title;
                        Intent playIntent = new Intent("com.veltevex.hitin.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.veltevex.hitin.extra.TRACK_INDEX", adapterPosition);
                        playIntent.putExtra("com.veltevex.hitin.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.veltevex.hitin.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.veltevex.hitin.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525228_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.veltevex.hitin.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio525228_PlaylistManager.createLoadIntent(this,
                                "Audio525228_playlist.json");
                        // This PendingIntent wraps the manager's load intent for this playlist
                        // file and is passed inside the play intent.
                        playIntent.putExtra("com.veltevex.hitin.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, it is called directly. Otherwise a
                        // DOWNLOAD intent starts it with the same URI and autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheTrackItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.veltevex.hitin.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.veltevex.hitin.extra.FROM_URI", cacheTrackItem.uri);
                            downloadIntent.putExtra("com.veltevex.hitin.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.veltevex.hitin.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem downloadTrackItem = playlist.getTrack(adapterPosition);
                    if (downloadTrackItem != null && downloadTrackItem.isDownloadable()
                            && !downloadTrackItem.trackType.isLiveStream()) {
                        // Group 12 downloads without autoplay, either directly or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuietly(downloadTrackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.veltevex.hitin.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.veltevex.hitin.extra.FROM_URI", downloadTrackItem.uri);
                        downloadIntent.putExtra("com.veltevex.hitin.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelTrackItem = playlist.getTrack(adapterPosition);
                    if (cancelTrackItem != null) {
                        AudioCacheService service = audioCacheService;
                        String trackUri = cancelTrackItem.uri;
                        // Cancel (group 13) acts only on an entry that is queued or downloading.
                        // The cancel intent goes to FileDownloader with the URI, the current time
                        // and the current cache file name.
                        if (service.cacheMap != null && trackUri != null && trackUri.length() > 0) {
                            CacheItem.ItemState state = service.cacheMap.getState(trackUri);
                            if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.veltevex.hitin.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.veltevex.hitin.extra.FROM_URI", trackUri);
                                cancelIntent.putExtra("com.veltevex.hitin.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.veltevex.hitin.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(adapterPosition);
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track and the
                // service holds these same tracks; otherwise the break still returns true.
                if (audioService != null && playlist != null
                        && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentTrack(adapterPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentTrack(adapterPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Reset (18) seeks to 0 if the row is the service's current track. With the
                    // cache service bound, it also stores position 0 under the track key. The list
                    // is redrawn when either happened.
                    boolean reset = false;
                    if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentTrack(adapterPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getTrackKey(adapterPosition), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.savePosition(playlist.getTrackKey(adapterPosition), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: {
                if (playlist != null) {
                    AudioItem deleteTrackItem = playlist.getTrack(adapterPosition);
                    if (deleteTrackItem != null) {
                        // Delete removes the cached file for the track's URI, either directly or
                        // through a DELETE intent when the cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.delete(deleteTrackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.veltevex.hitin.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.veltevex.hitin.extra.FROM_URI", deleteTrackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Used in onStart and onStop to register and unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525228_activity_title);
        // The controls layout is inflated into its stub. setInflatedId(NO_ID) leaves the inflated
        // root's own id in place, and a null result hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class among activity_000_classes by comparing getPackageName() plus "." plus
        // each entry with the full class name. For example, the entry "Audio525228" matches only
        // if getPackageName() returns com.veltevex.hitin. An unlisted class keeps -1.
        if (activityIndex == -1) {
            String[] pathArray = res.getStringArray(R.array.activity_000_classes);
            String fullClassName = getClass().getName();

            String packageName = getPackageName() + ".";
            int index = -1;

            int length = pathArray.length;
            for (int i = 0; i < length; i++) {
                String classNameStr = pathArray[i];
                if (fullClassName.equals(packageName + classNameStr)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean status = false;
        if (savedInstanceState != null) {
            // status becomes true when the info dialog was open or a lookup was running; the
            // playlist load below uses it.
            boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            status = showingInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                status = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // A missing extra gives -1, meaning no track is played on arrival.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
        }
        needsPlaylistRefresh = false;
        // If the manager is already loading or expanding, no new request is made. Only the flags
        // and, during an expand, the refresh progress are restored.
        if (!Audio525228_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A file up to a day old is accepted. When a track info dialog is being restored,
                // 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !status ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays and
                // shown at once, with the saved shuffle and repeat modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.libraryId = "Audio525228/playlist_965939_828981_525228";
                playlistExpander.expanderState = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                String[] files = res.getStringArray(R.array.Audio525228_track_files);
                String[] titles = res.getStringArray(R.array.Audio525228_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio525228_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio525228_track_types);
                playlistExpander.setTracks(files, titles, descriptions, trackTypes);
                playlistExpander.orderType = Playlist.OrderType.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio525228_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors are applied first. onToolbarSwatchReady may override them later with the
        // toolbar swatch.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // These are managed dialogs: showDialog creates each on first use here, and
        // onPrepareDialog fills it on every show. removeDialog(3) discards the progress dialog, so
        // each lookup builds a fresh one.
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(Audio525228.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio525228.this);
                // Dialog title
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return dialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, positiveListener)
                        .setOnCancelListener(cancelListener).create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(Audio525228.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                final DialogInterface.OnCancelListener progressCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress cancels the loader and removes dialog 3.
                                // With no task running, nothing is cleared and trackInfoItem keeps
                                // its value.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        };
                progress.setOnCancelListener(progressCancelListener);
                return progress;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon; setShowAsAction is applied
        // twice with the same value.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed. A progress request made
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its listener does not touch dialogs after
        // destruction.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false also go to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first saves the list position, then expands the playlist from resources
            // again.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                break;
            // The shuffle choices set the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                handled = true;
                String nowPlayingText = "";
                // Share prefers the service's now-playing text, unless it is the no_track
                // placeholder, and adds the URI for remote items. For example, text "Song" on a
                // remote item gives listening_to("Song"), a space and its URI. Without a prepared
                // service, the text is built from the playlist's current track.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentTrack());
                }
                // With no usable text, listening_to is filled with the activity title.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityTitles.getTitle(Audio525228.this, activityIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(sendIntent);
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and current track are saved on every pause.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            View headingView;
            View lineView;
            TextView contentView;
            // Each field below follows the same rule: its heading, divider and text show when the
            // value is non-empty and are GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artistText = trackInfoArtist;
                if (artistText != null && artistText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(artistText);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                String albumText = trackInfoAlbum;
                if (albumText != null && albumText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(albumText);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                String yearText = trackInfoYear;
                if (yearText != null && yearText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(yearText);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastText = trackInfoShoutcast;
                if (shoutcastText != null && shoutcastText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(shoutcastText);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                String descriptionText = trackInfoDescription;
                if (descriptionText != null && descriptionText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(descriptionText);
                        contentView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the new text has been set.
                        // trackInfoScrollY is 0 for a new dialog and is the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (dialogId != 3) {
                return;
            }
            // Dialog 3 starts the lookup for trackInfoItem. Asset tracks are read through
            // TrackInfoLoader, other files through MetadataLoader, and live streams through
            // ShoutcastHtmlLoader unless their URL last failed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isLiveStream = item.trackType.isLiveStream();
                // Non-stream tracks get tag data (title, artist, album, year); streams get
                // Shoutcast server data.
                if (!isLiveStream) {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            // On a result, the progress dialog is removed and dialog 2 is shown
                            // with the tags found. An empty or null title falls back to the item's
                            // own title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        TrackInfoLoader loader = new TrackInfoLoader(listener);
                        currentTask = loader;
                        try {
                            String filename = item.uri;
                            // Asset paths are prefixed with the playlist's audio folder. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
                            // folder uses the URI as it is.
                            String playlistPath = playlist.audioFolder;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                filename = playlistPath + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            loader.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, showing
                            // only the item's title and description.
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataLoader loader = new MetadataLoader(listener);
                        currentTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                } else if (isDifferentFromLastHtml(item.uri)) {
                    trackInfoItem = item;
                    ShoutcastHtmlLoader loader = new ShoutcastHtmlLoader(new ShoutcastListener(this, item));
                    currentTask = loader;
                    loader.execute(new String[]{item.uri});
                } else {
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                }
            } else {
                // With no item to look up, the progress dialog is removed after this call returns
                // and a toast says that no info could be had.
                if (handler != null) {
                    handler.post(new TrackInfoUnavailable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entries matching the saved shuffle and repeat
        // modes are checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemResId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemResId = R.id.shuffle_mode_off;
                } else {
                    itemResId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemResId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off entry is the default if the mode matches no case.
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(itemResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. An empty
        // result array counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every code, granted or not, including codes passed on
        // to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For a managed playlist, an EXPANDED status starts a new expand and a SAVED status
        // reloads the file with a one-day max age. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio525228_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null item means a lookup was in progress. onCreate then treats the info dialog as
        // active and requests a fresh playlist with max age 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing. Otherwise no offset is
        // stored, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream type preference is read on every start, so a change made elsewhere applies
        // when this screen returns.
        streamType = PodcastPreferences.getStreamType(this);
        // bindRequested stops repeated onStart calls from binding twice before the connection
        // arrives. serviceConnection does the rest.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.veltevex.hitin.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.veltevex.hitin.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // The audio cache service is bound beside the audio service, and unbound in onStop.
        if (!cacheServiceBound) {
            bindService(new Intent("com.veltevex.hitin.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach it. Each is created once per start and removed in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.veltevex.hitin.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.veltevex.hitin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.veltevex.hitin.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.veltevex.hitin.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.veltevex.hitin.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.veltevex.hitin.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.veltevex.hitin.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Syncs the controls with the service state that already exists, before any broadcast
        // arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio525228_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // A running cache pass is cancelled, since audioCacheService is cleared just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding leaves audioService set. It is cleared only in onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service reference is cleared here, so cache actions during the stopped period
        // fall back to intents.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchValue, int buttonColor) {
        // A swatch of -1 leaves the controls background unchanged. The button color is applied
        // either way, and -1 there again selects the theme color.
        if (swatchValue != -1) {
            toolbarColor = swatchValue;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(buttonColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces this one, takes the
     * saved shuffle and repeat modes, and is synced with the service and the list. A failed load
     * falls back to expanding, and a failed expand hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = true;
            String action = intent.getAction();
            if ("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is decided against the old playlist before it is replaced. It stays
                // true when the service exists and has no playlist or holds the same tracks; with
                // different tracks, the service is not given the new playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525228_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved right after use, so the file records the current
                    // shuffle and repeat modes.
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable saved file, the playlist is rebuilt from resources
                // instead.
                expandPlaylist();
            } else if ("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525228_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist arrived.
                hideRefreshButton();
            } else if ("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.veltevex.hitin.Audio525228.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.veltevex.hitin.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(statusValue);
                    switch (playlistState) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.veltevex.hitin.SetRingtoneService.RINGTONE_SET".equals(action) ||
                    "com.veltevex.hitin.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds other tracks, so another
            // playlist's playback does not change this screen.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.veltevex.hitin.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.veltevex.hitin.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a State name.
                switch (AudioService.State.valueOf(stateString)) {
                    // Preparing shows pause and resets position to 0:00 before playback begins,
                    // and stops any pause blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // Stopped clears a real title but keeps the no_track placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Paused shows play and starts blinking the current time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, including states matched by no
                // case.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.veltevex.hitin.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra moves the bar to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.veltevex.hitin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.veltevex.hitin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A text that arrives while the service is stopped
                // and a real title is showing blanks the title instead.
                String safeText = intent.getStringExtra("com.veltevex.hitin.extra.NOW_PLAYING_TEXT");
                if (safeText != null && safeText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        safeText = "";
                    }
                } else {
                    safeText = getString(R.string.no_track);
                }
                setTrackTitle(safeText);
            } else if ("com.veltevex.hitin.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.veltevex.hitin.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.veltevex.hitin.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hands a Shoutcast lookup's result to showTrackInfoDialog.
     */
    static final class ShoutcastListener implements ShoutcastInfoListener {
        final Audio525228 owner;
        final AudioItem item;

        ShoutcastListener(Audio525228 audio525228, AudioItem audioitem) {
            this.owner = audio525228;
            this.item = audioitem;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo info) {
            owner.showTrackInfoDialog(item, info);
        }

        /**
         * Only error codes -1 and -3 keep the URL in lastBad7Html; every other code is
         * ignored.
         */
        @Override
        public final void onError(String url, int code) {
            switch (code) {
                default:
                    return;

                case -1:
                case -3:
                    owner.lastBad7Html = url;
                    break;
            }
        }
    }

    static final class TrackInfoUnavailable implements Runnable {
        final Audio525228 owner;

        TrackInfoUnavailable(Audio525228 audio525228) {
            this.owner = audio525228;
        }

        @Override
        public final void run() {
            // Dialog 3 goes first.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that checks each track's cache entry against the file system and the
     * service. An available entry whose file is gone loses its flag. A downloaded file that exists
     * gains the flag; a missing one is reset to NONE. Queued downloads restart when online, and
     * stale PLAYING or STREAMING marks become STOPPED. onPostExecute redraws the list if anything
     * changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute. Every field the pass reads goes through this
         * reference.
         */
        Audio525228 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanges = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage also counts, since the pass only checks whether files exist.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean networkAvailable = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // When the service holds other tracks, AudioItem.empty() is compared with each
                    // row instead of the service's current item. The playback marks at the end of
                    // the loop require sameTracks anyway.
                    boolean sameTracks = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());

                    AudioItem serviceItem;
                    if (sameTracks) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.getTrackCount();
                    // The loop checks isCancelled each time round, so startCacheTask or onStop can
                    // end a pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getTrack(i);
                        if (currentItem != null) {
                            String currentItemUrl = currentItem.uri;
                            boolean isServiceItem;
                            // URIs are normalized and compared ignoring case, so two URIs that
                            // differ only in letter case still match.
                            if (serviceItem != null && currentItem.uri != null && serviceItem.uri != null) {
                                isServiceItem = AudioItem.normalizeUri(currentItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));
                            } else {
                                isServiceItem = false;
                            }

                            if (activity.audioCacheService.hasItem(currentItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentItemUrl);
                                // An entry marked available whose file is gone, or whose storage
                                // is unmounted, loses its flag. For example, an available entry
                                // with storage removed gets flag false and hasChanges true.
                                if (cacheItem.available) {
                                    boolean fileExists = externalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(currentItemUrl, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(currentItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(currentItemUrl,
                                                CacheItem.ItemState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.ItemState itemState = cacheItem.state;
                                // Queued downloads restart quietly when the network is up, but
                                // only for downloadable tracks that are not live streams.
                                if (networkAvailable && itemState == CacheItem.ItemState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadQuietly(currentItem.uri);
                                    }
                                } else if ((itemState == CacheItem.ItemState.PLAYING ||
                                        itemState == CacheItem.ItemState.STREAMING)
                                        && (!sameTracks || !isServiceItem)) {
                                    activity.audioCacheService.setItemStatus(currentItemUrl,
                                            CacheItem.ItemState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The service's current row is then marked STREAMING, PLAYING or
                            // PAUSED from the service's live state; a stopped service sets no
                            // mark.
                            if (sameTracks && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(currentItemUrl, CacheItem.ItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(currentItemUrl, CacheItem.ItemState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(currentItemUrl, CacheItem.ItemState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and playback marks are left as
                    // they are.
                    int playlistSize = activity.playlist.getTrackCount();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getTrack(i);
                        if (currentItem != null) {
                            String currentItemUrl = currentItem.uri;
                            if (activity.audioCacheService.hasItem(currentItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentItemUrl);
                                if (cacheItem.available) {
                                    boolean fileExists = externalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(currentItemUrl, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(currentItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(currentItemUrl,
                                                CacheItem.ItemState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // The list is redrawn only for a pass that finished uncancelled and changed something,
            // and only while the list view exists.
            if (!isCancelled() && hasChanges &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
