package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;

/**
 * The app's name for the "listening to" texts.
 */
final class AppLabelHelper {
    // -1 when the manifest gives no label resource.
    static int getAppLabelId(Context c) {
        final int labelId = c.getApplicationInfo().labelRes;
        return labelId != 0 ? labelId : -1;
    }

    static String getAppLabel(Context c, int labelId) {
        return labelId != -1 ? c.getString(labelId) : c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
