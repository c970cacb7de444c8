/*
 * Groups game options under the "game" node. The football node is its child and records whether
 * the football game was seen, whether its prize was granted, and the high score. Football setters
 * route changes through invalidateOnChange, and its keys are short forms of the property names.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

object GameOptions : OptionsNode("game") {

    object Football : OptionsNode("football") {
        var isSeen: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var isPrizeGranted: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }
        var highScore: Long = 0
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        /**
         * Missing keys give false, false and 0, which match the initial values.
         */
        override fun doReadJson(json: JsonObject?) {
            isSeen = JsonUtils.getBoolean(json, "seen", false)
            isPrizeGranted = JsonUtils.getBoolean(json, "prizeGranted", false)
            highScore = JsonUtils.getLongOrDefault(json, "highScore", 0)
        }

        /**
         * All three keys are written unconditionally, so the output always carries seen,
         * prizeGranted and highScore.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "seen", isSeen)
            JsonUtils.putBoolean(parent, "prizeGranted", isPrizeGranted)
            JsonUtils.putLong(parent, "highScore", highScore)
        }
    }

    /**
     * Evaluated during GameOptions initialisation, passing the Football singleton to addChild
     * once; football is that same object.
     */
    val football = Football.also { addChild(it) }

}
