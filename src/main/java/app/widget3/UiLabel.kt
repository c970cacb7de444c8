package app.widget3

import app.text2.TextField
import app.text2.TextFieldFactory
import app.ui4.BaseControl
import rs.lib.mp.pixi.PixiStage

/**
 * A one-line text control: [setup] makes its text field in the theme's medium font, and the
 * control measures as large as its text, so callers can place it by width and height.
 */
class UiLabel : BaseControl() {
    lateinit var textField: TextField
        private set

    fun setup() {
        val fontStyle = PixiStage.current().uiManager.requireRoot().mediumFontStyle
        textField = TextFieldFactory.createTextField(fontStyle)
        addChild(textField)
    }

    override fun onValidate() {
        super.onValidate()
        if (!this::textField.isInitialized) return
        applySize(textField.width, textField.height, false)
    }
}
