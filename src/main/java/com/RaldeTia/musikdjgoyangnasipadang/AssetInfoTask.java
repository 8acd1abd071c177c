package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final Callback callback;

    AssetInfoTask(TrackInfoTask.Callback c) {
        callback = c;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever rejects files it cannot parse.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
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
