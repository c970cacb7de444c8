/*
 * Runs when weather loading finishes for a location. It finds the first SearchItem whose
 * locationId equals locationName, reloads that item's weather through the controller and fires
 * scrollPosition with the item's index.
 */
package yo.location.ui.mp.search

import app.core.Log2

internal class WeatherLoadedCallback(private val controller: LocationSearchController, private val locationName: String) : () -> Unit {
    override fun invoke() {
        val list = this.controller.items.value
        val index = list.indexOfFirst{ item -> item is SearchItem && item.locationId == this.locationName};
        // If the item has left the list, it returns without logging, reloading or scrolling.
        if (index == -1) return
        Log2.logDebug("LocationSearchController", "onWeatherLoadingFinished: " + this.locationName + ", position=" + index)
        val item = list[index] as SearchItem
        LocationSearchController.callLoadWeather(this.controller, item)
        this.controller.scrollPosition.fire(index)
    }
}
