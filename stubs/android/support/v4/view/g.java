package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat under the shrunk name "g" that the screens
 * call: a collapses and b expands the item's action view (the refresh item's progress view).
 */
public final class g {

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
