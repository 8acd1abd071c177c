package com.RaldeTia.musikdjgoyangnasipadang;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio286208 owner;
    final AudioItem item;
    
    TrackInfoReceiver(Audio286208 puter, AudioItem track) {
        owner = puter;
        item = track;
    }
    @Override
    public final void onTrackInfo(TrackInfo clues) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new info.
        owner.removeDialog(3);
        Audio286208.resetTrackInfoState(owner);

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. Title and
        // description always come from the track.
        if (clues != null) {
            owner.trackInfoArtist = clues.artist;
            owner.trackInfoAlbum = clues.album;
            owner.trackInfoYear = clues.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio286208.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio286208.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
