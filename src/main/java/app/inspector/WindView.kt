package app.inspector

import app.landscape.ui2.RotatingImage
import app.scene.WeatherStage
import app.text2.TextField
import app.text2.TextFieldFactory
import app.ui4.BaseControl
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.floor
import kotlin.math.max

/**
 * The phone inspector's wind row that WindItem fills: the direction arrow, the speed (or speed
 * range) in the inspector's wind font with its unit beside it, and the direction text below.
 * The contents sit against the right edge of the size the inspector gives the row.
 */
class WindView(inspector: PhoneInspector) : BaseControl() {
    val arrow: RotatingImage = RotatingImage(WeatherStage.instance.uiAtlas.requireImage("arrow1").apply {
        frameMode = 2
    })
    val speedText: TextField = TextFieldFactory.createTextField(inspector.windFontStyle)
    val unitText: TextField = TextFieldFactory.createTextField(inspector.smallFontStyle)
    val directionText: TextField = TextFieldFactory.createTextField(inspector.smallFontStyle)

    init {
        name = "wind"
        addChild(arrow)
        addChild(speedText)
        addChild(unitText)
        addChild(directionText)
    }

    override fun onValidate() {
        // Off the stage there is no dpi scale yet: the stage add lays the view out again.
        val scale = (stage ?: return).uiManager.dpiScale
        val gap = 4 * scale
        val w = width
        // First line, from the right edge: unit, speed, arrow; hidden parts take no room.
        var right = w
        var lineHeight = 0f
        for (item in listOf(unitText, speedText, arrow)) {
            if (!item.isVisible) continue
            val itemWidth = DisplayUtil.getWidthOf(item)
            item.x = floor(right - itemWidth)
            right = item.x - gap
            lineHeight = max(lineHeight, DisplayUtil.getHeightOf(item))
        }
        for (item in listOf(unitText, speedText, arrow)) {
            item.y = floor((lineHeight - DisplayUtil.getHeightOf(item)) / 2f)
        }
        directionText.x = floor(w - DisplayUtil.getWidthOf(directionText))
        directionText.y = floor(lineHeight)
    }
}
