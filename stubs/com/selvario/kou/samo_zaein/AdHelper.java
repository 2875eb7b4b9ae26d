package com.selvario.kou.samo_zaein;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it loads and shows no ads, and leaves the ad
 * container as the layout made it.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Where the ad service would load a content ad into container.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Where the ad service would start over when a screen restarts.
     */
    public static void reset() {
    }
}
