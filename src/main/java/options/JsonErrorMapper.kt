/*
 * Backs the daydream options with a node holding two flags and a child node for sound. Each setter
 * hands invalidateOnChange the old and the new value before storing, and both readers assign
 * through those setters.
 */
package options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.options.OptionsNode

/**
 * The daydream's own settings, stored under "daydream" in the options: full screen, a very dim
 * night mode, and the daydream's sound volume (0 to 1).
 */
object JsonErrorMapper : OptionsNode("daydream") {
    @JvmStatic
    var isFullScreen = true
        set(value) {
            // Called before the assignment so that it still sees the old value.
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isNightMode = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmField
    val sound = DreamSoundOptions()

    init {
        // Makes the sound node, which has its own volume key, reader and writer, a child of this
        // node.
        addChild(sound)
    }

    override fun doReadJson(json: JsonObject?) {
        // The defaults passed here equal the fields' initial values, true and false.
        isFullScreen = JsonUtils.getBoolean(json, "fullScreen", true)
        isNightMode = JsonUtils.getBoolean(json, "nightMode", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "fullScreen", isFullScreen)
        JsonUtils.putBoolean(parent, "nightMode", isNightMode)
    }

    class DreamSoundOptions : OptionsNode("sound") {
        var volume = 0.5f
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            // Assigned through the setter, so invalidateOnChange checks a read volume like any
            // other change.
            volume = JsonUtils.getFloatOrDefault(json, "volume", 0.5f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putFloat(parent, "volume", volume)
        }
    }
}
