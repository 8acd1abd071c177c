/*
 * Robolectric tests of how AspectRatioImageView measures itself. One reads the header from the
 * launched launcher screen. One builds the view from an attribute set in "height" mode around a
 * fixed-size ShapeDrawable. One sets a parent id that no ancestor carries. Each test measures the
 * view, or lets layout do it, and compares the sizes with numbers derived from the drawable's
 * proportions.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void launcherHeaderTakesItsHeightFromTheWidth() throws Exception {
        // The header's drawable is 360x120 and its mode is "width"; the height is rounded.
        final AspectRatioImageView header =
                (AspectRatioImageView) AppStart.launch().findViewById(R.id.launcher_header);

        // With a 3:1 drawable the height is a third of the width, rounded: a 1000 px width gives
        // 333.33, so 333.
        assertEquals(Math.round(header.getWidth() / 3f), header.getHeight());
    }

    @Test
    public void heightModeTakesTheWidthFromTheHeight() {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "height").build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);

        // The exact spec fixes the height at 200, and 600:400 is 1.5, so the width becomes 200 ×
        // 1.5 = 300, which fits under the AT_MOST limit of 1000.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aParentIdThatNoAncestorCarriesLeavesTheSizeAlone() throws Exception {
        final Activity launcher = AppStart.launch();
        final AspectRatioImageView view = new AspectRatioImageView(launcher, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentViewId, "@id/launcher_list").addAttribute(R.attr.widthRatio, "0.5").build());
        launcher.setContentView(view);

        // The walk up passes the window's root, whose parent is not a view.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));

        // The 0.5 width ratio is not applied, so the width stays the exact 200 it was given.
        assertEquals(200, view.getMeasuredWidth());
    }
}
