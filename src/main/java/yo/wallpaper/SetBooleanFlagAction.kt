/*
 * Passes its flag to the engine screen's setLocked, doing nothing once the engine is destroyed.
 */
package yo.wallpaper

internal class SetBooleanFlagAction(
    private val engine: Wallpaper.WallpaperEngine,
    private val flag: Boolean
) : () -> Unit {
    override fun invoke() {
        if (engine.isDestroyed) return
        engine.getView().screen.setLocked(flag)
    }
}
