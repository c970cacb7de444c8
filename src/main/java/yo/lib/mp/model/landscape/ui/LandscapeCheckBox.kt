/*
 * Check-box control that adds a label and default value to the id and development fields read by
 * the base class.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class LandscapeCheckBox() : LandscapeUiControl() {
    lateinit var label: String
    /**
     * Not set by readJson, so whoever uses the control must assign a repo.
     */
    var repo: BooleanRepo? = null

    /**
     * Default value.
     */
    var default: Boolean = false

    override fun readJson(json: JsonObject) {
        // Runs first so id and development are filled before the check-box fields.
        super.readJson(json)
        this.label = JsonUtils.getString(json, "label") as String
        this.default = JsonUtils.getBoolean(json, "default", false)
    }
}
