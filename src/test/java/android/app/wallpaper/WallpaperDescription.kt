package android.app.wallpaper

/**
 * Robolectric 4.18's WallpaperManager shadow names this API 36 class in its method signatures, and
 * the SDK 35 android-all jar lacks it, so WallpaperManager can't load without it on the class path.
 */
class WallpaperDescription
