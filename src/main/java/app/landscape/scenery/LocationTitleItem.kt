/*
 * Draws the current location's title as a text field on top of a decor sprite. onAttachSetup
 * builds the lateinit field and adds it before calling super. It must run before updateGround,
 * which reads myTxt. Each ground update sets the text, centres it and tints it with a gray
 * multiply colour combined with the "light" layer transform at the sprite's pseudoZ.
 */
package app.landscape.scenery

import app.landscape.widgets.DecorSprite
import app.text2.TextField
import app.text2.TextFieldFactory
import color.ColorTransform.combine
import color.ColorTransform.create
import color.ColorTransform.setMulColor
import landscape.LandscapeDelta

class LocationTitleItem(path: String, pseudoZ: Float) : DecorSprite(path, pseudoZ) {

    private lateinit var myTxt: TextField
    /**
     * Reused transform that renderLayer fills on each ground update.
     */
    private var offset2 = create()
    /**
     * Shrinks the medium font to 14 units, e.g. font size 28 with scaleFactor 1 gives 0.5.
     */
    private var textScale = 1f

    init {
        baseColor = "light"
    }

    override fun onUpdate(delta: LandscapeDelta) {
        super.onUpdate(delta)
    }

    override fun updateGround() {
        super.updateGround()
        // Shows "?" when the location has no info.
        var title = context2.location.info?.formatTitle() ?: "?"
        myTxt.text = title

        // Center the title within a 201.5 x 18.95 area
        myTxt.x = scaleFactor * 201.5f / 2 - myTxt.width * textScale / 2f
        myTxt.y = scaleFactor * 18.95f / 2 - myTxt.height * textScale / 2f

        val ct = myTxt.requestColorTransform()
        setMulColor(ct, 0x777777)
        // Fills offset2 for the light layer at this pseudoZ; combine then merges it into the gray
        // transform.
        context2.renderLayer(offset2, pseudoZ, "light")
        combine(ct, offset2)
        myTxt.colorTransform = ct

    }

    override fun onAttachSetup() {
        val fieldStyle = getStage2().uiManager.requireRoot().mediumFontStyle

        myTxt = TextFieldFactory.createTextField(fieldStyle)
        textScale = 14 * scaleFactor / fieldStyle.size
        myTxt.scaleX = textScale
        myTxt.scaleY = textScale
        myTxt.renderMode = 4
        // Divided by textScale to offset the field's scale, e.g. textScale 0.5 with scaleFactor 1
        // sets 3.
        myTxt.setLetterSpacing(1.5f * scaleFactor / textScale)
        myTxt.color = 0x777777

        container.addChild(myTxt)
        super.onAttachSetup()
    }

    override fun onDetach() {
        // Removes the text before the base detach runs.
        container.removeChild(myTxt)
        super.onDetach()
    }
}
