/*
 * Resolves colours and resources from a theme for the player controls; a theme wrapper lets the
 * toolbar theme be queried the same way as the screen's.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screen's theme and of its toolbar theme, for the player controls.
 */
final class ThemeUtils {
    static int resolveColor(Context c, int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at another resource yields its
        // final value.
        c.getTheme().resolveAttribute(attr, value, true);
        // An attribute the theme does not set leaves data at its initial 0.
        return value.data;
    }

    // 0 when the theme does not set attr.
    static int resolveResourceId(Context c, int attr) {
        final TypedValue value = new TypedValue();
        return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themeFor(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    static int getActiveColor(Context themed) {
        final TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        final int color = a.getColor(0, Color.BLACK);
        // Recycled after reading, as TypedArray requires.
        a.recycle();
        return color;
    }

    // The active colour faded by the theme's disabledAlpha.
    static int getInactiveColor(Context themed, int active) {
        final TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled, e.g. an opaque 255 with disabledAlpha 0.5 gives 128 (127.5
        // rounded); a theme without disabledAlpha uses 0.5.
        return Color.argb(Math.round(Color.alpha(active) * alpha), Color.red(active), Color.green(active), Color.blue(active));
    }
}
