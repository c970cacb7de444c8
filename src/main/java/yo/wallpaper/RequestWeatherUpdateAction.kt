/*
 * Forwards the GL-surface-created notice to the engine's preload task unless the engine is
 * destroyed.
 */
package yo.wallpaper

internal class RequestWeatherUpdateAction(private val engine: Wallpaper.WallpaperEngine) : () -> Unit {
    override fun invoke() {
        if (engine.isDestroyed) return
        checkNotNull(engine.preloadTask).onGlSurfaceCreated()
    }
}
