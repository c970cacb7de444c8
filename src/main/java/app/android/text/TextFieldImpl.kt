/*
 * Text field that hands layout to a TextFieldLayout when Strings.useAndroidTextLayout is set, and
 * otherwise uses the base TextField layout.
 */
package app.android.text

import app.text2.FontManager
import app.text2.FontStyle
import app.text2.TextField
import i18n.Strings
import rs.lib.mp.pixi.PixiStage

class TextFieldImpl : TextField {
    private var layout: TextFieldLayout? = null

    constructor(fontManager: FontManager, style: FontStyle) : this(fontManager, "", style)

    constructor(style: FontStyle) : this(PixiStage.current().renderBackend, style)

    constructor(fontManager: FontManager, text: String, style: FontStyle) : super(fontManager, text, style) {
        if (Strings.useAndroidTextLayout) {
            layout = TextFieldLayout(this)
        }
    }

    /**
     * The flag is read again at call time, but a layout exists only if the flag was also set at
     * construction.
     */
    override fun layoutText() {
        if (Strings.useAndroidTextLayout) {
            layout?.layoutText()
        } else {
            super.layoutText()
        }
    }
}
