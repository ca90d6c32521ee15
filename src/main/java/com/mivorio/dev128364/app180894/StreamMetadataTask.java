/*
 * Fetches the status page from the root of the stream's server and strips everything outside the
 * body. The remaining comma-separated line is parsed through TrackMetadata and delivered by
 * TrackInfoTask's listener. Any network or parse failure yields the empty metadata instead.
 */
package com.mivorio.dev128364.app180894;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The statistics of a SHOUTcast live stream, from its server's /7.html status page.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        try {
            // Resolving an absolute path against the stream URL keeps the scheme, host and port
            // and drops the path; a stream at host:8000/stream gives host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // SHOUTcast answers the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            String html = page.toString("UTF-8");
            // The dot-all pattern removes everything up to and including the body start tag and
            // everything from its end tag on; a page without those tags is passed on whole.
            return TrackMetadata.fromShoutcastStatus(html.replaceAll("(?s).*<body>|</body>.*", "").trim());
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }
}
