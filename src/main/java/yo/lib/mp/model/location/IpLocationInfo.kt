/*
 * Holds a location id that round-trips through JSON. The setter and writeJson assert that they run
 * on the clock's thread. readJson raises a flag that skips those checks while it runs.
 */
package yo.lib.mp.model.location

import app.core.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class IpLocationInfo {
    private var isReadingJson = false

    var locationId: String? = null
        set(value) {
            field = value
            assertThread()
        }

    private fun assertThread() {
        if (isReadingJson) return
        Clock.threadGuard().assertThread()
    }

    /**
     * For null json, it returns false and leaves locationId unchanged; because the flag is set
     * first, both the direct check and the setter's check do nothing.
     */
    fun readJson(json: JsonObject?): Boolean {
        if (json == null) return false
        isReadingJson = true
        assertThread()
        locationId = JsonUtils.getString(json, "locationId")
        isReadingJson = false
        return true
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putString(parent, "locationId", locationId)
    }
}
