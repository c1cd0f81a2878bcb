/*
 * Drives three background tasks, AssetInfoTask, RemoteInfoTask and MetadataTask, against
 * Robolectric's shadow metadata retriever and throwaway HTTP servers on loopback. Every listener
 * appends what it receives to the shared list heard, and the server handler appends request paths
 * to requested, so assertions read callbacks in the order they arrived. finish must run before any
 * assertion: it waits for the background work and then idles the main looper, where the results
 * are delivered. Only the most recent server is held in server, and stopServer closes it after
 * each test.
 */
package com.Mivorio.suara.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds only the latest server, so a test that starts another one must stop the previous one
     * itself, as the error test does before each new serve.
     */
    private HttpServer server;
    private final List<String> requested = new ArrayList<>();
    /**
     * Receives TrackInfo or null from the info tasks, and either StreamMetadata or an "error url
     * code" string from MetadataTask.
     */
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTagsComeBackInTrackInfoAndAnUnreadableFileGivesNull() throws Exception {
        // The file only has to exist and open as a descriptor; its 64 zero bytes are never parsed,
        // because the shadow retriever answers from the metadata registered below.
        File clip = File.createTempFile("clip", ".mp3");
        clip.deleteOnExit();
        try (OutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0, clip.length());
        // Registered metadata is found by DataSource, so this one is built from the same
        // descriptor, start offset and length that afd carries.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Savage");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hero");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Land of Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        finish(new AssetInfoTask(heard::add).execute(afd));
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Savage", info.title);
        assertEquals("Hero", info.artist);
        assertEquals("Land of Dawn", info.album);
        assertEquals("2016", info.year);

        String broken = "http://localhost:1/broken.mp3";
        // Makes the shadow retriever throw IllegalArgumentException for this URL; the test then
        // requires exactly one callback, carrying null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        heard.clear();
        finish(new RemoteInfoTask(heard::add).execute(broken));
        assertEquals(1, heard.size());
        assertNull(heard.get(0));
    }

    @Test
    public void streamStatusLineParsesIntoStreamMetadata() throws Exception {
        // The seventh field, "Artist - Song, live", contains a comma itself, and the test expects
        // it to be kept whole as the song title.
        String url = serve(200, "<html><body>12,1,40,500,9,128,Artist - Song, live</body></html>") + "/;stream.mp3";

        finish(new MetadataTask(listener()).execute(url));
        // The stream path /;stream.mp3 is dropped, and the task asks the same host for /7.html and
        // nothing else.
        assertEquals("[/7.html]", requested.toString());
        assertEquals(1, heard.size());
        StreamMetadata m = (StreamMetadata) heard.get(0);
        // Fields map in order: 12 current, 1 status, 40 peak, 500 max, 9 unique listeners, 128
        // bitrate.
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, live", m.getSongTitle());
    }

    @Test
    public void answersWithoutStatusReachTheErrorCallbackWithTheirCodes() throws Exception {
        String html = serve(200, "<html><body><h1>Welcome to our radio</h1></body></html>") + "/live";
        finish(new MetadataTask(listener()).execute(html));
        // A 200 page without the comma line gives onError with ERROR_HTML, then onMetadata with
        // the one shared StreamMetadata.empty() instance, which assertSame checks by identity.
        assertEquals("error " + html + " " + MetadataTask.ERROR_HTML, heard.get(0));
        assertSame(StreamMetadata.empty(), heard.get(1));
        server.stop(0);

        heard.clear();
        // The answer is still HTML, but the 404 status is reported first, as ERROR_HTTP.
        String missing = serve(404, "<html><body>Not Found</body></html>") + "/live";
        finish(new MetadataTask(listener()).execute(missing));
        assertEquals("error " + missing + " " + MetadataTask.ERROR_HTTP, heard.get(0));
        assertSame(StreamMetadata.empty(), heard.get(1));
        server.stop(0);

        // no answer at all: the stopped server's port refuses the connection
        heard.clear();
        finish(new MetadataTask(listener()).execute(missing));
        assertEquals("error " + missing + " " + MetadataTask.ERROR_IO, heard.get(0));
        // All three failures keep the same order: the error, then the empty metadata.
        assertSame(StreamMetadata.empty(), heard.get(1));
    }

    @Test
    public void cancelStopsTheTaskBeforeItCallsBack() throws Exception {
        // asked shows that the request reached the server before cancel; release holds the answer
        // back until after cancel, so a callback in heard would mean the cancelled task still
        // called back.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<html><body>1,1,1,10,1,64,Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MetadataTask task = new MetadataTask(listener());
        task.execute("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
        assertTrue(asked.await(5, TimeUnit.SECONDS));

        task.cancel(true);
        release.countDown();
        long end = System.currentTimeMillis() + 5000;
        // task.get would throw on a cancelled task, so this loop instead idles the main looper
        // every 10 ms, for at most 5 s, until the status AsyncTask sets on that looper reads
        // FINISHED.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertTrue(heard.isEmpty());
    }

    /** Starts a server on loopback answering every path with code and body; returns its base url. */
    private String serve(int code, String page) throws Exception {
        // Port 0 lets the system pick a free port, so a server started in one test never clashes
        // with another.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Returned without a trailing slash; callers append the path.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * onError is flattened into one string, so errors and metadata can be checked in order in the
     * same list.
     */
    private MetadataTask.ExpansionListener listener() {
        return new MetadataTask.ExpansionListener() {
            @Override
            public void onMetadata(StreamMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                heard.add("error " + url + " " + code);
            }
        };
    }

    /** Waits (bounded) for the background work, then runs the main-thread callback. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks up to 10 s for doInBackground and fails the test if that throws. The result
        // callback has only been posted to the main looper, and idle then runs it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
