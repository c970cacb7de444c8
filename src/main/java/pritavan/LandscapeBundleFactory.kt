package pritavan

import app.pritavan.LandscapeItem
import app.util2.ArgsBundle

object LandscapeBundleFactory {

    /**
     * Creates an `ArgsBundle` describing the given landscape item.
     *
     * @param locationId Location identifier.
     * @param isWeatherArea `true` when the location is a geo location.
     * @param landscapeItem Landscape item, stored as a string.
     * @param shouldScrollToComments `true` if the comments should be scrolled to.
     * @param testInfo Optional geo landscape binding.
     * @param commentJson Optional comment, stored under "commentHex".
     * @return The filled `ArgsBundle`.
     */
    fun createBundle(
        locationId: String,
        isWeatherArea: Boolean,
        landscapeItem: LandscapeItem,
        shouldScrollToComments: Boolean = false,
        testInfo: String? = null,
        commentJson: String? = null
    ): ArgsBundle = ArgsBundle().apply {
        putString("locationId", locationId)
        putBoolean("isGeoLocation", isWeatherArea)
        // Optional values are left out entirely when null, so readers must handle a missing key.
        if (testInfo != null) {
            putString("geoLandscapeBinding", testInfo)
        }
        // The item travels as its JSON string, not as an object.
        putString("item", landscapeItem.toJsonString())
        if (commentJson != null) {
            putString("commentHex", commentJson)
        }
        // Always written, false unless requested.
        putBoolean("scrollToComments", shouldScrollToComments)
    }
}
