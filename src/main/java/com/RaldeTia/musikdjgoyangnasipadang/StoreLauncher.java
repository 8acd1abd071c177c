/*
 * Handles app store links: the store-build checks always answer false, extractPackageName pulls
 * the id parameter out of a market sublink, and openMarketLink tries a store app before falling
 * back to a web link.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market238729. This build is for Google Play, so the Amazon and third-store
 * branches are not taken.
 */
final class StoreLauncher {

    static boolean isAmazonBuild() {
        return false;
    }

    static boolean isOtherStoreBuild() {
        return false;
    }

    /** "details?id=com.x&hl=en" gives "com.x"; "" when the sublink names no package. */
    static String extractPackageName(String sublink) {
        // Prefixing the scheme makes the sublink parse as a hierarchical URI, so getQueryParameter
        // can read id.
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** No third store is configured, so there is no link to open. */
    static String getStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the store app's link, or the web link when no app handles it. */
    static void openMarketLink(Context context, String marketUri, String webUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));

        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reuses the same intent and flags with the web URI; if nothing handles that either,
            // the exception reaches the caller.
            context.startActivity(intent.setData(Uri.parse(webUri)));
        }
    }
}
