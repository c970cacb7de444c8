/*
 * Describes precipitation for a weather reading: a mode (no, rain, snow, snowAndRain, hail),
 * intensity, probability, rate, daily total, an optional explicit density and nested snow data.
 * reflectJson and fillMap move it to and from JSON, and setContent copies another instance,
 * applying defaults for missing values. resolveDensity prefers an explicit density over one looked
 * up from PrecipitationStyles by intensity.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import app.telemetry.CrashReporting
import yo.lib.mp.model.weather.PrecipitationStyles
import yo.lib.mp.model.yodata.YoDataEntity

class Precipitation : YoDataEntity() {
    /**
     * See [PrecipitationStyles] for the list of values
     */
    @JvmField
    var intensity: String? = null

    /**
     * Precipitation rate
     */
    @JvmField
    var rate = 0f

    /**
     * Precipitation density
     * Range: 0..1
     */
    var density = Float.NaN
        set(density) {
            // NaN passes this check because comparisons with NaN are false, which is what lets
            // clear reset the field.
            if (density < 0 || density > 1) {
                CrashReporting.instance.setFloatKey("value", density)
                throw IllegalStateException("density must be within [0..1] range")
            }
            field = density
        }

    /**
     * Mode: no, rain, snow, snowAndRain, hail
     */
    @JvmField
    var mode: String? = null

    /**
     * Precipitation probability
     */
    @JvmField
    var probability = Float.NaN

    /**
     * Precipitation total per day
     */
    private var dailyTotal = 0f

    /**
     * Snow content
     */
    @JvmField
    var snow = Snow()

    /**
     * A new instance counts as not provided until data arrives.
     */
    init {
        error = "notProvided"
    }

    override fun clear() {
        super.clear()
        mode = null
        probability = Float.NaN
        intensity = null
        // Unlike their declared defaults of 0, clear leaves rate and dailyTotal as NaN, which
        // toString then skips.
        rate = Float.NaN
        dailyTotal = Float.NaN
        density = Float.NaN
        snow.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putString(map, "mode", mode)
        JsonUtils.putFloat(map, "probability", probability)
        JsonUtils.putString(map, "intensity", intensity)
        JsonUtils.putFloat(map, "rate", rate)
        JsonUtils.putFloat(map, "daily_total", dailyTotal)
        // Snow is written only when it is provided and its level is known.
        if (snow.isProvided()) {
            if (!snow.level.isNaN()) {
                val snowJson = snow.toJsonObject()
                JsonUtils.putObject(map, "snow", snowJson)
            }
        }
    }

    /**
     * A null mode counts as no precipitation, the same as no.
     */
    fun have(): Boolean {
        return mode != null && mode != "no"
    }

    fun isHail(): Boolean {
        return mode == "hail"
    }

    fun isPrecipitation(): Boolean {
        return this.isRain() || this.isSnow() || this.isSnowAndRain() || this.isHail()
    }

    fun isRain(): Boolean {
        return mode == "rain"
    }

    fun isSnow(): Boolean {
        return mode == "snow"
    }

    fun isSnowAndRain(): Boolean {
        return mode == "snowAndRain"
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        mode = if (json != null) JsonUtils.getString(json, "mode") else null
        probability = JsonUtils.getFloat(json, "probability")
        // With no JSON, intensity falls back to regular while mode stays null.
        intensity = if (json != null) JsonUtils.getString(json, "intensity") else "regular"
        rate = JsonUtils.getFloat(json, "rate")
        dailyTotal = JsonUtils.getFloat(json, "daily_total")
        snow.reflectJson(JsonUtils.getObject(json, "snow"))
    }

    /**
     * Resolves precipitation density based on current intensity and mode
     * @return density
     */
    fun resolveDensity(): Float {
        // Resolution order: mode no gives 0, then an explicit density wins, then a missing
        // intensity gives 0.5, then the table for the mode is used. E.g. rain with an intensity
        // absent from PrecipitationStyles.RAIN logs and returns 0.5.
        if (mode == "no") {
            return 0f
        }
        density.let {
            if (!it.isNaN()) {
                return it
            }
        }
        val intensity = intensity ?: return 0.5f
        val style: PrecipitationStyles.RainStyle?
        if (isRain() || isSnowAndRain()) {
            style = PrecipitationStyles.RAIN[intensity]
            if (style == null) {
                CrashReporting.instance.log(IllegalStateException("Rain style not found, intensity=$intensity"))
                return 0.5f
            }
            return style.density
        } else if (isSnow() || isHail()) {
            val density = PrecipitationStyles.SNOW_DENSITIES[intensity]
            if (density == null) {
                CrashReporting.instance.log(IllegalStateException("Snow density not found, intensity=$intensity"))
                return 0.5f
            }
            return density
        } else {
            // This branch also catches a null mode, which is logged as unexpected.
            CrashReporting.instance.log(IllegalStateException("Unexpected precipitation, mode=$mode"))
            return 0.5f
        }
    }

    fun setContent(p: Precipitation) {
        super.setDataEntity(p)
        mode = p.mode
        probability = if (!p.probability.isNaN()) p.probability else Float.NaN
        // A missing intensity defaults to regular, and a NaN rate defaults to 0.
        intensity = "regular"
        if (p.intensity != null) {
            intensity = p.intensity
        }
        rate = 0f
        if (!p.rate.isNaN()) {
            rate = p.rate
        }
        // Goes through the setter, so the source density must be NaN or within 0..1.
        density = p.density
        // A NaN daily total keeps this instance's previous value rather than copying NaN.
        if (!p.dailyTotal.isNaN()) {
            dailyTotal = p.dailyTotal
        }
        snow.setContent(p.snow)
    }

    /**
     * Lists only the fields that are set, one per line.
     */
    override fun toString(): String {
        val build = StringBuilder()
        build.append("mode  ").append(mode).append("\n")
        if (!probability.isNaN()) {
            build.append("probability  ").append(probability).append("\n")
        }
        if (intensity != null) {
            build.append("intensity  ").append(intensity).append("\n")
        }
        if (!rate.isNaN()) {
            build.append("rate  ").append(rate).append("\n")
        }
        if (!dailyTotal.isNaN()) {
            build.append("dailyTotal  ").append(dailyTotal).append("\n")
        }
        if (!density.isNaN()) {
            build.append("density  ").append(density).append("\n")
        }
        if (snow.isProvided()) {
            build.append("snow  ").append(snow.toString())
        }
        return build.toString()
    }
}
