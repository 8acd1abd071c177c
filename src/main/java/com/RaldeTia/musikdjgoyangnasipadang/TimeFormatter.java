/*
 * Turns milliseconds into minutes and seconds text, dropping any fraction of a second, so 1999
 * gives "0:01".
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import java.util.Locale;

/**
 * Formats playback times for the time texts.
 */
final class TimeFormatter {
    // "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15".
    static String format(int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
