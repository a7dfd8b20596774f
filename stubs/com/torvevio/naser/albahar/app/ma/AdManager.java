/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and only lets the app's
 * calls run.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the given layout; the stand-in leaves the layout empty. */
    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume paused ads. */
    static void resume() {
    }
}
