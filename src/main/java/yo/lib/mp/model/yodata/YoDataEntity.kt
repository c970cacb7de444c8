/*
 * Base for values that carry an error marker and a source next to their data, and that convert to
 * and from JSON objects. Subclasses extend fillMap and reflectJson and call the super version
 * first, so error and source are handled here; toJsonObject builds its map through fillMap. The
 * marker "notProvided" means no data: clear and reflectJson(null) set it, and fillMap writes
 * nothing for it.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonDecoder
import rs.lib.mp.json.JsonUtils

open class YoDataEntity {
    var error: String? = null
    var source: String? = null

    open fun isProvided(): Boolean = error != "notProvided"

    fun toJsonObject(): JsonObject? {
        val map = mutableMapOf<String, JsonElement>()
        fillMap(map)
        // Returns null instead of an empty object, for example for an entity with no error and no
        // subclass keys.
        if (map.isEmpty()) return null
        return JsonObject(map)
    }

    open fun fillMap(map: MutableMap<String, JsonElement>) {
        // Source is written only together with a real error, so with no error or "notProvided"
        // this adds nothing.
        if (error == null || error == "notProvided") return
        JsonUtils.putString(map, "error", error)
        JsonUtils.putString(map, "source", source)
    }

    open fun deserialize(decoder: JsonDecoder, node: JsonObject) {
        val errorNode = node["error"]
        // A missing error key sets error to null, but a missing source key keeps the current
        // source.
        error = errorNode?.let {
            decoder.json.decodeFromJsonElement(serializer<String>(), it)
        }
        val sourceNode = node["source"]
        if (sourceNode != null) {
            source = decoder.json.decodeFromJsonElement(serializer<String>(), sourceNode)
        }
    }

    open fun clear() {
        error = "notProvided"
        source = null
    }

    override fun toString() = "YoDataEntity"

    open fun reflectJson(json: JsonObject?) {
        if (json == null) {
            error = "notProvided"
            source = null
            return
        }
        error = JsonUtils.getString(json, "error")
        source = JsonUtils.getString(json, "source")
    }

    fun setDataEntity(p: YoDataEntity) {
        error = p.error
        source = p.source
    }
}
