/*
 * Restores the selected unit system from JSON, falling back to UnitSystems.detectDefaultId and
 * then to "us", and loads the stored definition when the id is "custom"; writing emits the current
 * id plus that definition. Activation and the change subscription run later on the main thread,
 * after which each UnitSystems change calls invalidate.
 */
package yo.lib.mp.model.options

import app.units.UnitSystems
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonUtils

object UnitSystemOptions: OptionsNode("unitSystem") {

    override fun doReadJson(json: JsonObject?) {
        val readId = JsonUtils.getString(json, "selected")
        var id = readId ?: UnitSystems.detectDefaultId()
        var unitSystem = UnitSystems.findById(id)
        if (unitSystem == null) {
            Log2.warn("Unexpected unit system, id=" + id)
            // An unknown id, whether saved or detected, is replaced by "us", which checkNotNull
            // requires to exist.
            unitSystem = checkNotNull(UnitSystems.findById("us"))
            id = "us"
        } else if (id == "custom" && json != null) {
            val byUnitSystem = JsonUtils.getObject(json, "customUnitSystem")
            if (byUnitSystem == null) {
                Log2.warn("customUnitSystem node missing")
            } else {
                unitSystem.loadFromJson(byUnitSystem)
                unitSystem.scheduleValidation()
            }
        }
        val currentId = id
        Clock.mainThread.post {
            UnitSystems.setCurrent(currentId)
            // The listener is attached after setCurrent in the same task, so a change raised
            // synchronously by setCurrent does not reach it.
            UnitSystems.changed.addListener(onUnitManagerChange)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitSystems.getCurrent()
        val id = unitSystem.getId()
        JsonUtils.putString(parent, "selected", id)
        if (id == "custom") {
            val byUnitSystem = LinkedHashMap<String, JsonElement>()
            parent["customUnitSystem"] = JsonObject(byUnitSystem)
            unitSystem.writeJson(byUnitSystem)
        }
    }

    private val onUnitManagerChange = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            invalidate()
        }
    }
}
