/*
 * Concrete wallpaper view whose layout runs at render start. It stacks the optional inspector and
 * the landscape panel below the top margin and centers the selection indicator. It then sizes the
 * landscape view and decides whether the bottom is shifted and mirrored. That decision fixes the
 * bottom inset, the scroll offset and the margin reported to the context. Last, it toggles the top
 * cover, dark glass and performance monitor, schedules the main thread deferrer and requests a
 * render.
 */
package yo.wallpaper.view

import color.ColorTransform
import app.base2.DeviceProfile
import app.core.Log2
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.thread.ThreadControllerRegistry
import app.options.WallpaperOptions
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper

class WallpaperViewController(engine: Wallpaper.WallpaperEngine) : BaseWallpaperView(engine) {

    private lateinit var inspectorController: InspectorController

    /**
     * One dp scaled to pixels and truncated, so a dpiScale of 2.75 gives 2. The result is 0
     * whenever the stage is not interactive.
     */
    private fun getScaledHeightOffset(): Int {
        val density: Float = requireStage().uiManager.dpiScale
        val boulder = (1.0f * density).toInt()
        return if (!requireStage().isInteractive) 0 else boulder
    }

    override fun createInspector() {
        inspectorController = InspectorController(engine.glModel)
    }

    override fun onRenderStart() {
        if (!isInitialized()) return

        val stage = engine.view.stage

        // With d = 2 and topMargin 48, the margin panelX is 5 and panelY = 48 + 5 + 112.5 = 165.5.
        val d = stage.uiManager.dpiScale
        val panelX = 2.5f * d
        var panelY = topMargin + panelX + 56.25f * d

        val isInspectorVisible = WallpaperOptions.inspector.isVisible
        // The inspector background is created only the first time it is needed; afterwards only
        // its visibility is toggled.
        var inspector = inspectorController.background
        if (isInspectorVisible && inspector == null) {
            inspector = inspectorController.createBackground()
            hud.addChild(inspector)
        }
        if (inspector != null) {
            inspector.isVisible = isInspectorVisible
        }

        if (isInspectorVisible) {
            inspector!!.validate()
            inspector.x = panelX
            inspector.y = Math.floor(panelY.toDouble()).toFloat()
            inspector.setWidth(getWidth() - 2 * panelX)

            // Pushes the landscape panel below the inspector by the inspector's height plus one
            // margin.
            panelY += inspector.getHeight() + panelX
        }

        val landscapePanelView = landscapePanel
        landscapePanelView.x = ((getWidth() / 2f - landscapePanelView.getWidth() / 2f).toInt()).toFloat()
        landscapePanelView.y = panelY
        val indicator = selectionIndicator
        if ((indicator).isVisible) {
            indicator.validate()
            indicator.x = (Math.floor((getWidth() / 2f - indicator.getWidth() / 2f).toDouble()).toFloat())
            indicator.y = (Math.floor((getHeight() / 2f - indicator.getHeight() / 2f).toDouble()).toFloat())
        }

        val stageWidth = stage.width
        val h = stage.height
        // A zero-sized stage stops layout here. Panels are already placed, but the landscape,
        // covers and monitor are left unchanged.
        if (stageWidth == 0 || h == 0) {
            Log2.warning("WallpaperViewController.doLayout(), stage.width=$stageWidth, stage.height=$h")
            return
        }

        // The top cover is shown only for a dark status bar background without dark glass, sized
        // to the stage width and 82 dp tall.
        val cover = WallpaperOptions.isDarkStatusBarBackground && !WallpaperOptions.isDarkGlass
        val topCoverView = getTopCover()
        DisplayUtil.nest(this, topCoverView, cover)
        if (cover) {
            ColorTransform.setTint(topCoverView.requestColorTransform(), 0, 1.0f)
            topCoverView.updateColorTransform()
            topCoverView.setSize(stageWidth, (82 * d).toInt())
        }

        val landscape = getLandscape()

        // Shifting needs the option, an interactive stage and a landscape that is neither sky nor
        // ocean.
        val shift = ((WallpaperOptions.shift.isEnabled ) && requireStage().isInteractive) && !isSkyOrOcean(landscape)
        val landscapeView = engine.view.screen.landscapeController.nest

        bottomInset = 0

        landscapeView.setSize(stageWidth.toFloat(), h.toFloat())
        DisplayUtil.nest(landscapeLayer, mirror, shift)
        // Until the root view is preloaded, bottomInset stays 0 and no clipping or mirror
        // placement happens.
        if (landscape.getRootView().isPreloaded) {
            val content = landscapeView.landscape.getBottomY()
            val info = landscape.requireInfo()
            if (shift) {
                bottomInset = getScaledHeightOffset()
                // For village2 the inset is capped by the content that extends past the view
                // height.
                if ((info.id == "com.yowindow.village2")) {
                    bottomInset = Math.min((content - landscapeView.height).toInt(), bottomInset)
                }
            }
            // Ocean always takes the full overhang. For example, content bottom 2000 and view
            // height 1900 give an inset of 100.
            if (info.id == "com.yowindow.ocean") {
                bottomInset = (content - landscapeView.height).toInt()
            }
            landscapeView.clipRect = Rectangle(0f, 0f, landscapeView.width, content.toFloat())
            mirror.isVisible = shift
            if (shift) {
                mirror.x = 0f
                mirror.y = content.toFloat()
                // The mirror sits just below the content bottom and fills the inset strip.
                mirror.setSize(getWidth(), bottomInset.toFloat())
                mirror.setScale((landscapeView.height - bottomInset).toFloat())
            }
        }

        // Reports the inset plus 50 dp as the landscape context's bottom margin.
        val iconViewerOffsetY = bottomInset + d * 50
        getLandscapeContext().bottomMarginPx = iconViewerOffsetY
        // Scrolls the layer up by the inset, animated through setScrollOffset.
        setScrollOffset((-bottomInset).toFloat())
        // Dark glass is suppressed while paused even if the option is on.
        val darkGlassEnabled = WallpaperOptions.isDarkGlass && !paused
        if (darkGlassEnabled) {
            val darkGlass = getDarkGlass()
            darkGlass.setSize(stageWidth.toFloat(), h.toFloat())
            updateDarkGlassAlpha(darkGlass)
        }
        DisplayUtil.nest(this, darkGlass, darkGlassEnabled)

        val debugOptions: DebugOptions = DebugOptions
        val isNanoMonitorVisible = debugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        // The monitor is added once, then only shown or hidden, and is placed at the left edge at
        // half the stage height.
        if (isNanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            monitor.validate()
            monitor.x = 0.toFloat()
            monitor.y = (h.toFloat() / 2).toInt().toFloat()
        }

        ThreadControllerRegistry.mainThreadController.deferrer.scheduleApply();
        engine.glView.requestRender();
    }
}
