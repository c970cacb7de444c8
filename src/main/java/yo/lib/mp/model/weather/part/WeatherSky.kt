/*
 * Groups the sky state of a weather record: description, current and next cloud cover with a
 * transition phase, precipitation, mist and thunderstorm. JSON reading fills each part from its
 * own key and forces overcast clouds when a thunderstorm is present. Writing skips cloudsNext and
 * the phase, and includes mist and thunderstorm only when they carry something. The coverage and
 * overcast helpers blend current and next clouds by cloudsTransitionPhase, and SmartVisibility
 * reads clouds, precipitation and mist from here to estimate visibility.
 */
package yo.lib.mp.model.weather.part

import text.CharClass
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.yodata.YoDataEntity
import yo.lib.mp.model.yodata.YoString

class WeatherSky : YoDataEntity() {
    @JvmField
    var description = SkyDescription()
    @JvmField
    var clouds = YoString()
    @JvmField
    var cloudsNext = YoString()
    var cloudsTransitionPhase = 0f
    @JvmField
    var precipitation = Precipitation()
    @JvmField
    var mist = Mist()
    @JvmField
    var thunderstorm = Thunderstorm()

    override fun clear() {
        super.clear()
        description.clear()
        clouds.clear()
        cloudsNext.clear()
        cloudsTransitionPhase = 0f
        precipitation.clear()
        mist.clear()
        thunderstorm.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonUtils.putObject(map, "description", description.toJsonObject())
        JsonUtils.putObject(map, "clouds", clouds.toJsonObject())
        JsonUtils.putObject(map, "precipitation", precipitation.toJsonObject())
        // Mist without a type, and a thunderstorm that is absent, are left out of the map
        // entirely.
        if (mist.isProvided() && mist.type != null) {
            JsonUtils.putObject(map, "mist", mist.toJsonObject())
        }
        if (thunderstorm.isProvided() && thunderstorm.have()) {
            JsonUtils.putObject(map, "thunderstorm", thunderstorm.toJsonObject())
        }
    }

    /**
     * Each cloud name maps to a fraction from 0 to 1, with unknown or null names mapping to 0, and
     * the two fractions are blended linearly. For example, fair to overcast at phase 0.4 gives
     * 0.25 + 0.75 * 0.4 = 0.55.
     */
    fun getCoverage(): Float {
        val cloudsValueNumber = when (clouds.value) {
            "clear" -> 0f
            "fair" -> 0.25f
            "partlyCloudy" -> 0.5f
            "mostlyCloudy" -> 0.75f
            "overcast" -> 1f
            else -> 0f
        }
        val cloudsValueNextNumber = when (cloudsNext.value) {
            "clear" -> 0f
            "fair" -> 0.25f
            "partlyCloudy" -> 0.5f
            "mostlyCloudy" -> 0.75f
            "overcast" -> 1f
            else -> 0f
        }
        return cloudsValueNumber + (cloudsValueNextNumber - cloudsValueNumber) * cloudsTransitionPhase
    }

    fun getOvercastTransitionPhase(): Float {
        val cloudsValue = clouds.value
        val cloudsValueNext = cloudsNext.value
        val b = "overcast" == cloudsValue
        val bNext = "overcast" == cloudsValueNext
        val phase = cloudsTransitionPhase.toDouble()
        // At phase 0 only the current clouds count. Otherwise overcast fading out gives 1 - phase,
        // overcast fading in gives phase, both overcast gives 1 and neither gives 0. For example,
        // partlyCloudy to overcast at 0.3 gives 0.3.
        if (phase == 0.0) {
            return (if (b) 1 else 0).toFloat()
        }
        if (b || bNext) {
            return (if (b && bNext) 1.0 else if (!bNext) 1.0f - phase else phase).toFloat()
        }
        return 0f
    }

    fun isOvercast(): Boolean {
        return "overcast" == clouds.value
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        description.reflectJson(JsonUtils.getObject(json, "description"))
        clouds.reflectJson(JsonUtils.getObject(json, "clouds"))
        // A clouds value of "2" is rejected with an exception instead of being kept.
        if ("2" == clouds.value) {
            throw RuntimeException("unexpected clouds value, value=" + clouds.value)
        }
        precipitation.reflectJson(JsonUtils.getObject(json, "precipitation"))
        mist.reflectJson(JsonUtils.getObject(json, "mist"))
        thunderstorm.reflectJson(JsonUtils.getObject(json, "thunderstorm"))
        // The thunderstorm is read after clouds, so its presence overrides whatever cloud value
        // came in.
        if (thunderstorm.have()) {
            clouds.value = "overcast"
        }
    }

    fun setContent(p: WeatherSky) {
        // Unlike the other parts, the base entity state is not copied; only the error is cleared
        // before each part is copied.
        error = null
        description.setContent(p.description)
        clouds.setString(p.clouds)
        cloudsNext.setString(p.cloudsNext)
        cloudsTransitionPhase = p.cloudsTransitionPhase
        precipitation.setContent(p.precipitation)
        mist.setContent(p.mist)
        thunderstorm.setContent(p.thunderstorm)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if (description.isProvided()) {
            sb.append("description  ")
            sb.append(description)
            sb.append("\n")
        }
        if (clouds.isProvided()) {
            sb.append("clouds  ")
            sb.append(clouds)
            sb.append("\n")
        }
        if (precipitation.isProvided()) {
            sb.append("precipitation \n")
            sb.append(CharClass.indent(precipitation.toString()))
            sb.append("\n")
        }
        if (mist.isProvided()) {
            sb.append("mist  ")
            sb.append(mist.toString())
            sb.append("\n")
        }
        if (thunderstorm.isProvided()) {
            sb.append("thunderstorm  ")
            sb.append(thunderstorm.toString())
            sb.append("\n")
        }
        return sb.toString()
    }
}
