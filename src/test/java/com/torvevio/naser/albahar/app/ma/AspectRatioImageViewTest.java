/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each test builds the view from
 * attributes as inflation would and gives it a drawable of known intrinsic size. It then measures
 * the view with the same size in both specs and compares the result written as "WxH".
 */
package com.torvevio.naser.albahar.app.ma;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The view as inflation creates it with these attributes, showing an image of that intrinsic size. */
    private AspectRatioImageView view(String adjust, int imageWidth, int imageHeight, AttributeSetBuilder attrs) {
        // The adjust attribute is added to the builder the caller passes, so callers can add other
        // attributes first.
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.addAttribute(R.attr.adjust, adjust).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        return view;
    }

    private static String measure(View view, int widthMode, int heightMode, int size) {
        view.measure(MeasureSpec.makeMeasureSpec(size, widthMode), MeasureSpec.makeMeasureSpec(size, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitsTheImageInsideTheSpaceWhenBothSidesAdjust() {
        AspectRatioImageView view = view("height|width", 100, 200, Robolectric.buildAttributeSet());

        // Both sides are at most 300, so the 100x200 image scales by the smaller factor, 300/200 =
        // 1.5, giving 150x300.
        assertEquals("150x300", measure(view, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST, 300));
    }

    @Test
    public void adjustsOneSideCapsToTheAncestorAndLeavesImagesWithoutSizeAlone() {
        // Width is fixed at 300 and height is free, so the 2:1 image gets height 300 * 100 / 200 =
        // 150.
        assertEquals("300x150", measure(view("height", 200, 100, Robolectric.buildAttributeSet()),
                MeasureSpec.EXACTLY, MeasureSpec.UNSPECIFIED, 300));
        // The mirror case: height fixed at 300 gives width 300 * 100 / 200 = 150.
        assertEquals("150x300", measure(view("width", 100, 200, Robolectric.buildAttributeSet()),
                MeasureSpec.UNSPECIFIED, MeasureSpec.EXACTLY, 300));

        // Half the named ancestor's 400 less 20 of padding leaves 180 for the image's width.
        AspectRatioImageView capped = view("height|width", 100, 100, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"));
        capped.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(context);
        FrameLayout parent = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        ancestor.addView(parent);
        parent.addView(capped);
        // The 180 image width plus 20 of padding gives 200. The square image is 180 high with no
        // vertical padding, so the view is 180 high even though exactly 600 was offered.
        assertEquals("200x180", measure(capped, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY, 600));

        // A drawable with no intrinsic size is measured as a plain ImageView measures it.
        AspectRatioImageView plain = view("height|width", 1, 1, Robolectric.buildAttributeSet());
        // ColorDrawable has no intrinsic size, and ImageView measures a drawable without one as 1
        // by 1.
        plain.setImageDrawable(new ColorDrawable(Color.RED));
        assertEquals("1x1", measure(plain, MeasureSpec.AT_MOST, MeasureSpec.AT_MOST, 300));
    }
}
