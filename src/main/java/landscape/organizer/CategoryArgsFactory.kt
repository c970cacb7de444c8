/*
 * Packs a location id, its geo-location flag and a category item as JSON into an ArgsBundle, under
 * the keys CategoryItemsViewModel reads back.
 */
package landscape.organizer

import app.pritavan.CategoryViewItem
import app.util2.ArgsBundle

object CategoryArgsFactory {
    fun create(locationId: String, isGeoLocation: Boolean, categoryItem: CategoryViewItem): ArgsBundle {
        val result = ArgsBundle()
        result.putString("locationId", locationId)
        result.putBoolean("isGeoLocation", isGeoLocation)
        result.putString("categoryItem", categoryItem.toJson())

        return result
    }
}
