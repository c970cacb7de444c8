/*
 * Applies a new renderer scale, then invalidates layout and drawing and requests a frame so the
 * scale shows.
 */
package yo.wallpaper

import app.core.DebugFlags

internal class SetRendererScaleAction(
    private val engine: Wallpaper.WallpaperEngine,
    private val scale: Float
) : () -> Unit {
    override fun invoke() {
        // In debug builds a destroyed engine or missing GL surface throws; otherwise, and whenever
        // content is not initialized, the call returns quietly.
        if (engine.isDestroyed) {
            if (DebugFlags.debug) {
                throw RuntimeException("isDestroyed=true")
            }
            return
        }
        if (!engine.glSurfaceCreated) {
            if (DebugFlags.debug) {
                throw RuntimeException("view is not created")
            }
            return
        }
        if (!engine.isContentInitialized) return
        engine.getView().renderer.scale = scale
        engine.getView().screen.invalidateLayout()
        engine.getView().screen.invalidate()
        engine.getGlSurfaceView().requestRender()
    }
}
