/*
 * Base for landscape controls; readJson fills id and development, and subclasses call it before
 * reading their own fields.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

abstract class LandscapeUiControl {
    lateinit var id: String

    /**
     * Stays false until readJson runs.
     */
    var development: Boolean = false

    open fun readJson(json: JsonObject) {
        this.id = JsonUtils.getString(json, "id") as String
        this.development = JsonUtils.getBoolean(json, "development", false)
    }
}
