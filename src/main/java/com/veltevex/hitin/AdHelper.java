package com.veltevex.hitin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reachable here, so the ad slot stays empty and
 * hidden. It keeps the calls the player screen makes.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(LinearLayout.GONE);
        }
    }

    public static void reset() {
    }
}
