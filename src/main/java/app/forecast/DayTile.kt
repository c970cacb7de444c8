package app.forecast

import app.text2.FontStyle
import app.text2.TextField
import app.text2.TextFieldFactory
import app.time.TimeUtils
import app.ui4.BaseControl
import app.units.UnitSystems
import i18n.DateNames
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.time.Moment
import kotlin.math.floor

/**
 * One day of the forecast panel: the panel sets the tile's day on its moment, the theme gives it
 * its skins (the panel skin, the front/back overlay and the focused skin) and its fonts, and the
 * tile shows the weekday and the day's temperature over them.
 */
class DayTile(private val panel: ForecastPanel) : BaseControl() {
    private val moment = Moment()
    private var today = false
    private var highlighted = false
    private var last = false
    private var limited = false
    private var selected = false
    private var pressed = false
    private var panelSkin: DisplayObject? = null
    private var dayText: TextField? = null
    private var temperatureText: TextField? = null

    /** The front/back skin drawn over the panel skin. */
    var overlay: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            invalidate()
        }

    /** The skin shown in place of the overlay while the tile has the focus. */
    var focusedSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            invalidate()
        }

    var smallFontStyle: FontStyle? = null
    var mediumFontStyle: FontStyle? = null

    init {
        name = "DayTile"
        isInteractive = true
    }

    fun getMoment(): Moment = moment

    fun setToday(value: Boolean) {
        today = value
    }

    fun setHighlighted(value: Boolean) {
        if (highlighted == value) return
        highlighted = value
        invalidate()
    }

    fun isHighlighted(): Boolean = highlighted

    /** Focus as the skins read it: the tile itself holds the focus. */
    fun isFocused2(): Boolean = isFocused

    fun setLast(value: Boolean) {
        last = value
    }

    /** A limited day lies past what the licence shows; its texts are dimmed. */
    fun setLimited(value: Boolean) {
        if (limited == value) return
        limited = value
        invalidate()
    }

    fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        invalidate()
        panel.onTileChanged(this)
    }

    fun isPressed(): Boolean = pressed

    /** True for the tile whose day is today in the moment's own time zone. */
    fun isNowTile(): Boolean = moment.isToday

    fun setPanelSkin(skin: DisplayObject?) {
        if (panelSkin === skin) return
        panelSkin?.let { removeChild(it) }
        panelSkin = skin
        invalidate()
    }

    /** The skin's horizontal overhang on each side; the plain skins have none. */
    fun getLeftInset(): Float = 0f

    fun getRightInset(): Float = 0f

    /** Reads the day's texts again from the moment and the panel's location. */
    fun requestRefresh() {
        invalidate()
    }

    override fun setFocused(value: Boolean) {
        super.setFocused(value)
        invalidate()
    }

    override fun getStyleName(): String = "DayTile"

    override fun handleMotion(event: PixiEvent): Boolean {
        if (event.isDown) pressed = true
        if (event.isUp) pressed = false
        return super.handleMotion(event)
    }

    override fun onValidate() {
        val w = getWidth()
        val h = getHeight()
        // The panel skin is the lowest layer, then the overlay, or the focused skin in its place.
        val face = if (isFocused && focusedSkin != null) focusedSkin else overlay
        var index = 0
        for (skin in listOf(panelSkin, face)) {
            if (skin == null) continue
            if (skin.parent !== this) addChildAt(skin, index)
            DisplayUtil.setSizeIfResizable(skin, w, h)
            index++
        }
        val hidden = if (face === focusedSkin) overlay else focusedSkin
        hidden?.let { if (it.parent === this) removeChild(it) }

        val day = dayText ?: smallFontStyle?.let { TextFieldFactory.createTextField(it) }?.also {
            dayText = it
            addChild(it)
        }
        val temperature = temperatureText ?: mediumFontStyle?.let { TextFieldFactory.createTextField(it) }?.also {
            temperatureText = it
            addChild(it)
        }
        val localTime = moment.localTime
        day?.let {
            it.text = if (today) moment.dayLabel else DateNames.shortWeekdayNames()[TimeUtils.getDayOfWeek(localTime) - 1]
            it.alpha = if (limited) 0.5f else 1f
            it.x = floor((w - it.width) / 2f)
            it.y = floor(h * 0.1f)
        }
        temperature?.let {
            val value = panel.getLocation().weather.forecast.findTemperatureForGmt(moment.gmt)
            it.text = if (value.isNaN()) "" else UnitSystems.formatValue("temperature", value)
            it.alpha = if (limited) 0.5f else 1f
            it.x = floor((w - it.width) / 2f)
            it.y = floor(h - it.height - h * 0.1f)
        }
    }
}
