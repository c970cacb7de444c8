package yo.wallpaper

internal class ApplyDisplayOptionsAction(private val engine: Wallpaper.WallpaperEngine) : () -> Unit {
    override fun invoke() {
        // Does nothing until the surface is ready, so the controller and renderer are never
        // touched early.
        if (!engine.surfaceReady || !engine.getView().screenCreated) return
        val rs = engine.getView().screen.landscapeController
        // The scroll offset is passed in directly as the landscape's pan.
        rs.setParallaxOffset(engine.getScrollOffset())
    }
}
