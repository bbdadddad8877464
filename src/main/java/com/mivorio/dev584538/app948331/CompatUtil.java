package com.mivorio.dev584538.app948331;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Which of the system's wallpaper screens this device offers.
 */
final class CompatUtil {
    private CompatUtil() {
    }

    /** True when some app takes an image through ACTION_ATTACH_DATA (the "Set as" chooser). */
    static boolean hasChooserSupport() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setType("image/*");
        return resolves(intent);
    }

    /** True when a system screen for picking the wallpaper (ACTION_SET_WALLPAPER) exists. */
    static boolean hasFallbackHandler() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /** Opens the system's wallpaper picker; call only when {@link #hasFallbackHandler()} is true. */
    static void handleFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        Context context = MivorioApplication.getAppContext();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }
}
