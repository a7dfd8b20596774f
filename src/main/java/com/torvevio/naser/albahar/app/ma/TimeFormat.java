/*
 * Formats playback positions for display.
 */
package com.torvevio.naser.albahar.app.ma;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, m:ss. Example: 61500 gives "1:01" and 3600000 gives
     * "60:00".
     */
    static String format(int millis) {
        // Integer division drops the remainder, so 1999 gives "0:01".
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
