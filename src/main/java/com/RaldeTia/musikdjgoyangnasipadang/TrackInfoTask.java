/*
 * Reads title, artist, album and year from a media source off the main thread and hands the result
 * to a callback. Tags runs MediaMetadataRetriever in doInBackground, where a subclass decides how
 * the source is given to it, and releases the retriever on every path. onPostExecute then passes
 * the tags, or null, to the callback on the main thread.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the screens' track-info lookups; AsyncTask delivers results on the main thread
 * and drops them after cancel.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    interface Callback {
        // info is null when the file has no tags.
        void onTrackInfoReady(AudioItem info);
    }

    // Title, artist, album and year of the retriever's file; null when it has none of them.
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        // Each of these may be null when the file lacks that tag; the item is built when at least
        // one is present.
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        final AudioItem info = new AudioItem();
        info.title = title;
        info.artist = artist;
        info.album = album;
        info.year = year;
        return info;
    }

    /** Reads the tags of the source that a subclass hands to the retriever, for the callback. */
    abstract static class Tags<P> extends TrackInfoTask<P, AudioItem> {
        private final Callback callback;

        Tags(Callback c) {
            callback = c;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected AudioItem doInBackground(P... sources) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source argument is read.
                setDataSource(retriever, sources[0]);
                return readTags(retriever);
            } catch (RuntimeException | IOException e) {
                // The retriever rejects sources it cannot open or parse.
                return null;
            } finally {
                try {
                    // Released in finally so the retriever's resources are freed after success and
                    // failure alike.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(AudioItem info) {
            // Runs on the main thread; null means the source could not be read or had no tags.
            callback.onTrackInfoReady(info);
        }
    }
}
