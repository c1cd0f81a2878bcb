/*
 * Runs as a TrackInfoTask: doInBackground turns the stream url into its server's status page
 * address, fetches the page with a browser User-Agent and parses it, recording any failure in
 * error; onPostExecute then reports on the main thread. Every failure path yields
 * StreamMetadata.empty() rather than null, so onMetadata always runs once, after onError when
 * error is set.
 */
package com.Mivorio.suara.mobilelegend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream: execute(streamUrl). The stream's server is asked for
 * http://host:port/7.html, whose body (Shoutcast v1 style) is the one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * wrapped in html and body tags. STREAMSTATUS 1 means online.
 * <p>
 * The listener gets onMetadata with the parsed status. When there is none it first gets onError
 * with the stream url and one of the ERROR_ codes, then onMetadata(StreamMetadata.empty()), which
 * closes the progress dialog. Screens remember the url for ERROR_HTML and ERROR_HTTP, and ask no
 * more for it: that server sends back HTML, not a status.
 */
final class MetadataTask extends TrackInfoTask<String, StreamMetadata> {
    /** The server answered an HTML page with no status line in it (a web site, not a stream server). */
    static final int ERROR_HTML = -1;
    /** No answer: the connection or the read failed. It may work next time. */
    static final int ERROR_IO = -2;
    /** The server answered an HTTP error page (not 200): it has no status page. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MS = 10000;

    /** Receives a MetadataTask's outcome on the main thread. */
    interface ExpansionListener {
        void onMetadata(StreamMetadata metadata);

        /** url is the stream url the task was executed with; code is one of the ERROR_ codes. */
        void onError(String url, int code);
    }

    private final ExpansionListener listener;
    private String url;
    /**
     * 0 means no failure, which the negative ERROR_ codes never equal; written only on the worker
     * thread before the result reaches onPostExecute.
     */
    private int error;

    MetadataTask(ExpansionListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Kept for onPostExecute, which passes it to onError.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // A timeout surfaces as an IOException and so as ERROR_IO.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // a Shoutcast v1 server sends the page only to browsers; to anyone else, the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as ERROR_HTTP.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = parseStatus(read(connection.getInputStream()));
            if (metadata == null) {
                error = ERROR_HTML;
                return StreamMetadata.empty();
            }
            return metadata;
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_IO;
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Because error is non-zero only on failure, a parsed status produces onMetadata alone.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onMetadata(metadata);
    }

    /**
     * The status in a 7.html page, or null when the page holds no status line. The song title is
     * the rest of the line, commas included: "3,1,5,32,4,128,A, B" gives song "A, B".
     */
    static StreamMetadata parseStatus(String page) {
        // Tags are stripped before splitting: "<html><body>3,1,5,32,4,128,Song</body></html>"
        // becomes "3,1,5,32,4,128,Song"; the limit of 7 leaves every later comma in the last
        // field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means fewer than six commas, as on an ordinary web page, so
        // there is no status.
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A non-numeric value among the first six fields, such as words from a page that
            // happens to hold commas, also means no status line.
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is kept in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
