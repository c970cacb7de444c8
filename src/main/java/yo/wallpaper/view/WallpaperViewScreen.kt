/*
 * Lays out the wallpaper screen each time a render starts, then asks the surface for the next
 * frame. A running vertical cursor stacks the optional inspector and the landscape panel, while
 * the selection indicator is centred. Once the stage has a size, it sets the status bar cover, the
 * landscape view's size and clip, the mirror strip below the landscape, the scroll offset, the
 * dark glass and the debug nano monitor. The bottom inset computed here feeds the mirror, the
 * landscape's bottom margin and the scroll offset.
 */
package yo.wallpaper.view

import app.base2.DeviceProfile
import app.options.WallpaperOptions
import color.ColorTransform
import kotlin.math.floor
import kotlin.math.min
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.thread.ThreadControllerRegistry
import v4.Logger
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper

class WallpaperViewScreen(engine: Wallpaper.WallpaperEngine) : BaseWallpaperView(engine) {

    private fun computeTopInset(): Int {
        // Truncated to an int and zero while paused; for example dpiScale 3 gives 2.25, which
        // becomes 2.
        var inset = (0.75f * requireStage().uiManager.dpiScale).toInt()
        if (paused) inset = 0
        return inset
    }

    private lateinit var inspectorController: InspectorController
    override fun createInspector() {
        inspectorController = InspectorController(engine.glModel)
    }

    override fun onRenderStart() {
        // No layout happens before the screen is initialized.
        if (!this.isInitialized()) return
        val stage = engine.view.stage
        val s = stage.uiManager.scale
        // y is a cursor: the inspector, if visible, sits at the right margin from y, and the
        // landscape panel goes below it after a gap.
        var y = 90.0f * s
        val margin = 10.0f * s
        val gap = 2.5f * s

        val inspectorVisible = WallpaperOptions.inspector.isVisible
        var inspector = inspectorController.background
        // The inspector background is built the first time it is shown, and is later hidden rather
        // than removed.
        if (inspectorVisible && inspector == null) {
            inspector = inspectorController.createBackground()
            hud.addChild(inspector)
        }
        inspector?.isVisible = inspectorVisible
        if (inspectorVisible) {
            inspector!!.validate()
            inspector.x = floor(width - margin - inspector.width).toFloat()
            inspector.y = floor(y).toFloat()
            y = y + inspector.height + gap
        }

        val indicator = landscapePanel
        indicator.validate()
        // Centred and truncated to whole pixels; for example width 1080 and panel width 300 give x
        // 390.
        indicator.x = (width / 2.0f - indicator.width / 2.0f).toInt().toFloat()
        indicator.y = y

        val selectionIndicator = selectionIndicator
        if (selectionIndicator.isVisible) {
            selectionIndicator.validate()
            selectionIndicator.x = floor((width / 2 - selectionIndicator.width / 2).toFloat()).toFloat()
            selectionIndicator.y = floor((height / 2 - selectionIndicator.height / 2).toFloat()).toFloat()
        }

        val view = engine.view
        val stageWidth = stage.width
        val stageHeight = stage.height
        // On a zero-sized stage the HUD items are already placed, but the rest of the layout is
        // skipped.
        if (stageWidth == 0 || stageHeight == 0) {
            Logger.log("WallpaperViewController.doLayout(), stage.width=$stageWidth, stage.height=$stageHeight")
            return
        }
        val isDark = WallpaperOptions.isDarkStatusBarBackground && !WallpaperOptions.isDarkGlass
        DisplayUtil.nest(this, getTopCover(), isDark)
        // The top cover is tinted and sized only for a dark status bar background without dark
        // glass.
        if (isDark) {
            ColorTransform.setTint(getTopCover().requestColorTransform(), 0, 1.0f)
            getTopCover().updateColorTransform()
            getTopCover().setSize(stageWidth, (82.0f * s).toInt())
        }
        val controller = view.screen.landscapeController
        val landscapeView = controller.nest
        landscapeView.setSize(stageWidth.toFloat(), stageHeight.toFloat())
        val landscape = landscapeView.landscape
        var isMirrorEnabled = WallpaperOptions.shift.isEnabled
        // The shift option turns the mirror on, except for landscapes that isSkyOrOcean reports.
        if (isMirrorEnabled) {
            val isSkyOrOcean = isSkyOrOcean(landscape)
            if (isSkyOrOcean) {
                isMirrorEnabled = false
            }
        }
        DisplayUtil.nest(landscapeLayer, mirror, isMirrorEnabled)
        val rootView = landscape.getRootView()
        // Until the root view is preloaded, the clip and mirror are left alone, and bottomInset
        // keeps its previous value.
        if (rootView.isPreloaded) {
            val bottomY = landscapeView.landscape.getBottomY().toFloat()
            if (isMirrorEnabled) {
                bottomInset = computeTopInset()
                val inset = bottomInset
                // the village2 landscape keeps the inset within the space below its view
                if (landscape.requireInfo().id == "com.yowindow.village2") {
                    // Capped at the gap between bottomY and the view height; for example bottomY
                    // 1992, height 1990 and inset 3 give 2.
                    bottomInset = min((bottomY - landscapeView.height).toInt(), inset)
                }
            }
            // The landscape is clipped at bottomY, and the mirror strip starts right on that line
            // with height bottomInset.
            landscapeView.clipRect = Rectangle(0f, 0f, landscapeView.width, bottomY)
            mirror.isVisible = isMirrorEnabled
            if (isMirrorEnabled) {
                mirror.x = 0f
                mirror.y = bottomY
                mirror.setSize(width, bottomInset.toFloat())
                mirror.setScale(landscapeView.height - bottomInset)
            }
        }

        // For example bottomInset 2 and scale 2 give a bottom margin of 102 px.
        val canvasOffsetY = bottomInset + 50.0f * s
        val landscapeViewContext = landscapeView.context
        landscapeViewContext.bottomMarginPx = canvasOffsetY
        // The scene is offset by minus bottomInset, and not at all while paused.
        setScrollOffset(if (paused) 0.0f else -bottomInset.toFloat())
        val isDarkGlass = WallpaperOptions.isDarkGlass && !paused
        // Dark glass is sized to the stage and its alpha refreshed only when enabled and not
        // paused.
        if (isDarkGlass) {
            val darkGlass = getDarkGlass()
            darkGlass.setSize(stageWidth.toFloat(), stageHeight.toFloat())
            updateDarkGlassAlpha(darkGlass)
        }
        DisplayUtil.nest(landscapeLayer, darkGlass, isDarkGlass)

        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        // The nano monitor is added the first time it is shown, then only toggled; it sits at the
        // left edge, halfway down the stage.
        if (isNanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            nanoMonitor.x = 0.0f
            nanoMonitor.y = (stageHeight / 2.0f).toInt().toFloat()
        }
        val renderController = ThreadControllerRegistry.requireCurrentController()

        // Flushes the current thread's controller before requesting another frame from the surface
        // view.
        renderController.flush()
        engine.getSurfaceView().requestRender()
    }
}
