/*
 * Holds the optional location ID row, where idSet tells whether the last setLocationId call filled
 * label and text.
 */
package locationsettings

import i18n.Strings
import yo.lib.mp.model.location.LocationId

class LocationIdState() {
    lateinit var label: String
    var idSet = false
        private set
    lateinit var text: String

    fun setLocationId(id: String?) {
        idSet = id != null
        if (id == null) return
        label = Strings.localize("Location ID")
        text = LocationId.stripGn(id)
    }
}
