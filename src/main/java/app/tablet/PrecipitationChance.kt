/*
 * Shows a precipitation label with its percentage in a padded container. The container stays
 * hidden unless the moment has a precipitation probability, timeOffset is 0, no return to live is
 * pending and two debug flags are off. Moment model changes and refresh both run updateVisibility.
 * That method toggles the container, asks the screen for a layout only when visibility changes,
 * and then fills in both texts. dispose removes the moment listener.
 */
package app.tablet

import app.core.DebugFlags
import app.flags.AppBuildInfo
import i18n.Strings
import app.layout.ContainerLayout
import app.ui4.UiButton
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import kotlin.math.roundToInt

class PrecipitationChance(private val screen: WeatherHomeView) {
    val container: SkinnedContainer
    private val chanceLabel: UiButton
    private val chancePercentLabel: UiButton

    private val updateListener  = ObjectEventListener<Any?> {
        updateVisibility()
    }


    init {
        val validator = screen.requireStage().uiManager
        val dpi = validator.getDpi()
        val styles = validator.requireRoot()

        val box = LayoutContainer(ContainerLayout())

        val buttonName = "RsButtonTransparent"
        chanceLabel = UiButton()
        chanceLabel.name = buttonName
        // Both labels are display only; the wrapping container also takes no motion.
        chanceLabel.isInteractive = false
        chanceLabel.initialize()
        chanceLabel.startPadding = 0f

        val chanceStyle = if (AppBuildInfo.isProduction())styles.smallFontStyle else styles.mediumFontStyle

        chanceLabel.ensureLabel().style = chanceStyle
        box.addChild(chanceLabel)

        chancePercentLabel = UiButton()
        var button = chancePercentLabel
        button.name = "RsButtonTransparent"
        button.initialize()
        button.startPadding = 0f
        // A minimum width of zero lets the percent button shrink to fit its text.
        button.setMinWidth(0f)
        button.ensureLabel().style = chanceStyle
        box.addChild(button)
        val skinned = SkinnedContainer(box)
        skinned.name = "precipitationChance"
        skinned.isInteractive = false
        skinned.setConsumesMotion(false)
        skinned.isVisible = false
        val padding = dpi * 4f
        skinned.paddingLeft = padding
        skinned.paddingRight = padding
        container = skinned

        screen.view.clientItemState.momentModel.onChange.add(updateListener)
        // Starts hidden, so the first updateVisibility requests a layout only if the container
        // becomes visible.
        container.isVisible = false

        updateVisibility()
    }

    fun dispose() {
        screen.view.clientItemState.momentModel.onChange.remove(updateListener)
    }

    fun refresh() {
        updateVisibility()
    }

    private fun updateVisibility() {
        val view = screen.view
        val precipitation = view.clientItemState.momentModel.weather.sky.precipitation
        // Missing precipitation data turns into NaN, which hides the view below.
        val precipPercent = if (precipitation.have()) precipitation.probability else Float.NaN
        val visible =
            !precipPercent.isNaN() &&
                    !DebugFlags.consentGiven &&
                    !DebugFlags.interstitialsEnabled &&
                    !view.clientItemState.momentModel.momentController.isLiveTransitionPending &&
                    screen.timeOffset == 0

        // A layout is requested only when visibility flips, not on each text change.
        if (container.isVisible != visible) {
            container.isVisible = visible
            screen.requestLayout()
        }

        if (!visible) return

        // Rain and mixed snow and rain both use the rain label; any other mode falls back to the
        // general label.
        val chanceString =
            when (precipitation.mode) {
                "rain", "snowAndRain" -> Strings.get("Rain chance")

                "snow" -> Strings.get("Snow chance")
                else -> Strings.get("Precipitation chance")
            }
        chanceLabel.setText(chanceString)

        // The probability is a fraction: 0.374 becomes 37.4, rounds to 37 and is shown as "37%".
        val precipPercentInt = (precipPercent * 100).roundToInt()
        val chancePercentString = "$precipPercentInt%"

        chancePercentLabel.setText(chancePercentString)
    }
}
