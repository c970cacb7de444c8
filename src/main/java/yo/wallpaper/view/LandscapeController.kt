/*
 * Connects the landscape to the live wallpaper engine. It forwards the landscape's wallpaper
 * colors to the engine on the main thread, and it pans the scene horizontally from the launcher
 * scroll offset. On attach it pushes the current colors once and then subscribes to color changes.
 * When the landscape is replaced, it unsubscribes from the old one. The scroll offset is stored by
 * setParallaxOffset and reapplied both there and in onPrepare.
 */
package yo.wallpaper.view

import android.app.WallpaperColors
import android.os.Build
import landscape.LandscapeContext
import landscape2.BaseLandscapeController
import landscape2.Landscape
import landscape2.LandscapeView2
import app.core.Clock
import app.core.Log2
import rs.lib.mp.task.Task2
import app.options.WallpaperOptions
import parallax.LandscapePresenter
import yo.wallpaper.Wallpaper

class LandscapeController(
    private val engine: Wallpaper.WallpaperEngine,
    host: LandscapeView2,
    context: LandscapeContext
) : BaseLandscapeController(host, context) {

    private var parallaxOffset = 0f

    private fun onLandscapeWallpaperColorsChange(colors: WallpaperColors?) {
        Clock.getMainThread().post() {
            // WallpaperColors API is available at API 27+ apparently so when used must be invoked from the API 27 guard.
            if (Build.VERSION.SDK_INT >= 27) {
                engine.setColors(colors)
                Log2.i("wallpaperColors changing...\n" + colors.toString())
                engine.notifyColorsChanged()
            }
        }
    }

    /**
     * The pivot is the first orientation pivot coordinate scaled into 0..1 of the scene width, or
     * 0.5 without orientation info. The base is that pivot when centered, else 0. The pan is base
     * + offset·(1 − base), with the offset ignored when locked. Example: pivot 0.4, centered,
     * offset 0.5 gives 0.4 + 0.5·0.6 = 0.7. A render is requested even when the landscape is
     * inactive and no pan was set.
     */
    private fun applyParallaxOffset() {
        val landscape: Landscape = nest.landscape
        val info = landscape.requireInfo()
        val scale = landscape.scene.getScaleFactor()
        val orientationInfo = info.manifest.getOrientationInfo(1)
        val center = if (orientationInfo != null) orientationInfo.pivot.toArray()[0] * scale / landscape.getSceneWidth() else 0.5.toFloat()
        val height = if (WallpaperOptions.isCentered) center else 0.toFloat()
        val off = height + (if (!WallpaperOptions.isLock) parallaxOffset else 0.toFloat()) * (1 - height)

        if (landscape.isActive()) {
            landscape.scene.setPanRatioX(off)
        }
        engine.glView.requestRender()
    }

    fun setParallaxOffset(offset: Float) {
        parallaxOffset = offset
        applyParallaxOffset()
    }

    override fun start(landscape: Landscape) {
        super.start(landscape)
        nest.name = "Wallpaper"
    }

    override fun onLandscapeChanged(oldLandscape: Landscape) {
        oldLandscape.wallpaperColorHolder.changeEvent.unsubscribe(this::onLandscapeWallpaperColorsChange)
    }

    override fun onLandscapeAttached(landscape: Landscape) {
        // The colors are read before subscribing and pushed once, so the engine has the current
        // colors without waiting for a change.
        val colors = landscape.wallpaperColorHolder.colors
        landscape.wallpaperColorHolder.changeEvent.subscribe(this::onLandscapeWallpaperColorsChange)
        Clock.getMainThread().post() {
            // WallpaperColors API is available at API 27+ apparently so when used must be invoked from the API 27 guard.
            if (Build.VERSION.SDK_INT >= 27) {
                engine.setColors(colors)
                Log2.i("wallpaperColors changing...\n" + colors.toString())
                engine.notifyColorsChanged()
            }
        }
        // Reapplies the engine's current scroll so a newly attached landscape starts at the right
        // pan.
        setParallaxOffset(engine.scrollOffset)
    }

    override fun onPrepare() {
        // The option is read on the calling thread; the context update and pan then run on the
        // nest's thread controller.
        val parallaxEnabled = WallpaperOptions.parallax.isEnabled
        nest.threadController.submit {
                nest.context.setParallaxEnabled(parallaxEnabled)
                applyParallaxOffset()
        }
    }

    override fun getPresenter(): LandscapePresenter? {
        // No tilt presenter: the wallpaper pans with the launcher's scroll (setParallaxOffset).
        return null
    }

}
