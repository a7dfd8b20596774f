package com.torvevio.naser.albahar.app.ma;

/**
 * The styleable attribute arrays of the app's own views.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class StyleableAttrs {

        /** 0 adjust mode flags, 1 height ratio, 2 parent view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttrs() {
        }
    }
}
