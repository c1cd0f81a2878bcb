/*
 * Streams an HTTP response body into a file in 16 KB chunks, checking the status code and the
 * content type first so that a refused response creates no file. Progress goes to the Callback
 * whenever at least getProgressInterval() new bytes have arrived, plus once at the end for any
 * remainder. A true return from onProgress stops the copy, and the two finally blocks delete an
 * incomplete file and disconnect on every path.
 */
package com.Mivorio.suara.mobilelegend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a uri into a file with an HTTP GET. The request carries the Accept header, and a
 * response whose MIME type is unacceptable (an HTML page served in place of the file) is refused
 * before anything is written. The total size and the progress go to a Callback, which can stop the
 * download; a stopped or failed download leaves no partial file behind.
 */
final class Downloader {

    interface Callback {
        /** The response's Content-Length, or 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** Bytes received so far; returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    private Downloader() {
    }

    static void download(String uri, File destination, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // A status outside 200 to 299 throws before the destination is opened, so no file is
            // made.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException(uri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is compared as "text/html"
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(uri + ": unacceptable content type " + mimeType);
            }
            // getContentLengthLong() gives -1 when the length is unknown; max turns that into 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));

            boolean completed = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[16 * 1024];
                long bytesSoFar = 0;
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    bytesSoFar += read;
                    // With an interval of 65536 and full 16 KB reads, a report comes every fourth
                    // read; the interval is asked for again on each read.
                    if (bytesSoFar - reported >= callback.getProgressInterval()) {
                        reported = bytesSoFar;
                        if (callback.onProgress(bytesSoFar)) {
                            // Returning here leaves completed false, so the finally block deletes
                            // the partly written file.
                            return;
                        }
                    }
                }
                // Bytes past the last report get one final onProgress, e.g. 100000 bytes with a
                // report at 65536 end with onProgress(100000); a stop request there still deletes
                // the file, and a fully reported length needs no extra call.
                completed = bytesSoFar == reported || !callback.onProgress(bytesSoFar);
            } finally {
                if (!completed) {
                    destination.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
