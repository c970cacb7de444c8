package yo.wallpaper

internal class ApplyDisplayOptionsAction(private val engine: Wallpaper.WallpaperEngine) : () -> Unit {
    override fun invoke() {
        // Does nothing until the surface is ready, so the controller and renderer are never
        // touched early.
        if (!engine.surfaceReady) return
        val rs = engine.getView().getController()
        // The scroll offset is passed in directly as the renderer scale.
        rs.getRenderer().setScale(engine.getScrollOffset())
    }
}
