package com.mivorio.dev584538.app948331;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens from one place.
 */
final class Navigator {
    private Navigator() {
    }

    static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
