package app.ui4

import app.flags.AppBuildInfo
import app.slice.NineSlice
import app.text2.FontFamilies
import app.text2.FontStyle
import app.ui3.NineSliceBox
import kotlin.math.roundToInt
import rs.lib.mp.pixi.TextureRegion as AtlasRegion
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Rectangle

/**
 * All the styling and animation properties initialization
 *
 */
class DefaultStyles(uiManager: ControlValidator) : StyleRegistry() {
    private var scale = 1f
    private val skin: NineSlice

    init {
        // scale must be read before any handler or size below uses it, because every font size and
        // padding multiplies by it.
        scale = uiManager.getDensityScale()
        registerHandler(ButtonHandler(), "RsButton")
        registerHandler(MonitorHandler(), "NanoMonitor")
        smallFontStyle = FontStyle(FontFamilies.textFont, this.timeFontSize)
        mediumFontStyle = FontStyle(FontFamilies.textFont, this.headerFontSize)
        val atlas = checkNotNull(PixiStage.current().root)
        val region: AtlasRegion = checkNotNull(atlas.getRegion("round-rect"))
        // The slice insets scale with density, so the rounded corners keep their physical size.
        val rect = Rectangle(12 * scale, 12 * scale, 4 * scale, 5 * scale)
        skin = NineSlice(region, rect)
    }

    private open inner class ButtonHandler : ControlHandler() {
        override fun apply(control: BaseControl) {
            val button = control as UiButton
            button.fontStyle = smallFontStyle
            // applyLayout sets mediumFontStyle, which overrides the smallFontStyle set just before
            // it for buttons.
            applyLayout(button)
            val box = NineSliceBox(skin)
            // This local skin shadows the class field skin; the field is only used for the
            // NineSliceBox.
            val skin = PulseHighlight(box)
            skin.name = "skin"
            skin.normalColorOverride = 0x4876a5
            skin.normalAlphaOverride = .8f
            skin.pressedAlphaOverride = .4f
            button.upSkin = skin
        }
    }

    private inner class MonitorHandler : ControlHandler() {
        override fun apply(control: BaseControl) {
            val monitor = control as PerformanceMonitor
            // Here the font is set after applyLayout, so monitors keep smallFontStyle rather than
            // the medium one.
            applyLayout(monitor)
            val box = NineSliceBox(skin)
            val skin = PulseHighlight(box)
            skin.name = "skin"
            skin.normalColorOverride = 0x4876a5
            skin.normalAlphaOverride = .8f
            monitor.upSkin = skin
            monitor.fontStyle = smallFontStyle
        }
    }

    private val headerFontSize: Int
        get() {
            // For example, at scale 1.5 this gives round(31.5) = 32 with large fonts and 27
            // otherwise.
            return if (AppBuildInfo.useLargeFonts() || AppBuildInfo.useExtraLargeFonts()) (21 * scale).roundToInt() else (
                18 * scale
            ).roundToInt()
        }
    private val timeFontSize: Int
        get() {
            // For example, at scale 2 this gives 30 with compact fonts and 34 otherwise.
            return if (AppBuildInfo.useCompactFonts()) (15 * scale).roundToInt() else (
                17 * scale
            ).roundToInt()
        }

    /**
     * Handlers are registered in init, so after reset() calls this empty method, the registry has
     * no handlers.
     */
    override fun createStyles() {}
    private fun applyLayout(control: UiButton) {
        control.topPadding = 4 * scale
        control.bottomPadding = 4 * scale
        control.leftPadding = 8 * scale
        control.rightPadding = 8 * scale
        control.iconGap = 6 * scale
        // The 42 × scale minimum keeps buttons at a fixed touch-target size across densities.
        control.setMinWidth(42 * scale)
        control.setMinHeight(42 * scale)
        control.fontStyle = mediumFontStyle
        control.alphaKey = "alpha"
        control.colorKey = "color"
    }
}
