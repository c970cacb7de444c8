/*
 * Shows the current location's title as a label on the tower body and keeps the body, label and
 * optional snow tinted to the scene, with a garland lamp added at construction. onAttachSetup
 * finds the body and snow children, creates the text field and lays out the label, and every
 * layout ends by recoloring. Later updates rebuild the label when everything changed, or only
 * recolor when just the light changed. body and txt are lateinit and first set on attach, so
 * neither update path may run before it.
 */
package app.landmark

import color.ColorTransform
import lamp.LampSprite
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import app.text2.TextField
import app.text2.TextFieldFactory

class WaterTower :
    LandscapePart("waterTower") {
    companion object {
    }

    private lateinit var txt: TextField
    private lateinit var body: DisplayObject
    private var snowSprite: DisplayObject? = null
    private val colorTransform: FloatArray = ColorTransform.create()

    init {
        // The garland is added once here, and onDetach does not remove it, unlike the label.
        val lampSprite = LampSprite("garland")
        lampSprite.pseudoZ = 1200f
        lampSprite.setStyle(4)
        lampSprite.speedOverride = 0.5f
        addChild2(lampSprite)
    }

    private fun updateLabel() {
        val cityName = context.getLocation().requireInfo().formatTitle()
        txt.text = cityName
        val labelFontTfSize = txt.style.size
        var labelWidth: Float
        var labelHeight: Float
        var scale: Float
        val vectorScale = scaleFactor
        val triggerWidth = 62 * vectorScale
        val cityNameSplit = ArrayList<String>()
        val size = labelFontTfSize
        // Base scale turns the font size into 12 units of vectorScale, e.g. size 24 with
        // vectorScale 2 gives 1.0.
        val wantWidth = 12 * vectorScale / size
        // 1. try process on single word case
        txt.text = cityName
        scale = wantWidth
        txt.scaleX = scale
        txt.scaleY = scale
        labelWidth = txt.getWidth() * scale
        // A split at a space drops the space: "New York" gives the lines "New" and "York".
        var sp = cityName.indexOf(" ")
        // 1.1 if no space was found, try a hyphen
        if (sp == -1) {
            sp = cityName.indexOf("-")
            if (sp == -1) {
                // A single word is cut only when it is wider than 62 units, at half its length: 11
                // letters split at index 5.
                if (labelWidth.toInt() > triggerWidth) {
                    // if label is too long then we try to split it by 1/2
                    sp = (cityName.length / 2.0f).toInt()
                    cityNameSplit.add(cityName.substring(0, sp))
                    cityNameSplit.add(cityName.substring(sp))
                } else {
                    // else we leave label as is
                    cityNameSplit.add(cityName)
                }
            } else {
                // Keeps the hyphen on the first line: for "Saint-Denis" sp goes from 5 to 6,
                // giving "Saint-" and "Denis".
                sp++
                cityNameSplit.add(cityName.substring(0, sp))
                cityNameSplit.add(cityName.substring(sp))
            }
        } else {
            // split in two pieces
            cityNameSplit.add(cityName.substring(0, sp))
            cityNameSplit.add(cityName.substring(sp + 1))
        }
        var maxLabelWidth = 0
        var modifiedLabelName: String = ""
        val numWords = cityNameSplit.size
        // make modifiedLabelName with new lines and find width of widest line
        for (i in 0 until numWords) {
            if (i != 0) modifiedLabelName += "\n"
            val word = cityNameSplit[i]
            txt.text = word
            labelWidth = txt.getWidth() * scale
            val width2 = labelWidth.toInt()
            if (width2 > maxLabelWidth) {
                maxLabelWidth = width2
            }
            modifiedLabelName += word
        }
        // With vectorScale 1, a widest line of 40 gives 12, 55 gives 10 and anything over 60 gives
        // 8; the final scale is the base scale times the factor over 14.
        var fontSizeFactor = if (maxLabelWidth > 18 * 2 * vectorScale) 12 else 14
        if (maxLabelWidth > 25 * 2 * vectorScale) {
            fontSizeFactor = 10
        }
        if (maxLabelWidth > 30 * 2 * vectorScale) {
            fontSizeFactor = 8
        } else if (maxLabelWidth > 60 * 2 * vectorScale) {
            fontSizeFactor = 4
        }
        scale = scale * fontSizeFactor / 14
        txt.scaleX = scale
        txt.scaleY = scale
        val x = 20 * 2 * vectorScale
        val y = 43 * vectorScale
        txt.text = modifiedLabelName
        labelWidth = txt.getWidth() * scale
        labelHeight = txt.getHeight() * scale
        // Centres the label on (40, 43) in vectorScale units, using the size measured after the
        // final scale is set.
        txt.x = x - (labelWidth / 2)
        txt.y = y - (labelHeight / 2)
        updateColors()
    }

    private fun updateColors() {
        context.findColorTransform(colorTransform, 2f * 600f)
        body.setColorTransform(colorTransform)
        context.findColorTransform(colorTransform, 2f * 600f)
        val textColor = txt.requestColorTransform()
        // The label starts black and is then combined with the depth transform, so it follows the
        // scene light.
        ColorTransform.setColor(textColor, 0)
        ColorTransform.concat(textColor, colorTransform)
        txt.applyColorTransform()
        txt.alpha = 0.4f
        val snowSprite: DisplayObject? = snowSprite
        if (snowSprite != null) {
            context.findColorTransform(colorTransform, 2f * 600f, "snow")
            snowSprite.setColorTransform(colorTransform)
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // updateLabel already recolors, so a full change needs no separate recolor.
        if (delta.all) {
            updateLabel()
            return
        }
        if (delta.light) {
            updateColors()
            return
        }
    }

    override fun onAttachSetup() {
        body = container.getChildByName("body")
        snowSprite = container.getChildByNameOrNull("snow")
        // Throws if the context has no minBound at attach time.
        txt = TextFieldFactory.createTextField(checkNotNull(context.minBound))
        txt.name = "label"
        txt.setMultColor(0)
        txt.setRenderMode(2)
        container.addChild(txt)
        updateLabel()
    }

    override fun onDetach() {
        container.removeChild(txt)
    }
}
