package android.app.wallpaper;

/**
 * Test-classpath stand-in for an API 36 class. Robolectric 4.18.1's ShadowWallpaperManager names
 * it in method signatures, and SDK 35's android-all lacks it, so without this class the first use
 * of WallpaperManager (DeviceUtil, setStream) fails with NoClassDefFoundError in every sandbox.
 * Nothing creates or reads it on SDK 35.
 */
public final class WallpaperDescription {
}
