package com.mivorio.dev584538.app948331;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
final class DeviceUtil {
    private DeviceUtil() {
    }

    /**
     * True when this device has no wallpaper (API 23+) or its user may not change it (API 24+),
     * so the wallpaper actions should not be offered.
     */
    static boolean isWallpaperRestricted() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return false; // Not started yet: nothing says the wallpaper is restricted.
        }
        WallpaperManager manager = WallpaperManager.getInstance(context);
        if (manager == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isWallpaperSupported()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.isSetWallpaperAllowed();
    }
}
