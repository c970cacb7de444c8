/*
 * Builds one surprise menu item per array element, keeping array order; unlike the properties UI
 * there is no type filter.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class LandscapeSurpriseMenuUi {
    private val childList = mutableListOf<LandscapeSurpriseMenuItem>()

    val children: List<LandscapeSurpriseMenuItem>
        get() = this.childList

    fun readJson(jsonArray: JsonArray) {
        for (jii in jsonArray) {
            // A non-object element makes this cast throw and stops the loop partway through.
            val ji = jii as JsonObject
            val item = LandscapeSurpriseMenuItem()
            item.readJson(ji)
            this.childList.add(item)
        }
    }
}
