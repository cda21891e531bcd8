/*
 * Keeps an in-memory map of audio cache entries and coordinates the background services that
 * download files and save, load and update that map, exchanging local broadcasts with them.
 * Requests arrive as start intents in onStartCommand or as direct calls from bound clients, and go
 * out as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Four
 * receivers registered in onCreate take the results back and update cacheMap, pendingDownloads,
 * activeDownloads and the saving and loading names, then re-broadcast them as AudioCache events. A
 * static registry holds maps by cache file name and is filled before a save starts. Each item
 * status change marks the cache dirty; it is saved on request, on destroy, and when the last
 * counted download ends.
 */
package com.veltevex.hitin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as both a started service, driven by action strings, and a bound one whose public methods
 * clients call through the binder.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by every instance and created lazily in registerCache; while it is still null,
     * getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Set in onCreate before any receiver is registered; every event this service sends or
     * receives goes through it, so none leaves the app process.
     */
    LocalBroadcastManager broadcasts;
    /**
     * Name of the cache file that cacheMap belongs to, empty for none; it is the default for
     * SAVE_CACHE and LOAD_CACHE and tags each download with its owning cache.
     */
    String currentFile = "";
    /**
     * hasUnsavedChanges compares lastActivity with lastSave, both in milliseconds. Every item
     * status change moves lastActivity, and a matching SAVED result moves lastSave to the time
     * that save started (saveStarted), so changes made while it ran stay unsaved. Both start at
     * zero, so nothing counts as unsaved before the first status change.
     */
    private long lastActivity;
    private long lastSave;
    /**
     * Time when startSaving launched the saver; it is copied into lastSave only by the SAVED
     * result whose name matches savingFile.
     */
    private long saveStarted;
    /**
     * Name whose save is in flight, or empty; startSaving skips the same name until a SAVED,
     * CANCELLED or ERROR result for it clears this.
     */
    private String savingFile;
    /**
     * Name whose load is in flight, or empty; load skips the same name until a result for it
     * clears this.
     */
    private String loadingFile;
    /**
     * When non-empty, the saver receiver loads this name once the current save ends in any way,
     * and load clears it when that same name is loaded.
     */
    private String pendingLoad = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose downloads this service started or saw begin; download returns early for them, and
     * the set goes back to null when emptied, so isPending checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in foreground; download adds one per start, the
     * receivers subtract one per end and clamp the count at zero.
     */
    private int activeDownloads;
    /**
     * Optional extra listener that itemListener forwards each status change to after broadcasting
     * it.
     */
    private AudioCacheApi.ItemStatusListener listener;

    /**
     * Handed to every map the service uses, so deletes done by the map itself end as a DELETED or
     * ERROR broadcast.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override
        public final void onDeleteResult(final String fileName, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A map exists before onCreate runs; onCreate replaces it only when it is null or the shared
     * EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Set as statusListener on each map the service adopts; stamping lastActivity before
     * broadcasting is what makes hasUnsavedChanges true after any change.
     */
    private AudioCacheApi.ItemStatusListener itemListener = new AudioCacheApi.ItemStatusListener() {
        @Override
        public final void onStatusChanged(final String fileName, final CacheItem.ItemState status) {
            lastActivity = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);

            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service itself through the binder and call the public API on it
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcasts = LocalBroadcastManager.getInstance(this);
        // getExternalFilesDir returns null when external storage is unavailable, so the path falls
        // back to audio_cache under internal storage; the directory is static and shared by all
        // maps.
        File directory = getExternalFilesDir("audio_cache");
        AudioCacheMap.cacheDirectory = (directory != null ? directory : new File(getFilesDir(), "audio_cache")).getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 on; this one is low importance with no light,
        // vibration or badge and hidden on the lock screen, and its id must match the one in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Also covers a recreated service whose field still holds EMPTY, so status changes are
        // never set on the shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Without this, status changes of the first map would neither broadcast nor mark the cache
        // dirty.
        cacheMap.statusListener = itemListener;

        // Each receiver is registered once; CATEGORY_DEFAULT is added because an intent filter
        // must list every category of an intent it accepts, and the intents handled here carry
        // that category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veltevex.hitin.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.veltevex.hitin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.veltevex.hitin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.veltevex.hitin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.veltevex.hitin.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcasts.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veltevex.hitin.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.veltevex.hitin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.veltevex.hitin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcasts.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the equals checks against savingFile compare
                // with an empty string rather than null.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veltevex.hitin.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.veltevex.hitin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.veltevex.hitin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.veltevex.hitin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcasts.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veltevex.hitin.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.veltevex.hitin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.veltevex.hitin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcasts.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only gets the service running and SET_ITEM is accepted without work;
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        String action = intent.getAction();

        if (action.equals("com.veltevex.hitin.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.veltevex.hitin.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");

            // A missing or empty name falls back to currentFile; when both are empty, startSaving
            // ignores the request.
            if (((fileName == null) || (fileName.length() == 0)) &&
                ((currentFile != null) && (currentFile.length() > 0))) {
                fileName = currentFile;
            }

            // Without ONLY_IF_CHANGED the save runs unconditionally; with it, only when
            // lastActivity is later than lastSave. Either way startSaving still drops a duplicate
            // of a save in flight.
            if (!intent.getBooleanExtra("com.veltevex.hitin.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                save(fileName);
            }
        } else if (action.equals("com.veltevex.hitin.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");

            // Same fallback as for saving; load ignores an empty name and a name already loading.
            if (((fileName == null) || (fileName.length() == 0)) &&
                ((currentFile != null) && (currentFile.length() > 0))) {
                fileName = currentFile;
            }

            load(fileName);
        } else if (action.equals("com.veltevex.hitin.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.veltevex.hitin.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.veltevex.hitin.extra.FROM_URI");
            // Missing boolean extras default to false, so a bare DOWNLOAD neither overwrites nor
            // plays.
            boolean overwrite = intent.getBooleanExtra("com.veltevex.hitin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.veltevex.hitin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.veltevex.hitin.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.veltevex.hitin.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.veltevex.hitin.extra.FROM_URI");
            // The FROM_URI extra doubles as the cache key that delete looks up.
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results still arriving after this point, including the
        // result of the save started below, are not handled.
        if (downloaderReceiver != null) {
            broadcasts.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcasts.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcasts.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcasts.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared below, because startSaving needs the map and
        // registers it under currentFile for the saver.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that is still held in the static registry from
            // calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    //
    // Audio Cache Public API
    //
    public final boolean download(String uri, boolean overwriteLocalFile, boolean playAfterDownload,
    PendingIntent playAfterDownloadIntent) {
        // Returns true when the key is already pending, already cached on disk, or a download was
        // started; false for an empty key, no map, or no network.
        if (isPending(uri)) {
            return true;
        }

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // A cached entry whose file has vanished falls through and is downloaded again;
            // overwriteLocalFile skips this check entirely.
            if (!overwriteLocalFile && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);

                File check = new File(path);
                if (check.exists()) {
                    // READY goes through itemListener, so even this shortcut marks the cache dirty
                    // before ALREADY_IN_CACHE is broadcast with the existing path.
                    cacheMap.setStatus(uri, CacheItem.ItemState.READY);

                    Intent in = new Intent();
                    in.setAction("com.veltevex.hitin.AudioCache.broadcast.ALREADY_IN_CACHE");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.veltevex.hitin.extra.FROM_URI", uri);
                    in.putExtra("com.veltevex.hitin.extra.TO_PATH", path);

                    broadcasts.sendBroadcast(in);

                    return true;
                }
            }

            // With no network, nothing is changed and the method returns false.
            if (NetworkUtils.isAvailable()) {
                // Foreground starts on every download that is started. The receivers subtract one
                // per finished, cancelled or failed download, and leave foreground once the count
                // reaches zero.
                Notification n = getNotificationBuilder().setContentText("").build();
                // Each start uses the same notification id, so repeated starts replace one
                // notification; content text is cleared until PROGRESS fills in a file name.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, n);

                cacheMap.setStatus(uri, CacheItem.ItemState.QUEUED);
                // mkdirs creates the cache directory on first use and simply returns false when it
                // already exists.
                new File(cacheMap.getDirectory()).mkdirs();

                String path = cacheMap.createPath(uri);
                // The path is stored before the intent is built, because TO_PATH reads it back
                // from the map.
                cacheMap.setPath(uri, path);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.veltevex.hitin.extra.FROM_URI", uri);
                download.putExtra("com.veltevex.hitin.extra.TO_PATH", cacheMap.getPath(uri));
                download.putExtra("com.veltevex.hitin.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.veltevex.hitin.extra.AUTOPLAY", playAfterDownload);
                // Tags the download with the cache current at start time; the downloader receiver
                // compares it with currentFile later to decide which cache the result belongs to.
                download.putExtra("com.veltevex.hitin.extra.AUDIO_CACHE_FILENAME", currentFile);
                download.putExtra("com.veltevex.hitin.extra.TIMESTAMP", System.currentTimeMillis());

                if (playAfterDownloadIntent != null) {
                    download.putExtra("com.veltevex.hitin.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                }

                download.putExtra("com.veltevex.hitin.extra.OVERWRITE", false);

                ArrayList<String> ignored = new ArrayList<>();
                ignored.add("text/html");
                download.putStringArrayListExtra("com.veltevex.hitin.extra.UNACCEPTABLE_MIME_TYPES", ignored);

                startService(download);

                // The DOWNLOADING broadcast adds the same key again, which a set ignores.
                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    public final boolean downloadQuietly(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the key is cached and a map exists, even when its path is empty and
     * nothing is deleted; false otherwise.
     */
    public final boolean delete(final String fileName) {
        if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0) && cacheMap.isCached(fileName)) {
            final String path = cacheMap.getPath(fileName);
            // The callback updates the map captured here, so a later switch of cacheMap does not
            // redirect the result to another cache.
            final AudioCacheMap map = cacheMap;

            if ((path != null) && (path.length() > 0)) {
                File item = new File(path);

                // An existing file is removed by FileDeleteTask, whose callback clears the keep
                // flag, resets status to READY and broadcasts DELETED, or broadcasts an error
                // message.
                if (item.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                map.setFlag(fileName, false);
                                map.setStatus(fileName, CacheItem.ItemState.READY);

                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                } else {
                    // A file already gone gets the same flag and status reset, but no DELETED
                    // broadcast.
                    cacheMap.setFlag(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.ItemState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Stops using the named cache as the current one. Its map stays registered, so a save of it
     * still in flight can finish.
     */
    final void closeCache(String fileName) {
        // Only the current cache can be closed; its listeners are detached so its later changes
        // neither broadcast nor mark the service dirty, while cacheMap still points at it.
        if ((fileName != null) && fileName.equals(currentFile)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.mapListener = null;
            }
            currentFile = "";
        }
    }

    /**
     * Keeps the playback position of a track, in milliseconds, under its key.
     */
    public final void savePosition(String key, int positionMillis) {
        // Stored as position_ plus the key in the same preferences file as the not-found markers;
        // apply writes it asynchronously.
        if ((key != null) && (key.length() > 0)) {
            getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
                    .putInt("position_" + key, positionMillis).apply();
        }
    }

    /**
     * The file of a cache entry, in the cache directory.
     */
    public final String getCacheFilePath(String fileName) {
        // Uses the static directory set in onCreate, so it can be called without any map.
        return new File(AudioCacheMap.cacheDirectory, fileName).getPath();
    }

    public final String getCachePath(String key) {
        // This and the accessors below fall back to an empty or false result, or do nothing, when
        // cacheMap is null, as it is after onDestroy.
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    public final boolean hasItem(String key) {
        return (cacheMap != null) ? cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(String fileName) {
        return (cacheMap != null) ? cacheMap.isCached(fileName) : false;
    }

    public final CacheItem getItem(String fileName) {
        return (cacheMap != null) ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    public final void setItemFlag(String fileName, boolean wantToKeep) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileName, wantToKeep);
        }
    }

    public final void setItemStatus(String fileName, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, state);
        }
    }

    public final void updateProgress(String fileName, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, percent);
        }
    }

    //
    // Audio Cache Public Utils
    //
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // An empty name is ignored and a null cache unregisters the name; for example
        // registerCache("a", null) removes "a" but leaves the registry in place.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache == null) {
                    caches.remove(fileName);
                } else {
                    caches.put(fileName, cache);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String fileName) {
        // Returns null for an empty name, an unknown name or before anything was registered.
        if ((fileName == null) || (fileName.length() == 0) || (caches == null)) {
            return null;
        }

        return caches.get(fileName);
    }

    //
    // Audio Cache Private
    //
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so download and each PROGRESS update modify the same builder and
        // the same notification.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        // The ArraySet is created on first use because the receivers reset the field to null
        // whenever the set empties.
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // A null key is never pending.
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves the current cache; with an empty currentFile or a null map startSaving does
            // nothing.
            startSaving(currentFile, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly later: with a save started at 1050 and a change at 1100, SAVED sets lastSave to
        // 1050 and 1100 > 1050 keeps it unsaved, while a save started at 1200 clears it.
        return (lastActivity > lastSave);
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        // A different name may start while another save runs; savingFile then holds only the newer
        // name, so the older save's result no longer matches in the saver receiver.
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the name before the saver starts, since the saver is
            // given only the name.
            registerCache(fileName, cache);

            intent.putExtra("com.veltevex.hitin.extra.FILENAME", fileName);

            savingFile = fileName;
            // Captured before the saver starts, so changes made during the save keep lastActivity
            // later than the lastSave a SAVED result will set.
            saveStarted = System.currentTimeMillis();

            // From Android 8.0 a foreground service start is needed to launch it from the
            // background, and the started service must then call startForeground.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void save(String fileName) {
        startSaving(fileName, cacheMap);
    }

    final void load(String fileName) {
        // Skips an empty name and the name already loading; loadingFile is cleared by the loader
        // receiver on a matching result.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.veltevex.hitin.extra.FILENAME", fileName);

            loadingFile = fileName;

            startService(intent);

            // A deferred load of this same name is now done, so the saver receiver must not start
            // it again.
            if (fileName.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    final void setCurrentFile(String fileName, boolean keep) {
        // If no map is registered under the name, a fresh empty one becomes current, is registered
        // and starts loading; otherwise the registered map is adopted.
        AudioCacheMap theNewCache = getCache(fileName);

        if (theNewCache == null) { // load
            cacheMap = new AudioCacheMap(mapListener);

            cacheMap.statusListener = itemListener;

            registerCache(fileName, cacheMap);

            load(fileName);
        } else { // use
            theNewCache.mapListener = mapListener;
            theNewCache.statusListener = itemListener;

            // With keep, the entries of the map held until now are merged into the adopted one;
            // for example current A with setCurrentFile("b", true) and b registered as B ends with
            // B.merge(A) and cacheMap B.
            if (keep && (cacheMap != null) && (theNewCache != cacheMap)) {
                theNewCache.merge(cacheMap);
            }

            cacheMap = theNewCache;
        }

        // Set in both branches; the LOADED result that load leads to arrives after this returns
        // and only acts when its name matches currentFile.
        currentFile = fileName;
    }

    //
    // Broadcasts
    //
    final void broadcastErrorMessage(final String fileName, final String message) {
        // Carries the message and the name or key; the generic variant below sends an empty FILE
        // and no message at all.
        Intent intent = new Intent();

        intent.setAction("com.veltevex.hitin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltevex.hitin.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.veltevex.hitin.extra.FILE", fileName);

        broadcasts.sendBroadcast(intent);
    }

    /**
     * Receivers must allow for a missing ERROR_MESSAGE extra on this broadcast.
     */
    final void broadcastGenericError() {
        Intent error = new Intent();
        error.setAction("com.veltevex.hitin.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.veltevex.hitin.extra.FILE", "");
        broadcasts.sendBroadcast(error);
    }

    /**
     * Sent after a normal load becomes current and after a transfer load is merged in.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.veltevex.hitin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltevex.hitin.extra.FILENAME", fileName);

        broadcasts.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader and the updater receiver, so one download can announce itself
     * once per path it takes.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        Intent in = new Intent();
        in.setAction("com.veltevex.hitin.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.veltevex.hitin.extra.FROM_URI", uri);
        in.putExtra("com.veltevex.hitin.extra.TO_PATH", path);
        broadcasts.sendBroadcast(in);
    }

    /**
     * For deletes the cache key is sent as FROM_URI, whatever kind of name it is.
     */
    final void broadcastDeleted(final String uri, final String path) {
        Intent in = new Intent();
        in.setAction("com.veltevex.hitin.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.veltevex.hitin.extra.FROM_URI", uri);
        in.putExtra("com.veltevex.hitin.extra.TO_PATH", path);
        broadcasts.sendBroadcast(in);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, told apart only by the name.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.veltevex.hitin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltevex.hitin.extra.FILENAME", fileName);
        broadcasts.sendBroadcast(intent);
    }

    protected final void broadcastStatusChange(final String fileName, final CacheItem.ItemState state) {
        Intent intent = new Intent();
        intent.setAction("com.veltevex.hitin.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, so receivers read it back with valueOf.
        intent.putExtra("com.veltevex.hitin.extra.STATUS", state.name());
        intent.putExtra("com.veltevex.hitin.extra.FILE", fileName);

        broadcasts.sendBroadcast(intent);
    }

    //
    // Static utils
    //
    static boolean wasNotFound(Context context, String fileName) {
        // Reads the marker markNotFound writes for the name; false for an empty name or one never
        // marked.
        boolean status = false;

        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                status = preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return status;
    }

    /**
     * Written when a transfer load finds no file and when a transfer load completes, so
     * wasNotFound then reports true.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    //
    // Local broadcast receivers
    //

    //
    // AudioCacheUpdater
    //
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of AudioCacheUpdater, which the downloader receiver starts for downloads
         * finished under a non-current cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.veltevex.hitin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.veltevex.hitin.extra.PATH");
                    boolean playAfterDownload = intent.getBooleanExtra("com.veltevex.hitin.extra.AUTOPLAY", false);

                    if (playAfterDownload) {
                        // Autoplay is honoured here for updater results, reading the PendingIntent
                        // from the extras copied from the downloader.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.veltevex.hitin.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                // send throws CanceledException once the creator has cancelled the
                                // PendingIntent; it is ignored so the bookkeeping below still
                                // runs.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // pending intent already cancelled
                            }
                        }
                    }

                    // Only downloads counted as pending release the foreground count; others still
                    // announce DOWNLOADED so listeners learn of the file.
                    boolean ours = isPending(uri);
                    if (ours) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        --activeDownloads;

                        // Once the last counted download ends, the cache is saved if dirty and
                        // stopForeground(true) removes the notification; the clamp keeps a stray
                        // extra result from driving the count negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.veltevex.hitin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release pending bookkeeping and send no
                // broadcast of their own.
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    boolean ours = isPending(uri);

                    if (ours) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.veltevex.hitin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    boolean ours = isPending(uri);

                    if (ours) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // File Downloaded Receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String linkedCache = intent.getStringExtra("com.veltevex.hitin.extra.AUDIO_CACHE_FILENAME");
            // True when the download was tagged with the cache current now; results for other
            // downloads are still handled below when the current map holds the key.
            boolean ourDownload = ((linkedCache != null) && linkedCache.equals(currentFile));

            if ("com.veltevex.hitin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (ourDownload || cacheMap.hasItem(uri))) {
                    String path = intent.getStringExtra("com.veltevex.hitin.extra.TO_PATH");

                    // Any download of a known key counts as pending from here, so download returns
                    // early for it while it runs.
                    cacheMap.setStatus(uri, CacheItem.ItemState.DOWNLOADING);

                    addPendingDownload(uri);

                    Intent in = new Intent();
                    in.setAction("com.veltevex.hitin.AudioCache.broadcast.DOWNLOADING");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.veltevex.hitin.extra.FROM_URI", uri);
                    in.putExtra("com.veltevex.hitin.extra.TO_PATH", path);
                    broadcasts.sendBroadcast(in);
                }
            }

            // This starts a new if chain rather than else-if, but an action matches only one
            // string, so at most one branch runs.
            if ("com.veltevex.hitin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (ourDownload || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.veltevex.hitin.extra.TO_PATH");

                        // A completed download is flagged to keep and marked DOWNLOADED, which
                        // also stamps lastActivity through itemListener.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.ItemState.DOWNLOADED);

                        boolean playAfterDownload = intent.getBooleanExtra("com.veltevex.hitin.extra.AUTOPLAY", false);
                        if (playAfterDownload) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.veltevex.hitin.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // pending intent already cancelled
                                }
                            }
                        }

                        // Computed before the key leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean ours = ourDownload || isPending(uri);
                        // The key is removed from pending even when it was not counted, so a later
                        // download call for it starts afresh.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (ours) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // file downloaded for a non-current cache, hand it to the updater
                    if (!ourDownload) {
                        // A download not tagged with the current cache goes to the updater even
                        // when the current map also holds the key, so both caches get updated.
                        String path = intent.getStringExtra("com.veltevex.hitin.extra.TO_PATH");

                        if ((linkedCache != null) && !linkedCache.isEmpty() &&
                            (uri != null) && !uri.isEmpty() &&
                            (path != null) && !path.isEmpty()) {
                            Intent in = new Intent("com.veltevex.hitin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the downloader broadcast; the three puts
                                // below then replace any same-named values.
                                in.putExtras(intent.getExtras());
                            }

                            in.putExtra("com.veltevex.hitin.extra.AUDIO_CACHE_FILENAME", linkedCache);
                            in.putExtra("com.veltevex.hitin.extra.KEY", uri);
                            in.putExtra("com.veltevex.hitin.extra.PATH", path);

                            // Started in foreground for the same Android 8.0 background limits as
                            // the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, in);
                        }
                    }
                }
            } else if ("com.veltevex.hitin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (ourDownload || cacheMap.hasItem(uri))) {
                    long partial = intent.getLongExtra("com.veltevex.hitin.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.veltevex.hitin.extra.TOTAL_BYTES", 0);
                    String label = intent.getStringExtra("com.veltevex.hitin.extra.TO_PATH");

                    // The label is the last path part after '/' or, failing that, '\'; for example
                    // /data/cache/abc.mp3 gives abc.mp3, and a missing path gives an empty label.
                    if (label == null) {
                        label = "";
                    } else {
                        int index = label.lastIndexOf('/');

                        if (index < 0) {
                            index = label.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            label = label.substring(index + 1);
                        }
                    }

                    Notification n = getNotificationBuilder().setContentText(label)
                        .setProgress((int) total, (int) partial, false)
                        .build();

                    // Same id as startForeground, so the foreground notification is updated in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.veltevex.hitin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (ourDownload || cacheMap.hasItem(uri))) {
                    // Status becomes CANCELLED first, then counted downloads release the pending
                    // set and foreground count as on completion.
                    cacheMap.setStatus(uri, CacheItem.ItemState.CANCELLED);

                    boolean ours = ourDownload || isPending(uri);

                    if (ours) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.veltevex.hitin.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.veltevex.hitin.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (ourDownload || cacheMap.hasItem(uri))) {
                    // A message from the downloader is forwarded with the key; without one, the
                    // generic error with an empty FILE is sent.
                    cacheMap.setStatus(uri, CacheItem.ItemState.ERROR);

                    String error = intent.getStringExtra("com.veltevex.hitin.extra.ERROR_MESSAGE");

                    if ((error != null) && (error.length() > 0)) {
                        broadcastErrorMessage(uri, error);
                    } else {
                        broadcastGenericError();
                    }

                    boolean ours = ourDownload || isPending(uri);

                    if (ours) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // AudioCacheSaver Receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results whose name matches savingFile, so results of a save superseded by
         * another name are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.veltevex.hitin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFile)) {
                    // Only a successful save advances lastSave, and only to its start time;
                    // CANCELLED and ERROR leave the changes counted as unsaved.
                    lastSave = saveStarted;

                    Intent out = new Intent();
                    out.setAction("com.veltevex.hitin.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("com.veltevex.hitin.extra.FILENAME", fileName);

                    broadcasts.sendBroadcast(out);

                    savingFile = "";

                    // A load deferred behind this save starts now, whatever the save's outcome.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.veltevex.hitin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.veltevex.hitin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastGenericError();

                    savingFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        load(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    // AudioCacheLoader Receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.veltevex.hitin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");

                if ((fileName != null) && (fileName.length() > 0)) {
                    // MERGE_AND_DELETE marks a transfer load: the loaded map is folded into the
                    // current cache instead of becoming current by name.
                    boolean asTransfer = intent.getBooleanExtra("com.veltevex.hitin.extra.MERGE_AND_DELETE", false);

                    if (asTransfer) {
                        // A transfer of the current cache into itself is ignored.
                        if (fileName.equals(currentFile)) {
                            return;
                        }

                        AudioCacheMap cache = getCache(fileName);

                        if (cache != null) {
                            cache.mapListener = mapListener;
                            cache.statusListener = itemListener;

                            // Entries of the map held until now are merged into the loaded one,
                            // which then becomes current and is registered under currentFile; an
                            // empty currentFile leaves it unregistered.
                            if ((cache != cacheMap) && (cacheMap != null)) {
                                cache.merge(cacheMap);
                            }

                            cacheMap = cache;
                            registerCache(currentFile, cacheMap);

                            // The transfer source lives in the app's internal files directory, not
                            // in the audio cache directory, and is deleted in the background
                            // without checking the result.
                            File file = getFileStreamPath(fileName);
                            final String path =  file.getAbsolutePath();

                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {}
                                });

                                task.execute(path);
                            }

                            // The source is marked not found and dropped from the registry so it
                            // is not transferred or used again.
                            markNotFound(AudioCacheService.this, fileName);

                            if ((fileName != null) && (fileName.length() > 0)) {
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                            }

                            // The merged map differs from what was saved for currentFile, so it is
                            // marked dirty.
                            lastActivity = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load counts only if its name is still current; a load for a
                        // cache switched away from meanwhile is dropped.
                        if (fileName.equals(currentFile)) {
                            setCurrentFile(fileName, true);

                            if (fileName.equals(pendingLoad)) {
                                pendingLoad = "";
                            }

                            lastActivity = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Cleared only after setCurrentFile, so any load it would start for
                            // this same name is skipped as a duplicate.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.veltevex.hitin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");

                // Only the load in flight is reported cancelled; other names are ignored.
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            } else if ("com.veltevex.hitin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");
                boolean asTransfer = intent.getBooleanExtra("com.veltevex.hitin.extra.MERGE_AND_DELETE", false);

                // A missing transfer source is only recorded through markNotFound; a missing
                // normal load reports a generic error when it is the one in flight.
                if (asTransfer) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastGenericError();

                        loadingFile = "";
                    }
                }
            } else if ("com.veltevex.hitin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.veltevex.hitin.extra.FILENAME");
                boolean asTransfer = intent.getBooleanExtra("com.veltevex.hitin.extra.MERGE_AND_DELETE", false);

                // Errors in transfer loads are ignored; a normal load in flight reports a generic
                // error and frees loadingFile for a retry.
                if (!asTransfer) {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastGenericError();

                        loadingFile = "";
                    }
                }
            }
        }
    }
}
