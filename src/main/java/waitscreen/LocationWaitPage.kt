/*
 * A wait-screen page that shows the selected location's name, current temperature and weather icon
 * above the task progress label and bar. The constructor builds the labels and its own Location
 * and MomentModel; attaching enables the moment and subscribes listeners that refresh the title
 * and weather, and detaching reverses that. onRenderStart stacks everything vertically from near
 * the middle, centring each item, and pins the progress bar and label near the bottom.
 */
package waitscreen

import app.flags.AppBuildInfo
import app.scene.WeatherStage
import app.text2.TextField
import app.text2.TextFieldFactory
import app.ui4.StyleRegistry
import app.ui4.ProgressBar
import i18n.Strings
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DisplayObjectContainer
import weather.panel.WeatherIconControl
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.floor

class LocationWaitPage(screen: WaitScreen, locationManager: LocationManager) : TaskProgressOverlay(screen) {
    private val _root: DisplayObjectContainer
    private val titleLabel: TextField
    private var weatherIcons: WeatherIconControl? = null
    private val location: Location
    private val moment: MomentModel
    private val temperatureLabel: TextField
    private val conditionLabel: TextField
    private var loadingText = ""

    init {
        val uiManager = screen.requireStage().uiManager
        val styles: StyleRegistry = uiManager.requireRoot()
        // The page owns this Location and MomentModel, so doDispose must dispose both.
        location = Location(locationManager, "progressWaitPage")
        moment = MomentModel(location, "WaitScreen")
        titleLabel = TextFieldFactory.createTextField(screen.requireStage().renderBackend, styles.mediumFontStyle)
        titleLabel.setMaxWidth(AppBuildInfo.density * 250)
        addChild(titleLabel)
        _root = DisplayObjectContainer()
        addChild(_root)
        temperatureLabel = TextFieldFactory.createTextField(styles.hugeFontStyle)
        temperatureLabel.text = "?"
        _root.addChild(temperatureLabel)
        conditionLabel = TextFieldFactory.createTextField(styles.mediumFontStyle)
        conditionLabel.text = Strings.get("YoWindow Weather")
        conditionLabel.alpha = 0.7f
        addChild(conditionLabel)
        isInteractive = true
        setDefaultLabel(Strings.get("Loading") + "...")
    }

    /**
     * Lays out first, then subscribes and fills the title and weather with current data.
     */
    override fun onAttached() {
        layoutLabel()
        moment.setEnabled(true)
        // moment changes reach locationListener, which refreshes weather, and location changes
        // reach momentListener, which refreshes the title.
        moment.onChange.add(locationListener)
        location.onChange.add(momentListener)
        updateTitle()
        updateWeather()
    }

    override fun onDetached() {
        moment.onChange.remove(locationListener)
        location.onChange.remove(momentListener)
        moment.setEnabled(false)
    }

    override fun onTaskChanged(newTask: rs.lib.mp.task.Task2?, oldTask: rs.lib.mp.task.Task2?) {
        layoutLabel()
    }

    fun resetLocation() {
        location.reset()
    }

    fun selectLocation(id: String) {
        // The callback refreshes title and weather once the selection completes.
        location.select(id) {
            updateTitle()
            updateWeather()
        }
    }

    override fun doDispose() {
        moment.dispose()
        location.dispose()
        super.doDispose()
    }

    private fun updateWeather() {
        // With no location selected, the temperature is cleared and the icon hidden.
        if (location.id == null) {
            temperatureLabel.text = ""
            weatherIcons?.isVisible = false
            layoutLabel()
            return
        }
        // Data counts only when the temperature is a number and the weather has not expired;
        // otherwise both the label and the icon are hidden.
        val hasData: Boolean = !moment.weather.temperature.value.isNaN() && !moment.weather.isExpired
        temperatureLabel.isVisible = hasData
        if (hasData) {
            temperatureLabel.text = " " + WeatherUtil.formatTemperature(moment.weather, false, false)
        }
        var weatherIcons = weatherIcons
        // The icon control is created on first use from the large weather icon atlas and added
        // under _root.
        if (weatherIcons == null) {
            val atlas = WeatherStage.instance.uiAtlas.createTextures("weather_icons_large")
            weatherIcons = WeatherIconControl(atlas)
            this.weatherIcons = weatherIcons
            _root.addChild(weatherIcons)
        }
        weatherIcons.isVisible = hasData
        if (hasData) {
            weatherIcons.updateFromWeather(moment.weather, moment.isNight)
        }
        layoutLabel()
    }

    private fun updateTitle() {
        val info = location.info
        if (info == null) {
            titleLabel.text = Strings.get(loadingText)
            return
        }
        var title = info.formatTitleWithSubtitle()
        // Stub locations get an empty title instead of their formatted name.
        if (location.isStubLocation) {
            title = ""
        }
        titleLabel.text = title
    }

    override fun onRenderStart() {
        val stage = requireStage()
        val uiManager = stage.uiManager
        val spaceSize = 8 * uiManager.scale
        titleLabel.x = floor((width / 2 - titleLabel.width / 2).toDouble()).toFloat()
        val y = kotlin.math.max(spaceSize,
            (height / 2 - titleLabel.height - spaceSize - 64 * uiManager.scale).toFloat()
        )
        titleLabel.y = floor(y.toDouble()).toFloat()
        var yOffset = y + titleLabel.height
        // The weather block is hidden only in production builds on a non-interactive stage.
        var showWeather: Boolean = !(AppBuildInfo.isProduction() && !stage.isInteractive)
        _root.isVisible = showWeather
        if (_root.isVisible) {
            // An empty temperature text takes no vertical space in the stack.
            if (temperatureLabel.text != "") {
                temperatureLabel.x = floor((width / 2 - temperatureLabel.width / 2).toDouble()).toFloat()
                temperatureLabel.y = floor((yOffset + spaceSize).toDouble()).toFloat()
                yOffset = yOffset + spaceSize + temperatureLabel.height
            }
            val weatherIcons = weatherIcons
            if (weatherIcons != null && weatherIcons.isVisible) {
                // The icon is scaled by 1.4, so its width and height are multiplied by 1.4 for
                // centring and stacking.
                weatherIcons.x = floor((width / 2 - weatherIcons.width * 1.4f / 2).toDouble()).toFloat()
                weatherIcons.y = floor((yOffset + spaceSize).toDouble()).toFloat()
                weatherIcons.scaleX = 1.4f
                weatherIcons.scaleY = 1.4f
                weatherIcons.alpha = 0.8f
                yOffset = yOffset + spaceSize + weatherIcons.height.toFloat() * 1.4f
            }
        }
        conditionLabel.x = floor((width / 2 - conditionLabel.width / 2).toDouble()).toFloat()
        conditionLabel.y = yOffset + spaceSize
        val bar: ProgressBar = progressBar
        // The bar is half the page width and starts at a quarter, which centres it, and sits 15
        // scaled units above the bottom, with the label one space above it.
        val x = width / 4
        val barY = height - 15 * uiManager.scale
        bar.x = x
        bar.y = barY
        bar.set(width / 2, spaceSize)
        val labelView: TextField = labelView
        val labelY = barY - labelView.height - spaceSize
        labelView.x = floor((width / 2 - labelView.width / 2).toDouble()).toFloat()
        labelView.y = floor(labelY.toDouble()).toFloat()
    }



    /**
     * Subscribed to location.onChange in onAttached.
     */
    private val momentListener: (DeltaEvent) -> Unit = {

        updateTitle()
    }

    /**
     * Subscribed to moment.onChange in onAttached.
     */
    private val locationListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateWeather()
        }
    }
}
