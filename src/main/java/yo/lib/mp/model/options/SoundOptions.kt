/*
 * Keeps the sound volume under the "sound" node, defaulting to 0.5 when the JSON has no volume.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

object SoundOptions: OptionsNode("sound") {
    const val VOLUME = 0.5f

    var volume = VOLUME
        set(value) {
            // Compared against the old field before assignment, so only a real change invalidates;
            // during readJson the node's reading flag suppresses it.
            invalidateOnChange(field, value)
            field = value
        }


    override fun doReadJson(json: JsonObject?) {
        volume = JsonUtils.getFloatOrDefault(json, "volume", VOLUME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putFloat(parent, "volume", volume)
    }
}
