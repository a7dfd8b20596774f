/*
 * Repeats an action at a fixed interval: after each run the wrapping runnable posts itself to
 * handler again, so one post starts a chain that lasts as long as scheduled stays true.
 */
package com.torvevio.naser.albahar.app.ma;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while scheduled is true. The caller posts
 * runnable once and sets scheduled; clearing scheduled and removing the callbacks stops it.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean scheduled;
    final Runnable runnable;

    Blinker(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                action.run();

                // scheduled is read after the action runs, so an action that clears it ends the
                // chain with that same run.
                if (scheduled) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
