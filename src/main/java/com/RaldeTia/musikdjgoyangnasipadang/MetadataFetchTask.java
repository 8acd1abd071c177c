/*
 * Fetches the status page of the server behind a stream URL in the background, strips its tags,
 * and splits the comma list into a TrackMetadata that onPostExecute hands to the Listener. Any
 * network, URL or number error gives TrackMetadata.empty() instead, so the listener always
 * receives a value.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, http://host:port/7.html, whose body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    interface Listener {
        // metadata is TrackMetadata.empty() when the page could not be read.
        void onMetadataReady(TrackMetadata metadata);
    }

    private final Listener listener;

    MetadataFetchTask(Listener l) {
        listener = l;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            final URL stream = new URL(urls[0]);
            // Keeps the stream's protocol, host and port and swaps the path: a stream on port 8000
            // with path /live is read from port 8000, path /7.html. A URL without a port gives -1,
            // which the URL constructor takes as the protocol's default port.
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers send the page only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final StringBuilder page = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    page.append(line);
                }
                reader.close();
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    private static TrackMetadata parse(String page) {
        final String body = page.replaceAll("<[^>]*>", "");
        // The song title is last and may itself contain commas.
        final String[] figures = body.split(",", 7);
        if (figures.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            final TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(figures[0].trim());
            metadata.online = Integer.parseInt(figures[1].trim());
            metadata.peakListeners = Integer.parseInt(figures[2].trim());
            metadata.maxListeners = Integer.parseInt(figures[3].trim());
            metadata.uniqueListeners = Integer.parseInt(figures[4].trim());
            metadata.bitrate = Integer.parseInt(figures[5].trim());
            metadata.songTitle = figures[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataReady(metadata);
    }
}
