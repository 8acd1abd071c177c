/*
 * Names the only kind of player the app has: a stream player.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

enum PlayerType {
    STREAM
}
