package category

import app.pritavan.CategoryViewItem
import app.util2.ArgsBundle

/**
 * The launch arguments of a landscape category screen: the location the landscapes are picked
 * for, whether it is the geo location, and the category itself as its JSON text, under the keys
 * that the category screen's view model reads.
 */
object CategoryArgs {
    fun create(locationId: String, isGeoLocation: Boolean, category: CategoryViewItem): ArgsBundle {
        val args = ArgsBundle()
        args.putString("locationId", locationId)
        args.putBoolean("isGeoLocation", isGeoLocation)
        args.putString("categoryItem", category.toJson())
        return args
    }
}
