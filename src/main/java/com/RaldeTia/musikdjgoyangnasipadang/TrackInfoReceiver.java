/*
 * Callback that, once a lookup finishes, closes dialog 3, fills the owner's track info fields for
 * one item and shows dialog 2; title and description always come from the item.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class TrackInfoReceiver implements TrackInfoCallback {
  final TrackInfoHost owner;
  final AudioItem item;
  TrackInfoReceiver(TrackInfoHost audio, AudioItem audioItem) {
    owner=audio; item=audioItem;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfoFields();
    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoLayout();
    owner.showDialog(2);
  }
}
