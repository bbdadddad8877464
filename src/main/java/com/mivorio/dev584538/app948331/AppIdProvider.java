package com.mivorio.dev584538.app948331;

import android.content.Context;

/**
 * The app's numeric id, kept as the integer resource {@code app_id}.
 */
final class AppIdProvider {
    private AppIdProvider() {
    }

    static int getAppId(Context context) {
        return context.getResources().getInteger(R.integer.app_id);
    }
}
