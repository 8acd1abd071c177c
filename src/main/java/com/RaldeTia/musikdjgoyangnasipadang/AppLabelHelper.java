/*
 * Gives the app's name: the label's resource id is read from the application info, and getString
 * then turns that id into text.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;

/**
 * The app's name for the "listening to" texts.
 */
final class AppLabelHelper {
    // The manifest's android:label, a string resource.
    static int getAppLabelId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    static String getAppLabel(Context c, int labelId) {
        return c.getString(labelId);
    }
}
