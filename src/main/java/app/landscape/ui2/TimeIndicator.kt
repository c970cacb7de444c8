/*
 * Wraps a TimeLabel for a Moment in a skinned container and sizes its width from density scale,
 * 12- or 24-hour format and device class. The width is computed when the indicator reaches the
 * stage. When DebugFlags is enabled, it is also recomputed after each time-format change through a
 * callback posted on threadController. setAltExpandMark stores an alternative skin that selectSkin
 * returns only when useAltMark is true.
 */
package app.landscape.ui2

import app.core.DebugFlags
import app.flags.AppBuildInfo
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.SkinnedContainer
import app.time.TimeFormatHolder
import kotlin.math.ceil

class TimeIndicator(moment: Moment) : SkinnedContainer(TimeLabel(moment)) {
    private var useAltMark = false
    private var altExpandMark: DisplayObjectContainer? = null

    init {
        name = "timeIndicator"
        setConsumesMotion(true)
    }

    /**
     * Example at scale 2 in 12-hour format: 200 + 40 = 240. A tablet keeps 240, a small-screen
     * phone gets 360, and other phones get 312. The result is rounded up, and NaN is passed for
     * the height.
     */
    private fun updateWidth() {
        val validator = requireStage().uiManager
        val scale = validator.getDensityScale()
        var w = 100 * scale
        if (!TimeFormatHolder.format.is24Hour()) {
            w += 20 * scale
        }
        val full = AppBuildInfo
        if (full.Flags.isTablet) {
        } else {
            if (full.Flags.isSmallScreen()) {
                w *= 1.5f
            } else {
                w *= 1.3f
            }
        }
        setSize(ceil(w), Float.NaN)
    }

    override fun selectSkin(): DisplayObject? {
        val normalSkin = defaultSkin
        return if (useAltMark) altExpandMark else normalSkin
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (DebugFlags.enabled) {
            // The format listener is added and removed under the same DebugFlags check, so
            // registration stays paired.
            TimeFormatHolder.changeEvent.listen(tickListener)
        }
        updateWidth()
    }

    override fun doStageRemoved() {
        if (DebugFlags.enabled) {
            TimeFormatHolder.changeEvent.unlisten(tickListener)
        }
        super.doStageRemoved()
    }

    override fun getStyleName(): String = indicatorName

    private val tickListener: () -> Unit = {
        threadController.post {
            updateWidth()
        }
    }

    private var indicatorName: String = "TimeIndicator"

    /**
     * content is the TimeLabel passed to the superclass constructor, so this cast holds unless
     * content is replaced.
     */
    fun getTimeLabel(): TimeLabel = content as TimeLabel

    fun setAltExpandMark(altMark: DisplayObjectContainer?) {
        // Passing the current mark again does nothing. A new one invalidates the skin so
        // selectSkin runs again.
        if (altExpandMark == altMark) return
        altExpandMark = altMark
        invalidateSkin()
    }

    companion object
}
