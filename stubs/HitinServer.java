/*
 * Stand-in for the servers the shipped playlist names, all on localhost: the podcast host (the
 * feed and its episodes), the download host (the files of a folder) and a Shoutcast radio server
 * (a live /stream and its /7.html status line). Run: java stubs/HitinServer.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class HitinServer implements HttpHandler {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 32;

    private final File root;
    private final HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();
    private String songTitle = "";

    public HitinServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static HitinServer start(int port, File root) throws IOException {
        return new HitinServer(port, root);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://localhost:" + port + "/ (Ctrl-C stops)");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String line;
                synchronized (this) {
                    // The status field is always 1 here, whereas a Shoutcast server reports 0
                    // while no source is connected.
                    line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                            + "," + BITRATE + "," + songTitle;
                }
                send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends the MP3 files of files/ one after another, over and over, until the listener leaves.
     */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        File[] tracks = new File(root, "files").listFiles(new java.io.FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp3");
            }
        });
        if (tracks != null) {
            java.util.Arrays.sort(tracks);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; tracks != null && tracks.length > 0; i = (i + 1) % tracks.length) {
                synchronized (this) {
                    // The song title here is the file name without .mp3, whereas a Shoutcast
                    // server takes the title from its source's metadata.
                    songTitle = tracks[i].getName().replace(".mp3", "");
                }
                byte[] bytes = Files.readAllBytes(tracks[i].toPath());
                // Paced at the bit rate: one second of audio a second.
                for (int sent = 0; sent < bytes.length; sent += BITRATE * 125) {
                    out.write(bytes, sent, Math.min(BITRATE * 125, bytes.length - sent));
                    out.flush();
                    Thread.sleep(1000L);
                }
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener closed the connection, or the server stopped.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String typeOf(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
