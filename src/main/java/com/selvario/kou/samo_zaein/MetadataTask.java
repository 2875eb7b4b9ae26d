/*
 * Fetches a Shoutcast server's listener counts and current song title for a stream and hands them
 * to a Listener. doInBackground derives the status page URL from the first stream URL. read
 * downloads that page with timeouts and a size cap, and parse splits its text into a TrackInfo2.
 * Every I/O failure or malformed line becomes TrackInfo2.empty(), so onPostExecute always passes
 * the listener a value, never an exception.
 */
package com.selvario.kou.samo_zaein;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the Shoutcast server of a live stream for its status page, 7.html at the stream's
 * scheme://host:port, and hands what it reports to a Listener: TrackInfo2.empty() when the page
 * cannot be read or is not a status line.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo2> {

    /**
     * Applies to both connecting and reading, so a silent server ends the task after about ten
     * seconds per phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * The status line is short; anything longer is not one.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final Listener listener;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... streamUrls) {
        // A MalformedURLException is an IOException, so a stream URL that cannot be parsed also
        // ends in the empty result.
        try {
            URL stream = new URL(streamUrls[0]);
            // Only the scheme, host and port are kept; the stream's own path and query are
            // dropped. getPort() gives -1 when the URL names no port, and the URL constructor
            // takes -1 as the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            return parse(read(page));
        } catch (IOException e) {
            return TrackInfo2.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        listener.onTrackInfo(info);
    }

    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer other clients with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 fails the read, and the caller turns that into the empty
            // result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // The size is checked after each chunk. A server that sends audio instead of the
                // page is therefore cut off once more than 8192 bytes have arrived, rather than
                // being read without end.
                if (out.size() > MAX_PAGE_BYTES) {
                    throw new IOException("not a status page");
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page's text is "current listeners,status,peak,max,unique listeners,bitrate,song title",
     * as in {@code <html><body>1,1,3,100,1,128,Song Title</body></html>}; the title may hold
     * commas.
     */
    static TrackInfo2 parse(String page) {
        // fromHtml strips the tags and decodes entities. The limit of 7 keeps any commas of the
        // title in the last field: "1,1,3,100,1,128,Hello, World" gives "Hello, World" as field 6.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo2.empty();
        }
        try {
            return new TrackInfo2(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return TrackInfo2.empty();
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
