/*
 * Shows the weather source as a transparent button with an antenna icon, labelled with the station
 * name or a short provider name. Clicking opens the weather link's URL. The click listener is
 * added in initialize and removed in dispose, so the two must stay paired. updateData refreshes
 * the label and icon, and the button is clickable only when a URL exists.
 */
package app.inspector

import app.ui4.UiButton
import app.core.Clock
import app.flags.Flags
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap
import app.scene.WeatherStage
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class ProviderItem : InspectorItem() {
    /**
     * All sizes scale with the UI scale. For example, a scale of 2 gives a 100 content height, an
     * 8 icon gap and a padding of 2. Minimum sizes are zeroed so the button fits its content.
     */
    private val button by lazy {
        val weatherStage = inspector.requireStage() as WeatherStage
        val scale = weatherStage.uiManager.scale
        UiButton().apply {
            name = "RsButtonTransparent"
            initialize()
            setConsumesMotion(true)
            iconAlign = 0
            alphaKey = "alpha"
            colorKey = "color"
            iconGap = 4f * scale
            padding = 1f * scale
            setMinHeight(0f)
            setMinWidth(0f)
            contentHeight = 50f * scale
        }
    }

    private val antenna: TextureBitmap by lazy {
        val weatherStage = inspector.requireStage() as WeatherStage
        weatherStage.root.requireImage("antenna").apply {
            frameMode = 2
        }
    }

    override val view: DisplayObject
        get() = button

    /**
     * Ignores clicks while the inspector is not interactive or when there is no link or URL.
     * Opening the URL is posted to the Clock rather than run inside the click event.
     */
    private val clickListener =
        ObjectEventListener<Any?> {
            if (!inspector.isInteractive) return@ObjectEventListener
            val weather = inspector.momentModel.weather
            val weatherLink = weather.link ?: return@ObjectEventListener
            val url = weatherLink.getUrl() ?: return@ObjectEventListener
            Clock.instance().post { Flags.openUrl(url) }
        }

    override fun initialize() {
        button.fontStyle = inspector.smallFontStyle
        button.onClick.add(clickListener)
    }

    override fun dispose() {
        button.onClick.remove(clickListener)
    }

    override fun updateData() {
        val model = inspector.momentModel
        val weather = model.weather
        // The location may have no resolvable city info; then there is no station info.
        val locationInfo = model.location.resolveCityInfo()
        val stationInfo: StationInfo? = locationInfo?.stationInfo
        val providerId = weather.providerId
        val weatherLink = weather.link
        val url = if (weatherLink != null) weatherLink.url else null
        // The button is interactive only when the link resolves to a URL.
        button.isInteractive = url != null
        val text: String?
        text =
            if (stationInfo != null && !weather.isSubstituted) {
                stationInfo.name
            } else {
                providerId?.let { WeatherManager.getShortProviderName(it) }
            }
        button.ensureLabel().text = text ?: Strings.get("Unknown")
        button.icon = antenna
        // force layout
        button.validateLayout()
    }
}
