/*
 * A Tags task whose source is an asset descriptor. setDataSource gives the retriever the
 * descriptor's offset and length, so only that asset's bytes inside the package file are read. The
 * descriptor is then closed even when setDataSource throws.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
class AssetInfoTask extends TrackInfoTask.Tags<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoTask.Callback c) {
        super(c);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        // The retriever keeps its own copy of the descriptor, so the file can close at once.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
