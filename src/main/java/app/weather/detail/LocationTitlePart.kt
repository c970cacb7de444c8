/*
 * Shows the title of the selected location and refreshes it when the location manager reports a
 * change. createViews subscribes a listener to the manager's onChange, and disposeViews removes
 * that same listener, so the two calls need to be paired. A change posts a task to the inspector's
 * thread controller that invalidates the inspector and then runs updateValues again.
 */
package app.weather.detail

import app.text2.TextField
import app.text2.TextFieldFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.location.LocationInfoCollection

class LocationTitlePart: WeatherPart() {
    private val textView: TextField by lazy {
        TextFieldFactory.createTextField(inspector.fontStyle).apply {
            alignment = 0
        }
    }

    private val locationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // The work is posted rather than done inline, so the title is rebuilt on the
            // inspector's thread controller.
            inspector.threadController.post {
                inspector.invalidate()
                updateValues()
            }
        }
    }

    private fun applyColors() {
        textView.setMultColor(inspector.color2)
        textView.alpha = inspector.alpha2
    }

    override fun createViews() {
        inspector.momentModel.location.locationManager.onChange.add(locationListener)
    }

    override fun disposeViews() {
        inspector.momentModel.location.locationManager.onChange.remove(locationListener)
    }

    override val view get() = textView

    override fun refresh() {
        applyColors()
    }

    override fun updateValues() {
        val locationManager = inspector.momentModel.location.locationManager
        // The selected id is resolved through the manager before the lookup. If no info is stored
        // for the resolved id, a RuntimeException naming that id is thrown instead of showing a
        // blank title.
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val info = LocationInfoCollection.getOrNull(locationId) ?: throw RuntimeException("info missing for locationId=${locationId}")
        val title = info.formatTitle()
        textView.text = title
        applyColors()
    }
}
