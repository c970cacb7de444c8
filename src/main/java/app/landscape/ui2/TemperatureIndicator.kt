/*
 * Shows the current weather temperature from a MomentModel inside a skinned box, with a triangle
 * mark that appears when isExpanded is true. doInit builds the text field and the hidden mark.
 * doStageAdded subscribes to UI-manager property events, moment changes, unit-system changes and
 * stage resizes, then runs updateLayout. doStageRemoved removes those same four listeners.
 * updateLayout sizes the box and refreshes the font, text and colors, and onValidate then
 * positions the text and the mark inside that size.
 */
package app.landscape.ui2

import app.flags.AppBuildInfo
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.SkinnedContainer
import app.scene.WeatherStage
import app.text2.FontStyle
import app.text2.TextField
import app.text2.TextFieldFactory
import app.time.Timer
import app.units.UnitSystems
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs
import kotlin.math.floor

class TemperatureIndicator(private val momentModel: MomentModel) : SkinnedContainer(null) {
    lateinit var txt: TextField
        private set
    private lateinit var expandMark: rs.lib.mp.pixi.DisplayObject
    private var altExpandMark: rs.lib.mp.pixi.DisplayObjectContainer? = null
    private var ticker: Timer? = null
    private var useAltMark: Boolean = false
    /**
     * Setting the same value is ignored; a real change updates the mark, re-selects the skin and
     * dispatches changeEvent with null data.
     */
    var isExpanded: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // expandMark is lateinit and only assigned in doInit, so reading it earlier would
            // throw; updateLayout later syncs the mark with isExpanded.
            if (isInitialized()) {
                expandMark.isVisible = value
            }
            invalidateSkin()
            changeEvent.dispatch(null)
        }
    private var active = false

    @JvmField
    var changeEvent = rs.lib.mp.event.EventDispatcher()

    /**
     * Re-lays out only when the delta covers everything or the weather, so other moment changes
     * cost nothing.
     */
    private val deltaListener = rs.lib.mp.event.ObjectEventListener { e: Any? ->
        val ee = e as rs.lib.mp.event.DataEvent
        val delta = ee.data as MomentModelDelta
        if (delta.all || delta.weather) {
            updateLayout()
        }
    }

    /**
     * Registered on unit-system changes; the layout runs through threadController.schedule rather
     * than inside the dispatch.
     */
    private val tickerListener = rs.lib.mp.event.ObjectEventListener<Any?> {
        threadController.schedule {
            updateLayout()
        }
    }

    private val layoutListener = rs.lib.mp.event.ObjectEventListener<Any?> {
        updateLayout()
    }

    private val colorTickListener = rs.lib.mp.event.ObjectEventListener { e: Any? ->
        updateColors()
    }




    init {
        name = "TemperatureIndicator"
    }

    /**
     * The large font is used only on tablets whose stage is not isInteractive2.
     */
    private fun selectFontStyle(): FontStyle {
        val validator = requireStage().uiManager
        val large = AppBuildInfo.isTablet && !requireStage().isInteractive2
        return if (large) {
            validator.requireRoot().largeFontStyle
        } else {
            validator.requireRoot().smallFontStyle
        }
    }

    /**
     * Example at density scale 2: a tablet that is not interactive gets 140*2*0.8 = 224 by
     * 45*2*0.8 = 72, and content adds 40*2 = 80 to each, giving 304 by 152; a non-tablet gets 392
     * by 126.
     */
    private fun updateLayout() {
        val validator = requireStage().uiManager
        val scale = validator.getDensityScale()
        val defaultWidth = 140 * scale
        val defaultHeight = 45 * scale
        val small = AppBuildInfo.isTablet
        val widthScale: Float
        val heightScale: Float
        if (small) {
            widthScale = if (!requireStage().isInteractive2) .8f else 1f
            heightScale = widthScale
        } else {
            widthScale = 1.4f
            heightScale = 1.4f
        }
        val width = defaultWidth * widthScale
        val height = defaultHeight * heightScale
        setSize(width, height)

        contentHeight = height + 40 * scale
        contentWidth = width + 40 * scale

        // Text and style are rebuilt on every layout, so unit-system and weather changes re-format
        // the temperature.
        txt.style = selectFontStyle()
        txt.text = WeatherUtil.formatTemperature(momentModel.weather, false, false)

        updateColors()
        expandMark.isVisible = isExpanded
        invalidate()
    }

    /**
     * Alpha from the UI manager is halved when the world is disabled, e.g. 0.8 becomes 0.4. While
     * active, the mark's alpha is left to alphaListener.
     */
    private fun updateColors() {
        val validator = requireStage().uiManager
        val color = validator.getIntProperty("color")
        var alpha = validator.getFloatProperty("alpha")
        if (!isWorldEnabled) alpha *= 0.5f
        txt.setMultColor(color)
        txt.alpha = alpha
        expandMark.color = color
        if (!active) {
            expandMark.alpha = alpha
        }
    }

    override fun selectSkin(): rs.lib.mp.pixi.DisplayObject? {
        val normalSkin = defaultSkin
        return if (useAltMark) altExpandMark else normalSkin
    }

    override fun doDispose() {
        super.doDispose()
        ticker?.dispose()
        ticker = null
    }

    /**
     * selectFontStyle needs the stage, so initialization must happen after the indicator has a
     * stage. The mark starts hidden with a white tint.
     */
    override fun doInit() {
        txt = TextFieldFactory.createTextField(selectFontStyle())
        addChild(txt)
        val b = WeatherStage.instance.uiAtlas.requireImage("left-expand-triangle")
        b.color = 0xffffff
        b.isVisible = false
        if (AppBuildInfo.Flags.isLargeTablet) {
            b.scale = 1.5f
        }
        addChild(b)
        expandMark = b
    }

    /**
     * Each add here has a matching remove in doStageRemoved.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val validator = requireStage().uiManager
        validator.eventDispatcher.add(colorTickListener)
        momentModel.onChange.add(deltaListener)
        UnitSystems.changed.add(tickerListener)
        requireStage().sizeChanged.add(layoutListener)
        updateLayout()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val validator = requireStage().uiManager
        validator.eventDispatcher.remove(colorTickListener)
        momentModel.onChange.remove(deltaListener)
        UnitSystems.changed.remove(tickerListener)
        requireStage().sizeChanged.remove(layoutListener)
    }

    override fun onValidate() {
        if (isSkinDirty) updateCurrentSkin()

        // Centers the text and floors to whole pixels, e.g. width 224 and text width 100 give x =
        // floor(112 - 50) = 62.
        txt.x = floor(0.5f * width - 0.5f * txt.width)
        txt.y = floor(0.5f * height - 0.5f * txt.height)

        val scale = requireStage().uiManager.getDensityScale()
        // The mark sits 4 density units from the left edge and is vertically centered on
        // layoutHeight.
        expandMark.x = floor(4 * scale)
        expandMark.y = floor(0.5f * layoutHeight - 0.5f * DisplayUtil.getHeightOf(expandMark))
        DisplayUtil.setSizeIfResizable(currentSkin, layoutWidth, layoutHeight)
        updateColors()
    }

    override fun getStyleName(): String = indicatorName

    private var indicatorName: String = "TemperatureIndicator"



    private val markPeriod = 1500

    // Pulses the expand mark alpha as a triangle wave over markPeriod.
    private val alphaListener = rs.lib.mp.event.ObjectEventListener { e: Any? ->
        val timer = e as Timer
        // Pulsing applies only while active and after doInit has created the mark.
        if (!active) return@ObjectEventListener
        if (!isInitialized()) return@ObjectEventListener

        val time = checkNotNull(ticker).time
        // For markPeriod 1500: time 0 gives k = 1, time 375 gives |0.25 - 0.5|*2 = 0.5, and time
        // 750 gives 0, so alpha falls from 1 to 0 and back each period.
        var k = abs((time % markPeriod).toFloat() / markPeriod - 0.5f) * 2f
        k *= 1f
        if (!isWorldEnabled) k *= 0.5f
        expandMark.alpha = k
    }

    companion object
}
