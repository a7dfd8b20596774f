/*
 * Gives each screen a shared lifecycle. onCreate lays out the content, installs the framework
 * Toolbar as the action bar when the screen enables it, and shows the up arrow for detail screens
 * or screens with a reachable parent. onPostCreate then tints the toolbar from the toolbar theme,
 * passes the colours to onToolbarSwatchReady and schedules onDelayedAdLoad a second later.
 * Subclasses supply the layout, flags and analytics names through abstract hooks, and onStart logs
 * the screen view. ParentNavigator is a helper a subclass can use to answer isParentReachable by
 * probing class names.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the app's screens: lays out the screen's content with the framework Toolbar as its
 * action bar, colours the toolbar from the toolbar theme and calls the screen's hooks.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether a screen has a parent to navigate up to.
     */
    static class ParentNavigator {

        /**
         * A parent is reachable when one of the screen's parent class names, other than its own,
         * names a class of the app. The navigation style does not change the answer.
         */
        boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            // Each entry is a simple class name that gets the app's package name as a prefix
            // below, so a null array, or one whose names resolve to no class, means there is no
            // parent.
            String[] classNames = activity.getParentClassNamesArray();

            if (classNames != null) {
                for (String className : classNames) {
                    String fullName = activity.getPackageName() + "." + className;

                    // The screen's own class is skipped, so a screen that lists itself gets no up
                    // arrow back to itself. The first other name that loads wins; for example,
                    // package com.a with ["Home"] checks com.a.Home.
                    if (!fullName.equals(activity.getClass().getName())) {
                        try {
                            Class.forName(fullName);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not a screen of this app
                        }
                    }
                }
            }

            return false;
        }
    }

    private static final String TAG = "AndromoActivity";

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        // The layout must be in place before the toolbar lookup below, which would otherwise find
        // nothing.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);

        // A layout without a toolbar view keeps whatever action bar the window theme gives, and a
        // disabled toolbar is hidden rather than removed.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }

        // This is read after setActionBar, so when the toolbar is enabled this is the toolbar's
        // action bar.
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Once the screen's own onCreate is done, colours the toolbar with the toolbar theme's primary
     * colour and hands it and the theme's accent colour to onToolbarSwatchReady; Color.WHITE
     * stands for a colour the theme does not give. The ads load a second later.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int swatchColor = Color.WHITE;
        int res = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (res != 0) {
            swatchColor = ThemeUtils.primaryColorOf(ThemeUtils.createTheme(this, res));
        }

        View toolbar = findViewById(R.id.toolbar);

        // White doubles as the "no colour" marker, so a theme whose primary colour is itself white
        // leaves the toolbar and status bar as laid out.
        if (toolbar != null && swatchColor != Color.WHITE) {
            toolbar.setBackgroundColor(swatchColor);

            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(swatchColor);
            }
        }

        onToolbarSwatchReady(swatchColor, ThemeUtils.resolveColor(this, android.R.attr.colorAccent));

        // Posting to the decor view runs the ad hook on the main thread 1000 ms later.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, 1000);
    }

    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
    }

    /** Called a second after the screen is created, for ads that wait for the content. */
    public void onDelayedAdLoad() {
    }

    /** Logs the screen view that an analytics service would record. */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
    }

    /**
     * Finishes a screen's menu. tintIcons asks for icons in the toolbar title's colour; this app's
     * screen passes false and its icons keep their own colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // The inflater and tintIcons are not used here; only the default menu handling runs.
        return super.onCreateOptionsMenu(menu);
    }

    /** The toolbar's up button goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to the screen below in the back stack instead of starting the
            // parent class anew.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
