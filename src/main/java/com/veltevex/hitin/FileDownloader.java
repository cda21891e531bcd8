package com.veltevex.hitin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL for a URI cancels
 * the downloads of it that were asked for before its TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.veltevex.hitin.extra.";
    private static final String BROADCAST_PREFIX = "com.veltevex.hitin.FileDownloader.broadcast.";

    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.veltevex.hitin.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        if (intent.getAction() != null || uri == null || path == null) {
            return;
        }
        File target = new File(path);
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + " answered " + connection.getResponseCode());
            }
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(uri + " is of unacceptable type " + type);
            }
            long total = connection.getContentLength();
            long done = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1 && !isCancelled(intent); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    send(intent, progress);
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(intent)) {
                part.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + target);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            part.delete();
            if (isCancelled(intent)) {
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return cancelTime != null && request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L) <= cancelTime;
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent out = new Intent(BROADCAST_PREFIX + result);
        if (errorMessage != null) {
            out.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        }
        send(request, out);
    }

    private void send(Intent request, Intent out) {
        out.putExtras(request);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
