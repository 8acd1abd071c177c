/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final AndromoActivity owner;
  TrackInfoErrorToast(AndromoActivity audio) {
    owner=audio;
  }
  @Override
  final public void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
