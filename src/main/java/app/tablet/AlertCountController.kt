package app.tablet

import app.text2.TextField
import app.text2.TextFieldFactory
import app.theme.App
import app.ui4.BaseControl
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.PixiEvent

/**
 * The count of the location's weather alerts, shown beside the time indicator while the stage is
 * not in portrait. [gap] is the space before the count; a press fires [onPress].
 */
class AlertCountController(val view: App) : BaseControl() {
    val onPress = EventDispatcher()
    var gap = 0f
    private var baseY = 0f
    private var pressed = false
    private val textField: TextField =
        TextFieldFactory.createTextField(view.stage.uiManager.requireRoot().mediumFontStyle)

    init {
        addChild(textField)
        update()
    }

    fun getTextField(): TextField = textField

    /** The y the count rests at. */
    fun setBaseY(y: Float) {
        baseY = y
    }

    /** Measures the text again after its style changed. */
    fun reflow() {
        invalidateLayout()
    }

    /** Shows the number of alerts in the location's main report; none hides the text. */
    fun update() {
        val count = view.clientItemState.location.weather.mainAlertReport?.alerts?.size ?: 0
        val text = if (count == 0) "" else count.toString()
        if (textField.text != text) {
            textField.text = text
            invalidateLayout()
        }
        y = baseY
    }

    override fun onValidate() {
        textField.x = gap
        textField.y = (height - textField.height) / 2f
        applySize(gap + textField.width, height, false)
    }

    override fun handleMotion(event: PixiEvent): Boolean {
        when {
            event.isDown -> pressed = true
            event.isUp -> {
                if (pressed && !event.isCancelled) onPress.dispatch(this)
                pressed = false
            }
        }
        return super.handleMotion(event) || pressed
    }
}
