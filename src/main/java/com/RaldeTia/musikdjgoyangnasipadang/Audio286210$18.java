package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286210$18 implements Runnable {

final Audio286210 outer;
final AudioItem paramAudioItem;

Audio286210$18(final Audio286210 outer, final AudioItem audioItem) {
        super();
        this.outer = outer;
        this.paramAudioItem = audioItem;
}

/**
 * Fallback that shows only the title and description. Every other field is blanked so nothing from
 * an earlier track remains when dialog 2 is shown.
 */
@Override
public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        outer.refreshTrackInfoLayout();
        outer.trackInfoTitle = paramAudioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = paramAudioItem.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
}

}
