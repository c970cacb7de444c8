/*
 * Shows the day's sunrise and sunset times as two icon-and-text labels in one row container. A
 * time of zero is shown as the lowercased localized word for absent instead. WeatherPart.attach
 * runs createViews and then updateValues. Later, refresh only restyles both labels from the
 * inspector's color2 and alpha2, without reformatting the times.
 */
package app.weather.detail

import app.scene.WeatherStage
import i18n.Strings
import app.time.TimeFormat
import app.time.TimeFormatHolder
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.ui.IconLabel
import rs.lib.mp.ui.LayoutContainer
import app.layout.ContainerLayout
import app.text2.TextFieldFactory

class SunTimesPart : WeatherPart() {
    private var created = false
    private lateinit var container: LayoutContainer
    private lateinit var sunriseLabel: IconLabel
    private lateinit var sunsetLabel: IconLabel

    override val view: DisplayObject
        get() = container

    override fun createViews() {
        // This guard stops the container and labels from being rebuilt when attach runs
        // createViews again after a detach.
        if (created) return
        created = true
        // Spacings and label widths are multiplied by the stage's DPI scale, so at scale 2 the
        // labels are 150 wide and 20 apart.
        val scale = PixiStage.current().uiManager.dpiScale
        container = LayoutContainer(ContainerLayout().apply {
            setItemSpacing(10f * scale)
        })

        sunriseLabel = IconLabel(
            WeatherStage.instance.uiAtlas.requireImage("sunrise"),
            TextFieldFactory.createTextField(inspector.fontStyle).apply {
                alignment = 0
                width = 75f * scale
            }
        ).apply {
            container.addChild(this)
            setSpacing(4 * scale)
            (layout as ContainerLayout).setCrossAlignment(2)
        }

        sunsetLabel = IconLabel(
            WeatherStage.instance.uiAtlas.requireImage("sunset"),
            TextFieldFactory.createTextField(inspector.fontStyle).apply {
                alignment = 0
                width = 75f * scale
            }
        ).apply {
            container.addChild(this)
            setSpacing(4 * scale)
            (layout as ContainerLayout).setCrossAlignment(2)
        }
    }

    override fun disposeViews() {
        // No-op.
    }

    override fun updateValues() {
        val sunrise = inspector.momentModel.day.sunRiseSetTime.riseMillis
        // A rise time of 0 counts as no known sunrise, so the absence text is shown instead of a
        // formatted time; sunset below follows the same rule.
        val sunriseText = if (sunrise != 0L) {
            TimeFormatHolder.format.formatTime(sunrise, false, true)
        } else {
            Strings.get("Absent").lowercase()
        }
        sunriseLabel.text = sunriseText

        val sunset = inspector.momentModel.day.sunRiseSetTime.setMillis
        val sunsetText = if (sunset != 0L) {
            TimeFormatHolder.format.formatTime(sunset, false, true)
        } else {
            Strings.get("Absent").lowercase()
        }
        sunsetLabel.text = sunsetText

        // Invalidating after both texts change lets the container lay out again for the new label
        // widths.
        container.invalidate()
        updateLabelStyle()
    }

    override fun refresh() {
        updateLabelStyle()
    }

    private fun updateLabelStyle() {
        val color = inspector.color2
        val alpha = inspector.alpha2
        sunriseLabel.setColorLight(color)
        sunriseLabel.alpha = alpha
        sunsetLabel.setColorLight(color)
        sunsetLabel.alpha = alpha
    }
}
