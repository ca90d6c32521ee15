/*
 * Opens HTTP connections and streams an answer into a file, reporting progress through a callback
 * that can stop the copy. openConnection only sets timeouts and headers; downloadToFile makes the
 * request, checks the status, copies, and always disconnects.
 */
package com.mivorio.dev128364.app180894;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader.
 */
public final class DownloadHelper {

    /** Told the size, then the bytes so far every chunk; onProgress returns true to stop. */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        boolean onProgress(long progressBytes);
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis,
                                                   int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // A null header is left out instead of being sent.
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** Whether the answer's content type (without its parameters) is one of the types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
        String contentType = connection.getContentType();
        // Parameters are dropped and the type is lowercased, so "text/html; charset=UTF-8" is
        // checked as text/html and the types must be given in lower case; no content type gives
        // false.
        return contentType != null && types.contains(contentType.split(";")[0].trim().toLowerCase());
    }

    /**
     * Copies the answer to the file. An error status throws; a stop asked for by the callback, or
     * an error, leaves no part of the file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // getContentLengthLong is -1 when the length is unknown, so the callback then gets 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            long done = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a 64 KiB chunk and full 8 KiB reads, this reports every eighth read;
                    // the chunk size is asked for again on each read.
                    if (done - reported >= callback.getChunkSize()) {
                        reported = done;
                        stopped = callback.onProgress(done);
                    }
                }
            }
            // Bytes read since the last report get one final report, which can still stop the
            // download; a stop returns normally, so the caller sees it only as the missing file.
            if (stopped || (done > reported && callback.onProgress(done))) {
                file.delete();
            }
        } catch (IOException e) {
            // A failed copy is removed before the error is passed on.
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private DownloadHelper() {
    }
}
