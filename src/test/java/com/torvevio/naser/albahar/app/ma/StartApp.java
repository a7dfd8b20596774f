/*
 * Relies on Host.open returning the activity already laid out, so the decor view has a size before
 * the bitmap is made. NATIVE graphics mode makes the draw call fill real pixels. The same view
 * tree is then printed depth first.
 */
package com.torvevio.naser.albahar.app.ma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: launches the app's launcher screen in its host, lays it out, writes it to
 * target/audio-screen.png and prints what it shows. Not one of the tests; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Audio247976 activity = new Host().open();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this fails if the window was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        // FileOutputStream throws if the target folder is missing from the working directory. PNG
        // is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/audio-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + activity.getActionBar().getTitle());
        print(root);
        System.out.println("Written: target/audio-screen.png");
    }

    /**
     * Prints each visible view's text, or its content description when it has no text. The early
     * return comes before the child loop, so an invisible or gone view hides its whole subtree. A
     * TextView with empty text falls back to its content description, and a view with neither
     * prints nothing, but its children are still visited.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
