/*
 * Stand-in for android.support.v4.view.g, a shrunk name of the support library's menu item helper
 * that no served package holds. It shows and hides an indeterminate progress in place of a menu
 * item through the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Hides the progress, giving the item its icon or title back. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows an indeterminate progress in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(com.torvevio.naser.albahar.app.ma.R.layout.refresh_progress);
    }
}
