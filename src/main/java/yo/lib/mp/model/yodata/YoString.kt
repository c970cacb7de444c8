/*
 * Nullable string value that counts as provided only when value is non-null, whatever error holds.
 * Each write through the setter clears error.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

open class YoString : YoDataEntity() {
    var value: String? = null
        set(value) {
            field = value
            error = null
        }

    override fun clear() {
        // Runs before super.clear so that "notProvided" outlasts the setter's null.
        value = null
        super.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putString(map, "value", value)
    }

    override fun isProvided() = value != null

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        // The setter clears error, so the error read by super.reflectJson is kept and restored.
        val readError = error
        value = if (json != null) JsonUtils.getString(json, "value") else null
        error = readError
    }

    fun setString(p: YoString) {
        value = p.value
        // Copied after value, whose setter cleared the error.
        error = p.error
        source = p.source
    }

    override fun toString(): String {
        return value ?: "null"
    }
}
