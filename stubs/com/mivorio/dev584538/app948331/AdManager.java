/*
 * Stand-in for the ad service the app was built with: it is not part of this project, and this
 * plain stand-in shows no ad.
 */
package com.mivorio.dev584538.app948331;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }
}
