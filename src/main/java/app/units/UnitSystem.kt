/*
 * Holds one named set of display units, one unit id per aspect id, plus a pressure level. putUnit,
 * setPressureLevel and loadFromJson mark the validator invalid; scheduleValidation calls it
 * asynchronously through a ControlledFunction bound to the main thread, and validate then
 * dispatches the changed event. loadFromJson and writeJson share the "aspect" array of id/unit
 * objects and the "pressureLevel" object with its "value" string.
 */
package app.units

import app.core.Clock
import app.core.Log2
import i18n.Strings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ControlledFunction

class UnitSystem {

    companion object

    /**
     * Asserts it runs on the main thread before notifying listeners; it is reached only through
     * validator.
     */
    private fun validate() {
        Clock.getMainThread().assertThread()
        changedLazy.dispatch(null)
    }

    private val id: String
    private val displayName: String
    private var units: HashMap<String, String>
    /**
     * Created on first access, which must happen on the main thread because of the assertion.
     */
    private val changedLazy: EventDispatcher by lazy {
        Clock.getMainThread().assertThread()
        EventDispatcher()
    }
    private val validator: ControlledFunction
    private var pressureLevel = "sea"

    constructor(id: String, _name: String, map: HashMap<String, String> ) {
        this.id = id
        this.displayName = _name
        this.units = map
        validator = ControlledFunction(::validate, "UnitSystem.validate()", Clock.getMainThread())
    }

    fun scheduleValidation() {
        validator.callAsync()
    }

    fun getId(): String {
        return id
    }

    fun getName(): String {
        // Throws IllegalStateException when no locale is set; only the "USA" display name under
        // English becomes "Imperial (USA)".
        val lang = checkNotNull(Strings.getLocale())
        return if ("USA" == displayName && "en" == Strings.getLanguage(lang)) "Imperial (USA)" else displayName
    }

    fun getChangedEvent(): EventDispatcher {
        return changedLazy
    }

    fun getPressureLevel(): String {
        return pressureLevel
    }

    fun getUnit(aspectId: String): String? {
        val unit = units[aspectId]
        if (unit == null) {
            Log2.error("UnitSystem.getUnit(), aspect not found, id=$aspectId")
        }
        return unit
    }

    /**
     * Loads system from JSON.
     * @param json System definition
     * @returns false if json is null
     */
    fun loadFromJson(json: JsonObject?): Boolean {
        if (json == null) {
            return false
        }
        // The whole map is replaced, so aspects absent from the JSON are dropped; an entry missing
        // its id or unit throws partway and leaves only the entries read so far.
        this.units = HashMap<String, String>()

        val ja: JsonArray = checkNotNull(JsonUtils.getArray(json, "aspect"))
        val n: Int = ja.size
        for (i in 0 until n) {
            val el: JsonElement = ja[i]
            val id = JsonUtils.getString(el, "id")
            val unitId = JsonUtils.getString(el, "unit")
            this.units.put(checkNotNull(id), checkNotNull(unitId))
            validator.invalidate()
        }
        val pressureObject = JsonUtils.getObject(json, "pressureLevel")
        var pressureLevel = JsonUtils.getString(pressureObject, "value")
        // A missing pressure level falls back to "location" for the "russia" id and to "sea" for
        // any other id.
        if (null == pressureLevel) pressureLevel = if ("russia" == this.id) "location" else "sea"
        setPressureLevel(pressureLevel)
        scheduleValidation()
        return true
    }

    /**
     * Invalidates the validator only when the value actually changes and schedules nothing itself;
     * loadFromJson follows it with scheduleValidation.
     */
    fun setPressureLevel(value: String) {
        if (this.pressureLevel == value) return
        this.validator.invalidate()
        this.pressureLevel = value
    }


    /**
     * Like setPressureLevel, this only invalidates; scheduleValidation is a separate call.
     */
    fun putUnit(aspectId: String, unitId: String) {
        this.units[aspectId] = unitId
        validator.invalidate()
    }

    /** True when the temperature unit's postfix carries no degree sign, so a bare value is shown without one. */
    fun isDegreeSignOmitted(): Boolean {
        // A system without a temperature unit gives false.
        val unitId = getUnit("temperature") ?: return false
        return !UnitPostfixes.getPostfix(unitId).startsWith("°")
    }

    fun isPlusSignShown(): Boolean {
        // True only for a Russian locale together with the Celsius unit "c".
        return Strings.isRussia() && "c" == getUnit("temperature")
    }

    /**
     * Writes the keys that loadFromJson reads; aspect order follows HashMap iteration, not
     * insertion order.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val childItems = ArrayList<JsonElement>()
        parent["aspect"] = JsonArray(childItems)
        for (aspectId in units.keys) {
            val unitId: String? = units[aspectId]
            val o = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(o, "id", aspectId)
            JsonUtils.putString(o, "unit", unitId)
            childItems.add(JsonObject(o))
        }
        val pressureLevelObject = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(pressureLevelObject, "value", pressureLevel)
        parent["pressureLevel"] = JsonObject(pressureLevelObject)
    }

    override fun toString(): String {
        var result = ""
        for (aspectId in units.keys) {
            // trimIndent drops the blank first and last lines, so each entry becomes one line such
            // as "temperature=c" ending in a newline.
            result += """
                $aspectId=${units[aspectId]}

                """.trimIndent()
        }
        result += "pressureLevel=$pressureLevel\n"
        result += "showPlusSign=" + isPlusSignShown()
        return result
    }
}
