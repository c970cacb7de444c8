/*
 * Builds and recolours the cinema marquee. attach stores the marquee container, finds its day and
 * night backgrounds, and adds an uppercase title text field centred on it. applyColorTransform
 * must only run after attach, because it reads the lateinit fields that attach sets.
 */
package app.town2

import app.text2.TextField
import app.text2.TextFieldFactory
import color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import java.util.Locale

class CinemaPosterPresenter(private val cinema: CinemaHouse) {
    private lateinit var container: DisplayObjectContainer
    private lateinit var background: DisplayObject
    private lateinit var backgroundNight: DisplayObject
    private lateinit var txt: TextField

    fun attach(container: DisplayObjectContainer, posterInfo: PosterInfo) {
        this.container = container
        background = container.getChildByName("background")
        backgroundNight = container.getChildByName("background_night")

        val fontStyle = checkNotNull(cinema.getStage2().uiManager.requireRoot().mediumFontStyle)
        txt = TextFieldFactory.createTextField(fontStyle)
        val fontSize = fontStyle.size
        // The scale makes the font render at 12 * scaleFactor: a size-24 font at scaleFactor 1
        // gives a scale of 0.5.
        val scale = 12f * cinema.scaleFactor / fontSize
        txt.renderMode = 2
        txt.scaleX = scale
        txt.scaleY = scale
        txt.setMultColor(0x555555)
        // Dividing by scale means the spacing comes out as 2.5 * scaleFactor once the text is
        // scaled.
        txt.setLetterSpacing(2.5f * cinema.scaleFactor / scale)
        container.addChild(txt)
        txt.text = posterInfo.title.uppercase(Locale.ROOT)
        // Centres the scaled text in a band 160 wide and 20 high (times scaleFactor). The text
        // must be assigned first, because its width and height are read here.
        txt.x = 160f * cinema.scaleFactor / 2f - txt.width * scale / 2f
        txt.y = 20f * cinema.scaleFactor / 2f - txt.height * scale / 2f
    }

    fun applyColorTransform(dayColors: FloatArray, nightColors: FloatArray, isNight: Boolean) {
        background.isVisible = !isNight
        backgroundNight.isVisible = isNight
        if (isNight) {
            backgroundNight.setColorTransform(nightColors)
        } else {
            background.setColorTransform(dayColors)
        }
        // The text's transform is rebuilt on each call from the fixed multiply colour combined
        // with dayColors.
        val colors = txt.requestColorTransform()
        ColorTransform.setMulColor(colors, 0x555555)
        ColorTransform.combine(colors, dayColors)
        txt.colorTransform = colors
    }
}
