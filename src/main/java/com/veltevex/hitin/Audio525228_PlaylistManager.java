/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker and
 * reports each outcome through local broadcasts. Intents are dispatched by action in
 * onHandleIntent: a load goes through a PlaylistStore, an expand rebuilds the current playlist
 * from string-array resources with a PlaylistExpander, and a save writes a playlist to a private
 * app file. The latest playlist is held in a static field, so other classes can read it after a
 * LOADED or EXPANDED broadcast. Each status change is also written to shared preferences, so the
 * static query methods can see progress without a service instance. Cancel requests bypass the
 * queue through onStartCommand.
 */
package com.veltevex.hitin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.veltevex.hitin.Playlist.PlaylistExpander;
import com.veltevex.hitin.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.FileNotFoundException;

public class Audio525228_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.veltevex.hitin.Audio525228.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Mirrors the status persisted by setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel request in onStartCommand. It is read by the load and expand branches
	 * to abandon their result.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives any single service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX = "com.veltevex.hitin.Audio525228.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.veltevex.hitin.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	public Audio525228_PlaylistManager() {
		super("Audio525228_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio525228_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio525228_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Reads the status that the running service last persisted. It falls back to UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Keeps the in-memory and persisted status in step. commit() writes synchronously, so a status
	 * query made right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels an unfinished store or expander when the service is torn down. A store is left
		// alone while status is SAVING, so an in-progress write is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.state == PlaylistStore.StoreState.PENDING ||
				playlistStore.state == PlaylistStore.StoreState.RUNNING)) {
			playlistStore.state = PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.expanderState == PlaylistExpander.ExpanderState.PENDING ||
				playlistExpander.expanderState == PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Error broadcasts carry the current status name as the reason, plus whichever of filename and
	 * playlist id are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns null on cancel, store failure, staleness or I/O error; only the staleness and
	 * exception cases change the status here. On success the status becomes FRESH and AudioService
	 * is told of the new playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new PlaylistStore();
		if (playlistStore == null) return null;

		try {
			// The time is taken before loading, so the time the load takes is not counted toward
			// the playlist's age.
			long timestamp = System.currentTimeMillis();
			
			playlistStore.load(this, filename);
			
			if (playlistStore.isCancelled() ||
					playlistStore.state == PlaylistStore.StoreState.FAILED) {
				// Cancelled or exception loading playlist.
				return null;
			}
			
			if (maxAge > 0L) {
				// For example, with maxAge 86,400,000 and a stored timestamp 90,000,000 ms before
				// now, age exceeds maxAge and the playlist is STALE. A stored timestamp later than
				// now gives a negative age and is also treated as stale.
				long age = timestamp - playlistStore.timestamp;
				if (age < 0L || age > maxAge) {
					// Playlist too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			playlist = new Playlist(playlistStore, this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);	
		} catch (FileNotFoundException fnfe) {
			// File wasn't found.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Something else threw an exception.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, playlists older than one day are rejected. createLoadIntent
			// always supplies 0, which disables the check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel that arrives during the load discards even a successfully loaded playlist
			// and reports CANCELLED_LOADING.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
					playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				Intent loadIntent = new Intent();
				loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers learn why nothing loaded from the status left by loadPlaylist, such as
				// STALE or NOT_FOUND.
				loadIntent.putExtra(EXTRA_STATUS, status.name());
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadIntent);
			}
			else if (playlist != null) {
				Intent loadIntent = new Intent();
				loadIntent.setAction(ACTION_PLAYLIST_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before the broadcast, so receivers calling
				// getCurrentPlaylist see the new one.
				currentPlaylist = playlist;
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast(loadIntent);
			}
			
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.playlistId;
			// Each missing resource id extra defaults to 0.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs both a non-empty filename and the SAVE_AFTER_EXPANDING
			// flag. A null filename passes this test, and savePlaylist then answers it with
			// ERROR_SAVING.
			boolean savePlaylist = !("".equals(filename));
			savePlaylist = savePlaylist && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			
			// A single-pass loop, so each break skips to the checks below with expandedPlaylist
			// still null, and that ends in ERROR_EXPANDING.
			do {
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				}
				
				if (playlist == null) break;
	
				Resources resources = getResources();
				if (resources == null) break;

				playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.name);
				if (playlistExpander == null) break;
				
				String[] files = resources.getStringArray(files_res_id);
				String[] titles = resources.getStringArray(titles_res_id);
				String[] descs = resources.getStringArray(descriptions_res_id);
				String[] types = resources.getStringArray(track_types_res_id);
				
				// Copies the metadata of the current playlist so the expanded playlist keeps the
				// same version, title, description and author.
				playlistExpander.version = playlist.version;
				playlistExpander.title = playlist.title;
				playlistExpander.description = playlist.description;
				playlistExpander.author = playlist.author;
				
				expandedPlaylist = playlistExpander.expand(files, titles, descs, types).toPlaylist();
			} while(false);
			
			// A cancelled expander is checked before the null result, so a cancellation is
			// reported as CANCELLED_EXPANDING rather than as an expansion error.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is notified before currentPlaylist is replaced and the EXPANDED
			// broadcast goes out.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				Intent expandIntent = new Intent();
				expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
				broadcastManager.sendBroadcast(expandIntent);
			}
			
			// The save runs on this same worker call, so a SAVED or error broadcast follows the
			// EXPANDED one.
			if (savePlaylist) {
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current when this queued intent is reached, which may
			// come from an earlier load or expand.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancels are caught here on the main thread because onHandleIntent handles queued
			// intents one at a time, and a cancel queued there would only run after the current
			// work finished. Flagging the store and expander lets the running load or expand see
			// the cancellation.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported as ERROR_SAVING without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore == null) return;
		
		try {
			// Store state moves from RUNNING to DONE on success or to FAILED on error, which
			// onDestroy and the cancel path inspect.
			playlistStore.state = PlaylistStore.StoreState.RUNNING;
			DataOutputStream dataOutputStream = null;
			try {
				// openFileOutput in MODE_PRIVATE replaces any existing file of that name in the
				// app's private storage.
				dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistStore.write(dataOutputStream);
				playlistStore.state = PlaylistStore.StoreState.DONE;
			} catch (IOException ioe) {
				playlistStore.state = PlaylistStore.StoreState.FAILED;
				// Rethrown so the outer handler sets ERROR_SAVING and broadcasts the error.
				throw ioe;
			} finally {
				if (dataOutputStream != null) {
					try {
						// The buffered data is flushed before closing, and the stream is still
						// closed if the flush throws. Exceptions from either step reach the outer
						// catch.
						dataOutputStream.flush();
					} catch (IOException ioe) {
						throw ioe;
					} finally {
						dataOutputStream.close();
					}
				}
			}
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
