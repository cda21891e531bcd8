/*
 * Runs as an AsyncTask: the background step downloads the server's status page and hands the body
 * text to ShoutcastInfo.parse. onPostExecute, on the main thread, reports the error code first
 * when one was set and the info last. The stream URL and error code are kept in fields between the
 * two steps.
 */
package com.veltevex.hitin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of a live stream's Shoutcast server (the stream URL's scheme,
 * host and port) and parses it. A failure is told to onError, then ShoutcastInfo.empty() is
 * reported so that the info still shows.
 */
public class ShoutcastHtmlLoader extends ProgressUpdater<String, ShoutcastInfo> {
    private final ShoutcastInfoListener listener;
    private String streamUrl;
    /**
     * Zero means success; it is set only in the background step and read in onPostExecute.
     */
    private int errorCode;

    public ShoutcastHtmlLoader(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                // ISO-8859-1 maps every byte to one character, so any page decodes.
                page = bytes.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return ShoutcastInfo.empty();
        }
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        try {
            if (start < 0 || end < start) {
                throw new IllegalArgumentException("No body in " + page);
            }
            // Skips the six characters of "<body>"; a NumberFormatException from parse is an
            // IllegalArgumentException and lands in the catch as well.
            return ShoutcastInfo.parse(page.substring(start + 6, end));
        } catch (IllegalArgumentException e) {
            errorCode = -3;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onShoutcastInfo(info);
    }
}
