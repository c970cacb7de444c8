package yo.wallpaper

/**
 * The wallpaper settings as the app's own settings open them (with the "inApp" extra), declared
 * apart from the screen that the system's wallpaper picker opens, so each keeps its own task.
 */
class WallpaperSettingsActivityForApp : WallpaperSettingsActivity()
