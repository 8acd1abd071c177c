/*
 * Reads a track's tags in the background by handing its URL or file path to the media retriever;
 * the base Tags task does the reading and reports the result.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by URL or file path.
 */
class StreamInfoTask extends TrackInfoTask.Tags<String> {
    StreamInfoTask(TrackInfoTask.Callback c) {
        super(c);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The headers overload also opens http(s) URLs; the plain one takes local paths only.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
