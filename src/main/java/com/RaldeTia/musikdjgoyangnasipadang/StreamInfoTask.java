package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Reads the tags of an audio file given by URL or file path.
 */
class StreamInfoTask extends TrackInfoTask.Tags<String> {
    StreamInfoTask(TrackInfoTask.Callback c) {
        super(c);
    }
}
