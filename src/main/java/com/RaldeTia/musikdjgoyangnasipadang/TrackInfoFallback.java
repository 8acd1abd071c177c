/*
 * Runnable that closes dialog 3, resets the owner's track info fields, fills them with only this
 * item's title and description, blanks the other four, updates the views and shows dialog 2.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class TrackInfoFallback implements Runnable {
  final Audio286207 owner;
  final AudioItem item;
  TrackInfoFallback(Audio286207 audio, AudioItem audioItem) {
    owner=audio; item=audioItem;
  }
  @Override
  final public void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoFields();
    owner.refreshTrackInfoLayout();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
