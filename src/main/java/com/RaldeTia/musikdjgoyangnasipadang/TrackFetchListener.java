/*
 * Takes the result of a metadata download for one audio item: a result goes to the owner for
 * display, and errors -3 and -1 keep the returned HTML on it.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class TrackFetchListener implements PlaylistCallbacks.DownloadListener {
  final Audio286207 owner;
  final AudioItem item;
  TrackFetchListener(Audio286207 audio, AudioItem audioItem){
    owner=audio; item=audioItem;
  }
  @Override
  public final void onResult(TrackMetadata result) {
    owner.showTrackInfo(item, result);
  }
  @Override
  public final void onError(String html, int errorCode) {
    // Any other error code is ignored and leaves lastBadHtml unchanged.
    switch (errorCode) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;
    }
  }
}
