/*
 * Gives one widget its own Location, selected from the widget's stored location id, and a
 * MomentModel built on it. Both weather auto-updaters are told whether connection detection is
 * supported. dispose releases the moment model before the location it was built on.
 */
package app.widget

import app.startup.Host
import v4.Trace
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.widget.WidgetInfo

class WidgetLocationHolder(val info: WidgetInfo) {

    val location: Location
    val momentModel: MomentModel
    private var iconPicker: WeatherIconPicker

    init {
        if (info.locationId == null) throw IllegalStateException("locationId is null")
        location = Location(Host.model.locationManager, "widget")
        location.select(info.locationId)
        location.weather.current.presentationSafeExpirationAge = true

        val supported = Trace.isConnectionDetectionSupported()
        location.weather.current.autoUpdater.setConnectionDetectionSupported(supported)
        location.weather.forecast.autoUpdater.setConnectionDetectionSupported(supported)

        momentModel = MomentModel(location, "widget model, id=" + info.id)
        iconPicker = WeatherIconPicker()
    }

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }

    val isHomeLocation: Boolean
        get() {
            val id = location.resolvedId ?: return false
            val selected = Host.widgetSelectionController.locationId
            val homeId = Host.model.locationManager.resolveHomeId()
            // True only when the resolved id equals the widget selection controller's location id
            // and differs from the resolved home id; an unresolved location gives false.
            return id == selected && id != homeId
        }
}
