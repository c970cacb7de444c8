/*
 * Builds the properties controls from a JSON array in order; only entries whose type is "checkBox"
 * create a control, and other types are skipped silently.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class LandscapePropertiesUi() {
    private val childList = mutableListOf<LandscapeUiControl>()

    val children: MutableList<LandscapeUiControl>
        get() = this.childList

    fun readJson(jsonArray: JsonArray) {
        for (jii in jsonArray) {
            // Every element must be a JSON object, otherwise this cast throws a
            // ClassCastException.
            val ji = jii as JsonObject
            val type = JsonUtils.getString(ji, "type")
            if (type == "checkBox") {
                val control = LandscapeCheckBox()
                control.readJson(ji)
                this.childList.add(control)
            }
        }
    }
}
