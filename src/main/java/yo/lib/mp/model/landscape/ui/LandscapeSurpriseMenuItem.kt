/*
 * Menu item holding an id, label and optional emoji read from one JSON object.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class LandscapeSurpriseMenuItem {
    lateinit var id: String
    lateinit var label: String
    var emoji: String? = null

    fun readJson(json: JsonObject) {
        this.id = JsonUtils.getString(json, "id") as String
        this.label = JsonUtils.getString(json, "label") as String
        // The nullable cast makes emoji the only field here that may stay null.
        this.emoji = JsonUtils.getString(json, "emoji") as String?
    }
}
