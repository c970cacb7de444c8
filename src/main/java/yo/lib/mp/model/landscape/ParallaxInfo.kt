/*
 * Holds parallax settings read from JSON. readJson is the only writer, since every setter is
 * private, and each call overwrites all four fields, taking missing keys from the companion
 * defaults.
 */
package yo.lib.mp.model.landscape

import gl.particles.Vector2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class ParallaxInfo {

    companion object {
        private const val FOCUS = 0f
        private const val QUALITY = 1

        /**
         * SPEED_RPS is mutable and is read on every readJson call, so changing it affects only
         * later reads.
         */
        @JvmField
        var SPEED_RPS = 0.25f
    }

    var quality = QUALITY
        private set

    var focus: Float = FOCUS
        private set

    var radiusFactor: Vector2? = null
        private set

    var speedRps: Float = 0f
        private set

    fun readJson(json: JsonElement) {
        quality = JsonUtils.getIntOrDefault(json, "quality", QUALITY)
        focus = JsonUtils.getFloatOrDefault(json, "focus", FOCUS)
        radiusFactor = null
        val radiusJson = JsonUtils.getByPath(json, "radiusFactor")
        if (radiusJson is JsonObject) {
            val x = JsonUtils.getFloat(radiusJson, "x")
            // A NaN coordinate throws, and by then quality and focus are already updated and
            // radiusFactor is null.
            if (x.isNaN()) {
                throw NumberFormatException("x is unexpected, json...${JsonUtils.toJsonString(json)}")
            }
            val y = JsonUtils.getFloat(radiusJson, "y")
            if (y.isNaN()) {
                throw NumberFormatException("y is unexpected, json...${JsonUtils.toJsonString(json)}")
            }
            radiusFactor = Vector2(x, y)
        } else {
            // When radiusFactor is not an object, a bare number such as 0.5 becomes (0.5, 0.5); if
            // the key is absent, radiusFactor stays null.
            val spotRadius = JsonUtils.getFloatOrDefault(json, "radiusFactor", Float.NaN)
            if (!spotRadius.isNaN()) {
                radiusFactor = Vector2(spotRadius, spotRadius)
            }
        }
        speedRps = JsonUtils.getFloatOrDefault(json, "speedRps", SPEED_RPS)
    }
}
