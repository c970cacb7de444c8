/*
 * A round icon button that opens the radar view and shows a radar or a map icon depending on
 * whether the selected location has radar coverage. The checks run on the Clock thread controller,
 * while icon and visibility changes are posted to the button's own threadController and skipped
 * once it is disposed. Being added to the stage subscribes to location-manager and remote-config
 * changes on the Clock thread and runs both updates, and being removed unsubscribes the same
 * listeners there. Activation logs an analytics event, marks the feature as seen and asks the
 * window handler to open radar.
 */
package app.tablet

import app.scene.WeatherStage
import app.telemetry.Analytics
import app.ui4.UiButton
import app.core.Clock
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import app.theme.App
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class RadarButton(val view: App) : UiButton() {
    private var _radarEnabled = false
    val radarEnabled get() = _radarEnabled
    private val mapIcon = WeatherStage.instance.uiAtlas.requireImage("ic_map_white_24dp")
    val radarIcon = WeatherStage.instance.uiAtlas.requireImage("ic_radar_white_24dp")

    /**
     * One lambda instance is kept so that the same reference is passed to both add and remove on
     * remote-config changes.
     */
    private val iconUpdater = { updateIcon2(); updateVisibility() }

    val locationListener = object: ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            updateIcon2()
        }
    }

    init {
        isInteractive = true
        setConsumesMotion(true)
        setBounds(view.screen.getButtonBounds())
        icon = mapIcon
    }

    // Shows the radar icon when the selected location has radar coverage, the map icon otherwise
    private fun updateIcon2() {
        Clock.getThreadController().assertThread()
        val locationManager = YoModel.locationManager
        // checkNotNull throws IllegalStateException when the selected id cannot be resolved, so a
        // resolvable selection is a precondition here.
        val locationId = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val info = LocationInfoCollection.getOrNull(locationId)
        // If the location has no info entry, the result is false and the map icon is shown;
        // otherwise a USA location or a Foreca radar country gives true.
        val isRadarAvailable = info?.let {
            it.isUsa || LocationConstants.isForecaRadarCountry(it.countryId)
        } ?: false
        threadController.post {
            if (isDisposed) return@post
            icon =  if (isRadarAvailable) radarIcon else mapIcon
        }
    }

    /**
     * Map availability and both remote-config flags must hold along with the view-mode check, and
     * the flag is stored before posting so that radarEnabled already has the new value.
     */
    private fun updateVisibility() {
        Clock.getThreadController().assertThread()
        // The button is hidden in view modes 3 and 2
        _radarEnabled = view.windowHeight != 3 && view.windowHeight != 2 && YoModel.isMapAvailable
                && YoModel.remoteConfig.getBoolean("foreca_radar_enabled")
                && YoModel.remoteConfig.getBoolean("show_radar_button")
        threadController.post {
            if (isDisposed) return@post
            isVisible = radarEnabled
        }
    }

    override fun onActivated() {
        Clock.getThreadController().post {
            Analytics.instance.logEvent("radar_button_action", null)
            GeneralOptions.markFeatureSeen("radarButton")
            view.winHandler.openRadar()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.getThreadController().post {
            if (isDisposed) return@post
            YoModel.locationManager.onChange.addListener(locationListener)
            YoModel.remoteConfig.onChange.add(iconUpdater)
            updateIcon2()
            updateVisibility()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.getThreadController().post {
            YoModel.locationManager.onChange.removeListener(locationListener)
            YoModel.remoteConfig.onChange.remove(iconUpdater)
        }
    }

    /**
     * The style name is held locally with a default of "round-button", and the overridden
     * accessors return whatever value was last set, including null.
     */
    private var buttonName: String? = "round-button"

    override fun setStyleName(v: String?) {
        this.buttonName = v
    }

    override fun getStyleName(): String? {
        return buttonName
    }
}
