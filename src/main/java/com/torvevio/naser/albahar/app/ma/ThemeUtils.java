/*
 * Static helpers that read values from themes. Each obtainStyledAttributes call is paired with
 * recycle, so its TypedArray is given back after one read.
 */
package com.torvevio.naser.albahar.app.ma;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups for the screen's colours.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute of the context points at, 0 when it has none.
     */
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();

        // With resolveRefs true, references are followed to the end. An attribute that holds a
        // literal colour still resolves but leaves resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /**
     * A theme made of the given style alone.
     */
    static Resources.Theme createTheme(Context context, int styleId) {
        // The new theme starts empty rather than from the context's own theme, so only the style's
        // attributes are set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's colorPrimary; black when it has none.
     */
    static int primaryColorOf(Resources.Theme theme) {
        // R.attr.colorPrimary is this app's attribute, not android.R.attr.colorPrimary.
        TypedArray a = theme.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The accent colour dimmed by the theme's disabledAlpha, for controls that are off. Example:
     * an opaque accent with disabledAlpha 0.4 gets alpha 102.
     */
    static int tintOf(Resources.Theme theme, int accentColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // A theme without disabledAlpha uses 0.5, so an opaque accent gets alpha round(127.5) =
        // 128.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The accent's own alpha is scaled, not replaced: a half-transparent accent (alpha 128) at
        // 0.5 gets 64.
        return Color.argb(Math.round(Color.alpha(accentColor) * alpha),
                Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
    }

    /**
     * The colour that a theme attribute of the context gives; Color.WHITE when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }
}
