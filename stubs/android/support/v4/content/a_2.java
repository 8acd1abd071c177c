package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat under the shrunk name "a_2" that a screen calls.
 */
public final class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
