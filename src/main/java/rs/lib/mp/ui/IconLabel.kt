/*
 * Shows an optional icon and a text field in a ContainerLayout with cross alignment 2. setIcon
 * swaps the child at index 0 and reapplies the color transform. The text setter writes to the
 * field and invalidates the layout.
 */
package rs.lib.mp.ui

import rs.lib.mp.pixi.TextureBitmap
import app.layout.ContainerLayout
import app.text2.TextField

class IconLabel constructor(icon: TextureBitmap?, textField: TextField) : LayoutContainer(ContainerLayout()) {

    private var icon: TextureBitmap? = null
    val textField: TextField

    init {
        (layout as ContainerLayout).setCrossAlignment(2)
        this.setIcon(icon)
        if (icon != null) addChild(icon)
        addChild(textField)
        this.textField = textField
    }

    constructor(textField: TextField) : this(null, textField)

    fun setSpacing(f: Float) {
        (layout as ContainerLayout).setItemSpacing(f)
    }

    fun setIcon(icon: TextureBitmap?) {
        if (this.icon == icon) return
        this.icon?.let {
            removeChild(it)
        }
        this.icon = icon
        icon?.let {
            addChildAt(it, 0)
        }
        // Marks the color transform stale and reapplies it, so a new icon takes the container's
        // transform.
        isColorTransformInvalid = true
        updateColorTransform()
        invalidate()
    }

    var text: String?
        get() = textField.text
        set(newText) {
            if (textField.text == newText) return
            // A null text becomes an empty string in the field.
            textField.text = newText ?: ""
            invalidate()
        }
}
