package com.Mivorio.suara.mobilelegend.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not part of the app: a small media server on loopback that takes the place of the
 * remote hosts the playlists name, so tests and the start command run without a network.
 * <p>
 * Its port is the system property {@code mediaserver.port} (default 8440, the port of the
 * playlists' {@code http://localhost:8440/...} entries); tests pass 0 for a free port. Routes:
 * <ul>
 * <li>{@code /clips/<name>.wav} and {@code /clips/<name>.mp3}: a clip made in code (a tone as
 * 16-bit mono WAV, or MPEG-1 Layer III frames of silence), with a Content-Length. Query
 * {@code ?seconds=N} sets its length (default 2, at most 600). Clips are sent at
 * {@link #CLIP_BYTES_PER_SECOND}, like a fast network, so a long clip can be cancelled midway.</li>
 * <li>{@code /lists/<name>.m3u}: an M3U list naming two clips and the live stream of this server,
 * for the playlists' entries of type "playlist".</li>
 * <li>{@code /live}: one live stream, MP3 frames of silence at their real 128 kbit/s rate and no
 * Content-Length, ended after {@code ?seconds=N} (default 30, at most 600).</li>
 * <li>{@code /7.html}: the Shoutcast v1 status of that stream, text/html
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}
 * (STREAMSTATUS 1 = online).</li>
 * <li>{@code /page.html}: an HTML page, for the paths that must refuse a page served in place of
 * audio.</li>
 * </ul>
 * Anything else is 404.
 */
public final class MediaServer {
    public static final int DEFAULT_PORT = 8440;
    /** Pace of the clips: 4 MiB a second. */
    public static final int CLIP_BYTES_PER_SECOND = 4 * 1024 * 1024;
    private static final int SAMPLE_RATE = 22050;
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 417-byte frames of 1152 samples. */
    private static final byte[] MP3_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4};
    private static final int MP3_FRAME_BYTES = 417;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicInteger listeners = new AtomicInteger();
    private volatile int peakListeners;
    private volatile boolean online = true;
    private volatile String songTitle = "Stand-in Radio - Test Tone";

    private MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MediaServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port of the system property mediaserver.port, default 8440. */
    public static MediaServer start() throws IOException {
        return start(Integer.getInteger("mediaserver.port", DEFAULT_PORT));
    }

    /** Starts on port, or on a free port when it is 0. */
    public static MediaServer start(int port) throws IOException {
        return new MediaServer(port);
    }

    /**
     * Sends this process's requests for the playlists' port, DEFAULT_PORT, to this server on its
     * own port, so a server started on a free port answers the playlists' URLs. Returns the
     * setting it replaced, for the caller to put back.
     */
    public ProxySelector takePlaylistPort() {
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPort() == DEFAULT_PORT
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", getPort())))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return previous;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of path (starting with '/') on this server, e.g. http://localhost:8440/page.html */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    /** The status /7.html reports: online (STREAMSTATUS 1) or not, and the song title. */
    public void setStream(boolean online, String songTitle) {
        this.online = online;
        this.songTitle = songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int seconds = seconds(exchange.getRequestURI().getQuery());
            if (path.startsWith("/clips/") && path.endsWith(".wav")) {
                send(exchange, "audio/wav", wav(path, seconds < 0 ? 2 : seconds), CLIP_BYTES_PER_SECOND);
            } else if (path.startsWith("/clips/") && path.endsWith(".mp3")) {
                send(exchange, "audio/mpeg", mp3(seconds < 0 ? 2 : seconds), CLIP_BYTES_PER_SECOND);
            } else if (path.startsWith("/lists/") && path.endsWith(".m3u")) {
                // an M3U list naming two clips and the live stream of this server
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2,Listed clip one\n" + base + "/clips/listed-one.wav\n"
                        + "#EXTINF:3,Listed clip two\n" + base + "/clips/listed-two.wav?seconds=3\n"
                        + "#EXTINF:-1,Listed live stream\n" + base + "/live\n").getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.equals("/live")) {
                live(exchange, seconds < 0 ? 30 : seconds);
            } else if (path.equals("/7.html")) {
                int current = listeners.get();
                // UNIQUELISTENERS repeats the current count and MAXLISTENERS is the fixed 32,
                // whereas a Shoutcast server counts distinct listener addresses and takes its
                // limit from its configuration.
                send(exchange, "text/html", ("<html><body>" + current + "," + (online ? 1 : 0) + "," + peakListeners + ","
                        + MAX_LISTENERS + "," + current + ",128," + songTitle + "</body></html>").getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html", "<html><head><title>Not audio</title></head><body><p>This page is not an audio file.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8), 0);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    /** The seconds=N of a query, capped at 600, or -1. */
    private static int seconds(String query) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("seconds=")) {
                    try {
                        return Math.min(600, Math.max(0, Integer.parseInt(part.substring(8))));
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /** Sends body with its Content-Length, at bytesPerSecond (0: at once). */
    private static void send(HttpExchange exchange, String type, byte[] body, int bytesPerSecond) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = bytesPerSecond > 0 ? bytesPerSecond / 50 : body.length;
        for (int off = 0; off < body.length; off += chunk) {
            out.write(body, off, Math.min(chunk, body.length - off));
            out.flush();
            if (bytesPerSecond > 0) {
                pause(20);
            }
        }
    }

    private void live(HttpExchange exchange, int seconds) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", "128");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        // Length 0 makes HttpServer send a chunked HTTP/1.1 200 answer, where a Shoutcast v1
        // server answers with an "ICY 200 OK" line. An Icy-MetaData request header is ignored: no
        // icy-metaint header is sent and no song title is interleaved in the audio.
        exchange.sendResponseHeaders(200, 0);
        int now = listeners.incrementAndGet();
        peakListeners = Math.max(peakListeners, now);
        try {
            OutputStream out = exchange.getResponseBody();
            // mp3(1) yields 44100 / 1152 = 38 whole frames, 38 × 417 = 15846 bytes. Each second of
            // this stream therefore carries a little less than the 16000 bytes a real 128 kbit/s
            // stream sends, whose encoder pads some frames to 418 bytes.
            byte[] second = mp3(1);
            for (int i = 0; i < seconds; i++) {
                out.write(second);
                out.flush();
                pause(1000);
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** A 16-bit mono PCM WAV of a tone whose pitch depends on the clip's name. */
    static byte[] wav(String name, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        byte[] b = new byte[44 + samples * 2];
        double hz = 220 + Math.floorMod(name.hashCode(), 12) * 55;
        putAscii(b, 0, "RIFF");
        putLe(b, 4, b.length - 8, 4);
        putAscii(b, 8, "WAVEfmt ");
        putLe(b, 16, 16, 4);
        putLe(b, 20, 1, 2);
        putLe(b, 22, 1, 2);
        putLe(b, 24, SAMPLE_RATE, 4);
        putLe(b, 28, SAMPLE_RATE * 2, 4);
        putLe(b, 32, 2, 2);
        putLe(b, 34, 16, 2);
        putAscii(b, 36, "data");
        putLe(b, 40, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            putLe(b, 44 + i * 2, (int) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)), 2);
        }
        return b;
    }

    /** MPEG-1 Layer III frames of silence: zero side information decodes to silence. */
    static byte[] mp3(int seconds) {
        int frames = seconds * 44100 / 1152;
        byte[] b = new byte[frames * MP3_FRAME_BYTES];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(MP3_HEADER, 0, b, f * MP3_FRAME_BYTES, MP3_HEADER.length);
        }
        return b;
    }

    private static void putAscii(byte[] b, int off, String s) {
        byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, b, off, ascii.length);
    }

    private static void putLe(byte[] b, int off, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[off + i] = (byte) (value >> (8 * i));
        }
    }
}
