/*
 * Offers the "Use current location" option and refires actionEvent whenever the host's list state
 * or home-search mode changes, so listeners can re-read isCurrentLocationEnabled.
 */
package yo.location.ui.mp.search

import i18n.Strings
import rs.lib.mp.event.EventDispatcher

class CurrentLocationController(private val host: LocationSearchController) {
    val title = Strings.get("Use current location")
    val actionEvent = EventDispatcher()

    init {
        host.listState.addListener { actionEvent.fire(this@CurrentLocationController) }
        host.isHomeSearchMode.addListener { actionEvent.fire(this@CurrentLocationController) }
    }

    /**
     * True in the initial home search with geolocation, or at any time home-search mode is on.
     */
    val isCurrentLocationEnabled: Boolean
        get() = host.listState.value == LocationSearchController.ListState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION ||
                host.isHomeSearchMode.value
}
