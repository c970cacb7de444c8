/*
 * Shows a button labelled with the weather station or provider name and an antenna icon, and opens
 * the weather link's URL when it is clicked. The init block sizes the button from the UI scale.
 * createViews attaches the click listener and the font, and disposeViews detaches the listener.
 * updateValues rebuilds the label, icon, interactivity and visibility from the inspector's moment
 * model. The click handler reads the link again at click time, so it uses the current weather
 * rather than the weather seen at the last update.
 */
package app.weather.detail

import app.flags.AppBuildInfo
import app.scene.WeatherStage
import app.ui4.UiButton
import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.weather.WeatherManager

class AntennaLinkPart: WeatherPart() {

    private var antennaIcon: TextureBitmap? = null
    private val button: UiButton = UiButton()
    private val clickListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            // Clicks are ignored while the inspector is not interactive, and a weather without a
            // link ends the handler without posting anything.
            if (!inspector.isInteractive) return

            val link = inspector.momentModel.weather.link ?: return
            val url = link.url

            // Opening happens in a task posted to the clock's thread controller, not inside the
            // event; a link with a null URL is only logged there.
            Clock.getThreadController().post {
                if (url == null) {
                    Log2.error("url missing")
                    return@post
                }
                AppBuildInfo.Flags.openUrl(url)
            }
        }
    }

    init {
        val uiManager = PixiStage.current().uiManager
        val scale = uiManager.scale
        button.name = "RsButtonTransparent"
        val button = button
        button.initialize()
        button.setConsumesMotion(true)
        button.iconAlign = 0
        button.alphaKey = "alpha"
        button.colorKey = "color"
        // Sizes follow the UI scale; for example, at scale 2 the icon gap is 8, the padding is 2
        // and the content height is 100.
        val gap = 4 * scale
        button.iconGap = gap
        button.padding = scale
        button.setMinHeight(0f)
        button.setMinWidth(0f)
        button.contentHeight = 50 * scale
    }

    private fun getAntennaIcon(): TextureBitmap {
        // The antenna image is taken from the UI atlas on first use and cached, so later updates
        // reuse the same bitmap.
        if (antennaIcon == null) {
            val textureAtlas = WeatherStage.instance.uiAtlas
            val texture = textureAtlas.requireImage("antenna")
            texture.frameMode = 2
            this.antennaIcon = texture
        }
        return antennaIcon!!
    }

    override fun createViews() {
        val button = button
        button.onClick.add(clickListener)
        button.fontStyle = inspector.smallFontStyle
    }

    override fun disposeViews() {
      button.onClick.remove(clickListener)
    }

    override val view get() = button

    override fun updateValues() {
        val momentModel = inspector.momentModel
        val weather = momentModel.weather
        // The location may have no resolvable city info; then there is no station info.
        val info = momentModel.location.resolveCityInfo()
        val stationInfo = info?.stationInfo
        // The button is shown only for present, unexpired weather; otherwise it is hidden and
        // keeps its old label and icon.
        var haveEnabled = weather.have && !weather.isExpired
        if (haveEnabled) {
            val providerId = weather.providerId
            val link = weather.link
            val url = link?.url
            button.isInteractive = url != null
            // Label priority is the station name, used only when city info has a station and the
            // weather is not substituted, then the short provider name, then a translated
            // "Unknown".
            var s = if (stationInfo != null && !weather.isSubstituted) stationInfo.name
                else if (providerId != null) WeatherManager.getShortProviderName(providerId)
                else null

            button.ensureLabel().text = s ?: Strings.translate("Unknown")
            val texture = getAntennaIcon()
            button.icon = texture
            button.validateLayout()
        }
        button.isVisible = haveEnabled
    }
}
