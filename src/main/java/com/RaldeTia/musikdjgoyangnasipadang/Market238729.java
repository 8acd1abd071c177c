/*
 * Opens a store page for the sublink in string resources. Amazon builds get Amazon app and web
 * links built from the extracted package name. Other store builds use StoreLauncher.getStoreLink.
 * All remaining builds get a Google Play market link with a web fallback.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;
import android.widget.Toast;

 public class Market238729 {

     public void runIntent(Context context) {
         Context applicationContext = context.getApplicationContext();
         String sublink = applicationContext.getResources().getString(R.string.Market238729_sublink);
         if (StoreLauncher.isAmazonBuild()) {
             String packageName = StoreLauncher.extractPackageName(sublink);
             // An empty package name means none could be extracted, so a toast replaces the
             // launch.
             if (packageName.length() > 0) {
                 StoreLauncher.openMarketLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
             } else {
                 Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
             }
         } else if (StoreLauncher.isOtherStoreBuild()) {
             String linkURI = StoreLauncher.getStoreLink(context, sublink);
             // A null or empty link opens nothing and shows no message.
             if (linkURI != null && !linkURI.equals("") ) {
                 StoreLauncher.openMarketLink(context, linkURI, linkURI);
             }
         } else {
             String linkURI = "market://" + sublink;
             String webLinkURI;
             if (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) {
                 if (sublink.startsWith("dev?")) {
                     webLinkURI = "https://play.google.com/store/apps/" + sublink;
                 } else {
                     webLinkURI = "http://play.google.com/store/" + sublink;
                 }
             } else {
                 webLinkURI = "http://play.google.com/store/apps/" + sublink;
             }
             StoreLauncher.openMarketLink(context, linkURI, webLinkURI);
         }
     }

}
