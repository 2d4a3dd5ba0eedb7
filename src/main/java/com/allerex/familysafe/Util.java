/*
 * Decides from the package name whether the installed build shows ads, and when it does, places a
 * banner in the activity's ad container and requests an ad for it; getAdMobAd checks isFree first.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Util {
    public static String getAdString(String url) {
        if (url != null) {
            // Each space becomes '+', so "red car" gives "red+car".
            return url.replace(" ", "+");
        }
        return null;
    }

    public static boolean isFree(Context context) {
        // Any package name containing "noads" counts as ad-free, so no banner is placed.
        if (context.getPackageName().contains("noads")) {
            return false;
        }
        return true;
    }

    /**
     * Fetch an ad
     */
    public static void getAdMobAd(Activity context) {
        if (isFree(context)) {
            // Create an ad.
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(context.getString(R.string.admob_id));

            // Add the AdView to the view hierarchy.
            LinearLayout layout = (LinearLayout) context.findViewById(R.id.ad);

            // Clearing first keeps repeated calls from stacking banners.
            layout.removeAllViews();
            layout.addView(adView);

            // Initiate a generic request to load it with an ad.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("039505392169fa16")
                    .build();

            adView.loadAd(adRequest);
        }
    }
}
