/*
 * Lays out a small right-aligned readout: a first label in the wind font, a rotated arrow image,
 * and two small labels stacked to the right of the first label. The init block creates the four
 * children and adds them in a fixed order. onValidate positions only the visible children. It
 * first measures the group's total width so the group ends near the panel's right edge, then
 * places the children left to right and rounds each coordinate down to whole pixels. Every gap,
 * and the fixed height, is scaled by the stage's DPI factor.
 */
package app.inspector

import app.landscape.ui2.RotatingImage
import app.scene.WeatherStage
import app.text2.TextField
import app.text2.TextFieldFactory
import app.ui4.BaseControl
import kotlin.math.floor
import kotlin.math.max

class ArrowPanel(inspector: PhoneInspector) : BaseControl() {
    val firstLabel: TextField
    val secondLabel: TextField
    val thirdLabel: TextField
    val arrow: RotatingImage

    init {
        firstLabel = TextFieldFactory.createTextField(inspector.windFontStyle)
        addChild(firstLabel)
        secondLabel = TextFieldFactory.createTextField(inspector.smallFontStyle)
        secondLabel.alignment = 0
        addChild(secondLabel)
        thirdLabel = TextFieldFactory.createTextField(inspector.smallFontStyle)
        thirdLabel.alignment = 0
        addChild(thirdLabel)
        val arrowTexture = WeatherStage.instance.uiAtlas.requireImage("arrow1")
        arrowTexture.frameMode = 2

        arrow = RotatingImage(arrowTexture)
        arrow.rotation = 0.5235988f
        addChild(arrow)
    }

    override fun onValidate() {
        val uiScale = requireStage().uiManager.dpiScale
        var widgetWidth = 0f
        if (firstLabel.isVisible) {
            widgetWidth = firstLabel.width
        }
        var textWidth = 0f
        if (secondLabel.isVisible) {
            // The second column is at least 24 scaled units wide. A visible arrow adds its own
            // width plus a 3-unit gap, but only when the second label is visible.
            textWidth = max(secondLabel.width, (2 * 12).toFloat() * uiScale)
            if (arrow.isVisible) {
                textWidth += arrow.width + 3 * uiScale
            }
        }
        var c4intesityTextWidth = 0f
        if (thirdLabel.isVisible) {
            c4intesityTextWidth = thirdLabel.width
        }
        // Example with width 200, scale 2, first 40, second 30, arrow 10 and third 50: textWidth
        // is max(30, 48) + 10 + 6 = 64, and x = 200 - (40 + 6 + 64) = 90.
        var x = width - (widgetWidth + 3f * uiScale + max(textWidth, c4intesityTextWidth))
        if (firstLabel.isVisible) {
            firstLabel.x = floor(x.toDouble()).toFloat()
            firstLabel.y = floor(uiScale.toDouble()).toFloat()
            x += firstLabel.width + 2f * uiScale
        }
        if (arrow.isVisible) {
            x += uiScale
            arrow.x = floor(x.toDouble()).toFloat()
            // Continuing the example, the arrow sits at 92 + 2 = 94 and x moves to 94 + 10 + 4 =
            // 108, which is where the second label starts.
            x += arrow.width + uiScale + uiScale
            arrow.y = floor(uiScale.toDouble()).toFloat()
        }
        var y = uiScale
        if (secondLabel.isVisible) {
            secondLabel.x = floor(x.toDouble()).toFloat()
            secondLabel.y = floor(uiScale.toDouble()).toFloat()
            y = secondLabel.height + uiScale
        }
        // The third label goes back to the first label's right edge plus 3 units, so it lands
        // under the arrow and second-label column, at y = second label height + scale.
        if (firstLabel.isVisible) {
            x = firstLabel.x + firstLabel.width + 3f * uiScale
        }
        if (thirdLabel.isVisible) {
            thirdLabel.x = floor(x.toDouble()).toFloat()
            thirdLabel.y = floor(y.toDouble()).toFloat()
            y += thirdLabel.height
        }
        // The height is fixed at 24 scaled units, whatever the label heights are.
        setHeight((2 * 12).toFloat() * uiScale)
    }
}
