/*
 * Holds a weather condition chosen by the user, along with when it was chosen, how long it stays
 * valid and the id of the choice. selectWeatherId fills the sky of the shared MomentWeather from a
 * fixed set of ids. apply then marks the state for saving and notifies onChange listeners, which
 * selectWeatherId, setContent and readJson do not do themselves. isExpired compares gmtObserved
 * plus expirationAgeMs against the current time. toJson and readJson round-trip the weather, the
 * observation time, the id and the expiration age. clear, selectWeatherId, setContent and
 * isExpired check that they run on the thread whose controller was captured at construction.
 */
package yo.lib.mp.model.weather

import json.JsonCasts
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadController
import app.time.TimeUtils
import app.core.Clock

class UserWeather {
    val onChange = EventDispatcher()
    @JvmField
    val weather = MomentWeather()
    /**
     * Uses the constructing thread's controller, or the default one if there is none. Every
     * checkThread call here compares against it.
     */
    private val threadController: ThreadController

    /**
     * GMT this weather is valid for.
     * Time when user selected it
     */
    @JvmField
    var gmtObserved: Long = 0
    /**
     * Set to true by apply and never reset in this class.
     */
    var isSavePending = false

    /**
     * Time millis. Weather will expire if not changed in this amount of time millis.
     * Default value is 15 minutes
     */
    var expirationAgeMs: Long = 15 * 60 * 1000L
        set(value) {
            if (field == value) return
            field = value
        }
    @JvmField
    var weatherId: String? = null

    init {
        threadController = Clock.currentThreadController() ?: Clock.defaultThreadController()
        weather.clear()
    }

    private fun writeJson(json: MutableMap<String, JsonElement>) {
        val weatherJson = LinkedHashMap<String, JsonElement>()
        weather.writeJson(weatherJson)
        json["weather"] = JsonObject(weatherJson)
        // Stored as formatted GMT text rather than millis. readJson parses it back.
        JsonUtils.putString(json, "gmtObserved", TimeUtils.formatGmt(gmtObserved))
        JsonUtils.putString(json, "weatherId", weatherId)
        JsonUtils.putLong(json, "expirationAgeMs", expirationAgeMs)
    }

    fun apply() {
        // The flag is set before dispatch, so listeners already see a pending save.
        isSavePending = true
        onChange.dispatch(this)
    }

    fun clear() {
        // weatherId is left unchanged. The apply call at the end dispatches onChange.
        threadController.checkThread()
        gmtObserved = 0
        expirationAgeMs = 15 * 60 * 1000L
        weather.clear()
        apply()
    }

    fun isExpired(): Boolean {
        threadController.checkThread()
        return when {
            TimeUtils.isUndefined(gmtObserved) -> true
            // The comparison is strict. With the default 900000 ms and gmtObserved T, the weather
            // is still valid at T+900000 and expired at T+900001.
            TimeUtils.now() > gmtObserved + expirationAgeMs -> true
            else -> false
        }
    }

    fun readJson(json: JsonObject) {
        // If the "weather" key is missing, null is passed to weather.readJson. This method neither
        // checks the thread nor dispatches onChange.
        weather.readJson(json["weather"]?.let { JsonCasts.asJsonObject(it) })
        gmtObserved = TimeUtils.parseGmt(JsonUtils.getString(json, "gmtObserved"))
        // Falls back to 15 minutes when the key is absent.
        expirationAgeMs = JsonUtils.getLongOrDefault(json, "expirationAgeMs", 15 * 60 * 1000L)
        weatherId = JsonUtils.getString(json, "weatherId")
    }

    /**
     * Sets specified sky condition to weather.
     */
    fun selectWeatherId(id: String) {
        weatherId = id

        threadController.checkThread()
        val sky = weather.sky
        // The sky is cleared first, so an unlisted id leaves it empty with a null description.
        sky.clear()
        // Ids without precipitation turn thunder off and set the precipitation mode to "no".
        when (id) {
            "clear", "partlyCloudy", "overcast" -> {
                sky.thunderstorm.setHave(false)
                val precipitationPart = sky.precipitation
                precipitationPart.clear()
                precipitationPart.mode = "no"
                precipitationPart.error = null
            }
        }
        // Every precipitation id gets overcast clouds.
        when (id) {
            "clear" -> sky.clouds.value = "clear"
            "partlyCloudy" -> sky.clouds.value = "partlyCloudy"
            "overcast" -> sky.clouds.value = "overcast"
            "thunderstorm" -> sky.clouds.value = "overcast"
            "snowAndRain" -> sky.clouds.value = "overcast"
            "rain" -> sky.clouds.value = "overcast"
            "snow" -> sky.clouds.value = "overcast"
        }
        // For example, "thunderstorm" ends with overcast clouds, rain mode and thunder turned on.
        when (id) {
            "thunderstorm" -> {
                val precipitationPart = sky.precipitation
                precipitationPart.clear()
                precipitationPart.mode = "rain"
                precipitationPart.error = null
                sky.thunderstorm.setHave(true)
            }
            "snowAndRain" -> {
                val precipitationPart = sky.precipitation
                precipitationPart.clear()
                precipitationPart.mode = "snowAndRain"
                precipitationPart.error = null
            }
            "rain" -> {
                val precipitationPart = sky.precipitation
                precipitationPart.clear()
                precipitationPart.mode = "rain"
                precipitationPart.error = null
            }
            "snow" -> {
                val precipitationPart = sky.precipitation
                precipitationPart.clear()
                precipitationPart.mode = "snow"
                precipitationPart.error = null
            }
        }
        val descriptionPart = sky.description
        descriptionPart.value = getDescriptionForId(id)
        // Restarts the expiry window. onChange is not dispatched here.
        gmtObserved = TimeUtils.now()
    }

    fun setContent(userWeather: UserWeather) {
        threadController.checkThread()
        gmtObserved = userWeather.gmtObserved
        expirationAgeMs = userWeather.expirationAgeMs
        // weatherId is copied along with the weather it describes.
        weatherId = userWeather.weatherId
        // Copies every value from the other instance and does not dispatch onChange.
        weather.setContent(userWeather.weather)
    }

    fun toJson(): JsonObject {
        // LinkedHashMap keeps the keys in write order: weather, gmtObserved, weatherId,
        // expirationAgeMs.
        val result = LinkedHashMap<String, JsonElement>()
        writeJson(result)
        return JsonObject(result)
    }

    companion object {
        fun getDescriptionForId(id: String): String? {
            // Returns null for any id missing from idToDescription.
            val textId = UserWeatherKt.idToDescription[id] ?: return null
            return Strings.localize(textId)
        }

        /**
         * Tests only the one field tied to the id. So "rain" also matches a weather set by
         * "thunderstorm", which uses rain mode, and unknown ids never match.
         */
        fun isIdMatchingWeather(id: String, weather: MomentWeather): Boolean {
            val sky = weather.sky
            return when (id) {
                "clear" -> sky.clouds.value == "clear"
                "partlyCloudy" -> sky.clouds.value == "partlyCloudy"
                "overcast" -> sky.clouds.value == "overcast"
                "thunderstorm" -> sky.thunderstorm.have()
                "snowAndRain" -> sky.precipitation.mode == "snowAndRain"
                "rain" -> sky.precipitation.mode == "rain"
                "snow" -> sky.precipitation.mode == "snow"
                else -> false
            }
        }
    }
}
