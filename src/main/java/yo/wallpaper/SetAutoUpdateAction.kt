/*
 * Sets auto-update on the location's current weather from the engine's aggressive-download flag
 * and marks its updater as background, unless the engine is destroyed.
 */
package yo.wallpaper

import yo.lib.mp.model.location.weather.LocationWeather

internal class SetAutoUpdateAction(private val engine: Wallpaper.WallpaperEngine, private val weather: LocationWeather) : () -> Unit {
    override fun invoke() {
        if (engine.isDestroyed) return

        val current = weather.current
        current.setAutoUpdate(engine.isAggressiveDownload)
        current.autoUpdater.background = true
    }
}
