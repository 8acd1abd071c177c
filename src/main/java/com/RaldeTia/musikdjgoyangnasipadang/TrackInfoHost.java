/*
 * Keeps the track-info dialog's texts and showing flag in one base activity, and leaves clearing,
 * view filling and relayout to each screen.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Base of the screens whose track-info helpers (TrackInfoReceiver) fill the dialog fields: the
 * fields live here so that one helper class serves every such screen.
 */
abstract class TrackInfoHost extends AndromoActivity {
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /** Clears the pending lookup before the fields are filled. */
    abstract void clearTrackInfoFields();

    /** Called just before the dialog is marked as showing. */
    abstract void updateTrackInfoViews();

    /** Called before and after the fields are set; must not depend on them. */
    abstract void refreshTrackInfoLayout();
}
