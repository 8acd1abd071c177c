package com.RaldeTia.musikdjgoyangnasipadang;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by URL or file path.
 */
class StreamInfoTask extends TrackInfoTask<String, AudioItem> {
    private final Callback callback;

    StreamInfoTask(TrackInfoTask.Callback c) {
        callback = c;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload also opens http(s) URLs; the plain one takes local paths only.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever rejects sources it cannot open or parse.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        callback.onTrackInfoReady(info);
    }
}
