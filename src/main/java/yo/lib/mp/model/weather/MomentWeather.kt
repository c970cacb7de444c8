/*
 * Holds one moment's weather as mutable part objects, fills it from JSON or from another instance,
 * and writes it back to JSON under the same keys. Mutators only mark the object dirty through
 * invalidate(). A later apply() recomputes the derived parts (feels-like temperature, visibility,
 * dew point) and fires onChange once. Those derived parts are built in init around the same
 * temperature, humidity, wind and sky objects, so they read the live values. clone() shares most
 * part objects with the source and gives only originalWeather its own copy.
 */
package yo.lib.mp.model.weather

import json.JsonCasts
import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Log2
import math.MathUtils
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils
import text.CharClass
import yo.lib.mp.model.weather.part.DewPoint
import yo.lib.mp.model.weather.part.FeelsLikeTemperature
import yo.lib.mp.model.weather.part.Pressure
import yo.lib.mp.model.weather.part.SmartVisibility
import yo.lib.mp.model.weather.part.Water
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.part.WeatherSky
import yo.lib.mp.model.weather.part.Wind
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoInt
import yo.lib.mp.model.yodata.YoNumber
import yo.lib.mp.model.yodata.YoValue

class MomentWeather : Cloneable {

    /**
     * Dispatched with a null payload by apply(), and only when the object was invalid.
     */
    @JvmField
    var onChange = EventDispatcher()

    /**
     * Dirty flag: false after any invalidate() and true again only after validate(), so repeated
     * changes produce a single onChange in apply().
     */
    private var myIsValid = true

    @JvmField
    var temperature = YoNumber()

    /**
     * Assigned in init from temperature, humidity and wind; readJson fills only its customValue,
     * and the rest is recomputed in validate().
     */
    @JvmField
    var feelsLikeTemperature: FeelsLikeTemperature

    @JvmField
    var sky = WeatherSky()

    @JvmField
    var wind = Wind()

    @JvmField
    var water = Water()

    @JvmField
    var humidity = YoNumber()

    /**
     * Built in init from temperature and humidity and recomputed in validate().
     */
    var dewPoint: DewPoint

    @JvmField
    var pressure = Pressure()

    /**
     * raw holds the provider's reading; the derived value is recomputed in validate() and also
     * reads the sky assigned in init.
     */
    @JvmField
    var visibility = SmartVisibility()

    /**
     * UV index
     */
    @JvmField
    var ultraVioletIndex = YoInt()

    /**
     * Update time
     */
    @JvmField
    var updateTime = YoDate()

    /**
     * Weather source name
     */
    var source: String? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Weather station id
     */
    var stationId: String? = null

    /**
     * Weather provider id
     */
    @JvmField
    var providerId: String? = null

    @JvmField
    var link: WeatherLink? = null

    /**
     * Weather exists (some data is returned by the weather provider)
     */
    @JvmField
    var have = false

    /**
     * Like source, setting this marks the weather dirty so the next apply() notifies listeners.
     */
    var isExpired: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    private var isLimited: Boolean = false

    /**
     * Changed only through setError, readJson, setContent and clone.
     */
    var error: RsError? = null
        private set

    @JvmField
    var originalWeather = MomentWeatherOriginal()

    /**
     * True once originalWeather carries a source.
     */
    val isSubstituted: Boolean
        get() = originalWeather.source != null

    /**
     * Runs after the property initializers, so temperature, humidity, wind and sky already exist
     * and the derived parts wrap those exact instances.
     */
    init {
        feelsLikeTemperature = FeelsLikeTemperature(temperature, humidity, wind)
        dewPoint = DewPoint(temperature, humidity)
        visibility.sky = sky
    }

    /**
     * Recomputes every derived part; private because callers go through apply(), which also
     * notifies.
     */
    private fun validate() {
        this.myIsValid = true
        this.feelsLikeTemperature.validate()
        this.visibility.validate()
        this.dewPoint.validate()
    }

    /**
     * Returns early when nothing changed since the last validation, so listeners are not notified
     * twice for one batch of edits.
     */
    fun apply() {
        if (this.myIsValid) return

        this.validate()
        this.onChange.dispatch(null)
    }

    /**
     * Resets each part in place rather than replacing it, so the derived parts keep pointing at
     * the same instances; the source setter invalidates again, which is harmless.
     */
    fun clear() {
        this.invalidate()

        this.temperature.clear()
        this.feelsLikeTemperature.clear()
        this.sky.clear()
        this.wind.clear()
        this.water.clear()
        this.humidity.clear()
        this.pressure.clear()
        visibility.raw.clear()
        ultraVioletIndex.clear()
        source = null
        updateTime.clear()
        this.have = false
        originalWeather.clear()
    }

    /**
     * Most parts are assigned by reference, so edits to a part of the clone also change the
     * source; only originalWeather is cloned.
     */
    public override fun clone(): Any {
        val result = MomentWeather()
        result.temperature = this.temperature
        result.feelsLikeTemperature = this.feelsLikeTemperature
        result.sky = this.sky
        result.wind = this.wind
        result.water = this.water
        result.humidity = this.humidity
        result.pressure = this.pressure
        result.dewPoint = this.dewPoint
        result.visibility = this.visibility
        result.ultraVioletIndex = this.ultraVioletIndex
        // The source and isExpired setters call invalidate(), which is why myIsValid is copied
        // last, after them.
        result.source = this.source
        result.updateTime = this.updateTime
        result.error = this.error
        result.providerId = this.providerId
        result.stationId = this.stationId
        result.link = this.link
        result.have = this.have
        result.isExpired = this.isExpired
        result.isLimited = this.isLimited
        result.myIsValid = this.myIsValid
        result.originalWeather = this.originalWeather.clone() as MomentWeatherOriginal
        return result
    }

    fun invalidate() {
        this.myIsValid = false
    }

    /**
     * Stores its own RsError built from the argument and marks the weather dirty.
     */
    fun setError(error: RsError) {
        this.error = RsError(error)
        invalidate()
    }

    /**
     * A null object clears everything. Otherwise each key is reflected into its part, and error is
     * rebuilt from the "error" object on every call. link, source and isExpired are left
     * untouched.
     */
    fun readJson(json: JsonObject?) {
        invalidate()

        if (json == null) {
            this.clear()
            return
        }

        this.temperature.reflectJson(JsonUtils.getObject(json, "temperature"))
        this.feelsLikeTemperature.customValue.reflectJson(JsonUtils.getObject(json, "feelsLike"))
        this.sky.reflectJson(JsonUtils.getObject(json, "sky"))
        this.wind.reflectJson(JsonUtils.getObject(json, "wind"))
        this.water.reflectJson(JsonUtils.getObject(json, "water"))
        this.humidity.reflectJson(JsonUtils.getObject(json, "humidity"))
        this.pressure.reflectJson(JsonUtils.getObject(json, "pressure"))
        this.visibility.raw.reflectJson(JsonUtils.getObject(json, "visibility"))
        this.ultraVioletIndex.reflectJson(JsonUtils.getObject(json, "ultraVioletIndex"))
        this.updateTime.reflectJson(JsonUtils.getObject(json, "updateTime"))
        this.providerId = JsonUtils.getString(JsonUtils.getObject(json, "provider"), "id")
        this.stationId = JsonUtils.getString(JsonUtils.getObject(json, "station"), "id")

        // have starts as true for any non-empty object.
        have = JsonUtils.isNonEmpty(json)
        val errorElement = json["error"]
        val errorJo = if (errorElement != null) JsonCasts.toJsonObject(errorElement) else null
        this.error = null
        // Example: {"error":{...}} alone has size 1, so have becomes false; an error plus
        // "temperature" has size 2, so have stays true.
        if (errorJo != null) {
            have = json.size > 1 // there is error plus something
            val jo = JsonUtils.getObject(json, "error")
            val id = JsonUtils.getString(jo, "id")
            // An error object without an "id" string aborts the read after the other parts have
            // already been filled.
            if (id == null) throw NullPointerException("id is null")
            val message = JsonUtils.getString(jo, "message") // message is optional
            this.error = RsError(id, message)
        }
    }

    /**
     * Copies values into this object's existing parts instead of sharing w's parts, so the derived
     * parts stay bound to this instance.
     */
    fun setContent(w: MomentWeather) {
        invalidate()
        this.temperature.setNumber(w.temperature)
        this.feelsLikeTemperature.setContent(w.feelsLikeTemperature)
        this.sky.setContent(w.sky)
        this.wind.setContent(w.wind)
        this.water.setContent(w.water)
        this.humidity.setNumber(w.humidity)
        this.pressure.setContent(w.pressure)
        // Visibility is reset and revalidated at once, after sky has been copied, so its derived
        // value reflects the new raw reading and sky.
        this.visibility.clear()
        this.visibility.raw.set(w.visibility.raw)
        this.visibility.validate()
        this.ultraVioletIndex.setNumber(w.ultraVioletIndex)
        this.source = w.source
        this.stationId = w.stationId
        this.updateTime.setDate(w.updateTime)
        this.have = w.have
        // A new RsError is built so the two instances do not share one error object.
        this.error = if (w.error != null) RsError(w.error!!) else null
    }

    /**
     * Prints only the provided parts, each on its own line, and ends with a blank line. A NaN
     * temperature is logged but still printed.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (!have) {
            sb.append("no weather")
            sb.append("\n")
        }
        if (this.temperature.isProvided()) {
            if (this.temperature.value.isNaN()) {
                Log2.error("nan")
            }
            sb.append("temperature: " + MathUtils.toIntRoundedFloat(this.temperature.value))
            sb.append("\n")
        }
        if (feelsLikeTemperature.isProvided()) {
            sb.append("feels like: " + MathUtils.toIntRoundedFloat(feelsLikeTemperature.value))
            sb.append("\n")
        }
        if (sky.isProvided()) {
            sb.append("sky:\n" + CharClass.indent("" + sky))
            sb.append("\n")
        }
        if (wind.isProvided()) {
            sb.append("wind:\n" + CharClass.indent("" + wind))
            sb.append("\n")
        }
        if (water.isProvided()) {
            sb.append("water: " + water)
            sb.append("\n")
        }
        if (this.humidity.isProvided()) {
            sb.append("humidity: " + this.humidity)
            sb.append("\n")
        }
        if (this.pressure.isProvided()) {
            sb.append("pressure: " + this.pressure)
            sb.append("\n")
        }
        if (this.dewPoint.isProvided()) {
            sb.append("dew point: " + this.dewPoint)
            sb.append("\n")
        }
        if (this.visibility.raw.isProvided()) {
            sb.append("visibility: " + this.visibility.raw)
            sb.append("\n")
        }
        if (ultraVioletIndex.isProvided()) {
            sb.append("uv:" + ultraVioletIndex)
            sb.append("\n")
        }
        if (error != null) {
            sb.append("error: " + error)
            sb.append("\n")
        }
        if (source != null) {
            sb.append("source: " + source)
            sb.append("\n")
        }
        if (updateTime.isProvided()) {
            sb.append("update time:" + updateTime)
            sb.append("\n")
        }
        sb.append("\n")
        return sb.toString()
    }

    /**
     * Uses the keys readJson expects. Provider and station ids are wrapped as {"id": ...} through
     * YoValue to match readJson's getString(getObject(json, "provider"), "id").
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        if (this.link != null) {
            // link is written only when present.
            map["link"] = link!!.toJsonObject()
        }
        JsonUtils.putObject(map, "sky", this.sky.toJsonObject())
        JsonUtils.putObject(map, "temperature", this.temperature.toJsonObject())
        JsonUtils.putObject(map, "wind", this.wind.toJsonObject())
        JsonUtils.putObject(map, "water", this.water.toJsonObject())
        JsonUtils.putObject(map, "humidity", this.humidity.toJsonObject())
        JsonUtils.putObject(map, "pressure", this.pressure.toJsonObject())
        JsonUtils.putObject(map, "visibility", this.visibility.raw.toJsonObject())
        JsonUtils.putObject(map, "ultraVioletIndex", this.ultraVioletIndex.toJsonObject())
        JsonUtils.putObject(map, "updateTime", this.updateTime.toJsonObject())
        JsonUtils.putObject(map, "provider", YoValue(this.providerId, "id").toJsonObject())
        JsonUtils.putObject(map, "station", YoValue(this.stationId, "id").toJsonObject())
    }

    fun dispose() {
    }
}
