/*
 * Robolectric test that builds an AspectRatioImageView from an attribute set and places it in a
 * FrameLayout carrying the id that its parentId attribute names. It measures that layout at
 * exactly 1000x800 and checks the measured size for one aspect flag and for both flags together.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Lays out a 200x100 image inside a 1000x800 ancestor whose width is limited by widthRatio 0.5. */
    private static View measure(String aspectMode) {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout ancestor = new FrameLayout(context);
        // The id must match the parentId attribute, which is how the view finds the ancestor whose
        // size bounds it.
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, aspectMode)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/contentAdLayout")
                .build());
        ShapeDrawable image = new ShapeDrawable();
        // The 200x100 drawable sets the 2:1 ratio; its absolute size does not appear in any
        // expected value.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // A MATCH_PARENT width makes the child's width spec exactly 1000, while WRAP_CONTENT lets
        // the view choose its own height.
        ancestor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring the ancestor with exact specs runs the child's onMeasure; no layout pass is
        // needed to read the measured sizes.
        ancestor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void sizesFromAspectRatioHeldToAncestor() {
        // Height from the width that the ancestor allows (1000 * 0.5), the width spec kept.
        View heightFromWidth = measure("widthFromAspect");
        assertEquals(1000, heightFromWidth.getMeasuredWidth());
        assertEquals(250, heightFromWidth.getMeasuredHeight());
        // Both flags: scaled to fit the allowed 500x800, keeping 2:1.
        View fit = measure("widthFromAspect|heightFromAspect");
        assertEquals(500, fit.getMeasuredWidth());
        // The width is the binding limit: 500 / 2 = 250 fits under the 800 allowed height, so
        // 500x250 results.
        assertEquals(250, fit.getMeasuredHeight());
    }
}
