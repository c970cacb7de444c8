/*
 * Keeps the "eggHunt" node as a raw JSON string and derives isWelcomeSeen from it. Reading
 * serialises the incoming object into jsonString, whose setter parses it. Writing parses the
 * string again and copies its top-level entries into the parent map.
 */
package yo.lib.mp.model.options

import json.JsonCasts
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import app.telemetry.CrashReporting

object EggHuntOptions : OptionsNode("eggHunt") {
    /**
     * Has no invalidating setter; only the jsonString setter updates it.
     */
    var isWelcomeSeen: Boolean = false

    // Keeps the raw JSON and refreshes the welcome flag from it
    var jsonString: String? = null
        set(value) {
            // Skipping an identical string avoids reparsing and a repeated invalidate. The field
            // is stored before parsing, so an unparsable string is still kept and reparsed on
            // write. checkNotNull throws if parseResult returns null.
            if (field == value) {
                return
            }
            field = value
            with(checkNotNull(JsonUtils.parseResult(value))) {
                element?.let {
                    isWelcomeSeen = JsonUtils.getBoolean(it, "welcomeSeen", false)
                    invalidate()
                } ?: exception?.let { CrashReporting.logException(it) }
            }
        }

    override fun doReadJson(json: JsonObject?) {
        jsonString = json?.let { JsonUtils.toJsonStringNonNull(it) }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Nothing is written when no string is stored.
        val jsonString = jsonString ?: return
        JsonCasts.asMap(JsonUtils.parseJson(jsonString)).forEach { parent[it.key] = it.value }
    }
}
