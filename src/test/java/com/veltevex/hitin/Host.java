/*
 * A test creates one Host per simulated process; its constructor resets the app's static state,
 * installs hooks into Robolectric's media and AsyncTask shadows, learns the bundled asset tracks
 * and binds the two services. Everything then moves through settle: it delivers started intents,
 * idles the main looper and each IntentService's worker looper, and waits for counted background
 * tasks, returning only when all are quiet. Media facts live in the media map keyed either by
 * "path#offset" for descriptors or by URL, and learn fills both that map and the retriever's
 * metadata from the MP3 bytes. Remote URLs are asked again on each player request, so stopping the
 * server makes them unknown.
 */
package com.veltevex.hitin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part that Android plays and Robolectric leaves out, shared by the launcher and the
 * tests: it creates the services the app starts or binds and hands their binders to bindService,
 * delivers each started intent to onStartCommand, idles the main looper until the app is quiet,
 * grants what a user grants, and tells the stand-in MediaPlayer and MediaMetadataRetriever about
 * the media they are handed (read from the MP3 files themselves: their length and ID3v1 tags).
 */
final class Host {
    static final String STREAM_URL = "http://localhost:8765/stream";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services by component, created on first use by service() and shared by binding, start
     * delivery and settle; settle drops an IntentService that stopped itself.
     */
    final Map<ComponentName, Service> services = new HashMap<ComponentName, Service>();
    /**
     * What the player is told about each source, keyed by "path#offset" or URL.
     */
    final Map<String, ShadowMediaPlayer.MediaInfo> media = new HashMap<String, ShadowMediaPlayer.MediaInfo>();
    /**
     * Counts deliveries, so each onStartCommand gets a new id from 1 upward.
     */
    private int startId;
    /** Background tasks (AsyncTask) run one at a time, as AsyncTask.execute does, and are counted. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Raised when a task is queued and lowered when it ends, so a queued but not yet started task
     * already counts as busy.
     */
    private final AtomicInteger tasks = new AtomicInteger();
    ActivityController<Audio525228> controller;

    Host() throws IOException {
        // Must run before any service is created, or a new Host would see the previous run's
        // static state.
        startProcess();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Names a descriptor source as the real file path plus "#" plus offset, the same key the
        // asset loop below uses.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return pathOf(fd) + "#" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return mediaInfo(keyOf(source));
            }
        });
        // Every AsyncTask runs on the single background thread, and the counter lets settle wait
        // for it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                tasks.incrementAndGet();
                background.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            tasks.decrementAndGet();
                        }
                    }
                });
            }
        });
        // Reads each asset's slice out of the packaged file by offset and length and learns it
        // under its descriptor key, so a player handed the asset finds its duration and tags.
        for (String name : app.getAssets().list(Playlist.AUDIO_FOLDER)) {
            AssetFileDescriptor fd = app.getAssets().openFd(Playlist.AUDIO_FOLDER + "/" + name);
            byte[] bytes = new byte[(int) fd.getLength()];
            RandomAccessFile file = new RandomAccessFile(pathOf(fd.getFileDescriptor()), "r");
            file.seek(fd.getStartOffset());
            file.readFully(bytes);
            file.close();
            learn(pathOf(fd.getFileDescriptor()) + "#" + fd.getStartOffset(), bytes);
            fd.close();
        }
        // AudioService binds with no intent, the cache service with its START intent; each binder
        // is handed to the shadow application for later bindService calls.
        bind(AudioService.class, null);
        bind(AudioCacheService.class, new Intent("com.veltevex.hitin.AudioCache.action.START", null, app,
                AudioCacheService.class));
    }

    /**
     * Each run begins as a new process of the app: Robolectric keeps the app's classes loaded
     * between runs, so their process-wide state is cleared here.
     */
    private static void startProcess() {
        try {
            // AudioCacheService.caches and Audio525228_PlaylistManager.currentPlaylist are static
            // fields and are set back to null.
            for (String[] field : new String[][]{{"AudioCacheService", "caches"},
                    {"Audio525228_PlaylistManager", "currentPlaylist"}}) {
                Field f = Class.forName("com.veltevex.hitin." + field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            // The support LocalBroadcastManager singleton is dropped so no receiver from a past
            // run gets broadcasts.
            Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // FileDownloader's static cancelTimes map is emptied.
            Field cancels = FileDownloader.class.getDeclaredField("cancelTimes");
            cancels.setAccessible(true);
            ((Map<?, ?>) cancels.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the player screen as a tap on its launcher icon does.
     */
    Audio525228 launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio525228.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup takes the activity through create, start and resume; settle then lets the work it
        // started finish.
        controller = Robolectric.buildActivity(Audio525228.class, intent).setup();
        settle();
        return controller.get();
    }

    Audio525228 activity() {
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ComponentName name = new ComponentName(app, type);
        Service service = services.get(name);
        // Built and created once; later calls return the same instance.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(name, service);
        }
        return (T) service;
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        Service service = service(type);
        // Binds once, at construction, and records the binder, so the app's bindService gets the
        // very instance tests inspect.
        IBinder binder = service.onBind(intent);
        ComponentName name = new ComponentName(app, type);
        if (intent == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
    }

    /**
     * Runs the app until nothing is left to do now: started intents delivered, the main looper,
     * the services' worker threads and the background tasks idle. Time does not move.
     */
    void settle() {
        // A wall-clock bound of 30 s turns an app that never goes quiet into a failure instead of
        // a hang.
        long deadline = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = deliverPending();
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Idles each IntentService's worker looper, so its queued onHandleIntent calls
                    // finish before the next check.
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
            }
            // Running tasks are waited for in 10 ms naps and count as work, so the loop checks
            // again.
            if (tasks.get() > 0) {
                sleep(10);
                busy = true;
            }
            // Quiet means no intent was delivered, no task is running and the main looper has
            // nothing due.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                // A started service that has stopped itself and is not bound goes, as on a device.
                for (Map.Entry<ComponentName, Service> entry : new HashMap<ComponentName, Service>(services).entrySet()) {
                    if (entry.getValue() instanceof IntentService && shadowOf(entry.getValue()).isStoppedBySelf()) {
                        entry.getValue().onDestroy();
                        services.remove(entry.getKey());
                    }
                }
                // The playlist's remote files are learned only once the app is quiet, from the
                // screen's current adapter.
                learnPlaylistMedia();
                return;
            }
        }
        throw new AssertionError("The app did not settle in 30 s");
    }

    /**
     * Delivers the started intents and runs the main looper once, without waiting for the
     * services' workers; true when there was something to do.
     */
    boolean deliverPending() {
        boolean busy = false;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            deliver(intent);
            busy = true;
        }
        // Only messages already due run; delayed ones wait for pass.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        return busy;
    }

    /**
     * Lets time pass on the device clock (playback, progress polls, blinking), then settles.
     */
    void pass(long millis) {
        // Moves the clock in steps of at most 250 ms and settles after each, so callbacks due
        // within a step run before the next; 600 ms goes as 250, 250 and 100.
        for (long step = 0; step < millis; step += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(250, millis - step)));
            settle();
        }
    }

    private void deliver(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            return;
        }
        try {
            Service service = service(Class.forName(name.getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // IntentService keeps its worker looper in a private field, read by reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Tells the retriever and the player about the remote files of the screen's playlist; a host
     * that does not answer leaves the file unknown. A live stream (no length) is endless.
     */
    private void learnPlaylistMedia() {
        Audio525228 activity = controller != null ? controller.get() : null;
        // Any missing link from controller to playlist means no screen playlist yet, and nothing
        // is learned.
        PlaylistAdapter adapter = activity != null && activity.recyclerView != null
                ? (PlaylistAdapter) activity.recyclerView.getAdapter() : null;
        if (adapter == null || adapter.playlist == null) {
            return;
        }
        for (AudioItem item : adapter.playlist.tracks) {
            // Live streams and files already known are skipped; a failed lookup is not stored, so
            // it is retried on the next settle.
            if (item.isRemote() && !item.trackType.isLiveStream() && !media.containsKey(item.uri)) {
                mediaInfo(item.uri);
            }
        }
    }

    /**
     * A player asks each time: a remote source answers only while its host does.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo(String key) {
        // Local keys are answered from the map; URL keys always go to the server, so a stopped
        // host yields null even for a file learned before.
        if (media.containsKey(key) && !key.startsWith("http")) {
            return media.get(key);
        }
        try {
            if (key.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                try {
                    if (connection.getResponseCode() != 200) {
                        return null;
                    }
                    // A response without a length is a stream; it gets a very long duration and no
                    // bytes are read.
                    if (connection.getContentLengthLong() < 0) {
                        return remember(key, new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE / 2, 0));
                    }
                    // A known length means a file: the whole body is downloaded and measured.
                    return learn(key, readAll(connection.getInputStream()));
                } finally {
                    connection.disconnect();
                }
            }
            // Any other key is a path on disk; a missing file or an I/O error gives null.
            File file = new File(key);
            return file.exists() ? learn(key, Files.readAllBytes(file.toPath())) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private ShadowMediaPlayer.MediaInfo remember(String key, ShadowMediaPlayer.MediaInfo info) {
        media.put(key, info);
        return info;
    }

    /**
     * An MP3 file: its length from the first frame's bit rate, its tags from ID3v1.
     */
    private ShadowMediaPlayer.MediaInfo learn(String key, byte[] mp3) {
        DataSource source = DataSource.toDataSource(key);
        int tagLength = 0;
        // An ID3v1 tag is the last 128 bytes beginning with TAG; each field row gives offset
        // within the tag, length and retriever key, so the title is 30 bytes at offset 3.
        if (mp3.length >= 128 && mp3[mp3.length - 128] == 'T' && mp3[mp3.length - 127] == 'A'
                && mp3[mp3.length - 126] == 'G') {
            tagLength = 128;
            int[][] fields = {{3, 30, MediaMetadataRetriever.METADATA_KEY_TITLE},
                    {33, 30, MediaMetadataRetriever.METADATA_KEY_ARTIST},
                    {63, 30, MediaMetadataRetriever.METADATA_KEY_ALBUM},
                    {93, 4, MediaMetadataRetriever.METADATA_KEY_YEAR}};
            for (int[] field : fields) {
                String value = new String(mp3, mp3.length - 128 + field[0], field[1], java.nio.charset.StandardCharsets.ISO_8859_1)
                        .replace("\0", "").trim();
                if (value.length() > 0) {
                    ShadowMediaMetadataRetriever.addMetadata(source, field[2], value);
                }
            }
        }
        int kbps = 0;
        // Scans for the first byte pair passing the header test and takes the rate from the table
        // for its version, indexed by the upper four bits of the third byte.
        for (int i = 0; i + 2 < mp3.length && kbps == 0; i++) {
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe0) == 0xe0) {
                boolean mpeg1 = (mp3[i + 1] & 0x18) == 0x18;
                int index = (mp3[i + 2] & 0xf0) >> 4;
                int[] rates = mpeg1 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
                        : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
                kbps = rates[index];
            }
        }
        // Rates are kilobits per second, that is bits per millisecond, so bits divided by the rate
        // gives milliseconds: 16128 bytes with a 128-byte tag at 32 gives 16000 × 8 / 32 = 4000
        // ms. No header found gives 0.
        int duration = kbps > 0 ? (int) ((mp3.length - tagLength) * 8L / kbps) : 0;
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration));
        return remember(key, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * DataSource hides its key string, read by reflection so the player hook can look it up.
     */
    private static String keyOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            // On Linux /proc/self/fd links each open descriptor to its file, giving the asset's
            // real path; where that fails the fallback is the descriptor's own text.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            return String.valueOf(fd);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The user's grant (or not) of changing system settings for this app.
     */
    static void setCanWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                        allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
