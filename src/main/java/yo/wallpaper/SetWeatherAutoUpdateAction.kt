package yo.wallpaper

/**
 * Applies the engine's auto-update setting to the current weather of the model's location
 */
internal class SetWeatherAutoUpdateAction(private val engine: Wallpaper.WallpaperEngine) : () -> Unit {
    override fun invoke() {
        // Both guards must pass; the weather comes from the model, which only exists once content
        // is initialized.
        if (!engine.isContentInitialized) return
        if (engine.isDestroyed) return
        val weather = engine.getGlModel().location.weather
        weather.current.setAutoUpdate(engine.isAggressiveDownload)
    }
}
