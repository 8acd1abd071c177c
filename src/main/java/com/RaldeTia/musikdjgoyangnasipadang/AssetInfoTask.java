package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled audio file.
 */
class AssetInfoTask extends TrackInfoTask.Tags<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoTask.Callback c) {
        super(c);
    }
}
