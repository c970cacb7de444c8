/*
 * Collects action id strings from a JSON array in order and exposes them as a read-only view of
 * the backing list.
 */
package yo.lib.mp.model.landscape.ui

import json.JsonCasts
import kotlinx.serialization.json.JsonArray

class LandscapeActions {
    private val mutableIds = mutableListOf<String>()

    val ids: List<String>
        get() = mutableIds

    /**
     * Appends without clearing, so a second call keeps the earlier ids, duplicates included.
     */
    fun readJson(jsonArray: JsonArray) {
        for (jii in jsonArray) {
            val id = JsonCasts.toJsonPrimitive(jii).content
            this.mutableIds.add(id)
        }
    }

    override fun toString(): String {
        return this.mutableIds.toString()
    }
}
