/*
 * Backs a dialog that chooses where a landscape applies relative to one location: only there,
 * everywhere except locations with their own landscape, or everywhere. The title and menu items
 * are built once at construction, and the current choice is read from GeoLandscapeBinding into
 * selectedId. Both show and selectedId are observable for the view to track.
 */
package yo.lib.mp.model.ui

import i18n.Strings
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.MenuItem2
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

class GeoLandscapeBindingDialogViewModel(
    val locationId: String,
) : ViewModel() {
    var show = ObservableValue(false)
    var selectedId = ObservableValue<String?>(null)
    val title: String
    val items: List<MenuItem2>

    init {
        title = Strings.translate("Where to show the landscape?")
        items = listOf(
            MenuItem2("location", findLocationInfo(locationId).formatTitle()),
            MenuItem2("everywhereButAssigned", Strings.translate("Everywhere except assigned"), Strings.translate("Everywhere, except locations that were assigned a landscape")),
            MenuItem2("everywhere", Strings.translate("Everywhere"), Strings.translate("Keep the landscape while moving between cities")),
        )
        // The stored value may be null or match no item id; findSelectedItem handles both.
        selectedId.value = GeoLandscapeBinding.read(locationId)
    }

    override fun onDispose() {}

    fun findSelectedItem(): MenuItem2 {
        // When nothing matches, it falls back to the first item, the location-only option.
        return items.find { it.id == selectedId.value } ?: items[0]
    }

    companion object {
        private fun findLocationInfo(id: String): LocationInfo {
            // Throws IllegalStateException if the id cannot be resolved, so constructing the view
            // model fails.
            val resolvedId = checkNotNull(YoModel.locationManager.resolveId(id))
            return LocationInfoCollection.get(resolvedId)
        }
    }
}
